/*
 * Runs named leader elections through Curator leader latches on the shared client from
 * ClusterCuratorClient. startLatch gets or creates one latch per name, attaches a listener that
 * forwards leadership gains and losses, starts the latch once and returns a handle to poll
 * leadership. Latch paths sit under a cluster id, and the participant id is a server id plus a
 * product property, both read from files at class load. closeLatches runs when the client
 * disconnects and closes and forgets every latch.
 */
package net.ixralia.cluster.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.ixralia.config.DataLocation;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.network.topology.Topology;
import net.ixralia.node.api.NCUtils;
import net.ixralia.node.api.NodeActivator;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage existing {@link LeaderLatch} that use the {@link CuratorFramework}.
 */
public class CuratorLatchManager {
	private static final Logger logger = LoggerFactory.getLogger(CuratorLatchManager.class);

	/**
	 * One latch per name, shared by every caller of that name until closeLatches clears the map.
	 */
	private static ConcurrentHashMap<String, LeaderLatch> latches = new ConcurrentHashMap<>();
	private static final String CLUSTER_ID = getIdFromFile("/etc/bm/mcast.id");
	/**
	 * Read once; if the id file is missing or unreadable a random UUID is used, so the id then
	 * differs on each start of the process.
	 */
	private static final String PARTICIPANT_ID = getParticipantId("/etc/bm/server.uid");

	private static final ILeadershipHandle NOT_IN_CLUSTER = () -> true;

	private CuratorLatchManager() {
	}

	/**
	 * Start a latch manager on a given latch.
	 */
	public static ILeadershipHandle startLatch(String latchName, ILeadershipListener listener) {
		Optional<CuratorFramework> maybeCurator = ClusterCuratorClient.getFramework();
		if (maybeCurator.isPresent()) {
			logger.info("Starting latch as \"{}\" on \"{}\", single core = {}", PARTICIPANT_ID,
					getLatchPath(latchName), Topology.get().singleCore());
			LeaderLatch latch = getLeaderLatch(latchName);
			try {
				// The listener is added first so that it hears a leadership won right after the
				// start. A latch reused by a later call with the same name is already started.
				latch.addListener(simpleLatchListener(listener));
				if (latch.getState() == LeaderLatch.State.LATENT) {
					latch.start();
				}
				// On a single-core topology the handle always reports leadership, whatever the
				// latch state.
				return () -> latch.hasLeadership() || Topology.get().singleCore();
			} catch (Exception e) {
				throw new ServerFault(e);
			}
		} else if (Topology.get().singleCore()) {
			return NOT_IN_CLUSTER;
		} else {
			throw new ServerFault("Cannot start curator latch " + latchName);
		}
	}

	private static LeaderLatchListener simpleLatchListener(ILeadershipListener listener) {
		return new LeaderLatchListener() {
			@Override
			public void isLeader() {
				listener.obtainedLeadership();
			}

			@Override
			public void notLeader() {
				// The callback gets an action it may commit: a systemctl restart run on the node
				// at the current data location, with a one-minute limit.
				listener.lostLeadership(() -> NCUtils.execNoOut(
						NodeActivator.get(Topology.get().datalocation(DataLocation.current()).value.address()),
						List.of("systemctl", "restart", "bm-core"), 1, TimeUnit.MINUTES));
			}
		};
	}

	static void closeLatches() {
		logger.info("Closing all latches");
		ClusterCuratorClient.getFramework().ifPresent(curator -> {
			latches.forEach((name, latch) -> {
				try {
					// Latches already closed are skipped so close is not called twice.
					if (latch != null && latch.getState() != LeaderLatch.State.CLOSED) {
						latch.close();
					}
				} catch (IllegalStateException ise) {
					// A close that fails because the latch was stopped rather than started is not
					// logged; other state errors are.
					if (!(ise.getMessage().startsWith("Expected state [STARTED] was [STOPPED]"))) {
						logger.error("Exception while closing latch \"" + name + "\"", ise);
					}
				} catch (IOException ioe) {
					logger.error("Exception while closing latch \"" + name + "\"", ioe);
				}
			});
		});
		latches.clear();
	}

	private static LeaderLatch getLeaderLatch(String latchName) {
		return latches.computeIfAbsent(latchName,
				name -> new LeaderLatch(ClusterCuratorClient.getFramework().get(), getLatchPath(latchName),
						PARTICIPANT_ID));
	}

	private static String getLatchPath(String latchName) {
		// For cluster id c and latch name n the path is /c/latches/n.
		return "/" + CLUSTER_ID + "/" + "latches" + "/" + latchName;
	}

	private static String getParticipantId(String idFileName) {
		return getIdFromFile(idFileName) + "-" + System.getProperty("net.ixralia.property.product", "unknown");
	}

	private static String getIdFromFile(String idFileName) {
		File idFile = new File(idFileName);
		if (idFile.exists()) {
			try {
				// Trimmed, so that a trailing newline stays out of the latch path and participant id.
				return Files.readString(idFile.toPath(), Charset.defaultCharset()).trim();
			} catch (IOException e) {
				logger.warn("Cannot read " + idFile.getName(), e);
			}
		}

		String uid = UUID.randomUUID().toString();
		logger.warn("Cannot read {}, using {} instead.", idFile.getName(), uid);
		return uid;
	}
}
