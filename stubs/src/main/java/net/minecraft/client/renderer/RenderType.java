// Stand-in for Minecraft's RenderType: a named way of drawing; the recorder files vertices by name.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent");
    }

    public static RenderType debugQuads() {
        return new RenderType("debug_quads");
    }

    public static RenderType lines() {
        return new RenderType("lines");
    }

    public String name() {
        return name;
    }
}
