// Stand-in for Mekanism's ChemicalStack: an amount of one chemical (gas, infuse type, pigment or slurry).
package mekanism.api.chemical;

import net.minecraft.resources.ResourceLocation;

public final class ChemicalStack {
    private final ResourceLocation type;
    private long amount;

    public ChemicalStack(ResourceLocation type, long amount) {
        this.type = type;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type == null || amount <= 0;
    }

    public ResourceLocation getTypeRegistryName() {
        return type;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public ChemicalStack copy() {
        return new ChemicalStack(type, amount);
    }
}
