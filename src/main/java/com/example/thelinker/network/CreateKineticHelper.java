/*
 * Carries rotation from a kinetic block entity to linked kinetic targets through reflection,
 * records each change so it can be undone, and joins stress and capacity across levels. Callers
 * run beginTick, then transfer or transferPaths for each live link, then endTick; refresh rebuilds
 * outside that cycle. couple writes a target's source and speed, stores a Coupling under the
 * target's Endpoint and marks that endpoint ACTIVE, and restoreInactiveCouplings later undoes
 * couplings left unmarked. Cross-level couplings also record a NetworkBridge, from which
 * applyNetworkBridges adds each bridged network's capacity and stress into the others' unloaded
 * totals, taken back by restoreNetworkAdjustments. All of this state sits in static collections
 * shared by every caller.
 */
package com.example.thelinker.network;

import com.example.thelinker.LinkGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

public final class CreateKineticHelper {

    /**
     * How a block face meets a link: SHAFT when the block has a shaft towards the face and rotates
     * along the face's axis, GEAR when it is a cog whose axis differs from the face's axis,
     * INVALID otherwise; rotationRatio turns a pair of these into a speed factor.
     */
    private enum SurfaceType {
        SHAFT,
        GEAR,
        INVALID
    }

    /**
     * Key for COUPLINGS and ACTIVE; record equality means links to the same level, position and
     * face share one coupling entry.
     */
    private record Endpoint(ServerLevel level, BlockPos pos, Direction face) {}

    /**
     * appliedSource is the source written into the target (the driving position for same-level
     * links, the target's own position for remote ones), and appliedNetwork the network id it held
     * or was given; restore and suspendRemote compare both with the live fields and leave the
     * target alone once anything else has changed them. The previous fields are what restore
     * writes back, and remoteSpeedOnly marks cross-level couplings.
     */
    private record Coupling(
            ServerLevel sourceLevel,
            BlockPos source,
            BlockPos appliedSource,
            BlockPos previousSource,
            Long previousNetwork,
            float previousSpeed,
            float appliedSpeed,
            boolean remoteSpeedOnly,
            Long appliedNetwork) {}

    /**
     * Two network objects joined by a cross-level coupling; the linked set keeps insertion order,
     * so applyNetworkBridges walks components in the order bridges were added.
     */
    private record NetworkBridge(Object sourceNetwork, Object targetNetwork) {}

    /**
     * The exact capacity and stress added to a network's unloaded totals, kept so
     * restoreNetworkAdjustments can subtract the same amounts.
     */
    private record NetworkAdjustment(Object network, float capacity, float stress) {}

    /**
     * Snapshot compared between passes of applyNetworkBridges; memberIdentitySum is a cheap
     * fingerprint of the member set, so swapping one member usually changes it even when
     * memberCount stays equal.
     */
    private record NetworkState(
            float capacity,
            float stress,
            float actualSpeed,
            float theoreticalSpeed,
            boolean overstressed,
            int memberCount,
            int memberIdentitySum) {}

    /**
     * Outlives ticks: an entry is removed only when its restore succeeds, its block entity is
     * gone, or another source or a generator displaces it.
     */
    private static final Map<Endpoint, Coupling> COUPLINGS = new HashMap<>();
    /**
     * Endpoints coupled since the last beginTick or refresh; any coupling outside this set is a
     * candidate for restoring.
     */
    private static final Set<Endpoint> ACTIVE = new HashSet<>();
    private static final Set<NetworkBridge> NETWORK_BRIDGES = new LinkedHashSet<>();
    /**
     * Identity maps, because network objects are tracked as instances rather than by their own
     * equals.
     */
    private static final Map<Object, NetworkAdjustment> NETWORK_ADJUSTMENTS = new IdentityHashMap<>();
    /**
     * States from the last applyNetworkBridges pass, used to decide which networks changed and
     * need their members pushed to clients.
     */
    private static final Map<Object, NetworkState> NETWORK_STATES = new IdentityHashMap<>();

    private CreateKineticHelper() {}

    /**
     * Clears the per-tick marks and takes back last tick's imported capacity and stress without
     * recalculating networks; couplings are kept, so links still in use this tick are not undone
     * and redone.
     */
    public static void beginTick() {
        ACTIVE.clear();
        NETWORK_BRIDGES.clear();
        restoreNetworkAdjustments(false);
    }

    /**
     * Forced rebuild: adjustments are removed with updateNetwork, and since ACTIVE is now empty
     * every coupling whose endpoint passes the m_46805_ check is restored even when its source
     * side fails that check; with no bridges recorded, applyNetworkBridges then only clears
     * NETWORK_STATES.
     */
    public static void refresh() {
        if (!ModList.get().isLoaded("create")) return;
        ACTIVE.clear();
        NETWORK_BRIDGES.clear();
        restoreNetworkAdjustments(true);
        restoreInactiveCouplings(true);
        applyNetworkBridges();
    }

    /**
     * Reads the source's speed and network once, then couples each kinetic target; one reflective
     * failure silently stops the remaining targets.
     */
    public static void transfer(ServerLevel sourceLevel, BlockPos sourcePos, Direction sourceFace, Iterable<NetworkUtils.Target> targets) {
        if (!ModList.get().isLoaded("create")) return;
        BlockEntity sourceEntity = sourceLevel.m_7702_(sourcePos);
        if (sourceEntity == null) return;

        try {
            // Looked up by name so this code links even when the kinetic classes are absent; a
            // missing class lands in the catch below.
            Class<?> kineticClass = Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntity");
            if (!kineticClass.isInstance(sourceEntity)) return;

            float sourceSpeed = ((Number) invoke(sourceEntity, "getSpeed")).floatValue();
            // A boxed Long that stays null when the source has no network; couple treats null as
            // nothing to compare on the same level.
            Long sourceNetwork = (Long) readField(sourceEntity, "network");
            BlockState sourceState = sourceEntity.m_58900_();

            for (NetworkUtils.Target target : targets) {
                // Targets whose level fails the m_46805_ check on their position are skipped
                // without touching their coupling.
                if (!target.level().m_46805_(target.pos())) continue;
                BlockEntity targetEntity = target.level().m_7702_(target.pos());
                if (targetEntity == null || !kineticClass.isInstance(targetEntity)) continue;
                couple(kineticClass, sourceEntity, sourceState, sourceSpeed, sourceNetwork, sourceLevel, sourcePos, sourceFace,
                        target, targetEntity, targetEntity.m_58900_());
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
    }


    /**
     * Treats each path as a chain and couples consecutive nodes, moving the source forward each
     * step; for path A, B, C it runs A to B and then B to C, so C reads B's speed after B was just
     * updated. An empty or one-node path does nothing, and the first node whose level is missing
     * or fails the m_46805_ check ends that path.
     */
    public static void transferPaths(MinecraftServer server, Iterable<? extends Iterable<LinkGroup.NodeKey>> paths) {
        for (Iterable<LinkGroup.NodeKey> path : paths) {
            Iterator<LinkGroup.NodeKey> nodes = path.iterator();
            if (!nodes.hasNext()) continue;

            LinkGroup.NodeKey source = nodes.next();
            while (nodes.hasNext()) {
                LinkGroup.NodeKey target = nodes.next();
                ServerLevel sourceLevel = levelFor(server, source);
                ServerLevel targetLevel = levelFor(server, target);
                if (sourceLevel == null || targetLevel == null
                        || !sourceLevel.m_46805_(source.pos())
                        || !targetLevel.m_46805_(target.pos())) break;

                // Each hop is one transfer call with a single target, built with an empty list as
                // its last component.
                transfer(sourceLevel, source.pos(), source.face(), List.of(
                        new NetworkUtils.Target(targetLevel, target.pos(), target.face(), List.of())));
                source = target;
            }
        }
    }

    /**
     * Resolves the node's dimension into a level key under Registries.f_256858_; transferPaths
     * treats a null result as a broken path.
     */
    private static ServerLevel levelFor(MinecraftServer server, LinkGroup.NodeKey node) {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, node.dimension());
        return server.m_129880_(key);
    }

    /**
     * Undoes couplings not refreshed this tick, then folds this tick's cross-level bridges into
     * network totals.
     */
    public static void endTick() {
        if (!ModList.get().isLoaded("create")) return;
        restoreInactiveCouplings(false);
        applyNetworkBridges();
    }

    /**
     * Restores stale couplings first, then runs every path twice, each followed by a bridge pass;
     * the second round starts from the sources, speeds and networks the first wrote. Each bridge
     * pass subtracts earlier imports before adding, and the bridge set keeps one entry per network
     * pair, so totals are not counted twice.
     */
    public static void endTick(MinecraftServer server, Iterable<? extends Iterable<LinkGroup.NodeKey>> paths) {
        if (!ModList.get().isLoaded("create")) return;
        restoreInactiveCouplings(false);
        transferPaths(server, paths);
        applyNetworkBridges();
        transferPaths(server, paths);
        applyNetworkBridges();
    }

    /**
     * An endpoint that is ACTIVE or fails the m_46805_ check is skipped. Without force, a coupling
     * whose source side fails that check is only suspended and kept; otherwise it is restored and
     * removed when restore succeeds or the block entity is gone, and a failed restore stays for
     * the next call.
     */
    private static void restoreInactiveCouplings(boolean force) {
        Iterator<Map.Entry<Endpoint, Coupling>> iterator = COUPLINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Endpoint, Coupling> entry = iterator.next();
            Endpoint endpoint = entry.getKey();
            if (ACTIVE.contains(endpoint) || !endpoint.level().m_46805_(endpoint.pos())) continue;

            Coupling coupling = entry.getValue();
            BlockEntity blockEntity = endpoint.level().m_7702_(endpoint.pos());
            if (!force && !coupling.sourceLevel().m_46805_(coupling.source())) {
                if (blockEntity != null) suspendRemote(blockEntity, coupling);
                continue;
            }
            if (blockEntity == null || restore(blockEntity, coupling)) iterator.remove();
        }
    }

    private static void couple(
            Class<?> kineticClass,
            Object sourceEntity,
            BlockState sourceState,
            float sourceSpeed,
            Long sourceNetwork,
            ServerLevel sourceLevel,
            BlockPos sourcePos,
            Direction sourceFace,
            NetworkUtils.Target target,
            Object targetEntity,
            BlockState targetState)
            throws ReflectiveOperationException {
        // The key uses the target's level, position and face, so one target block reached through
        // two faces has two entries.
        Endpoint endpoint = new Endpoint(target.level(), target.pos().m_7949_(), target.face());
        Coupling previous = COUPLINGS.get(endpoint);
        // A coupling held by another source level (compared by identity) or position is undone
        // first, so each endpoint is driven by one source at a time.
        if (previous != null && (previous.sourceLevel() != sourceLevel || !previous.source().equals(sourcePos))) {
            restore(targetEntity, previous);
            COUPLINGS.remove(endpoint);
            previous = null;
        }

        BlockPos targetSource = (BlockPos) readField(targetEntity, "source");
        // For a remote coupling, a target whose source no longer matches what was applied has been
        // taken over elsewhere; the record is dropped without restoring and nothing is applied
        // this call.
        if (previous != null && previous.remoteSpeedOnly() && targetSource != null
                && !Objects.equals(previous.appliedSource(), targetSource)) {
            COUPLINGS.remove(endpoint);
            return;
        }

        // A target naming itself as source outside a remote coupling is detached and re-attached
        // so it picks up whatever now drives it, and its source is read again.
        if (target.pos().equals(targetSource) && (previous == null || !previous.remoteSpeedOnly())) {
            invoke(targetEntity, "removeSource");
            invoke(targetEntity, "attachKinetics");
            invoke(targetEntity, "sendData");
            targetSource = (BlockPos) readField(targetEntity, "source");
        }

        Long targetNetwork = (Long) readField(targetEntity, "network");
        boolean sameLevel = target.level() == sourceLevel;
        // Same-level targets already on the source's network, or any same-level target when the
        // source has no network, need nothing new unless a coupling exists; remote targets never
        // take this exit.
        if (sameLevel && (sourceNetwork == null || (targetNetwork != null && targetNetwork.equals(sourceNetwork)))
                && previous == null) return;

        boolean targetIsGenerator = (Boolean) invoke(targetEntity, "isSource");
        float generatedSpeed = ((Number) invoke(targetEntity, "getGeneratedSpeed")).floatValue();
        // Targets that generate rotation are never driven, and any coupling already on them is
        // undone.
        if (targetIsGenerator || generatedSpeed != 0F) {
            if (previous != null) {
                restore(targetEntity, previous);
                COUPLINGS.remove(endpoint);
            }
            return;
        }
        // A new coupling is made only on a target with no source, so a block already driven by
        // something else is left alone.
        if (previous == null && targetSource != null) return;

        // Example: a source at speed 32 on a large cog meshing a small cog gets ratio -2, so the
        // target receives -64; a ratio of 0 means the faces do not mesh.
        float ratio = rotationRatio(sourceLevel, sourcePos, sourceState, sourceFace, target.level(), target.pos(), targetState, target.face());
        if (ratio == 0F) return;
        float transferredSpeed = sourceSpeed * ratio;

        if (!sameLevel) {
            coupleRemote(endpoint, previous, targetSource, targetNetwork, targetEntity, transferredSpeed, sourceEntity, sourceLevel, sourcePos);
            return;
        }

        // The first same-level coupling saves the target's source, network and theoretical speed
        // for restore, with sourcePos as appliedSource; later calls keep those saved values and
        // update only appliedSpeed.
        if (previous == null) {
            previous = new Coupling(sourceLevel, sourcePos, sourcePos, targetSource, targetNetwork,
                    ((Number) invoke(targetEntity, "getTheoreticalSpeed")).floatValue(), transferredSpeed, false, targetNetwork);
            COUPLINGS.put(endpoint, previous);
        } else {
            previous = new Coupling(previous.sourceLevel(), previous.source(), previous.appliedSource(), previous.previousSource(),
                    previous.previousNetwork(), previous.previousSpeed(), transferredSpeed, false, previous.appliedNetwork());
            COUPLINGS.put(endpoint, previous);
        }
        // The speed is set again after attachKinetics, so the value left on the target is the
        // transferred one whatever attaching did; updateSpeed is written false before either call.
        invoke(targetEntity, "setSource", sourcePos);
        writeField(targetEntity, "updateSpeed", false);
        invoke(targetEntity, "setSpeed", transferredSpeed);
        invoke(targetEntity, "attachKinetics");
        invoke(targetEntity, "setSpeed", transferredSpeed);
        Object network = invoke(targetEntity, "getOrCreateNetwork");
        invoke(network, "updateNetwork");
        invokeIfPresent(targetEntity, "updateGeneratedRotation");
        invoke(targetEntity, "sendData");

        // Marking the endpoint keeps restoreInactiveCouplings from undoing it this tick.
        ACTIVE.add(endpoint);
    }

    private static void coupleRemote(
            Endpoint endpoint,
            Coupling previous,
            BlockPos targetSource,
            Long targetNetwork,
            Object targetEntity,
            float transferredSpeed,
            Object sourceEntity,
            ServerLevel sourceLevel,
            BlockPos sourcePos)
            throws ReflectiveOperationException {
        // A remote target is made its own source at its own position. This keeps the original
        // source, speed and network from the first coupling for restore.
        float previousSpeed = previous == null
                ? ((Number) invoke(targetEntity, "getTheoreticalSpeed")).floatValue()
                : previous.previousSpeed();
        // Like previousSpeed, network and source come from the first coupling when one exists, so
        // repeated ticks never save the coupled state as the original.
        Long previousNetwork = previous == null ? targetNetwork : previous.previousNetwork();
        BlockPos previousSource = previous == null ? targetSource : previous.previousSource();
        Long appliedNetwork = (Long) readField(targetEntity, "network");
        // A target without a network gets a fresh id unused in its level, giving it its own
        // network to join into a bridge.
        if (appliedNetwork == null) {
            appliedNetwork = nextNetworkId(endpoint.level());
            invoke(targetEntity, "setNetwork", appliedNetwork);
        }

        // appliedSource is the target's own position, matching the self-sourcing done below.
        Coupling coupling = new Coupling(sourceLevel, sourcePos, endpoint.pos(), previousSource, previousNetwork,
                previousSpeed, transferredSpeed, true, appliedNetwork);
        COUPLINGS.put(endpoint, coupling);
        BlockPos currentSource = (BlockPos) readField(targetEntity, "source");
        float currentSpeed = ((Number) invoke(targetEntity, "getTheoreticalSpeed")).floatValue();
        // Source and speed are rewritten only when they differ; for example current 16 and
        // transferred 16.00005 differ by less than 0.0001, so with the source already in place
        // nothing is detached or re-attached.
        if (!endpoint.pos().equals(currentSource)) {
            invoke(targetEntity, "detachKinetics");
            invoke(targetEntity, "setSource", endpoint.pos());
        }
        if (Math.abs(currentSpeed - transferredSpeed) > 0.0001F) {
            invoke(targetEntity, "setSpeed", transferredSpeed);
        }
        if (!endpoint.pos().equals(currentSource) || Math.abs(currentSpeed - transferredSpeed) > 0.0001F) {
            invoke(targetEntity, "attachKinetics");
            bumpKinetics(targetEntity);
        }
        invokeIfPresent(targetEntity, "updateGeneratedRotation");
        invoke(targetEntity, "sendData");
        ACTIVE.add(endpoint);
        // Both network objects are recorded so applyNetworkBridges can share stress and capacity
        // between them at the end of the tick.
        Object sourceKineticNetwork = invoke(sourceEntity, "getOrCreateNetwork");
        Object targetKineticNetwork = invoke(targetEntity, "getOrCreateNetwork");
        if (sourceKineticNetwork != null && targetKineticNetwork != null) {
            NETWORK_BRIDGES.add(new NetworkBridge(sourceKineticNetwork, targetKineticNetwork));
        }
    }

    /**
     * Reads the static networks map of TorquePropagator, adding an empty map for this level when
     * none exists, and draws values from the level's f_46441_ via m_188505_ until one is not
     * already a key there.
     */
    private static long nextNetworkId(ServerLevel level) throws ReflectiveOperationException {
        Class<?> torquePropagator = Class.forName("com.simibubi.create.content.kinetics.TorquePropagator");
        Field networksField = findField(torquePropagator, "networks");
        networksField.setAccessible(true);
        Map<Object, Map<Long, ?>> worlds = (Map<Object, Map<Long, ?>>) networksField.get(null);
        Map<Long, ?> levelNetworks = worlds.computeIfAbsent(level, ignored -> new HashMap<>());
        long id;
        do {
            id = level.f_46441_.m_188505_();
        } while (levelNetworks.containsKey(id));
        return id;
    }


    /**
     * Subtracts exactly what applyNetworkBridges added, clamped at zero; for example
     * unloadedCapacity 10 with an adjustment of 12 becomes 0. A network that fails is skipped, and
     * every record is cleared regardless, so a failed undo is not retried.
     */
    private static void restoreNetworkAdjustments(boolean updateNetworks) {
        for (NetworkAdjustment adjustment : NETWORK_ADJUSTMENTS.values()) {
            try {
                Object network = adjustment.network();
                float capacity = ((Number) readField(network, "unloadedCapacity")).floatValue();
                float stress = ((Number) readField(network, "unloadedStress")).floatValue();
                writeField(network, "unloadedCapacity", Math.max(0F, capacity - adjustment.capacity()));
                writeField(network, "unloadedStress", Math.max(0F, stress - adjustment.stress()));
                if (updateNetworks) invoke(network, "updateNetwork");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
        }
        NETWORK_ADJUSTMENTS.clear();
    }

    /**
     * Stops a remote target whose source side fails the m_46805_ check while keeping its coupling,
     * but only while it still holds the applied source and network; a speed already under 0.0001
     * in magnitude is left as is.
     */
    private static void suspendRemote(Object target, Coupling coupling) {
        try {
            BlockPos currentSource = (BlockPos) readField(target, "source");
            Long currentNetwork = (Long) readField(target, "network");
            if (!coupling.appliedSource().equals(currentSource)
                    || !Objects.equals(coupling.appliedNetwork(), currentNetwork)) return;

            float currentSpeed = ((Number) invoke(target, "getTheoreticalSpeed")).floatValue();
            if (Math.abs(currentSpeed) < 0.0001F) return;
            invoke(target, "detachKinetics");
            invoke(target, "setSpeed", 0F);
            invoke(target, "attachKinetics");
            invokeIfPresent(target, "updateGeneratedRotation");
            invoke(target, "sendData");
            bumpKinetics(target);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
    }

    private static void applyNetworkBridges() {
        // What an earlier pass imported is taken back first, so a second pass in one tick does not
        // add it twice.
        restoreNetworkAdjustments(false);
        // With no bridges, stored states are dropped so the next comparison starts without
        // history.
        if (NETWORK_BRIDGES.isEmpty()) {
            NETWORK_STATES.clear();
            return;
        }

        // Bridges form an undirected graph; each connected group of networks is found by a
        // breadth-first walk and pooled together.
        Map<Object, Set<Object>> adjacent = new IdentityHashMap<>();
        Set<Object> networks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (NetworkBridge bridge : NETWORK_BRIDGES) {
            adjacent.computeIfAbsent(bridge.sourceNetwork(), ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
                    .add(bridge.targetNetwork());
            adjacent.computeIfAbsent(bridge.targetNetwork(), ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
                    .add(bridge.sourceNetwork());
            networks.add(bridge.sourceNetwork());
            networks.add(bridge.targetNetwork());
        }

        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Object, NetworkState> currentStates = new IdentityHashMap<>();
        Set<Object> changedNetworks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object start : networks) {
            // Networks already reached through an earlier start belong to a finished group and are
            // skipped.
            if (!visited.add(start)) continue;

            Set<Object> component = Collections.newSetFromMap(new IdentityHashMap<>());
            ArrayDeque<Object> queue = new ArrayDeque<>();
            component.add(start);
            queue.add(start);

            while (!queue.isEmpty()) {
                Object network = queue.removeFirst();
                for (Object neighbour : adjacent.getOrDefault(network, Set.of())) {
                    if (component.add(neighbour)) {
                        visited.add(neighbour);
                        queue.addLast(neighbour);
                    }
                }
            }

            // A network whose capacity or stress cannot be calculated is left out of the totals
            // and gets no adjustment.
            Map<Object, float[]> metrics = new IdentityHashMap<>();
            float totalCapacity = 0F;
            float totalStress = 0F;
            for (Object network : component) {
                try {
                    float capacity = ((Number) invoke(network, "calculateCapacity")).floatValue();
                    float stress = ((Number) invoke(network, "calculateStress")).floatValue();
                    metrics.put(network, new float[]{capacity, stress});
                    totalCapacity += capacity;
                    totalStress += stress;
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
            }

            for (Map.Entry<Object, float[]> entry : metrics.entrySet()) {
                Object network = entry.getKey();
                // Each network imports the group's totals minus its own; for A with capacity 256
                // and stress 64 and B with capacity 0 and stress 128, A imports capacity 0 and
                // stress 128, and B imports capacity 256 and stress 64.
                float importedCapacity = Math.max(0F, totalCapacity - entry.getValue()[0]);
                float importedStress = Math.max(0F, totalStress - entry.getValue()[1]);
                try {
                    float capacityBase = ((Number) readField(network, "unloadedCapacity")).floatValue();
                    float stressBase = ((Number) readField(network, "unloadedStress")).floatValue();
                    writeField(network, "unloadedCapacity", capacityBase + importedCapacity);
                    writeField(network, "unloadedStress", stressBase + importedStress);
                    // Recorded so the next beginTick, refresh or bridge pass can subtract these
                    // amounts again.
                    NETWORK_ADJUSTMENTS.put(network, new NetworkAdjustment(network, importedCapacity, importedStress));
                    invoke(network, "updateNetwork");
                    NetworkState state = networkState(network);
                    NetworkState previous = NETWORK_STATES.get(network);
                    currentStates.put(network, state);
                    // A network seen for the first time has no earlier state and is not counted as
                    // changed.
                    if (previous != null && !sameState(previous, state)) {
                        changedNetworks.add(network);
                    }
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
            }
        }

        // States are replaced as a whole, so networks absent from this pass lose their history.
        NETWORK_STATES.clear();
        NETWORK_STATES.putAll(currentStates);
        // Every member of a changed network is bumped so its new speed and stress reach clients.
        for (Object network : changedNetworks) {
            try {
                Map<?, ?> members = (Map<?, ?>) readField(network, "members");
                for (Object member : members.keySet()) {
                    if (member != null) bumpKinetics(member);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
        }
    }

    /**
     * Speeds are summed as absolute values, overStressed is ORed over members, and the identity
     * sum may wrap on int overflow, which still serves as a fingerprint.
     */
    private static NetworkState networkState(Object network) throws ReflectiveOperationException {
        float capacity = ((Number) invoke(network, "calculateCapacity")).floatValue();
        float stress = ((Number) invoke(network, "calculateStress")).floatValue();
        Map<?, ?> members = (Map<?, ?>) readField(network, "members");
        float actualSpeed = 0F;
        float theoreticalSpeed = 0F;
        boolean overstressed = false;
        int memberIdentitySum = 0;
        for (Object member : members.keySet()) {
            if (member == null) continue;
            actualSpeed += Math.abs(((Number) invoke(member, "getSpeed")).floatValue());
            theoreticalSpeed += Math.abs(((Number) invoke(member, "getTheoreticalSpeed")).floatValue());
            overstressed |= (Boolean) readField(member, "overStressed");
            memberIdentitySum += System.identityHashCode(member);
        }
        return new NetworkState(capacity, stress, actualSpeed, theoreticalSpeed, overstressed, members.size(), memberIdentitySum);
    }

    /**
     * Floats count as equal within 0.001; the flag, member count and identity sum must match
     * exactly.
     */
    private static boolean sameState(NetworkState first, NetworkState second) {
        return close(first.capacity(), second.capacity())
                && close(first.stress(), second.stress())
                && close(first.actualSpeed(), second.actualSpeed())
                && close(first.theoreticalSpeed(), second.theoreticalSpeed())
                && first.overstressed() == second.overstressed()
                && first.memberCount() == second.memberCount()
                && first.memberIdentitySum() == second.memberIdentitySum();
    }

    private static boolean close(float first, float second) {
        return Math.abs(first - second) < 0.001F;
    }

    /**
     * Shaft to shaft keeps speed (1); cogs of equal size reverse it (-1); a large cog driving a
     * small one gives -2 and a small driving a large gives -0.5; every other pairing gives 0,
     * which couple treats as no link.
     */
    private static float rotationRatio(ServerLevel sourceLevel, BlockPos sourcePos, BlockState sourceState, Direction sourceFace,
                                       ServerLevel targetLevel, BlockPos targetPos, BlockState targetState, Direction targetFace)
            throws ReflectiveOperationException {
        Class<?> cogWheel = Class.forName("com.simibubi.create.content.kinetics.simpleRelays.ICogWheel");
        Object sourceBlock = sourceState.m_60734_();
        Object targetBlock = targetState.m_60734_();
        Object sourceAxis = invoke(sourceBlock, "getRotationAxis", sourceState);
        Object targetAxis = invoke(targetBlock, "getRotationAxis", targetState);
        SurfaceType sourceSurface = surfaceType(sourceBlock, sourceLevel, sourcePos, sourceState, sourceFace, sourceAxis, cogWheel);
        SurfaceType targetSurface = surfaceType(targetBlock, targetLevel, targetPos, targetState, targetFace, targetAxis, cogWheel);

        if (sourceSurface == SurfaceType.SHAFT && targetSurface == SurfaceType.SHAFT) return 1F;
        if (sourceSurface == SurfaceType.GEAR && targetSurface == SurfaceType.GEAR) {
            boolean sourceLarge = (Boolean) invokeStatic(cogWheel, "isLargeCog", sourceState);
            boolean targetLarge = (Boolean) invokeStatic(cogWheel, "isLargeCog", targetState);
            if (sourceLarge == targetLarge) return -1F;
            return sourceLarge ? -2F : -0.5F;
        }
        return 0F;
    }

    private static SurfaceType surfaceType(Object block, ServerLevel level, BlockPos pos, BlockState state, Direction face,
            Object rotationAxis, Class<?> cogWheel) throws ReflectiveOperationException {
        // A face counts as a shaft only when the block has a shaft towards it along
        // face.m_122434_(); without a shaft, a large or small cog counts as a gear only when its
        // axis differs from that axis.
        if (!(Boolean) invoke(block, "hasShaftTowards", level, pos, state, face)) {
            boolean isCog = (Boolean) invokeStatic(cogWheel, "isLargeCog", state)
                    || (Boolean) invokeStatic(cogWheel, "isSmallCog", state);
            return isCog && !rotationAxis.equals(face.m_122434_()) ? SurfaceType.GEAR : SurfaceType.INVALID;
        }
        return rotationAxis.equals(face.m_122434_()) ? SurfaceType.SHAFT : SurfaceType.INVALID;
    }

    /**
     * Returns true when the target already differs from what was applied (nothing to undo) or the
     * undo completed, and false only on a failure, so callers keep the record and retry. Remote
     * couplings detach before rewriting source, network and speed; local ones restore the network
     * only when no previous source existed.
     */
    private static boolean restore(Object target, Coupling coupling) {
        try {
            if (coupling.remoteSpeedOnly()) {
                BlockPos currentSource = (BlockPos) readField(target, "source");
                Long currentNetwork = (Long) readField(target, "network");
                if (!Objects.equals(coupling.appliedSource(), currentSource)
                        || !Objects.equals(coupling.appliedNetwork(), currentNetwork)) return true;

                invoke(target, "detachKinetics");
                if (coupling.previousSource() == null) invoke(target, "removeSource");
                else invoke(target, "setSource", coupling.previousSource());
                if (coupling.previousNetwork() != null) invoke(target, "setNetwork", coupling.previousNetwork());
                invoke(target, "setSpeed", coupling.previousSpeed());
                invoke(target, "attachKinetics");
                invokeIfPresent(target, "updateGeneratedRotation");
                invoke(target, "sendData");
                bumpKinetics(target);
                return true;
            }

            BlockPos currentSource = (BlockPos) readField(target, "source");
            if (!Objects.equals(coupling.appliedSource(), currentSource)) return true;
            if (coupling.previousSource() != null) {
                invoke(target, "setSource", coupling.previousSource());
            } else {
                invoke(target, "removeSource");
                if (coupling.previousNetwork() != null) {
                    invoke(target, "setNetwork", coupling.previousNetwork());
                }
            }
            invoke(target, "setSpeed", coupling.previousSpeed());
            invoke(target, "attachKinetics");
            invokeIfPresent(target, "updateGeneratedRotation");
            invoke(target, "sendData");
            bumpKinetics(target);
            // The network is recalculated only when the target still has one, so restoring does
            // not create a network for a detached block.
            if ((Boolean) invoke(target, "hasNetwork")) {
                Object network = invoke(target, "getOrCreateNetwork");
                invoke(network, "updateNetwork");
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Runs only on a server level and when the position passes the m_46805_ check; it calls
     * setChanged and then m_7260_ with the same state as old and new and flag 3.
     */
    private static void bumpKinetics(Object target) {
        try {
            Object rawLevel = invoke(target, "getLevel");
            if (!(rawLevel instanceof ServerLevel level)) return;
            BlockPos pos = (BlockPos) invoke(target, "getBlockPos");
            if (!level.m_46805_(pos)) return;
            BlockState state = (BlockState) invoke(target, "getBlockState");
            invoke(target, "setChanged");
            level.m_7260_(pos, state, state, 3);
            invokeIfPresent(target, "updateGeneratedRotation");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
    }

    /**
     * Searches the class and its superclasses, making the field accessible on every call.
     */
    private static Object readField(Object target, String name) throws ReflectiveOperationException {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void writeField(Object target, String name, Object value)
            throws ReflectiveOperationException {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The first class in the superclass chain that declares the name wins, so a subclass field
     * hides one of the same name above it.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static Object invokeStatic(Class<?> owner, String name, Object... args) throws ReflectiveOperationException {
        return invokeMethod(owner, null, name, args);
    }

    private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        return invokeMethod(target.getClass(), target, name, args);
    }

    /**
     * Only a missing method is ignored; any other failure still reaches the caller.
     */
    private static void invokeIfPresent(Object target, String name) throws ReflectiveOperationException {
        try {
            invoke(target, name);
        } catch (NoSuchMethodException ignored) {
        }
    }

    /**
     * Searches public methods only, including inherited ones, and calls the first with the given
     * name and arity whose parameters accept every non-null argument; a null argument matches any
     * parameter. Exceptions thrown by the method are unwrapped: runtime exceptions and errors are
     * rethrown as they are, and checked ones are wrapped.
     */
    private static Object invokeMethod(Class<?> owner, Object target, String name, Object[] args)
            throws ReflectiveOperationException {
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean matches = true;
            for (int index = 0; index < parameters.length; index++) {
                if (args[index] != null && !wrap(parameters[index]).isInstance(args[index])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException exception) {
                    Throwable cause = exception.getCause();
                    if (cause instanceof RuntimeException runtimeException) throw runtimeException;
                    if (cause instanceof Error error) throw error;
                    throw new ReflectiveOperationException(cause);
                }
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }

    /**
     * Only boolean, float, int and long are boxed; any other primitive stays primitive, and
     * isInstance on a primitive class is false, so a non-null argument never matches such a
     * parameter.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        return type;
    }
}
