package de.mirator.reachability;

/**
 * An object running on its own (mostly a thread) that can be told to stop.
 */
public interface StopableObject {

	/** Asks the object to stop its work. */
	void shutDown();

	/** @return <code>true</code> until the object has been stopped */
	boolean isActive();
}
