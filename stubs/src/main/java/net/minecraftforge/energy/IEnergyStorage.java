// Stand-in for Forge's IEnergyStorage: stored energy (FE) that can be received and extracted.
package net.minecraftforge.energy;

public interface IEnergyStorage {
    int receiveEnergy(int maxReceive, boolean simulate);

    int extractEnergy(int maxExtract, boolean simulate);
}
