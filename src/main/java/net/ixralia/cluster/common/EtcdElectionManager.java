package net.ixralia.cluster.common;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.common.exception.ErrorCode;
import io.etcd.jetcd.common.exception.EtcdException;
import io.etcd.jetcd.election.LeaderKey;
import io.etcd.jetcd.election.NoLeaderException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ixralia.config.DataLocation;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.lib.etcd.EtcdClient;
import net.ixralia.lib.etcd.ILeadershipListener;
import net.ixralia.lib.etcd.KeepAliveLease;
import net.ixralia.lib.vertx.VertxPlatform;
import net.ixralia.network.topology.Topology;
import net.ixralia.node.api.NCUtils;
import net.ixralia.node.api.NodeActivator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcdElectionManager {

	private static final Logger logger = LoggerFactory.getLogger(EtcdElectionManager.class);

	private static final long LEASE_TTL_SECONDS = 15L;
	private static final long OP_RETRY_MS = 1000L;
	private static final long RECOVERY_WINDOW_MS = 10000L;

	// Unique to this participant (role + instance) so
	// two collocated roles are two distinct etcd election members
	private static final String PARTICIPANT_ID = getParticipantId("/etc/bm/server.uid");

	/**
	 * Outside a cluster (no etcd client), callers always see themselves as leader.
	 */
	private static final ILeadershipHandle NOT_IN_CLUSTER = () -> true;

	private static final ConcurrentHashMap<String, ElectionState> elections = new ConcurrentHashMap<>();

	private EtcdElectionManager() {
	}

	/**
	 * Starts a election on the given name and starts its campaign loop.
	 * 
	 * @param electionName
	 * @param listener
	 * @return a handle used for querying leadership.
	 */
	public static ILeadershipHandle startElection(String electionName, ILeadershipListener listener) {
		// Must not be called from a Vert.x event loop thread; this throws instead of returning a
		// handle.
		if (VertxPlatform.isInEventLoopThread()) {
			throw new ServerFault("NO: can't execute this in an eventloop");
		}
		if (EtcdClient.client() == null) {
			return NOT_IN_CLUSTER;
		}

		logger.info("Starting election as \"{}\" on \"{}\", single core = {}", PARTICIPANT_ID,
				getElectionPath(electionName), isSingleCore());

		// A second call with an existing name keeps the first state and listener; the new listener
		// is ignored.
		elections.computeIfAbsent(electionName, name -> new ElectionState(electionName, listener));

		return new ILeadershipHandle() {
			@Override
			public boolean isLeader() {
				ElectionState state = elections.get(electionName);
				// On a single-core topology every participant reports leadership, whatever the
				// etcd result. A closed election no longer leads.
				return (state != null && state.isLeader()) || isSingleCore();
			}

			public long leaseId() {
				return elections.get(electionName).leaseId();
			}
		};
	}

	private static boolean isSingleCore() {
		return Topology.get().singleCore();
	}

	/**
	 * Closes an election and stops the campaign loop.
	 * 
	 * @param electionName
	 */
	public static void closeElection(String electionName) {
		logger.info("Closing election {}", electionName);
		// Returning null from the remapping removes the entry once its state is closed.
		elections.computeIfPresent(electionName, (name, state) -> {
			state.close();
			return null;
		});
	}

	/**
	 * Closes all opened elections and stops their campaign loops.
	 */
	public static void closeElections() {
		logger.info("Closing all elections");
		elections.forEach((name, state) -> state.close());
		elections.clear();
	}

	private static class ElectionState {
		private final String electionName;
		private final ILeadershipListener listener;
		/**
		 * Whether this participant currently holds the leadership.
		 */
		private final AtomicBoolean isLeader;
		/**
		 * The campaign thread runs in background and ask for leadership on the election.
		 */
		private final Thread campaignThread;
		private final KeepAliveLease lease;

		private volatile boolean closed = false;

		/** Only set when we won the campaign. */
		private LeaderKey leaderKey;

		ElectionState(String electionName, ILeadershipListener listener) {
			this.electionName = electionName;
			this.listener = listener;
			this.isLeader = new AtomicBoolean(false);
			this.lease = new KeepAliveLease("election-lease-" + electionName, LEASE_TTL_SECONDS);
			// One virtual thread per election runs campaignLoop until close() sets the flag and
			// interrupts it.
			this.campaignThread = Thread.ofVirtual().name("etcd-election-" + electionName).start(this::campaignLoop);
		}

		public boolean isLeader() {
			return isLeader.get();
		}

		long leaseId() {
			return lease.getId();
		}

		void close() {
			closed = true;
			if (campaignThread != null) {
				campaignThread.interrupt();
				try {
					// The loop resigns and revokes before the caller goes on, so that a disconnect
					// that follows cuts neither off.
					campaignThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private void campaignLoop() {
			while (!closed && !Thread.currentThread().isInterrupted()) {
				try {
					campaignOnce();
				} catch (TimeoutException | ExecutionException e) {
					// Any failed campaign step while marked leader is treated as lost leadership,
					// so the listener is told before retrying.
					if (!closed && isLeader()) {
						logger.warn(
								"Election error for \"{}\" while still possibly being leader. This should not happen, considering leadership lost",
								electionName);
						declareLeadershipLost();
					}
					logger.warn("Election error for \"{}\", retrying in {}s: {}", electionName, (OP_RETRY_MS / 1000),
							e.getMessage());
					sleep();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

			// When closed, the leader resigns its key; when interrupted without close, the
			// listener is notified of the loss instead.
			if (isLeader()) {
				if (closed) {
					if (leaderKey != null) {
						EtcdClient.client().getElectionClient().resign(leaderKey);
					}
				} else {
					declareLeadershipLost();
				}
			}

			// revoke the lease.
			lease.revoke();

			logger.info("Election loop ended for \"{}\"", electionName);
		}

		private void sleep() {
			try {
				Thread.sleep(OP_RETRY_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Campaign once, return when we lost the lease
		 */
		private void campaignOnce()
				throws InterruptedException, ExecutionException, TimeoutException {
			// A fresh lease is taken before every campaign, so each win is bound to its own lease
			// id.
			lease.newLease(false);

			logger.info("Campaigning for election \"{}\" as \"{}\"...", electionName, PARTICIPANT_ID);

			var electionPath = ByteSequence.from(getElectionPath(electionName), StandardCharsets.UTF_8);
			var participantId = ByteSequence.from(PARTICIPANT_ID, StandardCharsets.UTF_8);

			// Block until we become leader (or the future throws).
			// The call blocks on etcd side until we are elected.
			// It will inject our lease in the leaderKey object.
			leaderKey = EtcdClient.client().getElectionClient().campaign(electionPath, lease.getId(), participantId)
					.get().getLeader();

			logger.info("Won election \"{}\"", electionName);

			isLeader.set(true);
			// The listener receives the lease id of this win; leaseId() returns the same value
			// until the next newLease.
			listener.obtainedLeadership(lease.getId());

			// Once elected, wait until the lease keep-alive ends.
			lease.await();

			// After close, lease loss is expected and no recovery is attempted.
			if (!closed) {
				handleKeepAliveLoss(electionPath);
			}
		}

		/**
		 * The lease keep alive ended.
		 * 
		 * Within a recovery window of {@value #RECOVERY_WINDOW_MS}ms, probe etcd to
		 * check whether we are still the leader or there is no leader at all. If so, we
		 * campaign again without notifying the listener; otherwise, or when the window
		 * expires, we step down and notify the listener.
		 * 
		 * @param electionPath the election key
		 * @throws InterruptedException
		 */
		private void handleKeepAliveLoss(ByteSequence electionPath) throws InterruptedException {
			logger.warn("Keep-alive lost for election \"{}\", entering {}s recovery window", electionName,
					RECOVERY_WINDOW_MS / 1000);

			// With RECOVERY_WINDOW_MS = 10000 and probes bounded by OP_RETRY_MS = 1000, a
			// timed-out probe is retried about ten times at most.
			long deadline = System.currentTimeMillis() + RECOVERY_WINDOW_MS;

			while (!closed && System.currentTimeMillis() < deadline) {
				try {
					// True means the lease is still ours or the election is empty; campaignOnce
					// returns and the loop campaigns again with a new lease. The key of the lost
					// lease goes away, so this node leads again only once that campaign wins.
					if (noOtherLeaderConfirmed(electionPath)) {
						isLeader.set(false);
						return;
					} else { // lost leadership.
						logger.error("Leadership compromised for \"{}\", stepping down", electionName);
						declareLeadershipLost();
						return;
					}
				} catch (TimeoutException e) {
					// etcd not responding, retrying in the next loop.
					logger.warn("Recovery probe failed for \"{}\": {}", electionName, e.getMessage());
				}
			}

			if (!closed) {
				logger.error("Recovery window expired for \"{}\": cannot confirm leadership, stepping down",
						electionName);
				declareLeadershipLost();
			}
		}

		private boolean noOtherLeaderConfirmed(ByteSequence electionPath) throws InterruptedException, TimeoutException {
			try {
				String leader = EtcdClient.client().getElectionClient().leader(electionPath).get(OP_RETRY_MS,
						TimeUnit.MILLISECONDS).getKv().getValue().toString(StandardCharsets.UTF_8);

				// Leadership is recognised only by an exact match of the stored value with
				// PARTICIPANT_ID.
				if (!PARTICIPANT_ID.equals(leader)) {
					return false;
				}
				logger.info("Silent recovery: still leader for \"{}\", re-establishing lease", electionName);
				return true;
			} catch (ExecutionException e) {
				// No leader at all, or the leadership could not be confirmed.
				if (e.getCause() instanceof NoLeaderException
						|| (e.getCause() instanceof EtcdException etcdEx && ErrorCode.NOT_FOUND.equals(etcdEx.getErrorCode()))) {
					logger.info("Silent recovery: no current leader for \"{}\", re-establishing lease", electionName);
					return true;
				} else {// leadership not confirmed.
					logger.warn("Silent recovery: unable to confirm leadership for \"{}\": {}", electionName,
							e.getCause().getMessage());
					return false;
				}
			}
		}

		private void declareLeadershipLost() {
			// getAndSet makes the listener hear about a loss at most once per win, even if several
			// paths call this.
			if (isLeader.getAndSet(false)) {
				logger.warn("Notifying application: lostLeadership for \"{}\"", electionName);
				listener.lostLeadership(buildSeppukuHandle());
			}
		}

		private static ILeadershipListener.ISeppuku buildSeppukuHandle() {

			// The handle restarts bm-core on the node of the current data location, waiting up to
			// one minute.
			return () -> NCUtils.execNoOut(
					NodeActivator.get(Topology.get().datalocation(DataLocation.current()).value.address()),
					List.of("systemctl", "restart", "bm-core"), 1, TimeUnit.MINUTES);

		}
	}

	private static String getElectionPath(String electionName) {
		return "elections/" + electionName;
	}

	/**
	 * @param filePath
	 * @return the trimmed content of the file, followed by "-" and the product
	 *         system property
	 */
	private static String getParticipantId(String filePath) {
		// A file holding "abc\n" with the product property unset gives "abc-unknown".
		return getIdFromFile(filePath) + "-" + System.getProperty("net.ixralia.property.product", "unknown");
	}

	private static String getIdFromFile(String filePath) {
		File file = new File(filePath);

		if (file.exists()) {
			try {
				return Files.readString(file.toPath(), Charset.defaultCharset()).trim();
			} catch (IOException e) {
				logger.warn("Cannot read {}: {}", file.getName(), e.getMessage());
			}
		}

		// A generated id differs on every start, so this participant will not match a leader value
		// written by an earlier run.
		String generatedId = UUID.randomUUID().toString();
		logger.warn("Cannot read {}, generating {} instead.", file.getName(), generatedId);

		return generatedId;
	}

}
