// Stand-in for Minecraft's NbtIo: reads the binary NBT format, every tag kind.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a named root compound from binary NBT by recursing through payload by tag type, and in
 * this stub stores plain Java values and arrays where Minecraft's NbtIo builds Tag objects.
 */
public final class NbtIo {
	/** A named root compound. */
	public static CompoundTag read(DataInput in) throws IOException {
		if (in.readByte() != 10) throw new IOException("the NBT root is not a compound");
		in.readUTF();
		return (CompoundTag) payload(in, 10);
	}

	private static Object payload(DataInput in, int type) throws IOException {
		switch (type) {
			case 1: return in.readByte();
			case 2: return in.readShort();
			case 3: return in.readInt();
			case 4: return in.readLong();
			case 5: return in.readFloat();
			case 6: return in.readDouble();
			case 7: {
				byte[] a = new byte[in.readInt()];
				in.readFully(a);
				return a;
			}
			case 8: return in.readUTF();
			case 9: {
				int kind = in.readByte();
				List<Object> list = new ArrayList<>();
				for (int i = in.readInt(); i > 0; i--) list.add(payload(in, kind));
				return new ListTag(list);
			}
			case 10: {
				Map<String, Object> map = new LinkedHashMap<>();
				for (int kind; (kind = in.readByte()) != 0;) map.put(in.readUTF(), payload(in, kind));
				return new CompoundTag(map);
			}
			case 11: {
				int[] a = new int[in.readInt()];
				for (int i = 0; i < a.length; i++) a[i] = in.readInt();
				return a;
			}
			case 12: {
				long[] a = new long[in.readInt()];
				for (int i = 0; i < a.length; i++) a[i] = in.readLong();
				return a;
			}
			default: throw new IOException("unknown NBT tag type " + type);
		}
	}
}
