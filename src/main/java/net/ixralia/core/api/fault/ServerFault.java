package net.ixralia.core.api.fault;

/**
 * The unchecked fault of the server, built from a message or from a cause.
 */
public class ServerFault extends RuntimeException {

	public ServerFault(String message) {
		super(message);
	}

	public ServerFault(Throwable cause) {
		super(cause);
	}
}
