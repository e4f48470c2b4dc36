/*
 * Listeners add themselves to the shared EVENT list, and whoever fires it calls register on each
 * in registration order with the dispatcher, the build context and the environment.
 */
package com.renretra.safekeep.port;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Fired once the server has a command dispatcher, so listeners can add their commands to it.
 */
public interface CommandRegistrationCallback {

	Event<CommandRegistrationCallback> EVENT = new Event<>();

	void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
			Commands.CommandSelection environment);
}
