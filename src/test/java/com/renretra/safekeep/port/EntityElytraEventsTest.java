/*
 * Checks that custom returns false with no listener or only false ones, and stops at the first
 * true, since the third listener fails the test if it is reached. CUSTOM is static and these
 * listeners are never removed, so they stay for the rest of the run.
 */
package com.renretra.safekeep.port;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class EntityElytraEventsTest {
	@Test
	void customStopsAtTheFirstListenerThatSaysTrue() {
		LivingEntity entity = new LivingEntity();
		assertFalse(EntityElytraEvents.custom(entity, true));
		EntityElytraEvents.CUSTOM.register((e, tick) -> false);
		assertFalse(EntityElytraEvents.custom(entity, true));
		EntityElytraEvents.CUSTOM.register((e, tick) -> e == entity && tick);
		EntityElytraEvents.CUSTOM.register((e, tick) -> fail("a later listener ran"));
		assertTrue(EntityElytraEvents.custom(entity, true));
	}
}
