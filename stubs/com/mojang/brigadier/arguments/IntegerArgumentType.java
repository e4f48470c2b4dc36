// Stand-in for Brigadier's IntegerArgumentType: a whole number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType {
	private final int min;
	private final int max;

	private IntegerArgumentType(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public static IntegerArgumentType integer(int min) {
		return integer(min, Integer.MAX_VALUE);
	}

	public static IntegerArgumentType integer(int min, int max) {
		return new IntegerArgumentType(min, max);
	}

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, Integer.class);
	}

	/**
	 * Takes the whole word, whereas Brigadier's parse reads from a StringReader and stops where
	 * the number ends.
	 */
	public Integer parse(String word) throws CommandSyntaxException {
		int n;
		try {
			n = Integer.parseInt(word);
		} catch (NumberFormatException e) {
			throw new CommandSyntaxException("Invalid integer '" + word + "'");
		}
		if (n < min) throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + n);
		if (n > max) throw new CommandSyntaxException("Integer must not be more than " + max + ", found " + n);
		return n;
	}
}
