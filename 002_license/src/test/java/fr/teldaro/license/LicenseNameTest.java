/*
 * Checks that LicenseName.valueOf maps bytes 0, 2 and 5 to their named constants, -2 to INVALID
 * and 6 to UNKNOWN, so every byte tried yields a constant.
 */
package fr.teldaro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LicenseNameTest {

    @Test
    void decodesNameByte() {
        assertEquals(LicenseName.NONE, LicenseName.valueOf((byte) 0));
        assertEquals(LicenseName.PLACETOUCH_PRO, LicenseName.valueOf((byte) 2));
        assertEquals(LicenseName.PLACETOUCH_EVOLUGREEN, LicenseName.valueOf((byte) 5));
        assertEquals(LicenseName.INVALID, LicenseName.valueOf((byte) -2));
        assertEquals(LicenseName.UNKNOWN, LicenseName.valueOf((byte) 6));
    }
}
