// Stand-in for Minecraft's Player: a living entity that may build and is shown messages.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.Body;
import standin.Session;

public abstract class Player extends LivingEntity {
    protected Player(Level level, Body body) {
        super(level, body);
    }

    /**
     * Only the build flag counts here; Minecraft also checks the stack's adventure-mode placing
     * tags.
     */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        return body.mayBuild;
    }

    public void m_5661_(Component message, boolean actionBar) {
        Session.show(message, actionBar);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }
}
