package net.ixralia.cluster.common.example;

import java.util.List;

import net.ixralia.cluster.common.CuratorLatchManager;
import net.ixralia.cluster.common.EtcdElectionManager;
import net.ixralia.cluster.common.ILeadershipHandle;
import net.ixralia.cluster.common.ILeadershipListener;
import net.ixralia.cluster.common.StateListener;
import net.ixralia.config.DataLocation;
import net.ixralia.network.topology.Topology;
import net.ixralia.system.api.SystemState;

/**
 * Does the core's part for the bundle's calls: hands in a topology, starts a latch and an
 * election, and hands in the stopping state on exit (Ctrl-C). The settings come as system
 * properties: cluster.zk.servers, cluster.etcd.endpoints and net.ixralia.datalocation.
 */
public class Example {

	public static void main(String[] args) throws InterruptedException {
		// This machine is the only server, and the data location of this process.
		Topology.current = new Topology(List.of(new Topology.Server(DataLocation.current(), "127.0.0.1", true)));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			System.out.println("Core stopping");
			new StateListener().stateChanged(SystemState.CORE_STATE_STOPPING);
		}));

		ILeadershipHandle latch = CuratorLatchManager.startLatch("example", new ILeadershipListener() {
			@Override
			public void obtainedLeadership() {
				System.out.println("ZooKeeper latch: obtained leadership");
			}

			@Override
			public void lostLeadership(ISeppuku seppuku) {
				System.out.println("ZooKeeper latch: lost leadership");
			}
		});
		System.out.println("ZooKeeper latch leads: " + latch.isLeader());

		ILeadershipHandle election = EtcdElectionManager.startElection("example",
				new net.ixralia.lib.etcd.ILeadershipListener() {
					@Override
					public void obtainedLeadership(long leaseId) {
						System.out.println("etcd election: obtained leadership, lease " + leaseId);
					}

					@Override
					public void lostLeadership(ISeppuku seppuku) {
						System.out.println("etcd election: lost leadership");
					}
				});
		System.out.println("etcd election leads: " + election.isLeader());
		Thread.currentThread().join();
	}
}
