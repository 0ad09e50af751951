/*
 * Exposes a Refined Storage network reachable from a block as standard Forge item and fluid
 * handlers, all through reflection so the mod stays optional. network resolves the block's node
 * proxy capability to its network and accepts it only if it can run. itemHandler and fluidHandler
 * wrap that network in access objects whose stacks, insert and extract calls forward to the
 * private helpers here, which call network methods by name. Failures turn into null, an empty
 * list, the untouched input, zero or an empty stack rather than an exception.
 */
package com.example.thelinker.network;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;

public final class RSIntegrationHelper {
    /**
     * Loaded by name at lookup time; its static NETWORK_NODE_PROXY_CAPABILITY field holds the
     * capability.
     */
    private static final String NODE_PROXY_CAPABILITY = "com.refinedmods.refinedstorage.capability.NetworkNodeProxyCapability";

    private RSIntegrationHelper() {
    }

    /**
     * The returned handler keeps the network resolved now; later calls go to that same network
     * object rather than looking it up again.
     */
    public static IItemHandler itemHandler(ServerLevel level, BlockPos pos, Direction face) {
        Object network = network(level, pos, face);
        if (network == null) {
            return null;
        }
        try {
            return NetworkHandlerAdapters.items(new NetworkHandlerAdapters.ItemAccess() {
                public List<ItemStack> stacks() {
                    return RSIntegrationHelper.itemStacks(network);
                }

                public ItemStack insert(ItemStack stack, boolean simulate) {
                    return RSIntegrationHelper.insertItem(network, stack, simulate);
                }

                public ItemStack extract(ItemStack stack, int amount, boolean simulate) {
                    return RSIntegrationHelper.extractItem(network, stack, amount, simulate);
                }
            });
        } catch (LinkageError | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Same as itemHandler, but the insert callback reports the amount accepted as an int rather
     * than a remainder stack.
     */
    public static IFluidHandler fluidHandler(ServerLevel level, BlockPos pos, Direction face) {
        Object network = network(level, pos, face);
        if (network == null) {
            return null;
        }
        try {
            return NetworkHandlerAdapters.fluids(new NetworkHandlerAdapters.FluidAccess() {
                public List<FluidStack> stacks() {
                    return RSIntegrationHelper.fluidStacks(network);
                }

                public int insert(FluidStack stack, boolean simulate) {
                    return RSIntegrationHelper.insertFluid(network, stack, simulate);
                }

                public FluidStack extract(FluidStack stack, int amount, boolean simulate) {
                    return RSIntegrationHelper.extractFluid(network, stack, amount, simulate);
                }
            });
        } catch (LinkageError | RuntimeException exception) {
            return null;
        }
    }

    private static Object network(ServerLevel level, BlockPos pos, Direction face) {
        // These checks return null before any reflection when the mod is absent, the level is null
        // or the position fails the level check.
        if (!ModList.get().isLoaded("refinedstorage") || level == null || !level.m_46805_(pos)) {
            return null;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return null;
        }
        try {
            Class<?> capabilityOwner = Class.forName(NODE_PROXY_CAPABILITY);
            Field field = capabilityOwner.getField("NETWORK_NODE_PROXY_CAPABILITY");
            @SuppressWarnings("unchecked")
            Capability<Object> capability = (Capability<Object>) field.get(null);
            // The capability is looked up on the given face through the shared adapter helper.
            Object proxy = NetworkHandlerAdapters.getCapability(blockEntity, capability, face);
            if (proxy == null) {
                return null;
            }
            Object node = NetworkHandlerAdapters.invoke(proxy, "getNode");
            Object network = NetworkHandlerAdapters.invoke(node, "getNetwork");
            // A network that reports it cannot run is treated as absent, so no handler is built
            // over it.
            return network != null && (Boolean) NetworkHandlerAdapters.invoke(network, "canRun") ? network : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Builds a snapshot of the item cache with each stack's count taken from the cache list;
     * zero-count entries are dropped. A failure part way returns the stacks gathered so far.
     */
    private static List<ItemStack> itemStacks(Object network) {
        List<ItemStack> stacks = new ArrayList<>();
        try {
            Object cache = NetworkHandlerAdapters.invoke(network, "getItemStorageCache");
            Object list = NetworkHandlerAdapters.invoke(cache, "getList");
            for (Object entry : (Iterable<?>) NetworkHandlerAdapters.invoke(list, "getStacks")) {
                ItemStack stack = ((ItemStack) NetworkHandlerAdapters.invoke(entry, "getStack")).m_41777_();
                // The count is asked of the list for the stack itself rather than read from the
                // entry.
                int count = ((Number) NetworkHandlerAdapters.invoke(list, "getCount", stack)).intValue();
                if (count > 0) {
                    stack.m_41764_(count);
                    stacks.add(stack);
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
        return stacks;
    }

    private static List<FluidStack> fluidStacks(Object network) {
        List<FluidStack> stacks = new ArrayList<>();
        try {
            Object cache = NetworkHandlerAdapters.invoke(network, "getFluidStorageCache");
            Object list = NetworkHandlerAdapters.invoke(cache, "getList");
            for (Object entry : (Iterable<?>) NetworkHandlerAdapters.invoke(list, "getStacks")) {
                // Copied so that setting the amount does not change the cached stack.
                FluidStack stack = ((FluidStack) NetworkHandlerAdapters.invoke(entry, "getStack")).copy();
                int count = ((Number) NetworkHandlerAdapters.invoke(list, "getCount", stack)).intValue();
                if (count > 0) {
                    stack.setAmount(count);
                    stacks.add(stack);
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
        return stacks;
    }

    /**
     * On a real insert, a two-argument insertItemTracked is used when the network has one;
     * simulation always goes through insertItem with an Action. The network's return value is
     * passed back, and on failure the whole input stack is returned as if nothing was inserted.
     */
    private static ItemStack insertItem(Object network, ItemStack stack, boolean simulate) {
        try {
            if (!simulate && NetworkHandlerAdapters.hasMethod(network, "insertItemTracked", 2)) {
                return (ItemStack) NetworkHandlerAdapters.invoke(network, "insertItemTracked", stack, stack.m_41613_());
            }
            Object action = enumValue("com.refinedmods.refinedstorage.api.util.Action", simulate ? "SIMULATE" : "PERFORM");
            return (ItemStack) NetworkHandlerAdapters.invoke(network, "insertItem", stack, stack.m_41613_(), action);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return stack;
        }
    }

    /**
     * A failed extraction returns an empty stack, meaning nothing was taken.
     */
    private static ItemStack extractItem(Object network, ItemStack stack, int amount, boolean simulate) {
        try {
            Object action = enumValue("com.refinedmods.refinedstorage.api.util.Action", simulate ? "SIMULATE" : "PERFORM");
            return (ItemStack) NetworkHandlerAdapters.invoke(network, "extractItem", stack, amount, action);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Returns the amount accepted, the offered amount minus the remainder: offering 1000 with 250
     * left over gives 750. A failure reports 0.
     */
    private static int insertFluid(Object network, FluidStack stack, boolean simulate) {
        try {
            FluidStack remainder;
            if (!simulate && NetworkHandlerAdapters.hasMethod(network, "insertFluidTracked", 2)) {
                remainder = (FluidStack) NetworkHandlerAdapters.invoke(network, "insertFluidTracked", stack, stack.getAmount());
            } else {
                Object action = enumValue("com.refinedmods.refinedstorage.api.util.Action", simulate ? "SIMULATE" : "PERFORM");
                remainder = (FluidStack) NetworkHandlerAdapters.invoke(network, "insertFluid", stack, stack.getAmount(), action);
            }
            return stack.getAmount() - remainder.getAmount();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return 0;
        }
    }

    /**
     * A failed extraction returns FluidStack.EMPTY, meaning nothing was taken.
     */
    private static FluidStack extractFluid(Object network, FluidStack stack, int amount, boolean simulate) {
        try {
            Object action = enumValue("com.refinedmods.refinedstorage.api.util.Action", simulate ? "SIMULATE" : "PERFORM");
            return (FluidStack) NetworkHandlerAdapters.invoke(network, "extractFluid", stack, amount, action);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return FluidStack.EMPTY;
        }
    }

    /**
     * Resolves the Refined Storage Action constant by name so its class is only needed at run
     * time.
     */
    private static Object enumValue(String className, String value) throws ReflectiveOperationException {
        return Enum.valueOf((Class<? extends Enum>) Class.forName(className), value);
    }
}
