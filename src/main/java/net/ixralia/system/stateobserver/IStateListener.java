package net.ixralia.system.stateobserver;

import net.ixralia.system.api.SystemState;

/**
 * Called by the core each time its state changes.
 */
public interface IStateListener {

	void stateChanged(SystemState state);
}
