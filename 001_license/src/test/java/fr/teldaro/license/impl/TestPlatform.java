package fr.teldaro.license.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.sun.net.httpserver.HttpsServer;

import licenseserver.LicenseServerStandIn;

/**
 * What the tests of both parts run LicenseManagerImpl on: a real embedded Felix framework,
 * started as the application's platform is, and the licence server stand-in from stubs/.
 */
public final class TestPlatform {

	private static final Path STUBS = Path.of(System.getProperty("stubs.dir"));

	public static final String TRUST_STORE = STUBS.resolve("truststore.p12").toString();

	private TestPlatform() {}

	public static Framework startFramework(Path storage, String trustStore) throws BundleException {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		config.put("javax.net.ssl.trustStore", trustStore);
		config.put("javax.net.ssl.trustStorePassword", "changeit");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		return framework;
	}

	public static void stopFramework(Framework framework) throws BundleException, InterruptedException {
		framework.stop();
		framework.waitForStop(10000);
	}

	public static HttpsServer startLicenceServer() throws IOException, GeneralSecurityException {
		return LicenseServerStandIn.start(STUBS.resolve("server.p12"));
	}

	/** Writes a licence file of two RSA blocks' length that the licence server's key did not sign. */
	public static void writeJunkLicence(Path folder) throws IOException {
		byte[] junk = new byte[256];
		Arrays.fill(junk, (byte)'j');
		Files.write(folder.resolve("license"), junk);
	}
}
