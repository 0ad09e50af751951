// Stand-in for Minecraft's Fluids: the vanilla fluids, registered under their ids.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid EMPTY = BuiltInRegistries.f_257020_.register(new ResourceLocation("empty"), new Fluid());
    public static final Fluid WATER = BuiltInRegistries.f_257020_.register(new ResourceLocation("water"), new Fluid());
    public static final Fluid LAVA = BuiltInRegistries.f_257020_.register(new ResourceLocation("lava"), new Fluid());

    private Fluids() {
    }
}
