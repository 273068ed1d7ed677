/*
 * Checks that LicenseType.valueOf turns a byte into a constant and its item limit: 0x00, 0x01 and
 * 0x04 give named types, 0xFF gives INVALID with a limit of 0, and an unlisted byte gives null.
 */
package fr.teldaro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LicenseTypeTest {

	@Test
	void decodesTypeByte() {
		assertEquals(LicenseType.NONE, LicenseType.valueOf((byte)0x00));
		assertEquals(LicenseType.LICENSE_20_ITEMS, LicenseType.valueOf((byte)0x01));
		assertEquals(20, LicenseType.valueOf((byte)0x01).getMaximalNumberOfItemsAllowed());
		assertEquals(LicenseType.LICENSE_PREMIUM_DEVELOPER, LicenseType.valueOf((byte)0x04));
		assertEquals(LicenseType.INVALID, LicenseType.valueOf((byte)0xFF));
		assertEquals(0, LicenseType.valueOf((byte)0xFF).getMaximalNumberOfItemsAllowed());
		// Unlike 0xFF, the unlisted byte 0x05 yields no constant at all.
		assertNull(LicenseType.valueOf((byte)0x05));
	}
}
