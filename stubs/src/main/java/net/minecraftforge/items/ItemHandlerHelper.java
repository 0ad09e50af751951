// Stand-in for Forge's ItemHandlerHelper: inserts onto matching stacks first, then into empty slots.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) {
            return stack;
        }
        // Forge hands an unstackable stack straight to slot-by-slot insertion, but this stub runs
        // it through both passes instead.
        for (int slot = 0; slot < inventory.getSlots() && !stack.m_41619_(); slot++) {
            if (ItemStack.isSameItemSameTags(inventory.getStackInSlot(slot), stack)) {
                stack = inventory.insertItem(slot, stack, simulate);
            }
        }
        for (int slot = 0; slot < inventory.getSlots() && !stack.m_41619_(); slot++) {
            if (inventory.getStackInSlot(slot).m_41619_()) {
                stack = inventory.insertItem(slot, stack, simulate);
            }
        }
        return stack;
    }
}
