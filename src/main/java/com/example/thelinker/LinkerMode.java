/*
 * Enumerates the five linker modes and gives each one a source, target and line color as float RGB
 * triples created on every call. next cycles through the modes, byId turns an integer back into
 * one, and displayName builds a translated label tinted with themeColor, which blends the source
 * and target colors into one packed RGB int.
 */
package com.example.thelinker;

import net.minecraft.network.chat.Component;

public enum LinkerMode {
    ITEM,
    FLUID,
    CHEMICAL,
    ENERGY,
    MANA;

    public Color getSourceColor() {
        return switch (this) {
            case ITEM, MANA -> new Color(0.12f, 0.35f, 1.0f);
            case FLUID -> new Color(0.0f, 0.9f, 0.95f);
            case ENERGY -> new Color(0.0f, 0.85f, 0.65f);
            case CHEMICAL -> new Color(0.62f, 0.18f, 0.92f);
        };
    }

    public Color getTargetColor() {
        return switch (this) {
            case ITEM -> new Color(1.0f, 0.12f, 0.12f);
            case FLUID -> new Color(1.0f, 0.1f, 0.75f);
            case ENERGY -> new Color(0.75f, 1.0f, 0.05f);
            case CHEMICAL -> new Color(1.0f, 0.45f, 0.05f);
            case MANA -> new Color(0.0f, 0.9f, 0.95f);
        };
    }

    public Color getLineColor() {
        return switch (this) {
            case ITEM -> new Color(0.68f, 0.18f, 0.92f);
            case FLUID -> new Color(0.35f, 0.25f, 0.95f);
            case ENERGY -> new Color(0.15f, 0.85f, 0.35f);
            case CHEMICAL -> new Color(0.85f, 0.3f, 0.48f);
            case MANA -> new Color(0.05f, 0.6f, 0.98f);
        };
    }

    public LinkerMode next() {
        return switch (this) {
            // MANA wraps back to ITEM, so the cycle follows declaration order and returns to the
            // start after five calls.
            case ITEM -> FLUID;
            case FLUID -> CHEMICAL;
            case CHEMICAL -> ENERGY;
            case ENERGY -> MANA;
            case MANA -> ITEM;
        };
    }

    public static LinkerMode byId(int id) {
        // Ids outside 0..4, such as -1 or 5, yield ITEM instead of throwing.
        return id >= 0 && id < values().length ? values()[id] : ITEM;
    }

    public Component displayName() {
        // The key is built from the lowercased constant name, so CHEMICAL reads
        // mode.laziness.chemical.
        return Component.m_237115_("mode.laziness." + name().toLowerCase())
                .m_130938_(style -> style.m_178520_(themeColor()));
    }

    // Packed RGB of the midpoint between source and target colors.
    public int themeColor() {
        Color source = getSourceColor();
        Color target = getTargetColor();
        // Each channel averages the two floats, scales to 0..255 and truncates. For ITEM, red is
        // (0.12 + 1.0) * 0.5 * 255 = 142.8, which gives 142, and green and blue give 59 and 142.
        int red = (int) (((source.red() + target.red()) * 0.5f) * 255.0f);
        int green = (int) (((source.green() + target.green()) * 0.5f) * 255.0f);
        int blue = (int) (((source.blue() + target.blue()) * 0.5f) * 255.0f);
        return (red << 16) | (green << 8) | blue;
    }

    public record Color(float red, float green, float blue) {
    }
}
