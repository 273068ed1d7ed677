package fr.teldaro.license.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

import fr.teldaro.license.LicenseType;

class LicenseManagerImplTest {

	@TempDir
	static Path storage;

	private static Framework framework;

	@BeforeAll
	static void startFramework() throws Exception {
		framework = EmbeddedFramework.start(storage, EmbeddedFramework.TRUST_STORE);
	}

	@AfterAll
	static void stopFramework() throws Exception {
		EmbeddedFramework.stop(framework);
	}

	@Test
	void checkWithoutLicenceFile(@TempDir Path folder) throws Exception {
		LicenseManagerImpl manager = new LicenseManagerImpl(framework.getBundleContext(), folder + "/");

		assertEquals(LicenseType.NONE, manager.checkLicenceFile());
		assertEquals("NO_ERROR", manager.getErrorMessage());
		assertEquals(Integer.MAX_VALUE, manager.getMaximalNumberOfItemsAllowed());
	}
}
