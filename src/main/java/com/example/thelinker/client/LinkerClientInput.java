/*
 * Turns client input made while holding the linker into network calls. Attack and use key presses
 * are cancelled and sent as block or air interactions with the current modifier flags.
 * Control-scroll over a block adjusts a transfer interval, and shift-scroll cycles the mode.
 * currentAimNode resolves where the player is aiming, including misses, and sendAir and
 * sendLeftAir fall back to a point along the look vector when it yields nothing. TheLinker's
 * right-click handler also reads modifierFlags.
 */
package com.example.thelinker.client;

import com.example.thelinker.LinkGroup;
import com.example.thelinker.TheLinker;
import com.example.thelinker.network.LinkerNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = TheLinker.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LinkerClientInput {
    private LinkerClientInput() {
    }

    // Bit flags: 1 = shift, 2 = control, 4 = alt.
    public static int modifierFlags() {
        // Flags are OR-ed together, so holding shift and alt yields SHIFT | ALT.
        int modifiers = 0;
        if (Screen.m_96638_()) {
            modifiers |= LinkerNetwork.SHIFT;
        }
        if (Screen.m_96637_()) {
            modifiers |= LinkerNetwork.CONTROL;
        }
        if (Screen.m_96639_()) {
            modifiers |= LinkerNetwork.ALT;
        }
        return modifiers;
    }

    @SubscribeEvent
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // With f_91074_ null there are no stacks to inspect, so the key press proceeds
        // uncancelled.
        if (mc.f_91074_ == null) {
            return;
        }
        if (mc.f_91074_.m_21205_().m_41720_() != TheLinker.LINKER.get()
                && mc.f_91074_.m_21206_().m_41720_() != TheLinker.LINKER.get()) {
            return;
        }

        // If both stacks hold the linker, MAIN_HAND wins because that stack is checked first.
        InteractionHand hand = mc.f_91074_.m_21205_().m_41720_() == TheLinker.LINKER.get()
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        int modifiers = modifierFlags();
        if (event.isAttack()) {
            // The type check matters because a BlockHitResult can also report MISS, and such a
            // result goes to the air path.
            if (mc.f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) {
                LinkerNetwork.sendLeftBlock(hand, hit.m_82425_(), hit.m_82434_(), modifiers);
            } else {
                sendLeftAir(hand, modifiers);
            }
            // Cancelling stops the vanilla attack or use, while setSwingHand(true) keeps the arm
            // swing. Key mappings that are neither attack nor use reach neither branch and are
            // left alone.
            event.setCanceled(true);
            event.setSwingHand(true);
        } else if (event.isUseItem()) {
            if (mc.f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) {
                LinkerNetwork.sendBlock(hand, hit.m_82425_(), hit.m_82434_(), modifiers);
            } else {
                sendAir(hand, modifiers);
            }
            event.setCanceled(true);
            event.setSwingHand(true);
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (event.getScrollDelta() == 0.0D) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        InteractionHand hand = mc.f_91074_.m_21205_().m_41720_() == TheLinker.LINKER.get() ? InteractionHand.MAIN_HAND
                : mc.f_91074_.m_21206_().m_41720_() == TheLinker.LINKER.get() ? InteractionHand.OFF_HAND
                : null;
        if (hand == null) {
            return;
        }

        // Control is checked before shift, so holding both adjusts the interval. Without a block
        // target, control-scroll returns uncancelled.
        if (Screen.m_96637_()) {
            if (!(mc.f_91077_ instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }
            // Steps are the scroll amount rounded up, at least 1, and signed like the delta: 0.5
            // gives 1, 3.0 gives 3 and -2.2 gives -3.
            int steps = Math.max(1, (int) Math.ceil(Math.abs(event.getScrollDelta())));
            LinkerNetwork.adjustTransferInterval(hand, hit.m_82425_(), hit.m_82434_(), event.getScrollDelta() > 0 ? steps : -steps);
        } else if (Screen.m_96638_()) {
            LinkerNetwork.cycleMode(hand, event.getScrollDelta() < 0.0D);
        } else {
            // Without a modifier the event is left uncancelled, so normal scroll handling runs.
            return;
        }
        event.setCanceled(true);
    }

    public static LinkGroup.NodeKey currentAimNode() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when the level, player or hit result is missing, and further down for any
        // hit that is neither a block nor a miss, such as an entity.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91077_ == null) {
            return null;
        }
        if (mc.f_91077_ instanceof BlockHitResult blockHit && blockHit.m_6662_() == HitResult.Type.BLOCK) {
            return LinkGroup.NodeKey.of(mc.f_91073_, blockHit.m_82425_(), blockHit.m_82434_());
        }
        if (mc.f_91077_.m_6662_() != HitResult.Type.MISS) {
            return null;
        }
        // For a miss, the node uses the BlockPos built from the hit location, and its face comes
        // from the reversed look vector.
        Vec3 look = mc.f_91074_.m_20154_();
        Direction face = Direction.m_122366_(-look.f_82479_, -look.f_82480_, -look.f_82481_);
        return LinkGroup.NodeKey.of(mc.f_91073_, BlockPos.m_274446_(mc.f_91077_.m_82450_()), face);
    }

    public static void sendAir(InteractionHand hand, int modifiers) {
        LinkGroup.NodeKey key = currentAimNode();
        if (key != null) {
            LinkerNetwork.sendAir(hand, key.pos(), key.face(), modifiers);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // Fallback used only when currentAimNode gives null: a point offset from the eye position by
        // the look vector scaled by 6.0.
        Vec3 look = mc.f_91074_.m_20154_();
        Direction face = Direction.m_122366_(-look.f_82479_, -look.f_82480_, -look.f_82481_);
        BlockPos pos = BlockPos.m_274446_(mc.f_91074_.m_146892_().m_82549_(look.m_82490_(6.0D)));
        LinkerNetwork.sendAir(hand, pos, face, modifiers);
    }

    /**
     * Mirrors sendAir step for step but ends in sendLeftAir, so the two fallbacks must be changed
     * together.
     */
    private static void sendLeftAir(InteractionHand hand, int modifiers) {
        LinkGroup.NodeKey key = currentAimNode();
        if (key != null) {
            LinkerNetwork.sendLeftAir(hand, key.pos(), key.face(), modifiers);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        Vec3 look = mc.f_91074_.m_20154_();
        Direction face = Direction.m_122366_(-look.f_82479_, -look.f_82480_, -look.f_82481_);
        BlockPos pos = BlockPos.m_274446_(mc.f_91074_.m_146892_().m_82549_(look.m_82490_(6.0D)));
        LinkerNetwork.sendLeftAir(hand, pos, face, modifiers);
    }
}
