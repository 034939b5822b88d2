/*
 * Shuts down etcd participation when the core starts stopping, and ignores every other state.
 */
package net.ixralia.cluster.common;

import net.ixralia.lib.etcd.EtcdClient;
import net.ixralia.system.api.SystemState;
import net.ixralia.system.stateobserver.IStateListener;

public class StateListener implements IStateListener {
	@Override
	public void stateChanged(SystemState state) {

		if(state == SystemState.CORE_STATE_STOPPING) {
			// Elections close first because each close waits for its loop to resign and revoke, so
			// the disconnect cuts neither off.
			EtcdElectionManager.closeElections();
			EtcdClient.disconnect();
		}
	}
}
