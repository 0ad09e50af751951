// Stand-in for Minecraft's client: its level, player and crosshair hit; each SRG field and its official twin are set
// together.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel f_91073_;
    public ClientLevel level;
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public HitResult f_91077_;
    public HitResult hitResult;
    public final Options options = new Options();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setLevel(ClientLevel level, LocalPlayer player) {
        this.f_91073_ = this.level = level;
        this.f_91074_ = this.player = player;
    }

    public void setHitResult(HitResult hitResult) {
        this.f_91077_ = this.hitResult = hitResult;
    }

    /**
     * Always 0 in this stub, unlike Minecraft, which returns how far the current frame lies
     * between two game ticks.
     */
    public float getPartialTick() {
        return 0.0F;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }
}
