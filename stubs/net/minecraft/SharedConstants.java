// Stand-in for Minecraft's SharedConstants: the data version of Minecraft 1.21.11.
package net.minecraft;

public final class SharedConstants {
	public record DataVersion(int version) {
	}

	public record WorldVersion(DataVersion dataVersion) {
	}

	public static WorldVersion getCurrentVersion() {
		return new WorldVersion(new DataVersion(4671));
	}
}
