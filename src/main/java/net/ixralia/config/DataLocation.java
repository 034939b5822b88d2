package net.ixralia.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ixralia.core.api.fault.ServerFault;

public class DataLocation {

	private DataLocation() {
	}

	/**
	 * @return the uid of the data location this process serves: the
	 *         net.ixralia.datalocation system property, else the server uid of
	 *         /etc/bm/server.uid
	 */
	public static String current() {
		String uid = System.getProperty("net.ixralia.datalocation");
		if (uid != null) {
			return uid;
		}
		try {
			return Files.readString(Path.of("/etc/bm/server.uid")).trim();
		} catch (IOException e) {
			throw new ServerFault(e);
		}
	}
}
