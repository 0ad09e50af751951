// Stand-in for Minecraft's Entity: a body in a level, with eyes, a look vector and ray picks; the client and server
// copies of the player share one body.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import standin.Body;

public abstract class Entity {
    protected final Body body;
    private Level level;

    protected Entity(Level level, Body body) {
        this.level = level;
        this.body = body;
    }

    public UUID m_20148_() {
        return body.uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Vec3 m_146892_() {
        return body.eye;
    }

    public Vec3 m_20154_() {
        return body.look;
    }

    public HitResult m_19907_(double reach, float partialTick, boolean hitFluids) {
        return level.clip(body.eye, body.eye.add(body.look.scale(reach)));
    }

    public double m_20275_(double x, double y, double z) {
        Vec3 feet = body.eye.add(new Vec3(0, -Body.EYE_HEIGHT, 0));
        return feet.distanceToSqr(new Vec3(x, y, z));
    }
}
