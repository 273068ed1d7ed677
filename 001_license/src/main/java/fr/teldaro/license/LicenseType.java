/*
 * Maps the one-byte type codes found in a decoded license to license kinds, each carrying the
 * number of items it allows.
 */
package fr.teldaro.license;

public enum LicenseType {

	/**
	 * Having no license sets no item limit, while INVALID allows zero items.
	 */
	NONE						((byte)0x00, Integer.MAX_VALUE),
	LICENSE_20_ITEMS			((byte)0x01, 20),
	LICENSE_50_ITEMS			((byte)0x02, 50),
	LICENSE_UNLIMITED_NETWORK	((byte)0x03, Integer.MAX_VALUE),
	LICENSE_PREMIUM_DEVELOPER	((byte)0x04, Integer.MAX_VALUE),
	
	INVALID						((byte)0xFF,   0);
	
	private byte type; 
	
	private int maximalNumberOfItemsAllowed;

	private LicenseType (byte type, int maximalNumberOfItemsAllowed) {
		this.type = type;
		this.maximalNumberOfItemsAllowed = maximalNumberOfItemsAllowed;
	}
	
	public int getMaximalNumberOfItemsAllowed() {
		return maximalNumberOfItemsAllowed;
	}
	
	/**
	 * Linear search over the constants; a code with no match, such as 0x05, returns null rather
	 * than INVALID.
	 */
	public static LicenseType valueOf (byte type) {
		LicenseType[] types = values();
		for (LicenseType tp: types)
			if (tp.type == type)
				return tp;
		return null;
	}
}
