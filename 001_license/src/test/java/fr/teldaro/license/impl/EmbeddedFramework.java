package fr.teldaro.license.impl;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * A real embedded Felix framework, started as the application's platform is,
 * with the trust store properties that LicenseManagerImpl reads.
 */
public final class EmbeddedFramework {

	public static final String TRUST_STORE = System.getProperty("stubs.dir") + "/truststore.p12";

	private EmbeddedFramework() {}

	public static Framework start(Path storage, String trustStore) throws BundleException {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		config.put("javax.net.ssl.trustStore", trustStore);
		config.put("javax.net.ssl.trustStorePassword", "changeit");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		return framework;
	}

	public static void stop(Framework framework) throws BundleException, InterruptedException {
		framework.stop();
		framework.waitForStop(10000);
	}
}
