// Stand-in for Minecraft's MultiBufferSource: buffers per render type; BufferSource records each frame. As in the game
// for render types without a fixed buffer, one shared builder serves them all: asking for another type ends the batch
// so far, and the builder then draws in the new type, also for whoever still holds it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private Map<String, List<Vertex>> vertices = new LinkedHashMap<>();
        private List<String> items = new ArrayList<>();
        private Frame drawn = new Frame(new LinkedHashMap<>(), new ArrayList<>());
        private Frame lastFrame;
        private final Recorder builder = new Recorder();
        private String current;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            if (!type.name().equals(current)) {
                endBatch();
                current = type.name();
            }
            return builder;
        }

        public void endBatch() {
            vertices.forEach((name, list) -> drawn.vertices().computeIfAbsent(name, key -> new ArrayList<>()).addAll(list));
            drawn.items().addAll(items);
            vertices = new LinkedHashMap<>();
            items = new ArrayList<>();
        }

        public void finishFrame() {
            lastFrame = drawn;
            drawn = new Frame(new LinkedHashMap<>(), new ArrayList<>());
        }

        /** What the batches ended since the last frame began drew, or null before the first frame. */
        public Frame lastFrame() {
            return lastFrame;
        }

        public void recordItem(String id) {
            items.add(id);
        }

        public record Frame(Map<String, List<Vertex>> vertices, List<String> items) {
        }

        public record Vertex(float x, float y, float z, float red, float green, float blue, float alpha) {
        }

        private final class Recorder implements VertexConsumer {
            private final Vector3f position = new Vector3f();
            private final float[] color = new float[4];

            @Override
            public VertexConsumer vertex(Matrix4f pose, float x, float y, float z) {
                pose.transformPosition(x, y, z, position);
                return this;
            }

            @Override
            public VertexConsumer color(float red, float green, float blue, float alpha) {
                color[0] = red;
                color[1] = green;
                color[2] = blue;
                color[3] = alpha;
                return this;
            }

            @Override
            public VertexConsumer uv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer overlayCoords(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer uv2(int light) {
                return this;
            }

            @Override
            public VertexConsumer normal(Matrix3f normal, float x, float y, float z) {
                return this;
            }

            @Override
            public void endVertex() {
                vertices.computeIfAbsent(current, key -> new ArrayList<>())
                        .add(new Vertex(position.x, position.y, position.z, color[0], color[1], color[2], color[3]));
            }
        }
    }
}
