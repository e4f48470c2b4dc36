/*
 * Hands out one shared instance whose getConfigDir resolves config against the working directory.
 * Each call creates the folder and any missing parents, and an IOException comes back as an
 * UncheckedIOException.
 */
package com.renretra.safekeep.port;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the mod finds its files.
 */
public final class FabricLoader {

	private static final FabricLoader INSTANCE = new FabricLoader();

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** The folder config in the folder the server runs in, made when it is missing. */
	public Path getConfigDir() {
		try {
			return Files.createDirectories(Path.of("config"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
