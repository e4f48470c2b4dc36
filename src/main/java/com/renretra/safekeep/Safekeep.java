package com.renretra.safekeep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.renretra.safekeep.port.CommandRegistrationCallback;
import com.renretra.safekeep.port.FabricLoader;
import com.renretra.safekeep.port.ModInitializer;
import com.renretra.safekeep.port.ServerLifecycleEvents;
import com.renretra.safekeep.port.ServerTickEvents;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;

/**
 * Backs the whole world up into zips on a timer and trims the old ones.
 */
public final class Safekeep implements ModInitializer {

	/** The few numbers, straight from the mod's json. */
	public static class Config {
		public int everyMinutes = 60; // backup every this many minutes, 0 turns backing up off
		public int keep = 10; // the newest always kept, whatever else gets dropped, never below 1
		public int keepDays = 7; // still keep one a day for this many days, 0 keeps none of those
		public int keepWeeks = 4; // still keep one a week for this many weeks, 0 keeps none of those
		public String folder = "backups"; // folder for the backups, relative to the server folder
		public boolean backupOnStop = false; // also back the world up when the server shuts down
	}

	public static Config config = new Config();
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
	private static final AtomicBoolean RUNNING = new AtomicBoolean();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static long nextAt;
	private static MinecraftServer loadedFor; // the server last loaded for

	static void load(MinecraftServer server) {
		// Every tick calls this, so the file is read only once per server object. Loading also
		// restarts the timer.
		if (loadedFor == server) return;
		loadedFor = server;
		Path cfg = FabricLoader.getInstance().getConfigDir().resolve("safekeep.json");
		try {
			if (Files.exists(cfg)) {
				config = GSON.fromJson(Files.readString(cfg), Config.class);
			} else {
				Files.writeString(cfg, GSON.toJson(config));
			}
		} catch (Exception e) {
			System.err.println("[Safekeep] Using the default config, could not read " + cfg + ": " + e);
		}
		// fromJson can return null, for example for a json null.
		if (config == null) config = new Config();
		// The long literal keeps the product from overflowing int. For example, 60 minutes is
		// 3,600,000 ms.
		nextAt = System.currentTimeMillis() + config.everyMinutes * 60_000L;
	}

	@Override
	public void onInitialize() {
		CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) -> dispatcher.register(
				Commands.literal("backup").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.literal("now").executes(c -> {
							MinecraftServer server = c.getSource().getServer();
							load(server);
							c.getSource().sendSuccess(() -> Component.literal(startAsync(server)
									? "Backup started."
									: "A backup is already running, wait for it to finish.").withStyle(ChatFormatting.AQUA), true);
							return 1;
						}))
						.then(Commands.literal("list").executes(c -> {
							load(c.getSource().getServer());
							List<Path> zips = list(c.getSource().getServer());
							// The list is oldest first, so index 0 is the oldest, and free space
							// is measured on that zip's disk.
							String text = zips.isEmpty()
									? "No backups yet."
									: zips.size() + " backups, " + total(zips) + " in all, oldest "
											+ ago(zips.get(0)) + ", " + free(zips.get(0))
											+ ", newest last: " + String.join(", ",
													zips.stream().map(p -> p.getFileName() + " (" + size(p) + ", " + ago(p) + ")").toList());
							c.getSource().sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.AQUA), false);
							return 1;
						}))
						.then(Commands.literal("restore")
								.then(Commands.literal("confirm").executes(c -> Restore.say(c.getSource(),
										Restore.confirm(c.getSource().getPlayerOrException()))))
								.then(Commands.literal("undo").executes(c -> Restore.say(c.getSource(),
										Restore.undo(c.getSource().getServer()))))
								.then(Commands.argument("chunks", IntegerArgumentType.integer(0, Restore.MOST))
										.executes(c -> Restore.say(c.getSource(), Restore.ask(
												c.getSource().getPlayerOrException(),
												IntegerArgumentType.getInteger(c, "chunks"), 1)))
										.then(Commands.argument("backup", IntegerArgumentType.integer(1)).executes(c -> Restore.say(c.getSource(),
												Restore.ask(c.getSource().getPlayerOrException(),
														IntegerArgumentType.getInteger(c, "chunks"), IntegerArgumentType.getInteger(c, "backup")))))))));

		ServerTickEvents.END_SERVER_TICK.register(server -> {
			load(server);
			if (config.everyMinutes > 0 && System.currentTimeMillis() >= nextAt) {
				// The next run counts from now, not from the missed deadline, so a slow stretch
				// never causes back-to-back backups.
				nextAt = System.currentTimeMillis() + config.everyMinutes * 60_000L;
				startAsync(server);
			}
		});

		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			load(server);
			// backupNow doesn't set RUNNING, so a stop during a timer backup simply skips its own.
			if (!config.backupOnStop || RUNNING.get()) return; // a timer backup is already running
			try {
				System.out.println("[Safekeep] Backup on stop: " + backupNow(server).getFileName());
			} catch (Exception e) {
				System.err.println("[Safekeep] Backup on stop failed: " + e);
			}
		});
	}

	/**
	 * Saves the world on the main thread and zips it on a worker,
	 * so the tick never stops for it. false if one is already running.
	 */
	public static boolean startAsync(MinecraftServer server) {
		// Only one backup runs at a time. The flag is cleared only in the main-thread callback
		// below, so the timer and the command both get false until the report is sent.
		if (!RUNNING.compareAndSet(false, true)) return false;
		server.saveEverything(true, true, true);
		List<net.minecraft.server.level.ServerLevel> levels = new ArrayList<>();
		// Saving is switched off on every level after the save above, so autosave can't write
		// files while the worker reads them. It stays off until the callback below turns it back
		// on.
		server.getAllLevels().forEach(l -> { levels.add(l); l.noSave = true; });
		Thread t = new Thread(() -> {
			Path zip = null;
			String error = null;
			try {
				zip = zip(server);
				prune(server);
			} catch (Exception e) {
				error = e.toString();
			}
			Path done = zip;
			String failed = error;
			// Saving is turned back on, the flag cleared and players messaged on the main thread,
			// because those touch server state. This runs whether the backup worked or failed.
			server.execute(() -> { // back onto the main thread to report
				levels.forEach(l -> l.noSave = false);
				RUNNING.set(false);
				Component msg = Component.literal(failed == null
						? "Backup done: " + done.getFileName() + " (" + size(done) + ")"
						: "Backup failed: " + failed)
						.withStyle(failed == null ? ChatFormatting.AQUA : ChatFormatting.RED);
				System.out.println("[Safekeep] " + msg.getString());
				server.getPlayerList().getPlayers().stream()
						.filter(p -> p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
						.forEach(p -> {
							p.sendSystemMessage(msg);
							ping(p, failed == null ? SoundEvents.NOTE_BLOCK_CHIME.value() : SoundEvents.ANVIL_LAND,
									failed == null ? 1.4f : 0.7f);
						});
			});
		}, "safekeep");
		// As a daemon, an unfinished zip thread doesn't keep the JVM alive at exit.
		t.setDaemon(true);
		t.start();
		return true;
	}

	/** A short sound just for that player (the world is shared). */
	static void ping(ServerPlayer p, net.minecraft.sounds.SoundEvent sound, float pitch) {
		if (p.connection != null) {
			p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
					net.minecraft.core.Holder.direct(sound), net.minecraft.sounds.SoundSource.MASTER,
					p.getX(), p.getY(), p.getZ(), 0.6f, pitch, 0L));
		}
	}

	/** Saves the world, zips it, and trims the old backups, all on this thread. */
	public static Path backupNow(MinecraftServer server) throws IOException {
		load(server);
		server.saveEverything(true, true, true);
		// freeze saving for the read, so autosave can't write files mid-zip
		List<net.minecraft.server.level.ServerLevel> levels = new ArrayList<>();
		server.getAllLevels().forEach(l -> { levels.add(l); l.noSave = true; });
		try {
			Path zip = zip(server);
			prune(server);
			return zip;
		} finally {
			// Saving comes back on even when zipping or pruning throws.
			levels.forEach(l -> l.noSave = false);
		}
	}

	/** The backups get stored here. */
	private static Path folder(MinecraftServer server) {
		return server.getServerDirectory().resolve(config.folder);
	}

	/** Zips the world into the backups folder. */
	static Path zip(MinecraftServer server) throws IOException {
		Path world = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).toAbsolutePath().normalize();
		Path dir = folder(server);
		Files.createDirectories(dir);
		String name = world.getFileName().toString().equals(".") ? "world" : world.getFileName().toString();
		// The millisecond stamp keeps names apart and in date order. Files.move below throws if
		// the target name already exists.
		Path zip = dir.resolve(name + "-" + LocalDateTime.now().format(STAMP) + ".zip");
		// The zip is written under a .tmp name, which list skips because it doesn't end in .zip,
		// so a half-written file never counts as a backup or gets pruned.
		Path tmp = dir.resolve(zip.getFileName() + ".tmp");
		List<Path> before = list(server);
		// This needs free space of at least twice the newest backup. For example, a 3 GB newest
		// zip needs 6 GB free. With no backups yet there is no check.
		if (!before.isEmpty() && dir.toFile().getUsableSpace() < 2L * Files.size(before.get(before.size() - 1))) {
			throw new IOException("not enough free disk space for another backup ("
					+ fmt(dir.toFile().getUsableSpace()) + " free)"); // before filling the disk
		}
		int written = 0;
		try (OutputStream out = Files.newOutputStream(tmp);
				ZipOutputStream z = new ZipOutputStream(out);
				Stream<Path> files = Files.walk(world)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (!Files.isRegularFile(f)
						|| f.getFileName().toString().equals("session.lock")
						|| f.startsWith(dir.toAbsolutePath().normalize())) { // and never the backups folder into itself
					continue;
				}
				// Zip entry names use forward slashes whatever the OS separator is.
				z.putNextEntry(new ZipEntry(world.relativize(f).toString().replace('\\', '/')));
				Files.copy(f, z);
				z.closeEntry();
				written++;
			}
		}
		// A zip that can't be opened gives -1, which never matches the written count.
		if (verify(tmp) != written) { // only a backup that reads back whole enters the list
			Files.deleteIfExists(tmp);
			throw new IOException("the new backup did not read back whole, it was thrown away");
		}
		Files.move(tmp, zip);
		return zip;
	}

	/** The zips in the backups folder, sorted by name. */
	public static List<Path> list(MinecraftServer server) {
		Path dir = folder(server);
		if (!Files.isDirectory(dir)) return List.of();
		try (Stream<Path> s = Files.list(dir)) {
			// the names sort by date, the oldest first
			return s.filter(p -> p.getFileName().toString().endsWith(".zip")).sorted().toList();
		} catch (IOException e) {
			return List.of();
		}
	}

	/**
	 * Deletes the backups that expired would drop: the newest few always stay,
	 * one a day for the last days, one a week for the last weeks.
	 */
	static void prune(MinecraftServer server) throws IOException {
		// A failed delete stops the rest, and the backup is then reported as failed even though
		// its zip was written.
		for (Path old : expired(list(server), System.currentTimeMillis())) Files.delete(old);
	}

	/** Counts the entries in a zip, -1 if it can't be opened. */
	public static int verify(Path zip) {
		try (ZipFile z = new ZipFile(zip.toFile())) {
			int n = 0;
			var e = z.entries();
			while (e.hasMoreElements()) { n++; e.nextElement(); }
			return n;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * The backups prune would delete now: all but the newest few and the newest of each
	 * recent day and week, going by modification time.
	 */
	public static List<Path> expired(List<Path> zips, long now) {
		Set<Path> keep = new HashSet<>();
		// With 15 zips and keep 10, indices 5 to 14 stay. A keep of 0 or less still keeps the
		// newest one.
		for (int i = Math.max(0, zips.size() - Math.max(1, config.keep)); i < zips.size(); i++) {
			keep.add(zips.get(i));
		}
		// Days are counted in UTC since the epoch. Weeks are floorDiv(day, 7), so they run
		// Thursday to Wednesday because the epoch day was a Thursday.
		long today = Math.floorDiv(now, 86_400_000L);
		Map<Long, Path> days = new HashMap<>();
		Map<Long, Path> weeks = new HashMap<>();
		for (Path z : zips) {
			long day;
			try {
				day = Math.floorDiv(Files.getLastModifiedTime(z).toMillis(), 86_400_000L);
			} catch (IOException e) {
				continue; // age unknown, only kept if among the newest
			}
			if (today - day < config.keepDays) days.put(day, z); // newest in the file list wins the day
			// With keepWeeks 4, this is the current week and the three before it.
			if (Math.floorDiv(today, 7) - Math.floorDiv(day, 7) < config.keepWeeks) {
				weeks.put(Math.floorDiv(day, 7), z);
			}
		}
		keep.addAll(days.values());
		keep.addAll(weeks.values());
		List<Path> out = new ArrayList<>();
		for (Path z : zips) if (!keep.contains(z)) out.add(z);
		return out;
	}

	/** One backup's size in readable form, "?" when it can't be read. */
	static String size(Path p) {
		try {
			return fmt(Files.size(p));
		} catch (IOException e) {
			return "?";
		}
	}

	/** A byte count in readable form, GB from 1024 MB on. */
	public static String fmt(long b) {
		// For example, 1,610,612,736 bytes gives "1.5 GB" and 5,000,000 gives "4 MB". Anything
		// under 1 KB still shows "1 KB". Locale.ROOT keeps the decimal point a dot.
		return b >= 1024L * 1024 * 1024 ? String.format(Locale.ROOT, "%.1f GB", b / 1073741824.0)
				: b >= 1024L * 1024 ? (b / (1024L * 1024)) + " MB"
				: Math.max(1, b / 1024) + " KB";
	}

	/** How long ago a backup was made, in minutes, hours or days. */
	public static String ago(Path p) {
		try {
			// Integer division truncates, so 90 minutes is "1 h ago" and 2,879 minutes is "1 days
			// ago".
			long min = (System.currentTimeMillis() - Files.getLastModifiedTime(p).toMillis()) / 60_000;
			return min < 1 ? "just now" : min < 60 ? min + " min ago"
					: min < 1440 ? (min / 60) + " h ago" : (min / 1440) + " days ago";
		} catch (IOException e) {
			return "age unknown";
		}
	}

	/** The free space on the disk those backups are on, in readable form. */
	public static String free(Path p) {
		try {
			return fmt(Files.getFileStore(p).getUsableSpace()) + " free on this disk";
		} catch (IOException e) {
			return "free space unknown";
		}
	}

	/** What all these backups hold together, in readable form. */
	public static String total(List<Path> zips) {
		long sum = 0;
		for (Path p : zips) {
			// Zips whose size can't be read count as 0.
			try { sum += Files.size(p); } catch (IOException ignored) {}
		}
		return fmt(sum);
	}
}
