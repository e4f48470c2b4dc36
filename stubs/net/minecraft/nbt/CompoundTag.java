// Stand-in for Minecraft's CompoundTag: named NBT values, equal by content. Numbers, strings and arrays are held as Java values.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag implements Tag {
	final Map<String, Object> values;

	CompoundTag(Map<String, Object> values) {
		this.values = values;
	}

	public CompoundTag() {
		this(new LinkedHashMap<>());
	}

	public String getStringOr(String key, String fallback) {
		return values.get(key) instanceof String s ? s : fallback;
	}

	public int getIntOr(String key, int fallback) {
		return values.get(key) instanceof Number n ? n.intValue() : fallback;
	}

	public byte getByteOr(String key, byte fallback) {
		return values.get(key) instanceof Number n ? n.byteValue() : fallback;
	}

	public ListTag getListOrEmpty(String key) {
		return values.get(key) instanceof ListTag l ? l : new ListTag();
	}

	public CompoundTag getCompoundOrEmpty(String key) {
		return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
	}

	public Optional<long[]> getLongArray(String key) {
		return values.get(key) instanceof long[] a ? Optional.of(a) : Optional.empty();
	}

	/** Nothing here changes a nested tag, so the nested tags are shared. */
	public CompoundTag copy() {
		// Minecraft's copy also copies the nested tags.
		return new CompoundTag(new LinkedHashMap<>(values));
	}

	public void remove(String key) {
		values.remove(key);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompoundTag c && values.keySet().equals(c.values.keySet())
				&& Arrays.deepEquals(values.values().toArray(), values.keySet().stream().map(c.values::get).toArray());
	}

	@Override
	public int hashCode() {
		// Hashes only the keys, whereas Minecraft's hashes keys and values; equals still compares
		// both.
		return values.keySet().hashCode();
	}
}
