// Stand-in for Minecraft's ServerLevel: one dimension, its blocks and block entities held in memory.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel {
	public boolean noSave;
	private final MinecraftServer server;
	private final String dimension;
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

	public ServerLevel(MinecraftServer server, String dimension) {
		this.server = server;
		this.dimension = dimension;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public String dimension() {
		return dimension;
	}

	/**
	 * Coordinates are ignored and each call wraps the whole level, while Minecraft returns the
	 * chunk at cx, cz.
	 */
	public LevelChunk getChunk(int cx, int cz) {
		return new LevelChunk(this);
	}

	/**
	 * This stub uses -4 to 19 for every level, while in Minecraft the nether and end span sections
	 * 0 to 15.
	 */
	public int getMinSectionY() {
		return -4;
	}

	public int getMaxSectionY() {
		return 19;
	}

	/** Air where nothing was set. */
	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
	}

	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		blocks.put(pos, state);
		return true;
	}

	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos);
	}

	public void setBlockEntity(BlockEntity be) {
		blockEntities.put(be.getBlockPos(), be);
	}

	public void removeBlockEntity(BlockPos pos) {
		blockEntities.remove(pos);
	}

	public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
	}

	/** There are no registries here. */
	public Object registryAccess() {
		return null;
	}
}
