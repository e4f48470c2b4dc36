// Stand-in for Minecraft's Commands: builders for the command tree and the permission check.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.function.Predicate;

public final class Commands {
	public static final int LEVEL_GAMEMASTERS = 2;

	/**
	 * Only DEDICATED is defined; Minecraft's enum also has ALL and INTEGRATED.
	 */
	public enum CommandSelection {
		DEDICATED
	}

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return new LiteralArgumentBuilder<>(name);
	}

	public static RequiredArgumentBuilder<CommandSourceStack> argument(String name, IntegerArgumentType type) {
		return new RequiredArgumentBuilder<>(name, type);
	}

	public static Predicate<CommandSourceStack> hasPermission(int level) {
		return source -> source.hasPermission(level);
	}
}
