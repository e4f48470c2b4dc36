// Stand-in for Minecraft's dedicated server: loads Safekeep, fires its events and runs typed lines as one op player's commands.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renretra.safekeep.Safekeep;
import com.renretra.safekeep.port.CommandRegistrationCallback;
import com.renretra.safekeep.port.ServerLifecycleEvents;
import com.renretra.safekeep.port.ServerTickEvents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class Main {
	/**
	 * Unlike Minecraft's Main, which reads server settings and starts a full game, this takes up
	 * to three numbers as one op player's x, y and z, then reads commands from the terminal.
	 */
	public static void main(String[] args) throws Exception {
		MinecraftServer server = new MinecraftServer(Path.of(""));
		double[] at = {0, 64, 0};
		for (int i = 0; i < 3 && i < args.length; i++) at[i] = Double.parseDouble(args[i]);
		ServerPlayer player = new ServerPlayer(server.overworld(), at[0], at[1], at[2], 4);
		server.getPlayerList().getPlayers().add(player);
		CommandSourceStack source = new CommandSourceStack(server, player, 4);

		CommandDispatcher<CommandSourceStack> dispatcher = load();

		// Typed lines are read on their own thread and run on the main thread, as the tasks are.
		boolean[] stopping = {false};
		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
					String command = line.trim().replaceFirst("^/", "");
					if (command.isEmpty()) continue;
					server.execute(() -> {
						try {
							dispatcher.execute(command, source);
						} catch (CommandSyntaxException e) {
							System.out.println(e.getMessage());
						}
					});
				}
			} catch (Exception e) {
				System.err.println(e);
			}
			server.execute(() -> stopping[0] = true);
		}, "input");
		input.setDaemon(true);
		input.start();
		System.out.println("Server started, player at " + at[0] + " " + at[1] + " " + at[2] + "; type /backup ... or stop");

		while (!stopping[0]) {
			Thread.sleep(50);
			tick(server);
		}
		stop(server);
		System.exit(0);
	}

	/** Loads Safekeep and hands its commands a dispatcher. */
	public static CommandDispatcher<CommandSourceStack> load() {
		new Safekeep().onInitialize();
		CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
		CommandRegistrationCallback.EVENT.all().forEach(l -> l.register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED));
		return dispatcher;
	}

	/** One tick: the queued tasks, then END_SERVER_TICK. */
	public static void tick(MinecraftServer server) {
		server.runAllTasks();
		ServerTickEvents.END_SERVER_TICK.all().forEach(l -> l.onEndTick(server));
	}

	public static void stop(MinecraftServer server) {
		ServerLifecycleEvents.SERVER_STOPPING.all().forEach(l -> l.onServerStopping(server));
	}
}
