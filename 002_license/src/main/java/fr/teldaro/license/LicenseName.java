/*
 * Maps one-byte type codes to license levels; NONE, INVALID and UNKNOWN mark outcomes other than a
 * usable license.
 */
package fr.teldaro.license;

public enum LicenseName {

    NONE((byte) 0),
    PLACETOUCH_DECOUVERTE((byte) 1),
    PLACETOUCH_PRO((byte) 2),
    PLACETOUCH_PRO_RESEAU((byte) 3),
    PLACETOUCH_PREMIUM_DEVELOPER((byte) 4),
    PLACETOUCH_EVOLUGREEN((byte) 5),
    INVALID((byte) -2),
    UNKNOWN((byte) -1);

    private LicenseName(byte t) {
        type = t;
    }

    private byte type;

    /**
     * Linear search over values(); a code with no matching constant, such as 9, yields UNKNOWN
     * instead of throwing.
     */
    public static LicenseName valueOf(byte type) {
        for (LicenseName l : LicenseName.values()) {
            if (l.type == type) {
                return l;
            }
        }
        return UNKNOWN;
    }
}
