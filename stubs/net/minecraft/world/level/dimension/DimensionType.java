// Stand-in for Minecraft's DimensionType: where each dimension is saved in the world folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

public final class DimensionType {
	public static Path getStorageFolder(String dimension, Path world) {
		return switch (dimension) {
			case "minecraft:the_nether" -> world.resolve("DIM-1");
			case "minecraft:the_end" -> world.resolve("DIM1");
			default -> world;
		};
	}
}
