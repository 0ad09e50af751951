// Stand-in for Create's KineticBlockEntity: a rotating block's speed, its source and its kinetic network.
package com.simibubi.create.content.kinetics.base;

import java.util.HashMap;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.TorquePropagator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    public Long network;
    public BlockPos source;
    public boolean updateSpeed;
    public boolean overStressed;
    private float speed;
    /** The stress this block puts on its network, or for a generator the capacity it adds. */
    private final float impact;

    public KineticBlockEntity(BlockPos pos, BlockState state, float impact) {
        super(pos, state);
        this.impact = impact;
    }

    public float getSpeed() {
        return overStressed ? 0 : speed;
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    public boolean isSource() {
        return false;
    }

    /** Turns with the kinetic block at that position, in its network. */
    public void setSource(BlockPos source) {
        detachKinetics();
        this.source = source;
        if (getLevel().m_7702_(source) instanceof KineticBlockEntity from && from != this) {
            network = from.network;
        }
    }

    /** Back to turning on its own: a generator in its own network, anything else standing. */
    public void removeSource() {
        detachKinetics();
        source = null;
        network = isSource() ? getBlockPos().m_121878_() : null;
        speed = getGeneratedSpeed();
    }

    public void setNetwork(Long network) {
        detachKinetics();
        this.network = network;
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public KineticNetwork getOrCreateNetwork() {
        if (network == null) {
            return null;
        }
        KineticNetwork kinetic = TorquePropagator.networks.computeIfAbsent(getLevel(), level -> new HashMap<>())
                .computeIfAbsent(network, id -> new KineticNetwork());
        kinetic.members.put(this, impact);
        return kinetic;
    }

    public void attachKinetics() {
        if (network != null) {
            getOrCreateNetwork().updateNetwork();
        }
    }

    public void detachKinetics() {
        if (network != null) {
            KineticNetwork kinetic = getOrCreateNetwork();
            kinetic.members.remove(this);
            kinetic.updateNetwork();
        }
        overStressed = false;
    }

    public void sendData() {
        setChanged();
        getLevel().m_7260_(getBlockPos(), getBlockState(), getBlockState(), 3);
    }
}
