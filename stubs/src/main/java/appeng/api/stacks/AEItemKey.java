// Stand-in for AE2's AEItemKey: an item with its tag, as a grid stores it.
package appeng.api.stacks;

import net.minecraft.world.item.ItemStack;

public final class AEItemKey extends AEKey {
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) {
        this.stack = stack;
    }

    public static AEItemKey of(ItemStack stack) {
        return stack.m_41619_() ? null : new AEItemKey(stack.m_41777_());
    }

    public ItemStack toStack(int count) {
        ItemStack out = stack.m_41777_();
        out.m_41764_(count);
        return out;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEItemKey key && ItemStack.isSameItemSameTags(stack, key.stack);
    }

    @Override
    public int hashCode() {
        // Hashes the item only; AE2's hash covers the tag too.
        return stack.m_41720_().hashCode();
    }
}
