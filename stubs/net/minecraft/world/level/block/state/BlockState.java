// Stand-in for Minecraft's BlockState: one shared instance for each name and properties.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class BlockState {
	private static final Map<List<Object>, BlockState> ALL = new ConcurrentHashMap<>();
	public static final Codec CODEC = new Codec();

	private final String name;

	private BlockState(String name) {
		this.name = name;
	}

	public static BlockState of(String name, CompoundTag properties) {
		return ALL.computeIfAbsent(List.of(name, properties), k -> new BlockState(name));
	}

	@Override
	public String toString() {
		return name;
	}

	/** Reads a palette entry, {Name, Properties}. */
	public static final class Codec {
		public Parsed parse(NbtOps ops, Tag tag) {
			CompoundTag entry = tag instanceof CompoundTag c ? c : new CompoundTag();
			String name = entry.getStringOr("Name", "");
			// Any name becomes a state here, while Minecraft's codec gives an error for names not
			// in its block registry.
			return new Parsed(name.isEmpty() ? Optional.empty() : Optional.of(of(name, entry.getCompoundOrEmpty("Properties"))));
		}
	}

	public record Parsed(Optional<BlockState> result) {
	}
}
