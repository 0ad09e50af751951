// Stand-in for Mekanism's chemical handler: one tank holding a single chemical up to its capacity; an output tank
// takes nothing in through insertChemical.
package mekanism.api.chemical;

import mekanism.api.Action;
import net.minecraft.resources.ResourceLocation;

public final class ChemicalTank {
    private final long capacity;
    private final boolean output;
    private ResourceLocation type;
    private long amount;

    public ChemicalTank(long capacity, boolean output) {
        this.capacity = capacity;
        this.output = output;
    }

    public int getTanks() {
        return 1;
    }

    public ChemicalStack getChemicalInTank(int tank) {
        return new ChemicalStack(type, amount);
    }

    public long getCapacity() {
        return capacity;
    }

    public ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        return output ? stack : store(stack, action);
    }

    /** What the game puts in, which an output tank takes too. */
    public ChemicalStack store(ChemicalStack stack, Action action) {
        if (stack.isEmpty() || amount > 0 && !type.equals(stack.getTypeRegistryName())) {
            return stack;
        }
        long accepted = Math.min(capacity - amount, stack.getAmount());
        if (action == Action.EXECUTE && accepted > 0) {
            type = stack.getTypeRegistryName();
            amount += accepted;
        }
        return new ChemicalStack(stack.getTypeRegistryName(), stack.getAmount() - accepted);
    }

    public ChemicalStack extractChemical(int tank, long maxAmount, Action action) {
        ChemicalStack extracted = new ChemicalStack(type, Math.max(0, Math.min(amount, maxAmount)));
        if (action == Action.EXECUTE) {
            amount -= extracted.getAmount();
        }
        return extracted;
    }
}
