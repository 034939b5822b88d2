package net.ixralia.lib.etcd;

import io.etcd.jetcd.Client;
import io.grpc.NameResolverProvider;
import io.grpc.NameResolverRegistry;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC looks its name resolvers up with a ServiceLoader, which does not see across bundles, so
 * the ones jetcd lists in META-INF/services are registered here.
 */
public class NameResolvers {
	private static final Logger logger = LoggerFactory.getLogger(NameResolvers.class);

	private static boolean loaded = false;

	private NameResolvers() {
	}

	public static synchronized void ensureLoaded() {
		if (loaded) {
			return;
		}
		NameResolverRegistry registry = NameResolverRegistry.getDefaultRegistry();
		for (NameResolverProvider provider : ServiceLoader.load(NameResolverProvider.class,
				Client.class.getClassLoader())) {
			logger.info("Registering name resolver {} for \"{}\"", provider.getClass().getName(),
					provider.getDefaultScheme());
			registry.register(provider);
		}
		loaded = true;
	}
}
