/*
 * Defines the contract a license service offers callers: reading what the current license grants,
 * and validating the stored license file again. ErrorMessage lists the failure causes an
 * implementation records.
 */
package fr.teldaro.license;

public interface LicenseManager {

	public LicenseType getInstalledLicenseType();

	public int getMaximalNumberOfItemsAllowed();
	
	public String getWebstoreURL();
	
	public String getInstalledLicence();

	public LicenseType checkLicenceFile();

	public static enum ErrorMessage {

		NO_ERROR,
		BOUNCY_CASTLE_PROVIDER_NOT_PRESENT,
		IO_EXCEPTION, INVALID_PUBLIC_KEY,
		INVALID_LICENSE_FILE,
		INVALID_LICENSE_FORMAT,
		LICENSE_AND_HW_ID_DIFFER,
		MALFORMED_URI_OR_URL,
		UNABLE_TO_READ_HW_ID,
		UNABLE_TO_WRITE_LICENSE_FILE,
		UNABLE_TO_DOWNLOAD_LICENSE_FILE,
		CANNOT_GET_A_CONNECTION_TO_SERVER,
		WRONG_HW_IDS,
		INVALID_TRUST_STORE,
		NO_TRUST_STORE
	}
}
