// Stand-in for Forge's FluidUtil: the fluid that a filled bucket holds.
package net.minecraftforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

public final class FluidUtil {
    private FluidUtil() {
    }

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.m_41720_() == Items.WATER_BUCKET) {
            return Optional.of(new FluidStack(Fluids.WATER, 1000));
        }
        if (container.m_41720_() == Items.LAVA_BUCKET) {
            return Optional.of(new FluidStack(Fluids.LAVA, 1000));
        }
        // Other items give empty here; Forge reads any container's fluid capability.
        return Optional.empty();
    }
}
