// Stand-in for Minecraft's BlockEntity: the saved data of a block such as a chest.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
	private final BlockPos pos;
	private final CompoundTag data; // with id, x, y, z

	private BlockEntity(BlockPos pos, CompoundTag data) {
		this.pos = pos;
		this.data = data;
	}

	/** null when the tag has no id. */
	public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, Object registries) {
		// Any nonempty id is accepted here, while Minecraft returns null for an id with no
		// registered type.
		if (tag.getStringOr("id", "").isEmpty()) return null;
		CompoundTag data = tag.copy();
		data.remove("keepPacked"); // only in saved chunks, not part of the block's data
		return new BlockEntity(pos, data);
	}

	public CompoundTag saveWithFullMetadata(Object registries) {
		return data.copy();
	}

	public BlockPos getBlockPos() {
		return pos;
	}

	public void setChanged() {
	}
}
