/*
 * END_SERVER_TICK is one shared Event of EndTick listeners, and each is called with the server
 * after a tick, in registration order.
 */
package com.renretra.safekeep.port;

import net.minecraft.server.MinecraftServer;

/** Server tick hooks; only the end of each tick is provided. */
public final class ServerTickEvents {

	public static final Event<EndTick> END_SERVER_TICK = new Event<>();

	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}
}
