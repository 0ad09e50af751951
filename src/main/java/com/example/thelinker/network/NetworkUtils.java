/*
 * Moves items, fluids or energy from one source block's handler to a list of linked targets,
 * dispatching on the transfer mode, and passes chemical and mana transfers to OptionalTransfers.
 * Targets whose block entity is gone are dropped first, and the selected indices then refer to
 * this shorter resolved list. The item, fluid and energy paths share one pattern: find handlers
 * through capability, pick target indices with selectTargets, split the amount into ceiling
 * shares, and take from the source only what the targets accepted. Every target's filters and the
 * source filter must all allow a stack before it moves.
 */
package com.example.thelinker.network;

import com.example.thelinker.DistributionMode;
import com.example.thelinker.LinkerFilter;
import com.example.thelinker.LinkerMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

public final class NetworkUtils {
    /**
     * A link endpoint: the level and position of a target block, the face used to reach its
     * handler, and the filters that must all pass for something to go there.
     */
    public record Target(ServerLevel level, BlockPos pos, Direction face, List<LinkerFilter> filters) {
        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * reach the target; it throws on a null list or a null filter.
         */
        public Target { filters = List.copyOf(filters); }
        public Target withFilters(List<LinkerFilter> filters) { return new Target(level, pos, face, filters); }
        /**
         * With an empty filter list allMatch returns true, so a target without filters accepts
         * every item and fluid.
         */
        public boolean allows(final ItemStack stack, final FluidStack fluid) { return filters.stream().allMatch(f -> f.allows(stack, fluid)); }
        /**
         * Same all-must-pass rule as allows, but for chemical ids; also true when no filters are
         * set.
         */
        public boolean allowsChemical(final String id) { return filters.stream().allMatch(f -> f.allowsChemical(id)); }
    }

    private NetworkUtils() {}

    /**
     * Does nothing when the source block entity is missing or none of the targets still has a
     * block entity. Otherwise one call moves whatever each mode can move in a single pass; the
     * caller supplies cursor and random so that sequential and random distribution can vary
     * between calls.
     */
    public static void transfer(final ServerLevel sourceLevel, final BlockPos sourcePos, final Direction sourceFace,
                                final List<Target> targets, final DistributionMode distribution, final LinkerMode transferMode,
                                final LinkerFilter sourceFilter, final long cursor, final Random random) {
        final BlockEntity source = sourceLevel.m_7702_(sourcePos);
        if (source == null) return;
        final List<ResolvedTarget> resolved = resolveTargets(targets);
        // This early return also covers chemical and mana mode, so those transfers are skipped
        // whenever no target block entity exists.
        if (resolved.isEmpty()) return;
        switch (transferMode) {
            case ITEM -> transferItems(source, sourceFace, resolved, sourceFilter, distribution, cursor, random);
            case FLUID -> transferFluids(source, sourceFace, resolved, sourceFilter, distribution, cursor, random);
            case ENERGY -> transferEnergy(source, sourceFace, resolved, distribution, cursor, random);
            // Chemical and mana get the original target list, not the resolved one, and do their
            // own lookups.
            case CHEMICAL -> OptionalTransfers.transferChemical(sourceLevel, sourcePos, sourceFace, targets, sourceFilter, distribution, cursor, random);
            case MANA -> OptionalTransfers.transferMana(sourceLevel, sourcePos, sourceFace, targets, distribution, cursor, random);
            default -> {
            }
        }
    }

    /**
     * Keeps the input order and drops targets with no block entity, so indices into the result
     * differ from indices into targets once any entry is dropped.
     */
    private static List<ResolvedTarget> resolveTargets(final List<Target> targets) {
        final List<ResolvedTarget> resolved = new ArrayList<>(targets.size());
        for (final Target target : targets) {
            final BlockEntity blockEntity = target.level().m_7702_(target.pos());
            if (blockEntity != null) {
                resolved.add(new ResolvedTarget(target.level(), target.pos(), blockEntity, target.face(), target.filters()));
            }
        }
        return resolved;
    }

    /**
     * A target together with the block entity found for it, with the same all-filters-must-pass
     * check as Target.allows.
     */
    private record ResolvedTarget(ServerLevel level, BlockPos pos, BlockEntity blockEntity, Direction face, List<LinkerFilter> filters) {
        boolean allows(final ItemStack stack, final FluidStack fluid) {
            return filters.stream().allMatch(f -> f.allows(stack, fluid));
        }
    }

    /**
     * Each slot of the source is handled on its own. A simulated extract shows what the slot
     * holds, the source filter and target selection decide where it may go, and the real extract
     * happens only after the targets have taken part of it.
     */
    private static void transferItems(final BlockEntity source, final Direction sourceFace, final List<ResolvedTarget> targets,
                                      final LinkerFilter sourceFilter, final DistributionMode mode, final long cursor, final Random random) {
        final IItemHandler input = capability(source.m_58904_() instanceof ServerLevel level ? level : null,
                source.m_58899_(), ForgeCapabilities.ITEM_HANDLER, sourceFace);
        if (input == null) return;
        // Stream.toList keeps null entries for targets with no item handler, so outputs.get(i)
        // stays lined up with targets.get(i); distributeItems skips the nulls.
        final List<IItemHandler> outputs = targets.stream().map(t -> capability(t.level(), t.pos(), ForgeCapabilities.ITEM_HANDLER, t.face())).toList();

        for (int slot = 0; slot < input.getSlots(); slot++) {
            // Integer.MAX_VALUE asks for the whole slot in simulate mode, so the source is not
            // changed yet.
            final ItemStack simulated = input.extractItem(slot, Integer.MAX_VALUE, true);
            if (simulated.m_41619_() || !sourceFilter.allows(simulated, FluidStack.EMPTY)) continue;
            // Adding the slot index to the cursor moves sequential mode on per slot. For example,
            // with cursor 5 and three targets, slot 0 goes to index 2 and slot 1 to index 0.
            final List<Integer> selected = selectTargets(outputs.size(), mode, cursor + slot, random);
            final ItemStack remainder = distributeItems(simulated, selected, outputs, targets);
            // Only what the targets took leaves the slot, so nothing is lost from a slot that takes
            // nothing back.
            if (remainder.m_41613_() < simulated.m_41613_()) input.extractItem(slot, simulated.m_41613_() - remainder.m_41613_(), false);
        }
    }

    /**
     * Spreads a copy of the stack over the selected outputs in order and returns what none of them
     * accepted. The caller's stack is never changed. With no selected indices the whole copy comes
     * back.
     */
    private static ItemStack distributeItems(final ItemStack stack, final List<Integer> selected, final List<IItemHandler> outputs, final List<ResolvedTarget> targets) {
        ItemStack remainder = stack.m_41777_();
        if (selected.isEmpty()) return remainder;
        int remainingDestinations = selected.size();
        for (int i : selected) {
            final IItemHandler output = outputs.get(i);
            // A missing handler or a filter refusal still uses up a destination, so the shares of
            // the remaining targets grow.
            if (output == null || !targets.get(i).allows(stack, FluidStack.EMPTY)) {
                remainingDestinations--;
                continue;
            }
            // Ceiling share of what is left over the destinations still to come, never less than
            // 1. For an amount of 10 over three destinations this gives 4, then 3, then 3; if the
            // first target takes only 2, the next share becomes ceil(8/2) = 4.
            final int allocation = Math.max(1, (remainder.m_41613_() + Math.max(1, remainingDestinations) - 1) / Math.max(1, remainingDestinations));
            final ItemStack portion = remainder.m_41777_();
            portion.m_41764_(Math.min(allocation, remainder.m_41613_()));
            // Inserts for real, stacking onto matching slots first; what is left over remains in
            // remainder for later targets.
            final ItemStack left = ItemHandlerHelper.insertItemStacked(output, portion, false);
            final int accepted = portion.m_41613_() - left.m_41613_();
            remainder.m_41774_(accepted);
            remainingDestinations--;
            if (remainder.m_41619_()) break;
        }
        return remainder;
    }

    /**
     * Tries each tank of the source in turn with the same selected targets, then falls back to an
     * untyped drain when no tank showed fluid.
     */
    private static void transferFluids(final BlockEntity source, final Direction sourceFace, final List<ResolvedTarget> targets,
                                       final LinkerFilter sourceFilter, final DistributionMode mode, final long cursor, final Random random) {
        final IFluidHandler input = capability(source.m_58904_() instanceof ServerLevel level ? level : null,
                source.m_58899_(), ForgeCapabilities.FLUID_HANDLER, sourceFace);
        if (input == null) return;
        final List<IFluidHandler> outputs = targets.stream().map(t -> capability(t.level(), t.pos(), ForgeCapabilities.FLUID_HANDLER, t.face())).toList();
        // Selection happens once for every tank, unlike items, so in sequential or random mode all
        // tanks of one call go to the same target.
        final List<Integer> selected = selectTargets(outputs.size(), mode, cursor, random);
        if (selected.isEmpty()) return;

        boolean foundFluid = false;
        for (int tank = 0; tank < input.getTanks(); tank++) {
            final FluidStack tankContents = input.getFluidInTank(tank);
            if (tankContents.isEmpty()) continue;
            // A drain shaped like the tank's fluid but with amount Integer.MAX_VALUE, in simulate
            // mode, finds how much of that fluid can leave right now.
            final FluidStack available = input.drain(new FluidStack(tankContents, Integer.MAX_VALUE), IFluidHandler.FluidAction.SIMULATE);
            if (available.isEmpty()) continue;
            foundFluid = true;
            transferFluidStack(input, outputs, targets, sourceFilter, selected, available);
        }
        // Handlers that report no tank contents may still allow an untyped drain
        if (!foundFluid) {
            final FluidStack available = input.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
            if (!available.isEmpty()) transferFluidStack(input, outputs, targets, sourceFilter, selected, available);
        }
    }

    /**
     * The transfer runs in three steps: simulate fills to plan, simulate a drain of the planned
     * total, then fill for real and drain what was filled. Nothing leaves the source unless some
     * target took it.
     */
    private static void transferFluidStack(final IFluidHandler input, final List<IFluidHandler> outputs,
                                           final List<ResolvedTarget> targets, final LinkerFilter sourceFilter,
                                           final List<Integer> selected, final FluidStack available) {
        // The source filter sees the fluid with ItemStack.f_41583_ as the item; a refusal or an
        // empty stack ends the transfer before anything is simulated.
        if (available.isEmpty() || !sourceFilter.allows(ItemStack.f_41583_, available)) return;
        final int maxDrainable = available.getAmount();
        int remainingToAllocate = maxDrainable;
        int count = selected.size();
        final List<FluidAllocation> allocations = new ArrayList<>();
        for (int i : selected) {
            final IFluidHandler output = outputs.get(i);
            if (output == null || !targets.get(i).allows(ItemStack.f_41583_, available)) {
                count--;
                continue;
            }
            // Uses the same ceiling split as items: 1000 over four destinations asks 250 of the
            // first; if it accepts 100, the next asks ceil(900/3) = 300.
            final int requested = ceilShare(remainingToAllocate, count);
            final FluidStack portion = available.copy();
            portion.setAmount(Math.min(requested, remainingToAllocate));
            // Only simulated here; the allocation records what this output said it would take, and
            // the real fill is capped at that amount.
            final int accepted = output.fill(portion, IFluidHandler.FluidAction.SIMULATE);
            if (accepted > 0) {
                allocations.add(new FluidAllocation(output, portion, accepted));
                remainingToAllocate -= accepted;
            }
            count--;
            if (remainingToAllocate <= 0) break;
        }
        // The total that the simulated fills accepted; zero means no target wants this fluid and
        // the source is left alone.
        final int totalToExtract = maxDrainable - remainingToAllocate;
        if (totalToExtract <= 0) return;
        final FluidStack drained = input.drain(copyAmount(available, totalToExtract), IFluidHandler.FluidAction.SIMULATE);
        if (drained.isEmpty()) return;
        // The real fills may take less than planned, and the simulated drain may offer less than
        // the total, so uninserted counts down from what the source can give.
        int uninserted = drained.getAmount();
        for (FluidAllocation allocation : allocations) {
            if (uninserted <= 0) break;
            final int insertAmount = Math.min(uninserted, allocation.amount());
            final FluidStack part = drained.copy();
            part.setAmount(insertAmount);
            final int inserted = allocation.output().fill(part, IFluidHandler.FluidAction.EXECUTE);
            uninserted -= inserted;
        }
        // Only what the targets took after the real fills is drained, so nothing is lost from a
        // source that takes nothing back.
        if (uninserted < drained.getAmount()) input.drain(copyAmount(drained, drained.getAmount() - uninserted), IFluidHandler.FluidAction.EXECUTE);
    }

    /**
     * One planned fill: the output, the portion offered to it and how much it accepted in
     * simulation.
     */
    private record FluidAllocation(IFluidHandler output, FluidStack stack, int amount) {}

    private static FluidStack copyAmount(final FluidStack stack, final int amount) {
        final FluidStack copy = stack.copy();
        copy.setAmount(amount);
        return copy;
    }

    /**
     * Rounds amount / recipients up, with zero or negative recipients treated as 1. For example 10
     * over 3 gives 3 + 1 = 4, and 9 over 3 gives exactly 3.
     */
    private static int ceilShare(final int amount, final int recipients) {
        final int count = Math.max(1, recipients);
        return (amount / count) + (amount % count == 0 ? 0 : 1);
    }

    /**
     * This works like fluids: it simulates receives, simulates extracting the accepted total,
     * delivers it, then extracts only what the targets took.
     */
    private static void transferEnergy(final BlockEntity source, final Direction sourceFace, final List<ResolvedTarget> targets,
                                       final DistributionMode mode, final long cursor, final Random random) {
        final IEnergyStorage input = capability(source.m_58904_() instanceof ServerLevel level ? level : null,
                source.m_58899_(), ForgeCapabilities.ENERGY, sourceFace);
        if (input == null) return;
        final List<IEnergyStorage> outputs = targets.stream().map(t -> capability(t.level(), t.pos(), ForgeCapabilities.ENERGY, t.face())).toList();
        // An empty selection leaves the loop with nothing planned, so amount is 0 and the method
        // returns before extracting.
        final List<Integer> selected = selectTargets(outputs.size(), mode, cursor, random);
        final int available = input.extractEnergy(Integer.MAX_VALUE, true);
        int remaining = available;
        int count = selected.size();
        final List<EnergyAllocation> allocations = new ArrayList<>();
        for (int i : selected) {
            final IEnergyStorage output = outputs.get(i);
            // Energy targets have no filter check; only a missing handler skips a target.
            if (output == null) {
                count--;
                continue;
            }
            final int requested = ceilShare(remaining, count);
            final int accepted = output.receiveEnergy(Math.min(requested, remaining), true);
            if (accepted > 0) {
                allocations.add(new EnergyAllocation(output, accepted));
                remaining -= accepted;
            }
            count--;
            if (remaining <= 0) break;
        }
        final int amount = available - remaining;
        if (amount <= 0) return;
        // This second extract is also a simulation and gives the cap for the real receives; the
        // real extract waits until after the targets have received.
        final int extracted = input.extractEnergy(amount, true);
        int uninserted = extracted;
        for (EnergyAllocation allocation : allocations) {
            if (uninserted <= 0) break;
            final int inserted = allocation.storage().receiveEnergy(Math.min(uninserted, allocation.amount()), false);
            uninserted -= inserted;
        }
        // Only what the targets took during the real receives is extracted, so nothing is lost
        // from a source that takes nothing back.
        if (uninserted < extracted) input.extractEnergy(extracted - uninserted, false);
    }

    /**
     * One planned receive: the storage and the amount it accepted in simulation.
     */
    private record EnergyAllocation(IEnergyStorage storage, int amount) {}

    // Looks up the capability on the block, then on its neighbour in the given direction, then via AE2/RS networks
    private static <T> T capability(final ServerLevel level, final BlockPos pos, final Capability<T> capability, final Direction face) {
        // A null level, as when the source block entity is not in a ServerLevel, yields no
        // handler.
        if (level == null) return null;
        final BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return null;
        // The side-specific handler is tried before the unsided one (null direction), so a block
        // that exposes different handlers per side is reached through the given face.
        T handler = blockEntity.getCapability(capability, face).orElse(null);
        if (handler != null) return handler;
        handler = blockEntity.getCapability(capability, null).orElse(null);
        if (handler != null) return handler;
        // The neighbour is asked from the opposite side, face.m_122424_(), and then unsided; its
        // handler is used only if the block itself had none.
        final BlockEntity connected = level.m_7702_(pos.m_121945_(face));
        if (connected != null) {
            handler = connected.getCapability(capability, face.m_122424_()).orElse(null);
            if (handler == null) handler = connected.getCapability(capability, null).orElse(null);
            if (handler != null) return handler;
        }
        // Only item and fluid lookups go on to the integration helpers, at the block first and
        // then at the neighbour; energy lookups stop after the neighbour.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            handler = (T)AE2IntegrationHelper.itemHandler(level, pos, face);
            if (handler == null) handler = (T)RSIntegrationHelper.itemHandler(level, pos, face);
            if (handler == null && connected != null) {
                handler = (T)AE2IntegrationHelper.itemHandler(level, connected.m_58899_(), face.m_122424_());
                if (handler == null) handler = (T)RSIntegrationHelper.itemHandler(level, connected.m_58899_(), face.m_122424_());
            }
        } else if (capability == ForgeCapabilities.FLUID_HANDLER) {
            handler = (T)AE2IntegrationHelper.fluidHandler(level, pos, face);
            if (handler == null) handler = (T)RSIntegrationHelper.fluidHandler(level, pos, face);
            if (handler == null && connected != null) {
                handler = (T)AE2IntegrationHelper.fluidHandler(level, connected.m_58899_(), face.m_122424_());
                if (handler == null) handler = (T)RSIntegrationHelper.fluidHandler(level, connected.m_58899_(), face.m_122424_());
            }
        }
        // Null when every step found nothing, which the callers treat as a missing target or
        // source.
        return handler;
    }

    /**
     * Returns indices into a list of the given size: one index for sequential or random mode, and
     * every index in order for any other mode. Size 0 gives an empty list.
     */
    private static List<Integer> selectTargets(final int size, final DistributionMode mode, final long cursor, final Random random) {
        final List<Integer> indices = new ArrayList<>();
        if (size == 0) return indices;
        // Math.floorMod keeps a negative cursor in range; a cursor of -1 with three targets picks
        // index 2.
        if (mode == DistributionMode.SEQUENTIAL) indices.add(Math.floorMod(cursor, size));
        else if (mode == DistributionMode.RANDOM) indices.add(random.nextInt(size));
        else for (int i = 0; i < size; i++) indices.add(i);
        return indices;
    }

}
