package com.draviria.publish.events;

/**
 * An event the game logs through KiwiSdk.logEvent. getName() is the name the server receives.
 */
public interface KiwiEvent {
	public String getName();
}
