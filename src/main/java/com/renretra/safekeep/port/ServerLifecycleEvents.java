/*
 * SERVER_STOPPING is one shared Event of ServerStopping listeners, and firing it calls each with
 * the stopping server, the first registered first.
 */
package com.renretra.safekeep.port;

import net.minecraft.server.MinecraftServer;

/** Server lifecycle hooks; only the stop is provided. */
public final class ServerLifecycleEvents {

	public static final Event<ServerStopping> SERVER_STOPPING = new Event<>();

	public interface ServerStopping {
		void onServerStopping(MinecraftServer server);
	}
}
