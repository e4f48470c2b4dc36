// Stand-in for Minecraft's Block: a kind of block by its name.
package net.minecraft.world.level.block;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
	private final String name;

	public Block(String name) {
		this.name = name;
	}

	public BlockState defaultBlockState() {
		return BlockState.of(name, new CompoundTag());
	}
}
