// Stand-in for Minecraft's LevelResource: only the world folder itself.
package net.minecraft.world.level.storage;

public enum LevelResource {
	ROOT
}
