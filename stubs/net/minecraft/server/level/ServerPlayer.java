// Stand-in for Minecraft's ServerPlayer: a player's place and permission level; what it is sent shows on the terminal.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public class ServerPlayer {
	public final Connection connection = new Connection();
	/**
	 * This stub makes a new UUID on each run, while Minecraft's comes from the player's account.
	 */
	private final UUID uuid = UUID.randomUUID();
	private final ServerLevel level;
	private final double x, y, z;
	private final int permissionLevel;

	public ServerPlayer(ServerLevel level, double x, double y, double z, int permissionLevel) {
		this.level = level;
		this.x = x;
		this.y = y;
		this.z = z;
		this.permissionLevel = permissionLevel;
	}

	public ServerLevel level() {
		return level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public int getBlockX() {
		return (int) Math.floor(x);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}

	public UUID getUUID() {
		return uuid;
	}

	public Permissions permissions() {
		return new Permissions(permissionLevel);
	}

	public void sendSystemMessage(Component message) {
		System.out.println(message.getString());
	}

	public static class Connection {
		public void send(Object packet) {
			System.out.println(packet);
		}
	}
}
