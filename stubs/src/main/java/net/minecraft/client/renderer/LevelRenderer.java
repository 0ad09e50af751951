// Stand-in for Minecraft's LevelRenderer: only the line-box helper.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        // Corner bits 1, 2, 4 pick max x, y, z; each edge joins two corners one bit apart.
        for (int corner = 0; corner < 8; corner++) {
            for (int axis = 0; axis < 3; axis++) {
                int bit = 1 << axis;
                if ((corner & bit) == 0) {
                    // Each edge runs min to max with a positive normal; Minecraft walks some edges
                    // backwards with negative normals, tracing the same box.
                    lineVertex(pose, consumer, box, corner, axis, red, green, blue, alpha);
                    lineVertex(pose, consumer, box, corner | bit, axis, red, green, blue, alpha);
                }
            }
        }
    }

    private static void lineVertex(PoseStack pose, VertexConsumer consumer, AABB box, int corner, int axis, float red, float green, float blue, float alpha) {
        float x = (float) ((corner & 1) != 0 ? box.maxX : box.minX);
        float y = (float) ((corner & 2) != 0 ? box.maxY : box.minY);
        float z = (float) ((corner & 4) != 0 ? box.maxZ : box.minZ);
        consumer.vertex(pose.last().pose(), x, y, z)
                .color(red, green, blue, alpha)
                .normal(pose.last().normal(), axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0)
                .endVertex();
    }
}
