/*
 * Stand-in for the client of the product's node agent, the server that runs commands on each
 * machine. It is not rebuilt here: see NCUtils.
 */
package net.ixralia.node.api;

public class NodeActivator {

	private NodeActivator() {
	}

	/**
	 * @return a client of the node agent on the given host
	 */
	public static NodeClient get(String host) {
		return new NodeClient(host);
	}

	public record NodeClient(String host) {
	}
}
