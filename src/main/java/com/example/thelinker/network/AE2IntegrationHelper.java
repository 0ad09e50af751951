/*
 * Exposes the storage of an Applied Energistics 2 grid as item and fluid handlers, reaching AE2
 * classes and methods only by name through NetworkHandlerAdapters. itemHandler and fluidHandler
 * first check that "ae2" is loaded, then resolve a StorageAccess from the block entity's grid
 * node, and wrap it in anonymous ItemAccess or FluidAccess callbacks. Listing reads the storage
 * service's cached inventory, while insert and extract go through the grid inventory with an
 * Actionable mode and an empty action source. Every reflective failure is swallowed and turned
 * into a neutral result: null, an empty list, the unchanged stack, zero, or an empty stack.
 */
package com.example.thelinker.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;

public final class AE2IntegrationHelper {
    private AE2IntegrationHelper() {}

    /**
     * Returns null when ae2 is not loaded, when no active grid storage is found at pos and face,
     * or when building the adapter throws. The StorageAccess is resolved once here, so the
     * returned handler keeps using those same inventory and service objects for every later call.
     */
    public static IItemHandler itemHandler(ServerLevel level, BlockPos pos, Direction face) {
        if (!ModList.get().isLoaded("ae2")) return null;
        StorageAccess storage = storage(level, pos, face);
        if (storage == null) return null;
        try {
            return NetworkHandlerAdapters.items(new NetworkHandlerAdapters.ItemAccess() {
                // stacks() builds a new list from the cached inventory on each call rather than
                // keeping a snapshot.
                @Override public List<ItemStack> stacks() { return itemStacks(storage); }
                @Override public ItemStack insert(ItemStack stack, boolean simulate) { return insertItem(storage.inventory(), stack, simulate); }
                @Override public ItemStack extract(ItemStack stack, int amount, boolean simulate) { return extractItem(storage.inventory(), stack, amount, simulate); }
            });
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Fluid counterpart of itemHandler, with the same null rules and the same single StorageAccess
     * lookup.
     */
    public static IFluidHandler fluidHandler(ServerLevel level, BlockPos pos, Direction face) {
        if (!ModList.get().isLoaded("ae2")) return null;
        StorageAccess storage = storage(level, pos, face);
        if (storage == null) return null;
        try {
            return NetworkHandlerAdapters.fluids(new NetworkHandlerAdapters.FluidAccess() {
                @Override public List<FluidStack> stacks() { return fluidStacks(storage); }
                @Override public int insert(FluidStack stack, boolean simulate) { return insertFluid(storage.inventory(), stack, simulate); }
                @Override public FluidStack extract(FluidStack stack, int amount, boolean simulate) { return extractFluid(storage.inventory(), stack, amount, simulate); }
            });
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Walks node, then grid, then storage service, then inventory; returns null if the node is
     * missing or inactive, or if any step throws.
     */
    private static StorageAccess storage(ServerLevel level, BlockPos pos, Direction face) {
        // A null level or a pos that is not loaded returns null before any block entity is read.
        if (level == null || !level.m_46805_(pos)) return null;
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return null;
        try {
            Object node;
            // Prefer the side-aware grid node; otherwise fall back to the block entity's main node.
            if (NetworkHandlerAdapters.hasMethod(blockEntity, "getGridNode", 1))
                node = NetworkHandlerAdapters.invoke(blockEntity, "getGridNode", face);
            else {
                Object managedNode = NetworkHandlerAdapters.invoke(blockEntity, "getMainNode");
                node = NetworkHandlerAdapters.invoke(managedNode, "getNode");
            }
            // If isActive yields null, the unboxing cast throws NullPointerException, which the
            // catch below turns into null.
            if (node == null || !((boolean) NetworkHandlerAdapters.invoke(node, "isActive"))) return null;
            Object grid = NetworkHandlerAdapters.invoke(node, "getGrid");
            Object service = NetworkHandlerAdapters.invoke(grid, "getStorageService");
            Object inventory = NetworkHandlerAdapters.invoke(service, "getInventory");
            // Both objects are kept: the service feeds listings and the inventory takes inserts
            // and extracts.
            return new StorageAccess(inventory, service);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Keeps only AEItemKey entries with a positive count; keys of other kinds, such as fluids, are
     * skipped.
     */
    private static List<ItemStack> itemStacks(StorageAccess storage) {
        List<ItemStack> stacks = new ArrayList<>();
        try {
            Object counter = NetworkHandlerAdapters.invoke(storage.service(), "getCachedInventory");
            Object keys = NetworkHandlerAdapters.invoke(counter, "keySet");
            Class<?> itemKeyClass = Class.forName("appeng.api.stacks.AEItemKey");
            for (Object key : (Iterable<?>) keys) {
                if (!itemKeyClass.isInstance(key)) continue;
                long count = ((Number) NetworkHandlerAdapters.invoke(counter, "get", key)).longValue();
                if (count <= 0) continue;
                // Counts beyond int range are clamped, so a count of 3,000,000,000 becomes a stack
                // of Integer.MAX_VALUE.
                ItemStack stack = (ItemStack) NetworkHandlerAdapters.invoke(key, "toStack", (int) Math.min(count, Integer.MAX_VALUE));
                if (!stack.m_41619_()) stacks.add(stack);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
        return stacks;
    }

    /**
     * Same walk as itemStacks but filtered to AEFluidKey entries, with the same int clamp and
     * partial-result behaviour.
     */
    private static List<FluidStack> fluidStacks(StorageAccess storage) {
        List<FluidStack> stacks = new ArrayList<>();
        try {
            Object counter = NetworkHandlerAdapters.invoke(storage.service(), "getCachedInventory");
            Object keys = NetworkHandlerAdapters.invoke(counter, "keySet");
            Class<?> fluidKeyClass = Class.forName("appeng.api.stacks.AEFluidKey");
            for (Object key : (Iterable<?>) keys) {
                if (!fluidKeyClass.isInstance(key)) continue;
                long count = ((Number) NetworkHandlerAdapters.invoke(counter, "get", key)).longValue();
                if (count <= 0) continue;
                FluidStack stack = (FluidStack) NetworkHandlerAdapters.invoke(key, "toStack", (int) Math.min(count, Integer.MAX_VALUE));
                if (!stack.isEmpty()) stacks.add(stack);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
        return stacks;
    }

    /**
     * The amount the grid accepts, capped at the stack's m_41613_ count, is removed from a copy
     * through m_41774_, so the input stack is left unchanged and the caller gets back what was not
     * stored.
     */
    private static ItemStack insertItem(Object storage, ItemStack stack, boolean simulate) {
        try {
            Class<?> keyClass = Class.forName("appeng.api.stacks.AEItemKey");
            Object key = NetworkHandlerAdapters.invokeStatic(keyClass, "of", stack);
            // SIMULATE asks the grid for the result without changing storage; MODULATE performs
            // the transfer.
            Object action = enumValue("appeng.api.config.Actionable", simulate ? "SIMULATE" : "MODULATE");
            Object source = NetworkHandlerAdapters.invokeStatic(Class.forName("appeng.api.networking.security.IActionSource"), "empty");
            // The whole stack count is offered as a long in a single insert call.
            long inserted = ((Number) NetworkHandlerAdapters.invoke(storage, "insert", key, (long) stack.m_41613_(), action, source)).longValue();
            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_((int) Math.min(inserted, remainder.m_41613_()));
            return remainder;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // On failure the original stack is returned, meaning nothing was inserted.
            return stack;
        }
    }

    /**
     * The stack only selects the key; amount decides how much is requested, and the result is
     * sized to what the grid reports as extracted.
     */
    private static ItemStack extractItem(Object storage, ItemStack stack, int amount, boolean simulate) {
        try {
            Class<?> keyClass = Class.forName("appeng.api.stacks.AEItemKey");
            Object key = NetworkHandlerAdapters.invokeStatic(keyClass, "of", stack);
            Object action = enumValue("appeng.api.config.Actionable", simulate ? "SIMULATE" : "MODULATE");
            Object source = NetworkHandlerAdapters.invokeStatic(Class.forName("appeng.api.networking.security.IActionSource"), "empty");
            long extracted = ((Number) NetworkHandlerAdapters.invoke(storage, "extract", key, (long) amount, action, source)).longValue();
            // Extracted amounts above Integer.MAX_VALUE are clamped before building the stack.
            return (ItemStack) NetworkHandlerAdapters.invoke(key, "toStack", (int) Math.min(extracted, Integer.MAX_VALUE));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Returns the accepted amount, never more than the stack's amount: offering 1000 when the grid
     * reports 1200 yields 1000. A failure reports 0 accepted.
     */
    private static int insertFluid(Object storage, FluidStack stack, boolean simulate) {
        try {
            Class<?> keyClass = Class.forName("appeng.api.stacks.AEFluidKey");
            Object key = NetworkHandlerAdapters.invokeStatic(keyClass, "of", stack);
            Object action = enumValue("appeng.api.config.Actionable", simulate ? "SIMULATE" : "MODULATE");
            Object source = NetworkHandlerAdapters.invokeStatic(Class.forName("appeng.api.networking.security.IActionSource"), "empty");
            return (int) Math.min(stack.getAmount(), ((Number) NetworkHandlerAdapters.invoke(storage, "insert", key, (long) stack.getAmount(), action, source)).longValue());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Mirrors extractItem for fluids and returns FluidStack.EMPTY when any step throws.
     */
    private static FluidStack extractFluid(Object storage, FluidStack stack, int amount, boolean simulate) {
        try {
            Class<?> keyClass = Class.forName("appeng.api.stacks.AEFluidKey");
            Object key = NetworkHandlerAdapters.invokeStatic(keyClass, "of", stack);
            Object action = enumValue("appeng.api.config.Actionable", simulate ? "SIMULATE" : "MODULATE");
            Object source = NetworkHandlerAdapters.invokeStatic(Class.forName("appeng.api.networking.security.IActionSource"), "empty");
            long extracted = ((Number) NetworkHandlerAdapters.invoke(storage, "extract", key, (long) amount, action, source)).longValue();
            return (FluidStack) NetworkHandlerAdapters.invoke(key, "toStack", (int) Math.min(extracted, Integer.MAX_VALUE));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return FluidStack.EMPTY;
        }
    }

    /**
     * An unknown constant name makes Enum.valueOf throw IllegalArgumentException, a
     * RuntimeException that every caller's catch already handles.
     */
    private static Object enumValue(String className, String value) throws ReflectiveOperationException {
        return Enum.valueOf(Class.forName(className).asSubclass(Enum.class), value);
    }

    /**
     * Holds the grid inventory used for inserts and extracts together with the storage service
     * used for listings.
     */
    private record StorageAccess(Object inventory, Object service) {}
}
