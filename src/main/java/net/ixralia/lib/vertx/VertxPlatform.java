package net.ixralia.lib.vertx;

import io.vertx.core.Context;

public class VertxPlatform {

	private VertxPlatform() {
	}

	/**
	 * @return true on a Vert.x event loop thread, where nothing may block
	 */
	public static boolean isInEventLoopThread() {
		return Context.isOnEventLoopThread();
	}
}
