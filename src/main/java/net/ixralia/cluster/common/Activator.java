/*
 * Makes sure the etcd name resolvers are loaded when this bundle starts.
 */
package net.ixralia.cluster.common;

import net.ixralia.lib.etcd.NameResolvers;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		// Load and register name resolvers
		NameResolvers.ensureLoaded();
	}

	/**
	 * Stop undoes nothing that start did.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
