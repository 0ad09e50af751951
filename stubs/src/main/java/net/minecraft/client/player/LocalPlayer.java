// Stand-in for Minecraft's LocalPlayer: the client's copy of the player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import standin.Body;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, Body body) {
        super(level, body);
    }
}
