// Stand-in for Minecraft's MinecraftServer: the integrated server and its levels.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private ServerLevel overworld;

    public void addLevel(ServerLevel level) {
        // The first level added becomes the overworld here; Minecraft looks it up by the overworld
        // key.
        if (overworld == null) {
            overworld = level;
        }
        levels.put(level.m_46472_(), level);
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }
}
