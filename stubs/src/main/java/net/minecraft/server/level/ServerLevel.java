// Stand-in for Minecraft's ServerLevel: the server's side of a dimension, with its saved data.
package net.minecraft.server.level;

import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Map<BlockPos, BlockState> states,
                       Map<BlockPos, BlockEntity> blockEntities, LongSupplier gameTime, DimensionDataStorage dataStorage) {
        super(dimension, false, states, blockEntities, gameTime);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}
