/*
 * Stand-in for the node agent's command helpers: it logs which command it was asked to run on
 * which host, keeps that request in a list, and runs nothing.
 */
package net.ixralia.node.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.ixralia.node.api.NodeActivator.NodeClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NCUtils {
	private static final Logger logger = LoggerFactory.getLogger(NCUtils.class);

	/**
	 * Every request, as "host: command", oldest first.
	 */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	private NCUtils() {
	}

	public static void execNoOut(NodeClient client, List<String> command, long timeout, TimeUnit unit) {
		String request = client.host() + ": " + String.join(" ", command);
		logger.warn("Node agent stand-in, not running on {} (timeout {} {})", request, timeout, unit);
		requests.add(request);
	}
}
