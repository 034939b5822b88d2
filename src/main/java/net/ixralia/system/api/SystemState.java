package net.ixralia.system.api;

/**
 * The states the core tells its listeners.
 */
public enum SystemState {
	CORE_STATE_STOPPING
}
