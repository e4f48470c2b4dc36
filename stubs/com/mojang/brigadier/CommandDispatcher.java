// Stand-in for Brigadier's CommandDispatcher: walks the registered tree word by word and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	public void register(LiteralArgumentBuilder<S> command) {
		roots.add(command);
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, Object> arguments = new HashMap<>();
		List<ArgumentBuilder<S, ?>> nodes = roots;
		Command<S> command = null;
		for (String word : input.trim().split(" +")) {
			ArgumentBuilder<S, ?> next = null;
			// a matching literal wins over an argument; a node the source may not use is skipped
			for (ArgumentBuilder<S, ?> node : nodes) {
				if (node.requirement.test(source) && (node.type == null ? node.name.equals(word) : next == null)) next = node;
			}
			if (next == null) throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "': " + input);
			// Only the first permitted argument node is tried, and a bad value throws at once,
			// whereas Brigadier tries each candidate child and keeps the best parse.
			if (next.type != null) arguments.put(next.name, next.type.parse(word));
			command = next.command;
			nodes = next.children;
		}
		if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		return command.run(new CommandContext<>(source, arguments));
	}
}
