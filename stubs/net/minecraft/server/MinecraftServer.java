// Stand-in for Minecraft's server: a folder with a world in it, three levels, a player list and a task queue.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
	private final Path directory;
	private final List<ServerLevel> levels = List.of(new ServerLevel(this, "minecraft:overworld"),
			new ServerLevel(this, "minecraft:the_nether"), new ServerLevel(this, "minecraft:the_end"));
	private final PlayerList playerList = new PlayerList();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public MinecraftServer(Path directory) throws IOException {
		this.directory = directory;
		Files.createDirectories(getWorldPath(LevelResource.ROOT));
	}

	public Path getServerDirectory() {
		return directory;
	}

	public Path getWorldPath(LevelResource resource) {
		// The resource is ignored and the folder is always named world here, while Minecraft
		// resolves the given resource inside the world folder named by level-name.
		return directory.resolve("world");
	}

	/** The blocks are held in memory, so there is nothing to write. */
	public void saveEverything(boolean quiet, boolean flush, boolean force) {
	}

	public Iterable<ServerLevel> getAllLevels() {
		return levels;
	}

	public ServerLevel overworld() {
		return levels.get(0);
	}

	/** Queued for the main thread's next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	public void runAllTasks() {
		for (Runnable task; (task = tasks.poll()) != null;) task.run();
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public static class PlayerList {
		private final List<ServerPlayer> players = new ArrayList<>();

		public List<ServerPlayer> getPlayers() {
			return players;
		}
	}
}
