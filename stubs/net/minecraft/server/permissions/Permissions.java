// Stand-in for Minecraft's Permissions: a permission level, and what a player's level allows.
package net.minecraft.server.permissions;

public record Permissions(int level) {
	public static final Permissions COMMANDS_GAMEMASTER = new Permissions(2);

	public boolean hasPermission(Permissions needed) {
		return level >= needed.level;
	}
}
