// Stand-in for Minecraft's NBT Tag: a typed value in a saved tree.
package net.minecraft.nbt;

public interface Tag {
    byte getId();

    Tag copy();
}
