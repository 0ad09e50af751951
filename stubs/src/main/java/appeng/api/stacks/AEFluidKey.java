// Stand-in for AE2's AEFluidKey: a fluid, as a grid stores it.
package appeng.api.stacks;

import net.minecraftforge.fluids.FluidStack;

public final class AEFluidKey extends AEKey {
    private final FluidStack stack;

    private AEFluidKey(FluidStack stack) {
        this.stack = stack;
    }

    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : new AEFluidKey(stack.copy());
    }

    public FluidStack toStack(int amount) {
        return new FluidStack(stack, amount);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEFluidKey key && stack.isFluidEqual(key.stack);
    }

    @Override
    public int hashCode() {
        // Hashes the fluid only; AE2's hash covers the tag too.
        return stack.getFluid().hashCode();
    }
}
