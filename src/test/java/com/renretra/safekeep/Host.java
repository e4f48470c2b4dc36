/*
 * Builds one stubbed server per test in the given folder after writing or deleting the shared
 * config file, and adds one player. run gives each command permission level 4. run, tick, finish
 * and stop all go through shown, which returns what was printed to System.out during the call.
 * DISPATCHER is built once by Main.load and is shared by every Host in the run.
 */
package com.renretra.safekeep;

import com.mojang.brigadier.CommandDispatcher;
import com.renretra.safekeep.port.FabricLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A stand-in server with one op player and Safekeep loaded as the start loads it; each call returns what it showed. */
final class Host {
	static final CommandDispatcher<CommandSourceStack> DISPATCHER = Main.load();

	final MinecraftServer server;
	final ServerPlayer player;

	/** config goes to config/safekeep.json first; null removes that file. */
	Host(Path dir, String config, double x, double z) throws Exception {
		// The config folder is resolved against the working directory, not dir, so every Host in a
		// run writes the same file and replaces what the previous one wrote.
		Path file = FabricLoader.getInstance().getConfigDir().resolve("safekeep.json");
		if (config == null) Files.deleteIfExists(file);
		else Files.writeString(file, config);
		server = new MinecraftServer(dir);
		player = new ServerPlayer(server.overworld(), x, 64, z, 4);
		server.getPlayerList().getPlayers().add(player);
	}

	String run(String command) throws Exception {
		return shown(() -> DISPATCHER.execute(command, new CommandSourceStack(server, player, 4)));
	}

	String tick() throws Exception {
		return shown(() -> {
			Main.tick(server);
			return null;
		});
	}

	/** Ticks until the running backup reports; the next backup then starts in a later millisecond. */
	String finish() throws Exception {
		// At most 200 rounds 50 ms apart, roughly ten seconds, before the test fails.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			String out = tick();
			if (out.contains("[Safekeep] Backup")) return out;
		}
		throw new AssertionError("the backup did not finish");
	}

	String stop() throws Exception {
		return shown(() -> {
			Main.stop(server);
			return null;
		});
	}

	private static String shown(Callable<?> action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// The swap is global, so text printed by any thread during the call is caught. finally
		// puts the old stream back even when the action throws, and the captured text is then
		// lost.
		System.setOut(new PrintStream(shown, true));
		try {
			action.call();
		} finally {
			System.setOut(out);
		}
		return shown.toString();
	}
}
