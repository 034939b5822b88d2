/*
 * Starts a ZooKeeper server in this JVM, points the cluster at it through system properties and a
 * two-core topology, then takes one latch through a win, reuse, a reconnect and a loss. Every
 * listener event goes to one queue: the string "obtained" for a win and the ISeppuku itself for a
 * loss. The order of the polls therefore checks the order of the events.
 */
package net.ixralia.cluster.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ixralia.network.topology.Topology;
import net.ixralia.node.api.NCUtils;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

/**
 * Against a ZooKeeper server in this JVM.
 */
class CuratorLatchManagerTest {

	@Test
	void latchLeadsThenLosesWithTheServer() throws Exception {
		TestingServer zookeeper = new TestingServer();
		// Read once, when ClusterCuratorClient loads.
		System.setProperty("cluster.zk.servers", zookeeper.getConnectString());
		System.setProperty("net.ixralia.datalocation", "dl-1");
		// Two core servers, and dl-1 is this process's data location, so a restart after a loss is
		// expected on core-1.test.
		Topology.current = new Topology(List.of(new Topology.Server("dl-1", "core-1.test", true),
				new Topology.Server("dl-2", "core-2.test", true)));
		BlockingQueue<Object> heard = new LinkedBlockingQueue<>();

		ILeadershipListener listener = new ILeadershipListener() {
			@Override
			public void obtainedLeadership() {
				heard.add("obtained");
			}

			@Override
			public void lostLeadership(ISeppuku seppuku) {
				heard.add(seppuku);
			}
		};
		CuratorLatchManager.startLatch("core", listener);
		assertEquals("obtained", heard.poll(20, TimeUnit.SECONDS));
		// The same name again shares the started latch; once the client is dropped, a new one.
		assertTrue(CuratorLatchManager.startLatch("core", listener).isLeader());
		// After the client is dropped, the same name is expected to build a new latch, which must
		// win again and report obtained a second time.
		ClusterCuratorClient.disconnect();
		ILeadershipHandle handle = CuratorLatchManager.startLatch("core", listener);
		assertEquals("obtained", heard.poll(20, TimeUnit.SECONDS));
		assertTrue(handle.isLeader());

		// Stopping the server takes leadership away; the longer 30 s poll leaves time for the loss
		// to be noticed.
		zookeeper.stop();
		ILeadershipListener.ISeppuku seppuku = (ILeadershipListener.ISeppuku) heard.poll(30, TimeUnit.SECONDS);
		assertNotNull(seppuku);
		// commit is expected to ask the node agent on core-1.test to restart bm-core, and that
		// must be the only request recorded so far.
		seppuku.commit();
		assertEquals(List.of("core-1.test: systemctl restart bm-core"), NCUtils.requests);
		zookeeper.close();
	}
}
