package com.renretra.safekeep.port;

import net.minecraft.world.entity.LivingEntity;

/**
 * Listeners that can let an entity fly with a custom elytra.
 */
public final class EntityElytraEvents {

	public static final Event<Custom> CUSTOM = new Event<>();

	public interface Custom {
		/** @return true if the entity should be using its elytra this tick. */
		boolean useCustomElytra(LivingEntity entity, boolean tickElytra);
	}

	/**
	 * Stops at the first listener that returns true, so later listeners never run; with no
	 * listeners the result is false.
	 */
	public static boolean custom(LivingEntity entity, boolean tickElytra) {
		for (Custom l : CUSTOM.all()) {
			if (l.useCustomElytra(entity, tickElytra)) return true;
		}
		return false;
	}
}
