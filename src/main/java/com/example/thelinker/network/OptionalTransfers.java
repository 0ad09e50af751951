/*
 * Moves Mekanism chemicals and Botania mana between block entities entirely through reflection, so
 * neither mod is needed at compile time, and each transfer returns at once when its mod is not
 * loaded. Handlers are found by reading capability fields by name in handler, and their methods
 * are called through invoke, which matches by name and argument count. The transfers first ask
 * selected which targets to visit, then ask ceilShare for each target's even share of what
 * remains. extractChemicalId reads a chemical id from an item, first through capabilities and then
 * from stored tank NBT.
 */
package com.example.thelinker.network;

import com.example.thelinker.DistributionMode;
import com.example.thelinker.LinkerFilter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;

public final class OptionalTransfers {
    /**
     * Capability field names, tried in this order; transferChemical runs a full pass for each kind
     * the source exposes, so one call can move gas, infusion, pigment and slurry alike.
     */
    private static final String[] CHEMICAL_CAPABILITIES = {"GAS_HANDLER", "INFUSION_HANDLER", "PIGMENT_HANDLER", "SLURRY_HANDLER"};

    private OptionalTransfers() { }

    /**
     * Moves every non-empty, filter-allowed tank of the source to the selected targets. Amounts
     * are first planned with simulated inserts, then a simulated extraction from the source caps
     * them, then they are inserted for real. Only what the targets took is extracted. A reflection or
     * cast failure abandons the current handler kind silently, and work already executed stays
     * done.
     */
    static void transferChemical(ServerLevel level, BlockPos sourcePos, Direction sourceFace, List<NetworkUtils.Target> targets,
                                 LinkerFilter sourceFilter, DistributionMode mode, long cursor, Random random) {
        if (!ModList.get().isLoaded("mekanism")) return;
        for (String capName : CHEMICAL_CAPABILITIES) {
            Object source = singleChemicalHandler(level, sourcePos, sourceFace, capName);
            if (source == null) continue;
            try {
                Object simulate = enumValue("mekanism.api.Action", "SIMULATE");
                Object execute = enumValue("mekanism.api.Action", "EXECUTE");
                int tanks = ((Number) invoke(source, "getTanks")).intValue();
                // Selection is made once per handler kind, so every tank of the source is offered
                // to the same targets within one call.
                List<Integer> selected = selected(targets.size(), mode, cursor, random);
                for (int tank = 0; tank < tanks; tank++) {
                    Object stack = invoke(source, "getChemicalInTank", tank);
                    if (stack == null || (boolean) invoke(stack, "isEmpty")) continue;
                    // The registry name in string form is the key both the source filter and each
                    // target's filter are checked against.
                    String chemicalId = String.valueOf(invoke(stack, "getTypeRegistryName"));
                    if (!sourceFilter.allowsChemical(chemicalId)) continue;
                    // Simulate each target's share first, then extract once and hand out the reserved amounts.
                    var allocations = new ArrayList<Allocation>();
                    // remaining starts at the whole tank amount and shrinks by each amount a
                    // simulated insert accepts.
                    long remaining = ((Number) invoke(stack, "getAmount")).longValue();
                    // count is the number of selected targets not yet visited; skipped targets
                    // also decrement it so their share is spread over the rest.
                    int count = selected.size();
                    for (int index : selected) {
                        NetworkUtils.Target target = targets.get(index);
                        Object output = singleChemicalHandler(target.level(), target.pos(), target.face(), capName);
                        if (output == null || !target.allowsChemical(chemicalId)) {
                            count--;
                            continue;
                        }
                        // Post-decrement passes the count before this target is removed. Example:
                        // 10 units over 3 targets asks ceil(10/3)=4; if all 4 are taken, the next
                        // asks ceil(6/2)=3, then ceil(3/1)=3.
                        long requested = ceilShare(remaining, count--);
                        Object portion = invoke(stack, "copy");
                        invoke(portion, "setAmount", Math.min(requested, remaining));
                        Object remainder = invoke(output, "insertChemical", portion, simulate);
                        // Accepted is what was offered minus what the simulated insert handed
                        // back.
                        long accepted = Math.min(requested, remaining) - ((Number) invoke(remainder, "getAmount")).longValue();
                        if (accepted > 0) { allocations.add(new Allocation(output, accepted)); remaining -= accepted; }
                        if (remaining <= 0) break;
                    }
                    // The planned total is the tank amount minus whatever no target accepted.
                    long amount = ((Number) invoke(stack, "getAmount")).longValue() - remaining;
                    if (amount <= 0) continue;
                    // Single simulated extraction. It may return less than planned, and the
                    // shortfall then falls on the last allocations.
                    Object extracted = invoke(source, "extractChemical", tank, amount, simulate);
                    // uninserted starts at what the source says it can give and drops as targets
                    // really accept.
                    long uninserted = ((Number) invoke(extracted, "getAmount")).longValue();
                    for (var allocation : allocations) {
                        if (uninserted <= 0) break;
                        Object portion = invoke(extracted, "copy");
                        long portionAmount = Math.min(uninserted, allocation.amount);
                        invoke(portion, "setAmount", portionAmount);
                        Object remainder = invoke(allocation.handler, "insertChemical", portion, execute);
                        // Only what the target actually took is deducted. Refused amounts stay in
                        // uninserted and never leave the source; later allocations still get at
                        // most their own simulated share.
                        uninserted -= portionAmount - ((Number) invoke(remainder, "getAmount")).longValue();
                    }
                    long taken = ((Number) invoke(extracted, "getAmount")).longValue() - uninserted;
                    // Extract only what the targets took, so nothing is lost from a source that
                    // takes nothing back.
                    if (taken > 0) invoke(source, "extractChemical", tank, taken, execute);
                }
            } catch (ReflectiveOperationException | ClassCastException ignored) { }
        }
    }

    /**
     * Looks up a single capability kind, so each chemical kind is planned and moved on its own.
     */
    private static Object singleChemicalHandler(ServerLevel level, BlockPos pos, Direction face, String capName) {
        return handler(level, pos, face, "mekanism.common.capabilities.Capabilities", capName);
    }

    /**
     * Moves mana from the source to the selected targets without simulation: each target is given
     * its share directly, what it accepted is measured by reading getCurrentMana before and after,
     * and only that amount is removed from the source. Reflection or cast failures end the
     * transfer silently, keeping moves already made.
     */
    static void transferMana(ServerLevel level, BlockPos sourcePos, Direction sourceFace, List<NetworkUtils.Target> targets,
                             DistributionMode mode, long cursor, Random random) {
        if (!ModList.get().isLoaded("botania")) return;
        Object source = manaSource(level, sourcePos, sourceFace);
        if (source == null) return;
        try {
            int available = manaAmount(source);
            // remaining is read once from the source and then reduced locally; the source is not
            // re-read after each removal.
            int remaining = available;
            List<Integer> selected = selected(targets.size(), mode, cursor, random);
            int count = selected.size();
            for (int index : selected) {
                Object output = manaReceiver(targets.get(index).level(), targets.get(index).pos(), targets.get(index).face());
                // Targets without a receiver, and every target once nothing remains, still
                // decrement count so later shares stay even.
                if (output == null || remaining <= 0) { count--; continue; }
                // ceilShare works in long, so the request is clamped into int before being passed
                // to receiveMana.
                int requested = (int) Math.min(Integer.MAX_VALUE, ceilShare(remaining, count--));
                int before = ((Number) invoke(output, "getCurrentMana")).intValue();
                invoke(output, "receiveMana", requested);
                // The floor at zero makes a target whose mana dropped during the call count as
                // having accepted nothing.
                int accepted = Math.max(0, ((Number) invoke(output, "getCurrentMana")).intValue() - before);
                if (accepted > 0) { removeMana(source, accepted); remaining -= accepted; }
            }
        } catch (ReflectiveOperationException | ClassCastException ignored) { }
    }

    /**
     * A target handler paired with the amount its simulated insert accepted.
     */
    private record Allocation(Object handler, long amount) { }
    /**
     * Integer ceiling of amount over recipients, with fewer than one recipient treated as one: 7
     * over 2 gives 4, 7 over 0 gives 7.
     */
    private static long ceilShare(long amount, int recipients) { int count = Math.max(1, recipients); return amount / count + (amount % count == 0 ? 0 : 1); }
    /**
     * SEQUENTIAL yields one index from the cursor wrapped by floorMod (cursor -1 over 3 targets
     * gives 2), RANDOM one uniform index, and any other mode every index in order; no targets
     * yields an empty list.
     */
    private static List<Integer> selected(int size, DistributionMode mode, long cursor, Random random) {
        var result = new ArrayList<Integer>();
        if (size == 0) return result;
        if (mode == DistributionMode.SEQUENTIAL) result.add(Math.floorMod(cursor, size));
        else if (mode == DistributionMode.RANDOM) result.add(random.nextInt(size));
        else for (int i = 0; i < size; i++) result.add(i);
        return result;
    }

    /**
     * Tries each chemical capability kind and returns the first handler found.
     */
    private static Object chemicalHandler(ServerLevel level, BlockPos pos, Direction face) {
        return handler(level, pos, face, "mekanism.common.capabilities.Capabilities", "GAS_HANDLER", "INFUSION_HANDLER", "PIGMENT_HANDLER", "SLURRY_HANDLER");
    }
    private static Object manaReceiver(ServerLevel level, BlockPos pos, Direction face) {
        return handler(level, pos, face, "vazkii.botania.api.BotaniaForgeCapabilities", "MANA_RECEIVER");
    }
    /**
     * Prefers the mana receiver capability; otherwise accepts the block entity itself when it has
     * public getMana and one-argument addMana methods.
     */
    private static Object manaSource(ServerLevel level, BlockPos pos, Direction face) {
        Object receiver = manaReceiver(level, pos, face);
        if (receiver != null) return receiver;
        // Fall back to block entities that expose getMana/addMana directly.
        BlockEntity entity = level.m_7702_(pos);
        return entity != null && hasMethod(entity, "getMana", 0) && hasMethod(entity, "addMana", 1) ? entity : null;
    }
    /**
     * Reads mana from either endpoint kind manaSource can return: getCurrentMana on a receiver,
     * getMana on a plain block entity.
     */
    private static int manaAmount(Object endpoint) throws ReflectiveOperationException {
        try { return ((Number) invoke(endpoint, "getCurrentMana")).intValue(); }
        catch (NoSuchMethodException ignored) { return ((Number) invoke(endpoint, "getMana")).intValue(); }
    }
    /**
     * Removes mana by passing a negative amount, to receiveMana on a receiver or addMana on a
     * plain block entity.
     */
    private static void removeMana(Object endpoint, int amount) throws ReflectiveOperationException {
        try { invoke(endpoint, "receiveMana", -amount); }
        catch (NoSuchMethodException ignored) { invoke(endpoint, "addMana", -amount); }
    }
    /**
     * Checks public methods, inherited ones included, by name and parameter count only.
     */
    private static boolean hasMethod(Object target, String name, int parameters) {
        for (Method method : target.getClass().getMethods()) if (method.getName().equals(name) && method.getParameterCount() == parameters) return true;
        return false;
    }

    /**
     * Tries each capability field in order, first on the given face and then with a null side, and
     * returns the first handler found. A missing owner class, a missing field or a linkage error
     * ends the search with null instead of moving on to later names.
     */
    private static Object handler(ServerLevel level, BlockPos pos, Direction face, String owner, String... fields) {
        try {
            BlockEntity entity = level.m_7702_(pos);
            if (entity == null) return null;
            Class<?> ownerClass = Class.forName(owner);
            for (String field : fields) {
                @SuppressWarnings("unchecked") var capability = (Capability<Object>) ownerClass.getField(field).get(null);
                Object value = entity.getCapability(capability, face).orElse(null);
                if (value == null) value = entity.getCapability(capability, null).orElse(null);
                if (value != null) return value;
            }
            return null;
        } catch (ReflectiveOperationException | LinkageError ignored) { return null; }
    }

    /**
     * Returns null for an empty stack or when Mekanism is absent; otherwise the registry name of
     * the first non-empty tank found across handler kinds. Any throwable in the capability path
     * drops through to the NBT fallback.
     */
    public static String extractChemicalId(ItemStack stack) {
        if (stack.m_41619_() || !ModList.get().isLoaded("mekanism")) return null;
        try {
            Class<?> ownerClass = Class.forName("mekanism.common.capabilities.Capabilities");
            String[] fields = { "GAS_HANDLER", "INFUSION_HANDLER", "PIGMENT_HANDLER", "SLURRY_HANDLER" };
            for (String fieldName : fields) {
                @SuppressWarnings("unchecked") var capability = (Capability<Object>) ownerClass.getField(fieldName).get(null);
                Object handler = stack.getCapability(capability, null).orElse(null);
                if (handler != null) {
                    int tanks = ((Number) invoke(handler, "getTanks")).intValue();
                    for (int tank = 0; tank < tanks; tank++) {
                        Object chemicalStack = invoke(handler, "getChemicalInTank", tank);
                        if (chemicalStack != null && !(boolean) invoke(chemicalStack, "isEmpty")) {
                            return String.valueOf(invoke(chemicalStack, "getTypeRegistryName"));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Fall back to the stored NBT tank data.
        if (stack.m_41782_() && stack.m_41783_().m_128425_("mekData", 10)) {
            CompoundTag mekData = stack.m_41783_().m_128469_("mekData");
            // Tank list keys follow the same kind order as the capability names.
            String[] tankTypes = { "GasTanks", "InfusionTanks", "PigmentTanks", "SlurryTanks" };
            for (String tankType : tankTypes) {
                if (mekData.m_128425_(tankType, 9)) {
                    ListTag list = mekData.m_128437_(tankType, 10);
                    for (int i = 0; i < list.size(); i++) {
                        CompoundTag tankTag = list.m_128728_(i);
                        if (tankTag.m_128425_("stored", 10)) {
                            CompoundTag stored = tankTag.m_128469_("stored");
                            // Within each stored tank, kind-specific name keys are tried before a
                            // generic "name"; the first tank holding any of them decides the
                            // result.
                            if (stored.m_128425_("gasName", 8)) return stored.m_128461_("gasName");
                            if (stored.m_128425_("infusionTypeName", 8)) return stored.m_128461_("infusionTypeName");
                            if (stored.m_128425_("pigmentName", 8)) return stored.m_128461_("pigmentName");
                            if (stored.m_128425_("slurryName", 8)) return stored.m_128461_("slurryName");
                            if (stored.m_128425_("name", 8)) return stored.m_128461_("name");
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resolves an enum constant by class name, so the Mekanism Action type is never linked at
     * compile time.
     */
    private static Object enumValue(String name, String value) throws ReflectiveOperationException {
        return Enum.valueOf((Class<? extends Enum>) Class.forName(name), value);
    }
    /**
     * Calls the first public method with this name and argument count whose parameter types accept
     * the arguments; a type mismatch raises IllegalArgumentException and moves on to the next
     * overload. With no match it throws NoSuchMethodException, and exceptions thrown inside the
     * method surface as InvocationTargetException, both caught by the callers.
     */
    private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try { return method.invoke(target, args); }
                catch (IllegalArgumentException ignored) { }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
