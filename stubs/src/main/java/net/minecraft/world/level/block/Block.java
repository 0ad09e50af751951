// Stand-in for Minecraft's Block: a block type, every one a full cube.
package net.minecraft.world.level.block;

public class Block {
    private final String name;

    public Block(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
