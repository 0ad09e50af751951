// Stand-in for Minecraft's ItemRenderer: records which item was drawn into the buffer source.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /**
     * Draws no geometry, unlike Minecraft's; only records the item id in a BufferSource.
     */
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.recordItem(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        }
    }
}
