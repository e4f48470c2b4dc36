// Stand-in for Minecraft's CommandSourceStack: who typed a command, on which server, with what permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
	private final MinecraftServer server;
	private final ServerPlayer player; // null for the console
	private final int level;

	public CommandSourceStack(MinecraftServer server, ServerPlayer player, int level) {
		this.server = server;
		this.player = player;
		this.level = level;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
		return player;
	}

	public boolean hasPermission(int level) {
		return this.level >= level;
	}

	/**
	 * broadcastToOps is ignored, whereas Minecraft also tells other ops. A console source prints
	 * to standard output here.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
		if (player != null) player.sendSystemMessage(message.get());
		else System.out.println(message.get().getString());
	}
}
