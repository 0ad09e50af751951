/*
 * Wraps the two small access interfaces below as Forge item and fluid handlers, and adds
 * reflection helpers plus a capability lookup. The handlers keep no state: every call reads
 * access.stacks() again, so the order of that list decides which stack a slot or tank index
 * reaches. Slot and tank indexes matter only for reads and extraction. The fluid view reports
 * exactly as many tanks as stacks, with no extra empty one. The reflection helpers match public
 * methods by name and argument count alone.
 */
package com.example.thelinker.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Presents a whole storage network as one Forge handler. Slots and tanks list the network's
 * stacks, with one empty slot after them so an insert can always be reached, even into an empty
 * network; an insert goes to the network whatever the slot.
 */
public final class NetworkHandlerAdapters {
    private NetworkHandlerAdapters() {
    }

    /**
     * Network side that an item handler delegates to; what insert returns is handed back unchanged
     * as insertItem's result, so under the IItemHandler contract it is the part that was not
     * inserted.
     */
    public interface ItemAccess {
        List<ItemStack> stacks();

        ItemStack insert(ItemStack stack, boolean simulate);

        ItemStack extract(ItemStack stack, int amount, boolean simulate);
    }

    /**
     * Network side that a fluid handler delegates to; insert's int is returned directly from fill,
     * so it is the amount accepted.
     */
    public interface FluidAccess {
        List<FluidStack> stacks();

        int insert(FluidStack stack, boolean simulate);

        FluidStack extract(FluidStack stack, int amount, boolean simulate);
    }

    public static IItemHandler items(ItemAccess access) {
        return new IItemHandler() {
            @Override
            public int getSlots() {
                // The extra slot sits at index size(): with three stacks getSlots gives 4, and
                // slot 3 reads as empty through getStackInSlot.
                return access.stacks().size() + 1;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                List<ItemStack> stacks = access.stacks();
                // Negative or too-large indexes, including the extra slot, yield the shared empty
                // constant instead of throwing.
                return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : ItemStack.f_41583_;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // The slot number is ignored; any slot, even one holding another item, routes the
                // stack to the network's insert.
                return stack.m_41619_() ? stack : access.insert(stack, simulate);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                ItemStack stored = getStackInSlot(slot);
                if (stored.m_41619_() || amount <= 0) {
                    return ItemStack.f_41583_;
                }
                // The amount is capped by what m_41613_ gives for the stored stack: asking 64 from
                // a slot where it gives 10 passes 10 to extract.
                return access.extract(stored, Math.min(amount, stored.m_41613_()), simulate);
            }
        };
    }

    public static IFluidHandler fluids(FluidAccess access) {
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                // With no stacks this is zero; fill still works because it never looks at a tank
                // index.
                return access.stacks().size();
            }

            @Override
            public FluidStack getFluidInTank(int tank) {
                List<FluidStack> stacks = access.stacks();
                return tank >= 0 && tank < stacks.size() ? stacks.get(tank) : FluidStack.EMPTY;
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                // FluidAction is turned into the boolean simulate flag: SIMULATE gives true and
                // EXECUTE gives false.
                return resource.isEmpty() ? 0 : access.insert(resource, action == FluidAction.SIMULATE);
            }

            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                if (resource.isEmpty()) {
                    return FluidStack.EMPTY;
                }
                // Draining by resource asks for the resource's own amount of that fluid.
                return access.extract(resource, resource.getAmount(), action == FluidAction.SIMULATE);
            }

            @Override
            public FluidStack drain(int maxDrain, FluidAction action) {
                // Draining by amount always targets the first listed stack; maxDrain is passed on
                // without a cap, so with water 500 first and maxDrain 1000 the access is asked for
                // 1000 of water.
                List<FluidStack> stacks = access.stacks();
                return stacks.isEmpty() || maxDrain <= 0 ? FluidStack.EMPTY
                        : access.extract(stacks.get(0), maxDrain, action == FluidAction.SIMULATE);
            }
        };
    }

    /**
     * Looks at public methods, inherited ones included, and compares only names and parameter
     * counts, never parameter types.
     */
    public static boolean hasMethod(Object target, String name, int parameterCount) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return true;
            }
        }
        return false;
    }

    public static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        return call(target.getClass(), target, name, args);
    }

    public static Object invokeStatic(Class<?> type, String name, Object... args) throws ReflectiveOperationException {
        return call(type, null, name, args);
    }

    /**
     * The first public method with this name that accepts the arguments is called.
     */
    private static Object call(Class<?> type, Object target, String name, Object[] args) throws ReflectiveOperationException {
        // getMethods returns methods in no fixed order, so when two overloads both accept the
        // arguments, which one runs is not fixed.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            try {
                // For invokeStatic the target is null, which reflection permits for static
                // methods.
                return method.invoke(target, args);
            } catch (IllegalArgumentException ignored) {
                // The arguments do not fit this overload; the next one is tried.
            } catch (InvocationTargetException exception) {
                // An IllegalArgumentException thrown inside the called method arrives wrapped
                // here, so only argument mismatches move on to the next overload; runtime causes
                // are rethrown unwrapped, while checked causes stay wrapped.
                if (exception.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw exception;
            }
        }
        // Also thrown when overloads with the right count exist but every one rejected the
        // arguments.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    public static <T> T getCapability(BlockEntity blockEntity, Capability<T> capability, Direction face) {
        T handler = blockEntity.getCapability(capability, face).orElse(null);
        // The sided query is tried first; only when it yields nothing is the unsided query (null
        // side) asked.
        return handler != null ? handler : blockEntity.getCapability(capability, null).orElse(null);
    }
}
