/*
 * Tests /backup restore on the stubbed server. backup hand-builds a region file holding one chunk
 * and zips the world with Safekeep.backupNow. Each test then asks for a restore, confirms it or is
 * refused, and compares the world with the chunk. nbt, write and type encode plain maps as binary
 * NBT, so the region data and the expected tags come from the same maps.
 */
package com.renretra.safekeep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreTest {
	@TempDir
	Path dir;

	@Test
	void confirmPutsTheChunkBackFromTheBackup() throws Exception {
		Host host = new Host(dir, "{}", 8, 8);
		// 4671 equals the stubbed current data version, so the version check passes. The player at
		// 8, 8 stands in chunk 0, 0, which is slot 0 of r.0.0.mca.
		String zip = backup(host, "r.0.0.mca", 0, chunk(0, 0, 4671));
		assertTrue(host.run("backup restore 0").startsWith("This puts the chunk you stand in back to " + zip + " (just now)."));
		String shown = host.run("backup restore confirm");
		// The world starts empty, so only blocks 1 to 16 differ from the backup; palette index 0
		// is air and already matches.
		assertTrue(shown.endsWith("\n16 blocks put back from " + zip + ". /backup restore undo takes it back.\n"), shown);
		assertTrue(shown.contains("beacon.activate"), shown);

		ServerLevel level = host.server.overworld();
		assertSame(Blocks.AIR.defaultBlockState(), level.getBlockState(new BlockPos(0, 0, 0)));
		for (int k = 1; k <= 16; k++) {
			// k & 15 and k >> 4 turn the index back into x and z: k = 5 is x 5, z 0, and k = 16 is
			// x 0, z 1.
			assertSame(block(k), level.getBlockState(new BlockPos(k & 15, 0, k >> 4)));
		}
		// The chunk's chest also carries keepPacked, so this equality shows that key is not in the
		// placed block entity.
		assertEquals(tag(chest(1, 0, "new")), level.getBlockEntity(new BlockPos(1, 0, 0)).saveWithFullMetadata(null));
	}

	@Test
	void undoPutsBackWhatTheRestoreChanged() throws Exception {
		Host host = new Host(dir, "{}", 8, 8);
		backup(host, "r.0.0.mca", 0, chunk(0, 0, 4671));
		ServerLevel level = host.server.overworld();
		BlockPos stone = new BlockPos(5, 70, 5);
		BlockPos chest = new BlockPos(1, 0, 0);
		// y 70 lies outside section 0, the only section in the backup, yet the restore counts this
		// block as changed.
		level.setBlock(stone, new Block("minecraft:stone").defaultBlockState(), 3);
		level.setBlock(chest, block(1), 3);
		// The block state is the same as the backup's block 1, but the lock is old, so only the
		// block entity data differs here.
		level.setBlockEntity(BlockEntity.loadStatic(chest, block(1), tag(chest(1, 0, "old")), null));

		host.run("backup restore 1");
		// 15 blocks, the stone that the backup does not have, and the chest whose data differs
		assertTrue(host.run("backup restore confirm").contains("\n17 blocks put back"));
		assertEquals("Undone: 17 blocks are as before the restore.\n", host.run("backup restore undo"));
		assertSame(new Block("minecraft:stone").defaultBlockState(), level.getBlockState(stone));
		assertSame(Blocks.AIR.defaultBlockState(), level.getBlockState(new BlockPos(2, 0, 0)));
		assertEquals(tag(chest(1, 0, "old")), level.getBlockEntity(chest).saveWithFullMetadata(null));
		assertEquals("No restore to undo since the server started.\n", host.run("backup restore undo"));
	}

	@Test
	void refusals() throws Exception {
		Host host = new Host(dir, "{}", 8, 8);
		assertEquals("There is no backup yet. /backup now makes one.\n", host.run("backup restore 0"));
		assertEquals("Nothing to confirm. /backup restore <chunks> [backup] first.\n", host.run("backup restore confirm"));
		// 5 fails while the argument is parsed, before the command runs, so it is above the
		// argument's maximum.
		assertThrows(CommandSyntaxException.class, () -> host.run("backup restore 5"));

		// 4670 is one below the stubbed current data version, which brings the version refusal
		// below.
		backup(host, "r.0.0.mca", 0, chunk(0, 0, 4670));
		assertEquals("There are only 1 backups, 1 is the newest.\n", host.run("backup restore 0 2"));
		host.run("backup restore 0");
		assertEquals("Nothing was changed: that backup was made by another version of Minecraft\n", host.run("backup restore confirm"));

		// A second Host on the same folder sees the same world and backup. 1000 >> 4 is chunk 62,
		// 62, in region r.1.1, which the backup lacks.
		Host far = new Host(dir, "{}", 1000, 1000);
		far.run("backup restore 0");
		assertEquals("Nothing was changed: the backup does not have this land yet\n", far.run("backup restore confirm"));
		// The version refusal left the first Host's world as it was: there is still no chest at
		// block 1.
		assertNull(host.server.overworld().getBlockEntity(new BlockPos(1, 0, 0)));
	}

	@Test
	void aChunkAtNegativeCoordinatesIsFoundAndPutInItsPlace() throws Exception {
		Host host = new Host(dir, "{}", -20, -1);
		// chunk -2, -1 is local 30, 31 of region -1, -1
		backup(host, "r.-1.-1.mca", 30 + 31 * 32, chunk(-2, -1, 4671));
		host.run("backup restore 0");
		assertTrue(host.run("backup restore confirm").contains("\n16 blocks put back"));
		// Block 15 sits at local x 15, z 0, giving world -17, -16; block 16 sits at local x 0, z
		// 1, giving world -32, -15.
		assertSame(block(15), host.server.overworld().getBlockState(new BlockPos(-32 + 15, 0, -16)));
		assertSame(block(16), host.server.overworld().getBlockState(new BlockPos(-32, 0, -15)));
	}

	private static BlockState block(int k) {
		return new Block("minecraft:block" + k).defaultBlockState();
	}

	private static Map<String, Object> chest(int x, int z, String lock) {
		return Map.of("id", "minecraft:chest", "x", x, "y", 0, "z", z, "lock", lock);
	}

	/** A full chunk with block k at index k (x = k & 15, z = k >> 4) of section 0, for k 1 to 16, and a chest on block 1. */
	private static Map<String, Object> chunk(int cx, int cz, int dataVersion) {
		// Palette index 0 is air, followed by block1 to block16, so index k names block k.
		List<Object> palette = new ArrayList<>(List.of(Map.of("Name", "minecraft:air")));
		long[] data = new long[342]; // 17 entries take 5 bits, 12 a long
		for (int k = 1; k <= 16; k++) {
			palette.add(Map.of("Name", "minecraft:block" + k));
			// Each long holds 12 five-bit entries in 60 bits, none split across longs: k = 12 goes
			// to data[1] at shift 0, and k = 13 to data[1] at shift 5. 342 is 4096 / 12 rounded
			// up.
			data[k / 12] |= (long) k << (k % 12 * 5);
		}
		// The map is copied into a HashMap because Map.of is immutable and keepPacked must be
		// added. x is the world x of block 1.
		Map<String, Object> chest = new java.util.HashMap<>(chest(cx * 16 + 1, cz * 16, "new"));
		chest.put("keepPacked", (byte) 0);
		return Map.of("DataVersion", dataVersion, "Status", "minecraft:full",
				"sections", List.of(Map.of("Y", (byte) 0, "block_states", Map.of("palette", palette, "data", data))),
				"block_entities", List.of(chest));
	}

	/** Writes the chunk, zlib-compressed in sector 2, into a region file of the world, and backs the world up. */
	private static String backup(Host host, String region, int slot, Map<String, Object> chunk) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib format, which matches compression type 2 in the
		// chunk header.
		try (OutputStream out = new DeflaterOutputStream(packed)) {
			out.write(nbt(chunk));
		}
		// Two 4096-byte header tables come first, then the chunk at sector 2: a length that counts
		// the type byte, then the type byte, then the compressed data.
		ByteBuffer file = ByteBuffer.allocate(8192 + 5 + packed.size());
		// The location entry packs sector offset 2 above the low byte and sector count 1 in it;
		// slot 1022 lands at byte 4088.
		file.putInt(4 * slot, 2 << 8 | 1).putInt(8192, packed.size() + 1).put(8196, (byte) 2).put(8197, packed.toByteArray());
		Path path = host.server.getWorldPath(null).resolve("region").resolve(region);
		Files.createDirectories(path.getParent());
		Files.write(path, file.array());
		return Safekeep.backupNow(host.server).getFileName().toString();
	}

	private static CompoundTag tag(Map<String, Object> values) throws IOException {
		// CompoundTag equality looks up each key, so the order in which Map.of iterates does not
		// affect comparisons.
		return NbtIo.read(new DataInputStream(new ByteArrayInputStream(nbt(values))));
	}

	/** A named root compound in binary NBT. */
	private static byte[] nbt(Map<String, Object> root) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Tag type 10 and an empty name make the named root compound that NbtIo.read expects.
		out.writeByte(10);
		out.writeUTF("");
		write(out, root);
		return bytes.toByteArray();
	}

	private static void write(DataOutputStream out, Object value) throws IOException {
		if (value instanceof Map<?, ?> map) {
			for (var e : map.entrySet()) {
				out.writeByte(type(e.getValue()));
				out.writeUTF((String) e.getKey());
				write(out, e.getValue());
			}
			out.writeByte(0);
		} else if (value instanceof List<?> list) {
			// Every element is written with the first element's type, and an empty list gets type
			// 0.
			out.writeByte(list.isEmpty() ? 0 : type(list.get(0)));
			out.writeInt(list.size());
			for (Object o : list) write(out, o);
		} else if (value instanceof String s) {
			out.writeUTF(s);
		} else if (value instanceof Integer i) {
			out.writeInt(i);
		} else if (value instanceof Byte b) {
			out.writeByte(b);
		} else {
			long[] a = (long[]) value;
			out.writeInt(a.length);
			for (long l : a) out.writeLong(l);
		}
	}

	private static int type(Object value) {
		// These are the standard NBT tag ids: compound 10, list 9, string 8, int 3, byte 1, long
		// array 12.
		return value instanceof Map ? 10 : value instanceof List ? 9 : value instanceof String ? 8
				: value instanceof Integer ? 3 : value instanceof Byte ? 1 : 12;
	}
}
