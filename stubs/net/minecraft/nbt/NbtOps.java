// Stand-in for Minecraft's NbtOps: names the NBT format to a codec.
package net.minecraft.nbt;

public enum NbtOps {
	INSTANCE
}
