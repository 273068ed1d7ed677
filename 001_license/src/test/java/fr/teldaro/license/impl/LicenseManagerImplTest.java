/*
 * Runs LicenseManagerImpl on one embedded OSGi framework that is started before all tests and
 * stopped after them. Each test gives the manager its own temporary licence folder as a string
 * ending in '/'. The tests check what checkLicenceFile and licenceDownload return, and the code
 * string from getErrorMessage, for four cases: no file, a file of unsigned junk bytes, a refusal
 * from the local licence server that TestPlatform starts, and a download with no usable trust
 * store or no listening server.
 */
package fr.teldaro.license.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

import com.sun.net.httpserver.HttpsServer;

import fr.teldaro.license.LicenseType;

class LicenseManagerImplTest {

	@TempDir
	static Path storage;

	private static Framework framework;

	@BeforeAll
	static void startFramework() throws Exception {
		framework = TestPlatform.startFramework(storage, TestPlatform.TRUST_STORE);
	}

	@AfterAll
	static void stopFramework() throws Exception {
		TestPlatform.stopFramework(framework);
	}

	@Test
	void checkWithoutLicenceFile(@TempDir Path folder) throws Exception {
		LicenseManagerImpl manager = new LicenseManagerImpl(framework.getBundleContext(), folder + "/");

		// An empty folder reads as NONE with no error and no item limit, so the limit is
		// Integer.MAX_VALUE.
		assertEquals(LicenseType.NONE, manager.checkLicenceFile());
		assertEquals("NO_ERROR", manager.getErrorMessage());
		assertEquals(Integer.MAX_VALUE, manager.getMaximalNumberOfItemsAllowed());
	}

	@Test
	void checkLicenceThatTheKeyDidNotSign(@TempDir Path folder) throws Exception {
		TestPlatform.writeJunkLicence(folder);
		LicenseManagerImpl manager = new LicenseManagerImpl(framework.getBundleContext(), folder + "/");

		// A file is present but no key signed it, so the result is INVALID rather than NONE.
		assertEquals(LicenseType.INVALID, manager.checkLicenceFile());
		assertEquals("INVALID_LICENSE_FILE", manager.getErrorMessage());
	}

	@Test
	void downloadRefusedByServer(@TempDir Path folder) throws Exception {
		TestPlatform.writeJunkLicence(folder);
		LicenseManagerImpl manager = new LicenseManagerImpl(framework.getBundleContext(), folder + "/");
		HttpsServer server = TestPlatform.startLicenceServer();
		try {
			// The server refuses every key, so the download fails; stopping it in finally frees
			// port 8443 for the other tests even if this assertion fails.
			assertFalse(manager.licenceDownload("KEY-001"));
		} finally {
			server.stop(0);
		}

		assertEquals("UNABLE_TO_DOWNLOAD_LICENSE_FILE", manager.getErrorMessage());
		// The refusal text quotes the key it received, so finding KEY-001 in it shows that the
		// manager posted that key.
		assertTrue(manager.getServerErrorMessage().contains("KEY-001"), manager.getServerErrorMessage());
		// After the refused download the folder reads as having no licence file, not as holding
		// the junk one.
		assertEquals(LicenseType.NONE, manager.checkLicenceFile());
	}

	@Test
	void downloadErrors(@TempDir Path folder) throws Exception {
		// A second framework, under its own storage directory, whose trust store path names a file
		// that does not exist.
		Framework withoutTrustStore = TestPlatform.startFramework(folder.resolve("storage"), folder + "/missing.p12");
		try {
			LicenseManagerImpl manager = new LicenseManagerImpl(withoutTrustStore.getBundleContext(), folder + "/");
			assertFalse(manager.licenceDownload("KEY-001"));
			assertEquals("NO_TRUST_STORE", manager.getErrorMessage());
		} finally {
			TestPlatform.stopFramework(withoutTrustStore);
		}

		// On the shared framework the trust store loads, but no server is started here, so the
		// connection itself fails.
		LicenseManagerImpl manager = new LicenseManagerImpl(framework.getBundleContext(), folder + "/");
		assertFalse(manager.licenceDownload("KEY-001"));
		assertEquals("CANNOT_GET_A_CONNECTION_TO_SERVER", manager.getErrorMessage());
	}
}
