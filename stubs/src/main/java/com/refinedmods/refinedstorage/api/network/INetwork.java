// Stand-in for Refined Storage's INetwork: a network's storage, giving and taking stacks and answering the remainder.
package com.refinedmods.refinedstorage.api.network;

import com.refinedmods.refinedstorage.api.storage.cache.IStorageCache;
import com.refinedmods.refinedstorage.api.util.Action;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * Declares only the storage calls; Refined Storage's INetwork has many more members.
 */
public interface INetwork {
    boolean canRun();

    IStorageCache<ItemStack> getItemStorageCache();

    IStorageCache<FluidStack> getFluidStorageCache();

    ItemStack insertItem(ItemStack stack, int size, Action action);

    ItemStack insertItemTracked(ItemStack stack, int size);

    ItemStack extractItem(ItemStack stack, int size, Action action);

    FluidStack insertFluid(FluidStack stack, int size, Action action);

    FluidStack insertFluidTracked(FluidStack stack, int size);

    FluidStack extractFluid(FluidStack stack, int size, Action action);
}
