/*
 * Builds translated chat components, either colored text with arguments or a white key followed by
 * the mode's display name, and sends them to one player with the flag set to true.
 */
package com.example.thelinker;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class LinkerMessages {
    private LinkerMessages() {
    }

    public static void send(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(color), true);
    }

    public static void sendMode(ServerPlayer player, String key, LinkerMode mode) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.WHITE).m_7220_(mode.displayName()), true);
    }
}
