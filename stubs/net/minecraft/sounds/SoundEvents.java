// Stand-in for Minecraft's SoundEvents: the three sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
	public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(new SoundEvent("minecraft:block.note_block.chime"));
	public static final SoundEvent ANVIL_LAND = new SoundEvent("minecraft:block.anvil.land");
	public static final SoundEvent BEACON_ACTIVATE = new SoundEvent("minecraft:block.beacon.activate");
}
