/*
 * Checks the election and latch managers when neither etcd nor ZooKeeper is configured, passing
 * null listeners because no callback is expected. Each test sets Topology.current itself, so the
 * outcome depends only on the servers listed there.
 */
package net.ixralia.cluster.common;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Vertx;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.network.topology.Topology;
import net.ixralia.network.topology.Topology.Server;

import org.junit.jupiter.api.Test;

/**
 * Neither etcd nor ZooKeeper is configured.
 */
class NotInClusterTest {
	private static final Server CORE_1 = new Server("dl-1", "core-1.test", true);

	@Test
	void electionAlwaysLeadsWithoutEtcd() {
		Topology.current = new Topology(List.of(CORE_1, new Server("dl-2", "core-2.test", true)));
		// Without etcd, the election is expected to lead at once, even with two cores.
		assertTrue(EtcdElectionManager.startElection("none", null).isLeader());
	}

	@Test
	void electionIsRefusedOnEventLoop() throws Exception {
		Vertx vertx = Vertx.vertx();
		CompletableFuture<Throwable> thrown = new CompletableFuture<>();
		// The lambda runs on an event loop thread, where VertxPlatform.isInEventLoopThread is
		// true; the future receives null if the call returned and the exception if it threw.
		vertx.runOnContext(v -> {
			try {
				EtcdElectionManager.startElection("loop", null);
				thrown.complete(null);
			} catch (RuntimeException e) {
				thrown.complete(e);
			}
		});
		// Starting an election there is expected to fail with a ServerFault rather than go ahead.
		assertInstanceOf(ServerFault.class, thrown.get(10, TimeUnit.SECONDS));
		vertx.close();
	}

	@Test
	void latchLeadsOnlyOnSingleCoreWithoutZooKeeper() {
		// One core server and one non-core server make singleCore true, so the latch leads without
		// ZooKeeper.
		Topology.current = new Topology(List.of(CORE_1, new Server("dl-2", "edge.test", false)));
		assertTrue(CuratorLatchManager.startLatch("single", null).isLeader());

		// With two cores singleCore is false, and starting a latch is expected to throw
		// ServerFault.
		Topology.current = new Topology(List.of(CORE_1, new Server("dl-2", "core-2.test", true)));
		assertThrows(ServerFault.class, () -> CuratorLatchManager.startLatch("several", null));
	}
}
