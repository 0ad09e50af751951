// Stand-in for Create's KineticBlock: a block turning about the axis in its state, with a shaft at both ends.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlock extends Block {
    public KineticBlock(String name) {
        super(name);
    }

    public Direction.Axis getRotationAxis(BlockState state) {
        return (Direction.Axis) state.getValue("axis");
    }

    public boolean hasShaftTowards(Level level, BlockPos pos, BlockState state, Direction face) {
        return face.m_122434_() == getRotationAxis(state);
    }
}
