// Stand-in for Brigadier's RequiredArgumentBuilder: a node that parses its word as a value.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.IntegerArgumentType;

/**
 * Takes only integer arguments, unlike Brigadier's, which accepts any ArgumentType.
 */
public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
	public RequiredArgumentBuilder(String name, IntegerArgumentType type) {
		super(name, type);
	}
}
