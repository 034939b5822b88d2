/*
 * Lazily builds, starts and caches one process-wide Curator client for ZooKeeper, with server
 * addresses read once at class load. getFramework returns the cached client or connects a new one
 * and adds a connection listener. disconnect closes every leader latch, then the client, and
 * clears the cache so the next getFramework call reconnects. Both methods synchronize on the
 * class, so two clients are never built at once.
 */
package net.ixralia.cluster.common;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.ixralia.network.topology.Topology;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CuratorFramework} holder
 *
 */
public class ClusterCuratorClient {
	private static final Logger logger = LoggerFactory.getLogger(ClusterCuratorClient.class);

	/**
	 * Null when no cluster.zk.servers key is found, in which case getFramework always returns
	 * empty.
	 */
	private static String zkServer = zkServerFromConfig();
	private static CuratorFramework curator = null;

	private static String zkServerFromConfig() {
		Config config = ConfigFactory.systemProperties();
		try {
			File confFile = new File("/etc/bm/cluster-zookeeper.conf");
			if (confFile.exists()) {
				// System properties win; the file only supplies keys they lack.
				config = config.withFallback(ConfigFactory.parseFile(confFile));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return config.hasPath("cluster.zk.servers") ? config.getString("cluster.zk.servers") : null;
	}

	public static synchronized Optional<CuratorFramework> getFramework() {
		if (zkServer == null) {
			return Optional.empty();
		}
		if (curator != null) {
			return Optional.of(curator);
		}
		logger.info("Connecting to zookeeper");
		// Sleeps start at 100 ms and grow per retry, capped at 10 s, for at most 15 retries.
		BoundedExponentialBackoffRetry retryPolicy = new BoundedExponentialBackoffRetry(100, 10000, 15);
		curator = CuratorFrameworkFactory.newClient(zkServer, retryPolicy);
		curator.start();
		try {
			// An unavailable topology counts as single node. A single node waits one second and
			// drops the client if it is still not connected, while a multi-node server blocks
			// until connected.
			boolean isSingleNode = Topology.getIfAvailable().map(t -> t.singleCore()).orElse(true);
			if (isSingleNode) {
				if (!curator.blockUntilConnected(1, TimeUnit.SECONDS)) {
					disconnect();
				}
			} else {
				curator.blockUntilConnected();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			disconnect();
		}
		// disconnect above may have cleared the field, in which case no listener is added and
		// empty is returned.
		if (curator != null) {
			curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
				@Override
				public void stateChanged(CuratorFramework client, ConnectionState newState) {
					if (newState.isConnected()) {
						logger.info("Curator client state changed: {}", newState.name());
					} else {
						logger.warn("Curator client state changed: {}", newState.name());
						// On a single node any non-connected state drops the client; the next
						// getFramework call builds a new one.
						if (Topology.get().singleCore()) {
							disconnect();
						}
					}
				}
			});
		}
		logger.info("Connection status: {}", curator == null ? "not connected" : curator.getState().toString());
		return Optional.ofNullable(curator);
	}

	protected static synchronized void disconnect() {
		if (curator != null) {
			logger.info("Terminating connection");
			// Latches of this client cannot be started again: later starts create new ones on the
			// next client.
			CuratorLatchManager.closeLatches();
			curator.close();
			curator = null;
		}
	}

}
