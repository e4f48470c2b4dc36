// Stand-in for Minecraft's Tag: an NBT compound or list.
package net.minecraft.nbt;

public interface Tag {
}
