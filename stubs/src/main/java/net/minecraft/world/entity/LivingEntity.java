// Stand-in for Minecraft's LivingEntity: an entity with a main hand and an off hand.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.Body;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, Body body) {
        super(level, body);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return body.hands[hand.ordinal()];
    }

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    public ItemStack getOffhandItem() {
        return m_21206_();
    }
}
