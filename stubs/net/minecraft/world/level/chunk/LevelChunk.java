// Stand-in for Minecraft's LevelChunk: reads its blocks from the level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public record LevelChunk(ServerLevel level) {
	public BlockState getBlockState(BlockPos pos) {
		return level.getBlockState(pos);
	}
}
