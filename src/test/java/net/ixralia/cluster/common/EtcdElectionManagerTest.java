/*
 * Launches an etcd binary on two free local ports, with its data in a temporary directory, and
 * points the managers at it through cluster.etcd.endpoints. A second, independent client named
 * other reads election keys, revokes leases and campaigns as a rival. Each test uses its own
 * election name, so keys under elections/<name> never mix between tests. The topology and data
 * location make core-1.test the host that a lost leadership restarts. Recorder queues each lease
 * id won and each ISeppuku received.
 */
package net.ixralia.cluster.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.election.NoLeaderException;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.LeaseOption;
import io.etcd.jetcd.options.PutOption;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.ixralia.lib.etcd.ILeadershipListener;
import net.ixralia.network.topology.Topology;
import net.ixralia.node.api.NCUtils;
import net.ixralia.system.api.SystemState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against an etcd server of its own, on 127.0.0.1.
 */
class EtcdElectionManagerTest {
	private static Process etcd;
	private static Client other;

	static class Recorder implements ILeadershipListener {
		final BlockingQueue<Long> obtained = new LinkedBlockingQueue<>();
		final BlockingQueue<ISeppuku> lost = new LinkedBlockingQueue<>();

		@Override
		public void obtainedLeadership(long leaseId) {
			obtained.add(leaseId);
		}

		@Override
		public void lostLeadership(ISeppuku seppuku) {
			lost.add(seppuku);
		}
	}

	@BeforeAll
	static void startEtcd() throws Exception {
		File data = Files.createTempDirectory("etcd").toFile();
		String client = "http://127.0.0.1:" + freePort();
		String peer = "http://127.0.0.1:" + freePort();
		// Separate ports carry client and peer traffic, and the single member calls itself default
		// in initial-cluster.
		etcd = new ProcessBuilder("etcd", "--data-dir", data.getPath(), "--listen-client-urls", client,
				"--advertise-client-urls", client, "--listen-peer-urls", peer, "--initial-advertise-peer-urls", peer,
				"--initial-cluster", "default=" + peer).redirectErrorStream(true)
				.redirectOutput(new File(data, "etcd.log")).start();
		System.setProperty("cluster.etcd.endpoints", client);
		System.setProperty("net.ixralia.datalocation", "dl-1");
		Topology.current = new Topology(List.of(new Topology.Server("dl-1", "core-1.test", true),
				new Topology.Server("dl-2", "core-2.test", true)));
		other = Client.builder().endpoints(client).build();
		// This first get, with a 30 s limit, waits until etcd answers before any test runs; the
		// key need not exist.
		other.getKVClient().get(key("ready")).get(30, TimeUnit.SECONDS);
	}

	@AfterAll
	static void stopEtcd() {
		other.close();
		etcd.destroy();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port, and try-with-resources closes the socket so that
		// etcd can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static ByteSequence key(String name) {
		return ByteSequence.from(name, StandardCharsets.UTF_8);
	}

	/**
	 * Campaigns under a 30 s lease of other; the returned future completes only once other becomes
	 * leader, so tests use it to detect a handover.
	 */
	private static CompletableFuture<?> campaignAsOther(String electionName) throws Exception {
		long lease = other.getLeaseClient().grant(30).get().getID();
		return other.getElectionClient().campaign(key("elections/" + electionName), lease, key("other"));
	}

	/**
	 * Returns the lease of the first win; unboxing throws NullPointerException if nothing is won
	 * within 20 s.
	 */
	private static long startAndWin(String electionName, Recorder listener) throws InterruptedException {
		EtcdElectionManager.startElection(electionName, listener);
		return listener.obtained.poll(20, TimeUnit.SECONDS);
	}

	@Test
	void winsAndResignsOnClose() throws Exception {
		Recorder listener = new Recorder();
		ILeadershipHandle handle = EtcdElectionManager.startElection("job", listener);
		Long leaseId = listener.obtained.poll(20, TimeUnit.SECONDS);
		assertNotNull(leaseId);
		assertTrue(handle.isLeader());
		// The leader key of elections/job carries exactly the lease reported to the listener.
		assertEquals(leaseId, other.getElectionClient().leader(key("elections/job")).get().getKv().getLease());

		CompletableFuture<?> second = campaignAsOther("job");
		// One second of waiting shows that the rival stays blocked while this node leads.
		Thread.sleep(1000);
		assertFalse(second.isDone());
		// Closing is expected to resign, which lets the rival's campaign finish within 10 s.
		EtcdElectionManager.closeElection("job");
		second.get(10, TimeUnit.SECONDS);
	}

	@Test
	void campaignsAgainSilentlyWhenNobodyElseLeads() throws Exception {
		Recorder listener = new Recorder();
		long first = startAndWin("recover", listener);
		// Revoking the lease drops this node's key while no rival waits, so a new win under a
		// different lease is expected, and no loss.
		other.getLeaseClient().revoke(first).get();

		Long second = listener.obtained.poll(20, TimeUnit.SECONDS);
		assertNotNull(second);
		assertNotEquals(first, second);
		assertTrue(listener.lost.isEmpty());
		EtcdElectionManager.closeElection("recover");
	}

	@Test
	void losesLeadershipToAnotherLeader() throws Exception {
		Recorder listener = new Recorder();
		long leaseId = startAndWin("lost", listener);
		CompletableFuture<?> second = campaignAsOther("lost");
		// Revoking this node's lease while the rival waits hands leadership to other, and second
		// completing confirms it before the loss is checked.
		other.getLeaseClient().revoke(leaseId).get();
		second.get(10, TimeUnit.SECONDS);

		ILeadershipListener.ISeppuku seppuku = listener.lost.poll(20, TimeUnit.SECONDS);
		assertNotNull(seppuku);
		seppuku.commit();
		// getLast, since earlier tests in this class may already have added requests to the shared
		// list.
		assertEquals("core-1.test: systemctl restart bm-core", NCUtils.requests.getLast());
		EtcdElectionManager.closeElection("lost");
	}

	@Test
	void leadsNoLongerOnceAnotherWinsAfterKeepAliveLoss() throws Exception {
		Recorder listener = new Recorder();
		ILeadershipHandle handle = EtcdElectionManager.startElection("handover", listener);
		long leaseId = listener.obtained.poll(20, TimeUnit.SECONDS);
		// A key of this participant outlives the lease, as when only the keep-alive broke.
		ByteSequence participant = other.getElectionClient().leader(key("elections/handover")).get().getKv()
				.getValue();
		// A lease of other keeps a copy of this node's participant value alive inside the election
		// prefix, apart from this node's lease.
		long kept = other.getLeaseClient().grant(30).get().getID();
		other.getKVClient().put(key("elections/handover/kept"), participant,
				PutOption.builder().withLeaseId(kept).build()).get();
		CompletableFuture<?> second = campaignAsOther("handover");
		// Three keys: this node's own, the kept copy and the rival's.
		awaitKeys("handover", 3);
		// Revoking drops this node's own key; the kept copy, now the oldest key, still carries
		// this node's value.
		other.getLeaseClient().revoke(leaseId).get();
		// Probed as still leader, it campaigns again behind the other node.
		awaitKeys("handover", 3);
		// Revoking the kept copy leaves the rival's key as the oldest, so other wins, and this
		// node's new campaign waits behind it.
		other.getLeaseClient().revoke(kept).get();
		second.get(10, TimeUnit.SECONDS);
		assertFalse(handle.isLeader());
		EtcdElectionManager.closeElection("handover");
	}

	private static void awaitKeys(String electionName, long count) throws Exception {
		GetOption prefix = GetOption.builder().isPrefix(true).build();
		// Polls every 100 ms until the prefix holds exactly count keys, with no upper bound on the
		// wait.
		while (other.getKVClient().get(key("elections/" + electionName + "/"), prefix).get().getCount() != count) {
			Thread.sleep(100);
		}
	}

	@Test
	void stoppingStateClosesElections() throws Exception {
		Recorder listener = new Recorder();
		long leaseId = startAndWin("stop", listener);

		// The stopping state is expected to close every open election, so the election has no
		// leader and its lease is gone.
		new StateListener().stateChanged(SystemState.CORE_STATE_STOPPING);
		ExecutionException noLeader = assertThrows(ExecutionException.class,
				() -> other.getElectionClient().leader(key("elections/stop")).get());
		assertInstanceOf(NoLeaderException.class, noLeader.getCause());
		// A TTL of -1 is how etcd reports a lease that no longer exists.
		assertEquals(-1, other.getLeaseClient().timeToLive(leaseId, LeaseOption.DEFAULT).get().getTTL());
	}
}
