/*
 * Rolls the chunks around a player back to a zip archive in two steps: ask records a Plan under
 * the player's UUID with an expiry time, and confirm takes that plan and calls run. run first
 * reads every chunk in the square from the region files inside the archive, using chunk to find
 * and decompress each chunk's NBT and states to unpack each section's palette. Only after all
 * reads succeed does apply write blocks and block entities into the level. Each replaced block's
 * earlier state and block entity tag goes into one static undo list that replaces the previous
 * one, and undo writes those back.
 */
package com.renretra.safekeep;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * /backup restore: puts the chunks around a player back to a backup after the
 * player has asked for it and confirmed it. The last restore can be taken back
 * with /backup restore undo.
 */
public final class Restore {
    /** How long a plan waits for /backup restore confirm. */
    private static final long EXPIRES = 60000L;

    public static final int MOST = 4;

    /**
     * One replaced position: its state before the restore, and its block entity tag, or null when
     * it had none.
     */
    private record Was(BlockPos pos, BlockState state, CompoundTag be) {
    }

    /**
     * A pending restore: the chunk the player stood in, the radius in chunks, the chosen archive,
     * and the epoch milliseconds after which confirm refuses it.
     */
    private record Plan(ServerLevel level, int cx, int cz, int radius, Path zip, long until) {
    }

    /**
     * A new ask by the same player replaces the older plan.
     */
    private static final Map<UUID, Plan> PLANS = new HashMap<>();

    /**
     * The level and replaced blocks of the last restore, held only in static fields, so a server
     * restart loses them.
     */
    private static ServerLevel undoLevel;
    private static List<Was> undo = List.of();

    private Restore() {
    }

    /**
     * Returns 1 so a command handler can return it directly as its result.
     */
    static int say(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    // Writes the plan down and returns what the restore will do.

    static String ask(ServerPlayer p, int radius, int which) {
        var server = p.level().getServer();
        Safekeep.load(server);
        List<Path> zips = Safekeep.list(server);
        // which counts from the newest: with five archives, 1 picks index 4 and 5 picks index 0,
        // and anything above the count is refused.
        if (which > zips.size()) {
            return zips.isEmpty() ? "There is no backup yet. /backup now makes one."
                    : "There are only " + zips.size() + " backups, 1 is the newest.";
        }

        Path zip = zips.get(zips.size() - which);
        // >> 4 turns block coordinates into chunk coordinates and rounds down, so block x -17
        // lands in chunk -2.
        PLANS.put(p.getUUID(), new Plan(p.level(), p.getBlockX() >> 4, p.getBlockZ() >> 4,
                radius, zip, System.currentTimeMillis() + EXPIRES));

        // Radius 2 gives a side of 5, so 25 chunks.
        int side = 2 * radius + 1;
        String reach = side == 1 ? "the chunk you stand in"
                : "the " + side + " by " + side + " chunks around you";
        return "This puts " + reach + " back to " + zip.getFileName() + " (" + Safekeep.ago(zip) + "). Everything built, mined or stored there since is gone. /backup restore confirm within a minute does it, /backup restore undo takes it back.";
    }

    static String confirm(ServerPlayer p) {
        // The plan is removed before the expiry check, so an expired plan is dropped and needs a
        // new ask.
        Plan plan = PLANS.remove(p.getUUID());
        if (plan == null || plan.until < System.currentTimeMillis()) {
            return "Nothing to confirm. /backup restore <chunks> [backup] first.";
        }

        try {
            int n = run(plan.level, plan.cx, plan.cz, plan.radius, plan.zip);
            Safekeep.ping(p, SoundEvents.BEACON_ACTIVATE, 1.2f);
            return n + (n == 1 ? " block" : " blocks") + " put back from " + plan.zip.getFileName()
                    + ". /backup restore undo takes it back.";
        } catch (IOException e) {
            // run throws IOException only while reading the archive, before any block is written,
            // so this message holds.
            return "Nothing was changed: " + e.getMessage();
        }
    }

    /** The path an archive gives the region file of a chunk, inside this server. */
    static String entry(ServerLevel level, int cx, int cz) {
        // Both paths are absolute and normalized so relativize yields a path inside the world
        // folder, for example region/r.1.-1.mca for overworld chunk (40, -3).
        Path world = level.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path region = DimensionType.getStorageFolder(level.dimension(), world)
                .resolve("region").resolve("r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
        // Zip entry names use forward slashes, so Windows separators are replaced to match them.
        return world.relativize(region.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    /** The chunk in a region file, or null when the file is too short or has no such chunk. */
    static CompoundTag chunk(byte[] region, int cx, int cz) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(region);
        // The header holds 1024 four-byte entries, one per chunk of the 32 by 32 region; chunk
        // (33, 2) is local (1, 2), giving slot 4 * (1 + 64) = 260.
        int slot = 4 * ((cx & 31) + (cz & 31) * 32);
        // A region file starts with two 4096-byte tables, locations then timestamps, so anything
        // shorter has no usable header; an empty array from a missing entry also ends here.
        if (region.length < 8192) {
            return null;
        }

        int where = b.getInt(slot);
        // The top three bytes give the sector offset and the low byte the sector count, so
        // 0x00000201 means sector 2, byte 8192.
        int at = (where >>> 8) * 4096;
        if (where == 0 || at + 5 > region.length) {
            return null;
        }

        // The stored length counts the compression type byte, which is why length - 1 bytes are
        // read from at + 5.
        int length = b.getInt(at);
        int type = region[at + 4];
        // Type 1 is gzip, 2 zlib and 3 uncompressed.
        if (type < 1 || type > 3 || at + 4 + length > region.length) {
            throw new IOException("chunk " + cx + ", " + cz + " is stored in a way this cannot read (type " + type + ")");
        }

        InputStream in = new ByteArrayInputStream(region, at + 5, length - 1);
        in = type == 1 ? new GZIPInputStream(in) : type == 2 ? new InflaterInputStream(in) : in;
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(in))) {
            return NbtIo.read(data);
        }
    }

    public static int run(ServerLevel level, int cx, int cz, int radius, Path zip) throws IOException {
        // Read first, change second, so a broken archive changes nothing.
        // Each region entry is read once for all the chunks in it.
        Map<Long, CompoundTag> chunks = new HashMap<>();
        // Per chunk key: section Y to its 4096 unpacked block states.
        Map<Long, Map<Integer, BlockState[]>> blocks = new HashMap<>();
        // A missing entry is cached as an empty array, so chunks of a region the archive lacks are
        // skipped rather than failing.
        Map<String, byte[]> regions = new HashMap<>();

        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                for (int c = cz - radius; c <= cz + radius; c++) {
                    String name = entry(level, x, c);
                    if (!regions.containsKey(name)) {
                        ZipEntry e = z.getEntry(name);
                        regions.put(name, e == null ? new byte[0] : z.getInputStream(e).readAllBytes());
                    }

                    CompoundTag tag = chunk(regions.get(name), x, c);
                    // Only chunks whose Status ends in full are taken; others keep their current
                    // blocks.
                    if (tag != null && tag.getStringOr("Status", "").endsWith("full")) {
                        // One chunk from another data version aborts the whole restore before
                        // anything is written.
                        if (tag.getIntOr("DataVersion", 0) != SharedConstants.getCurrentVersion().dataVersion().version()) {
                            throw new IOException("that backup was made by another version of Minecraft");
                        }

                        chunks.put(key(x, c), tag);
                        blocks.put(key(x, c), sections(tag));
                    }
                }
            }
        }

        if (chunks.isEmpty()) {
            throw new IOException("the backup does not have this land yet");
        }

        // Chunk by chunk; what was there before is kept for undo.
        List<Was> before = new ArrayList<>();
        int n = 0;
        // HashMap order, so chunks are applied in no fixed order.
        for (var e : chunks.entrySet()) {
            // The high 32 bits hold cx and the low 32 cz: key(-1, 2) is 0xFFFFFFFF00000002, which
            // shifts back to -1 and casts to 2.
            n += apply(level, (int) (e.getKey() >> 32), (int) (long) e.getKey(),
                    blocks.get(e.getKey()), e.getValue(), before);
        }

        // Only the last restore can be undone.
        undoLevel = level;
        undo = before;
        return n;
    }

    private static long key(int cx, int cz) {
        // The mask stops a negative cz from filling the upper 32 bits with ones.
        return (long) cx << 32 | cz & 0xffffffffL;
    }

    private static Map<Integer, BlockState[]> sections(CompoundTag tag) throws IOException {
        Map<Integer, BlockState[]> sections = new HashMap<>();
        ListTag list = tag.getListOrEmpty("sections");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag s = list.getCompoundOrEmpty(i);
            // A section with no Y is filed under section 0.
            sections.put((int) s.getByteOr("Y", (byte) 0), states(s.getCompoundOrEmpty("block_states")));
        }
        return sections;
    }

    private static int apply(ServerLevel level, int cx, int cz, Map<Integer, BlockState[]> sections,
            CompoundTag tag, List<Was> before) {
        // The saved block entities, by position.
        Map<BlockPos, CompoundTag> entities = new HashMap<>();
        ListTag bes = tag.getListOrEmpty("block_entities");
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag b = bes.getCompoundOrEmpty(i);
            // Saved block entities carry world coordinates, which match the positions built below.
            entities.put(new BlockPos(b.getIntOr("x", 0), b.getIntOr("y", 0), b.getIntOr("z", 0)), b);
        }

        LevelChunk chunk = level.getChunk(cx, cz);
        Set<BlockPos> seen = new HashSet<>();
        int n = 0;

        // A section missing from the backup is all air.
        for (int sy = level.getMinSectionY(); sy <= level.getMaxSectionY(); sy++) {
            BlockState[] want = sections.get(sy);
            for (int i = 0; i < 4096; i++) {
                // Index bits run x, then z, then y: i = 0x123 gives x 3, z 2, y 1 within the
                // section.
                BlockPos pos = new BlockPos((cx << 4) + (i & 15), (sy << 4) + (i >> 8), (cz << 4) + (i >> 4 & 15));
                BlockState state = want == null ? Blocks.AIR.defaultBlockState() : want[i];
                BlockState now = chunk.getBlockState(pos);
                // Identity comparison; unchanged positions are neither recorded nor rewritten.
                if (now == state) {
                    continue;
                }

                BlockEntity be = level.getBlockEntity(pos);
                // The old state and tag are recorded before the write so undo can restore them.
                before.add(new Was(pos, now, be == null ? null : be.saveWithFullMetadata(level.registryAccess())));
                seen.add(pos);
                put(level, pos, state, entities.get(pos));
                n++;
            }
        }

        // Block entities whose block did not change are put back only when
        // their data differs; keepPacked is left out of the comparison.
        for (var e : entities.entrySet()) {
            BlockPos pos = e.getKey();
            BlockEntity be = level.getBlockEntity(pos);
            // Positions rewritten above already got their saved tag, and a saved tag with no live
            // block entity here is not recreated.
            if (seen.contains(pos) || be == null) {
                continue;
            }

            CompoundTag was = be.saveWithFullMetadata(level.registryAccess());
            CompoundTag saved = e.getValue().copy();
            saved.remove("keepPacked");
            if (was.equals(saved)) {
                continue;
            }

            before.add(new Was(pos, level.getBlockState(pos), was));
            // The block state is set again unchanged, only to replace the block entity with the
            // saved tag.
            put(level, pos, level.getBlockState(pos), e.getValue());
            n++;
        }
        return n;
    }

    /**
     * Replaces the block at a position and, when a tag is given, its block
     * entity.
     */
    private static void put(ServerLevel level, BlockPos pos, BlockState state, CompoundTag tag) {
        // The old block entity is dropped first, so whatever follows comes only from setBlock or
        // from the tag.
        level.removeBlockEntity(pos);
        level.setBlock(pos, state, 818);
        if (tag == null) {
            return;
        }

        BlockEntity be = BlockEntity.loadStatic(pos, state, tag, level.registryAccess());
        // When the tag cannot be loaded, the block stays as setBlock left it.
        if (be == null) {
            return;
        }

        level.setBlockEntity(be);
        be.setChanged();
        level.sendBlockUpdated(pos, state, state, 2);
    }

    /** Every block in a section, unpacked from its palette. */
    static BlockState[] states(CompoundTag packed) throws IOException {
        BlockState[] out = new BlockState[4096];
        ListTag palette = packed.getListOrEmpty("palette");
        long[] data = packed.getLongArray("data").orElse(new long[0]);

        // At least one slot, so an empty palette still yields a section of air.
        BlockState[] kinds = new BlockState[Math.max(1, palette.size())];
        kinds[0] = Blocks.AIR.defaultBlockState();
        for (int i = 0; i < palette.size(); i++) {
            kinds[i] = BlockState.CODEC.parse(NbtOps.INSTANCE, palette.get(i)).result()
                    .orElseThrow(() -> new IOException("the backup has a block this server does not know"));
        }

        // A one-entry palette, or no data, means the whole section is that one block.
        if (kinds.length == 1 || data.length == 0) {
            Arrays.fill(out, kinds[0]);
            return out;
        }

        // At least 4 bits, otherwise enough for the highest index: 17 kinds have highest index 16,
        // needing 5 bits, so 12 indices fit in each long with 4 bits unused.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(kinds.length - 1));
        int per = 64 / bits;
        long mask = (1L << bits) - 1;
        for (int i = 0; i < 4096; i++) {
            // Indices do not span longs: with 5 bits, i = 13 is in long 1 at bit 5; an index
            // beyond the palette is clamped to its last entry.
            out[i] = kinds[(int) Math.min(kinds.length - 1, (data[i / per] >>> ((i % per) * bits)) & mask)];
        }
        return out;
    }

    public static String undo(MinecraftServer server) {
        // A list from another server instance is not applied.
        if (undo.isEmpty() || undoLevel == null || undoLevel.getServer() != server) {
            return "No restore to undo since the server started.";
        }

        List<Was> list = undo;
        ServerLevel level = undoLevel;
        // The list is cleared before writing back, so a second undo finds nothing.
        undo = List.of();
        // Going in reverse of the recording order leaves each position with the earliest state
        // recorded for it.
        for (int i = list.size() - 1; i >= 0; i--) {
            put(level, list.get(i).pos, list.get(i).state, list.get(i).be);
        }
        return "Undone: " + list.size() + (list.size() == 1 ? " block is" : " blocks are") + " as before the restore.";
    }
}
