// Stand-in for Minecraft's ClientLevel: the client's view of a dimension; it sees the server's blocks.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, Map<BlockPos, BlockState> states, Map<BlockPos, BlockEntity> blockEntities,
                       LongSupplier gameTime) {
        super(dimension, true, states, blockEntities, gameTime);
    }
}
