package net.ixralia.lib.etcd;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import io.etcd.jetcd.Client;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A shared etcd {@link Client} holder
 */
public class EtcdClient {
	private static final Logger logger = LoggerFactory.getLogger(EtcdClient.class);

	private static final String ENDPOINTS = "cluster.etcd.endpoints";

	private static Client client = null;

	private EtcdClient() {
	}

	/**
	 * The endpoints, such as "http://127.0.0.1:2379", separated by commas, are read
	 * each time a client is built: a cluster.etcd.endpoints system property, else
	 * /etc/bm/cluster-etcd.conf.
	 * 
	 * @return the shared client, or null when no etcd is configured
	 */
	public static synchronized Client client() {
		if (client == null) {
			String endpoints = endpointsFromConfig();
			if (endpoints != null) {
				logger.info("Connecting to etcd {}", endpoints);
				client = Client.builder().endpoints(endpoints.split(",")).build();
			}
		}
		return client;
	}

	/**
	 * Closes the shared client; the next call to client builds a new one.
	 */
	public static synchronized void disconnect() {
		if (client != null) {
			logger.info("Closing etcd client");
			client.close();
			client = null;
		}
	}

	private static String endpointsFromConfig() {
		String endpoints = System.getProperty(ENDPOINTS);
		File confFile = new File("/etc/bm/cluster-etcd.conf");
		if (endpoints == null && confFile.exists()) {
			Config config = ConfigFactory.parseFile(confFile);
			endpoints = config.hasPath(ENDPOINTS) ? config.getString(ENDPOINTS) : null;
		}
		return endpoints;
	}
}
