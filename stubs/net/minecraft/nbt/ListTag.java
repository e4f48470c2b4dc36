// Stand-in for Minecraft's ListTag: an NBT list, equal by content.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListTag implements Tag {
	final List<Object> values;

	ListTag(List<Object> values) {
		this.values = values;
	}

	/**
	 * Package-private, whereas Minecraft's ListTag has a public no-argument constructor.
	 */
	ListTag() {
		this(new ArrayList<>());
	}

	public int size() {
		return values.size();
	}

	/** A compound or list element. */
	public Tag get(int i) {
		return (Tag) values.get(i);
	}

	public CompoundTag getCompoundOrEmpty(int i) {
		return values.get(i) instanceof CompoundTag c ? c : new CompoundTag();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ListTag l && Arrays.deepEquals(values.toArray(), l.values.toArray());
	}

	@Override
	public int hashCode() {
		return values.size();
	}
}
