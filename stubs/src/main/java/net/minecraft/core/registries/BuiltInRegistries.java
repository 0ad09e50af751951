// Stand-in for Minecraft's BuiltInRegistries: the item, fluid and creative tab registries; ITEM and f_257033_ are one.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = new Registry<>(new ResourceLocation("air"));
    public static final Registry<Item> ITEM = f_257033_;
    public static final Registry<Fluid> f_257020_ = new Registry<>(new ResourceLocation("empty"));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(null);

    private BuiltInRegistries() {
    }
}
