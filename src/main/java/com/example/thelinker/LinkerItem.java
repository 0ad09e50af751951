/*
 * Acts as the linker tool: it stores the selected LinkerMode in the stack's tag, shows it with a
 * list of control hints in the tooltip, and cycles it forwards or backwards with a chat message. A
 * click on air on the client forwards the hand and the current modifier flags through
 * LinkerClientInput. The block interaction returns FAIL.
 */
package com.example.thelinker;

import com.example.thelinker.client.LinkerClientInput;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class LinkerItem extends Item {
    private static final String MODE_TAG = "TheLinkerMode";

    public LinkerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Always FAIL, whatever the target.
        return InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client-only calls go through DistExecutor, so LinkerClientInput is only reached on
        // the client.
        if (level.f_46443_) {
            int modifiers = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> LinkerClientInput::modifierFlags);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LinkerClientInput.sendAir(hand, modifiers));
        }
        // Returns the stack unchanged with the f_46443_ flag passed as the second argument.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.laziness.mode_prefix").m_130940_(ChatFormatting.WHITE).m_7220_(getMode(stack).displayName()));
        addTooltip(tooltip, "item.laziness.tooltip.mode_cycle");
        addTooltip(tooltip, "item.laziness.tooltip.interval");
        addTooltip(tooltip, "item.laziness.tooltip.select");
        addTooltip(tooltip, "item.laziness.tooltip.cancel");
        addTooltip(tooltip, "item.laziness.tooltip.filter_whitelist");
        addTooltip(tooltip, "item.laziness.tooltip.filter_blacklist");
        addTooltip(tooltip, "item.laziness.tooltip.remove_pending");
        addTooltip(tooltip, "item.laziness.tooltip.remove_mode");
        addTooltip(tooltip, "item.laziness.tooltip.clear_whitelist");
        addTooltip(tooltip, "item.laziness.tooltip.clear_blacklist");
        addTooltip(tooltip, "item.laziness.tooltip.relay");
        addTooltip(tooltip, "item.laziness.tooltip.distribution");
    }

    private static void addTooltip(List<Component> tooltip, String key) {
        tooltip.add(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY));
    }

    public static LinkerMode getMode(ItemStack stack) {
        // The mode is read back from its stored ordinal through LinkerMode.byId.
        return LinkerMode.byId(stack.m_41784_().m_128451_(MODE_TAG));
    }

    public static void setMode(ItemStack stack, LinkerMode mode) {
        // Stores the ordinal, so reordering the LinkerMode constants changes what existing stacks
        // read back.
        stack.m_41784_().m_128405_(MODE_TAG, mode.ordinal());
    }

    public static void cycleMode(ServerPlayer player, ItemStack stack) {
        cycleMode(player, stack, false);
    }

    public static void cycleMode(ServerPlayer player, ItemStack stack, boolean backwards) {
        LinkerMode current = getMode(stack);
        LinkerMode[] modes = LinkerMode.values();
        // floorMod wraps both ways: going backwards from ordinal 0 with N modes gives N - 1, and
        // going forwards from N - 1 gives 0.
        LinkerMode next = modes[Math.floorMod(current.ordinal() + (backwards ? -1 : 1), modes.length)];
        setMode(stack, next);
        LinkerMessages.sendMode(player, "message.laziness.mode_changed", next);
    }
}
