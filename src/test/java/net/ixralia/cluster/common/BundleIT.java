/*
 * Installs the packaged bundle into a fresh Felix framework whose storage is a temporary
 * directory, starts it, and expects it to reach ACTIVE; the framework is stopped in every outcome.
 */
package net.ixralia.cluster.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The packaged bundle, which failsafe puts on the class path, in a bare Felix framework.
 */
class BundleIT {

	@Test
	void bundleStartsInFelix(@TempDir Path cache) throws Exception {
		Framework felix = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, cache.toString()));
		felix.start();
		try {
			// The jar is the code source of Activator, so the test runs against whatever archive
			// holds that class on the class path.
			String jar = Activator.class.getProtectionDomain().getCodeSource().getLocation().toString();
			Bundle bundle = felix.getBundleContext().installBundle(jar);
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());
		} finally {
			felix.stop();
			// Waits at most 10000 ms for the framework to stop, so a hung bundle stop cannot block
			// the run.
			felix.waitForStop(10000);
		}
	}
}
