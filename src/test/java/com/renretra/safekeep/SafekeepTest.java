/*
 * Tests Safekeep's backups through Host: zipping the world, the list command and the default
 * config, the timer, backup on stop, and which old zips expired drops. Safekeep.config is static
 * and the tests set its fields directly, so a later test sees what an earlier one set unless it
 * resets it.
 */
package com.renretra.safekeep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafekeepTest {
	@TempDir
	Path dir;

	@Test
	void backupNowZipsTheWorldButTheLockAndTheBackupsAndTellsTheOps() throws Exception {
		// Backups go inside the world folder, so the zip must leave that folder out as well as
		// session.lock.
		Host host = new Host(dir, "{\"folder\": \"world/backups\"}", 0, 0);
		Path world = dir.resolve("world");
		Files.createDirectories(world.resolve("region"));
		Files.writeString(world.resolve("level.dat"), "level");
		Files.writeString(world.resolve("region/r.0.0.mca"), "region");
		Files.writeString(world.resolve("session.lock"), "lock");

		assertEquals("Backup started.\n", host.run("backup now"));
		// The first backup runs in the background, so a second request while it runs is refused.
		assertEquals("A backup is already running, wait for it to finish.\n", host.run("backup now"));
		String shown = host.finish();
		List<Path> zips = Safekeep.list(host.server);
		assertEquals(1, zips.size());
		try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
			// Entry names are relative to the world folder and use / separators; session.lock and
			// the backups folder are absent.
			assertEquals(Set.of("level.dat", "region/r.0.0.mca"), zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
		}
		// The zip is smaller than 1024 bytes yet shows as 1 KB.
		assertTrue(shown.contains("\nBackup done: " + zips.get(0).getFileName() + " (1 KB)\n"), shown);
		assertTrue(shown.contains("note_block.chime"), shown);
	}

	@Test
	void listShowsTheBackupsOldestFirstAndTheDefaultsAreWritten() throws Exception {
		Safekeep.config = new Safekeep.Config(); // what a server started anew has
		// A null config deletes the file, so the mod writes its defaults, checked here through
		// everyMinutes.
		Host host = new Host(dir, null, 0, 0);
		assertEquals("No backups yet.\n", host.run("backup list"));
		assertTrue(Files.readString(Path.of("config/safekeep.json")).contains("\"everyMinutes\": 60"));

		Path a = Safekeep.backupNow(host.server).getFileName();
		Thread.sleep(2); // names are stamped to the millisecond, and a second in the same one is refused
		Path b = Safekeep.backupNow(host.server).getFileName();
		String shown = host.run("backup list");
		// The free space varies from machine to machine, so the pattern matches it with .+.
		assertTrue(shown.matches("2 backups, 1 KB in all, oldest just now, .+ free on this disk, newest last: "
				+ a + " \\(1 KB, just now\\), " + b + " \\(1 KB, just now\\)\n"), shown);
	}

	@Test
	void theTimerStartsABackupOnceEveryMinutesHavePassedAndNoneAtZero() throws Exception {
		Host host = new Host(dir, "{\"everyMinutes\": 0}", 0, 0);
		host.tick();
		// With everyMinutes 0 the tick started nothing, so backup now still starts one.
		assertEquals("Backup started.\n", host.run("backup now")); // the tick started none
		host.finish();

		// The deadline set at load, with 0 minutes, has passed.
		Safekeep.config.everyMinutes = 1;
		host.tick();
		// With 1 minute the earlier deadline is already past, so this tick started a backup and
		// backup now is refused.
		assertEquals("A backup is already running, wait for it to finish.\n", host.run("backup now"));
		host.finish();
		host.tick(); // the next one is a minute away
		assertEquals("Backup started.\n", host.run("backup now"));
		host.finish();
		assertEquals(3, Safekeep.list(host.server).size());
	}

	@Test
	void stopBacksUpOnlyWithBackupOnStop() throws Exception {
		Host host = new Host(dir, "{}", 0, 0);
		assertEquals("", host.stop());
		assertEquals(List.of(), Safekeep.list(host.server));

		Safekeep.config.backupOnStop = true;
		String shown = host.stop();
		// The stop backup exists as soon as stop returns, since the zip is listed right after.
		assertEquals("[Safekeep] Backup on stop: " + Safekeep.list(host.server).get(0).getFileName() + "\n", shown);
	}

	@Test
	void expiredKeepsTheNewestAndOneADayAndOneAWeek() throws Exception {
		long day = 86_400_000L;
		long now = 20_000 * day + day / 2; // day 20000, the second day of week 2857
		// In days since the epoch, with week = day / 7: f0 falls in week 2855, f1 and f2 in week
		// 2856, f3 and f4 on day 19999, and f5 and f6 on day 20000.
		double[] days = {19_990.5, 19_995.5, 19_996.5, 19_999.4, 19_999.8, 20_000.1, 20_000.2};
		List<Path> zips = new ArrayList<>();
		for (int i = 0; i < days.length; i++) {
			Path zip = Files.createFile(dir.resolve("f" + i + ".zip"));
			Files.setLastModifiedTime(zip, FileTime.fromMillis((long) (days[i] * day)));
			zips.add(zip);
		}

		// f5, f6 are the newest two; f4 is the newest of yesterday; f2 the newest of last week.
		Safekeep.config.keep = 2;
		Safekeep.config.keepDays = 2;
		Safekeep.config.keepWeeks = 2;
		// keepDays keeps f4 for day 19999 beside f6 for today, and keepWeeks keeps f2 for week
		// 2856. That leaves f0, f1 and f3, in the order given.
		assertEquals(List.of(zips.get(0), zips.get(1), zips.get(3)), Safekeep.expired(zips, now));

		// A keep of 0 still keeps the newest.
		Safekeep.config.keep = 0;
		Safekeep.config.keepDays = 0;
		Safekeep.config.keepWeeks = 0;
		assertEquals(zips.subList(0, 6), Safekeep.expired(zips, now));
	}
}
