// Stand-in for Create's ICogWheel: a block with teeth around its axis, small or large.
package com.simibubi.create.content.kinetics.simpleRelays;

import net.minecraft.world.level.block.state.BlockState;

public interface ICogWheel {
    boolean isLargeCog();

    static boolean isLargeCog(BlockState state) {
        return state.m_60734_() instanceof ICogWheel cog && cog.isLargeCog();
    }

    static boolean isSmallCog(BlockState state) {
        return state.m_60734_() instanceof ICogWheel cog && !cog.isLargeCog();
    }
}
