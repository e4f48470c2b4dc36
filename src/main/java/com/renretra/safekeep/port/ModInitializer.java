/*
 * Takes no arguments and declares no checked exceptions.
 */
package com.renretra.safekeep.port;

/**
 * The mod's start: the host calls onInitialize once, before the server runs.
 */
public interface ModInitializer {

	void onInitialize();
}
