// Stand-in for Minecraft's Frustum: a box is visible when it comes within render distance of the camera.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Frustum {
    private final Vec3 camera;
    private final double renderDistance;

    public Frustum(Vec3 camera, double renderDistance) {
        this.camera = camera;
        this.renderDistance = renderDistance;
    }

    public boolean isVisible(AABB box) {
        double dx = Math.max(0, Math.max(box.minX - camera.x, camera.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - camera.y, camera.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - camera.z, camera.z - box.maxZ));
        return dx * dx + dy * dy + dz * dz <= renderDistance * renderDistance;
    }
}
