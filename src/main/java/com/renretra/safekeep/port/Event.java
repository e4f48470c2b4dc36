/*
 * Keeps listeners in an ArrayList in registration order, so the same listener registered twice
 * runs twice. all returns that live list rather than a copy, so changes made through it reach the
 * event.
 */
package com.renretra.safekeep.port;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of one event, in the order they were registered.
 */
public final class Event<T> {

	private final List<T> listeners = new ArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** Every listener, the first registered first; the host fires the event through these. */
	public List<T> all() {
		return listeners;
	}
}
