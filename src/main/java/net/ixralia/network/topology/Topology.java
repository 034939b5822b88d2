package net.ixralia.network.topology;

import java.util.List;
import java.util.Optional;

import net.ixralia.core.api.fault.ServerFault;

/**
 * The servers of the installation, as the core knows them.
 */
public class Topology {

	/**
	 * Handed in by the core; null while no topology is known.
	 */
	public static volatile Topology current;

	private final List<Server> servers;

	public Topology(List<Server> servers) {
		this.servers = List.copyOf(servers);
	}

	public static Topology get() {
		return getIfAvailable().orElseThrow(() -> new ServerFault("Topology is not known yet"));
	}

	public static Optional<Topology> getIfAvailable() {
		return Optional.ofNullable(current);
	}

	/**
	 * @return true when exactly one server is a core server
	 */
	public boolean singleCore() {
		return servers.stream().filter(Server::core).count() == 1;
	}

	public Item datalocation(String uid) {
		return servers.stream().filter(s -> s.uid().equals(uid)).findFirst().map(Item::new)
				.orElseThrow(() -> new ServerFault("No data location " + uid + " in the topology"));
	}

	public record Server(String uid, String address, boolean core) {
	}

	public static class Item {
		public final Server value;

		Item(Server value) {
			this.value = value;
		}
	}
}
