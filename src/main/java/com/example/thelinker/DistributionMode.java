package com.example.thelinker;

import net.minecraft.network.chat.Component;

/**
 * How a source shares each transfer among its targets. LinkGroup saves it by name.
 */
public enum DistributionMode {
    ROUND_ROBIN,
    SEQUENTIAL,
    RANDOM;

    public DistributionMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public Component displayName() {
        return Component.m_237115_("distribution.laziness." + name().toLowerCase());
    }
}
