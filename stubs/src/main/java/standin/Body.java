// Stand-in host: what the client and server copies of the one player share: id, eyes, look and hands.
package standin;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class Body {
    public static final double EYE_HEIGHT = 1.62;
    public final UUID uuid;
    public final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};
    public Vec3 eye = new Vec3(0.5, 64 + EYE_HEIGHT, 0.5);
    public Vec3 look = new Vec3(0, 0, 1);
    public boolean mayBuild = true;

    public Body(UUID uuid) {
        this.uuid = uuid;
    }
}
