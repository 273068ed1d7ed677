/*
 * Downloads a license over HTTPS, stores it on disk, then decrypts and checks it against the
 * machine's network hardware addresses. licenceDownload deletes the old file, posts the license
 * key, the MAC addresses and the key id, writes the 256-character reply to disk and calls
 * checkLicenceFile. That method decrypts the file's two RSA blocks with the bundled public key and
 * splits the text into number, hardware ids, type code and webstore URL. Outcomes live in shared
 * fields that the getters read back, and the SSL context is rebuilt whenever the trust store
 * file's modification time changes.
 */
package fr.teldaro.license.impl;

import fr.teldaro.license.LicenseManager;
import fr.teldaro.license.LicenseType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.osgi.framework.BundleContext;
import org.ubikit.Logger;

public class LicenseManagerImpl implements LicenseManager {

	private static final String licenseServerURL = "https://licenses.example:8443/placetouch_license_server/getLicense";

	private static final String publicKeyFile = "publicKey";
	/**
	 * One 1024-bit RSA block is 128 bytes, so a license file and a valid server reply are both 256
	 * characters long.
	 */
	private static final int RSA_BLOCK_SIZE = 1024/8;
	/**
	 * Sent as the idk form parameter with every download request.
	 */
	private static final int publicKeyID = 1;
	/**
	 * Caps only how many addresses getHWId sends; checkHwId compares every interface.
	 */
	private static final int MAX_MAC_ADDRESS = 3;

	private final String licenseFilename;
	private final String licenseFileURI;
	
	private final String trustStoreFilename;
	private final char[] trustStorePassword;

	/**
	 * Set by licenceDownload to the '_'-joined MAC string it sends to the server.
	 */
	private String hwIds = null;

	private URL publicKeyURL;

	private String installedLicenceNumber = null;

	/**
	 * Starts as NONE, whose limit is Integer.MAX_VALUE, until a license file has been checked.
	 */
	private LicenseType licenseType = LicenseType.NONE;

	private String webstoreURL = null;

	private ErrorMessage errorMessage = ErrorMessage.NO_ERROR;
	private String serverErrorMessage = null;
	
	private SSLContext sslContext = null;
	/**
	 * -1 never equals a real lastModified value, so the first call always tries to load. A missing
	 * file reports 0, so after one failed load nothing is retried until the file appears.
	 */
	private long trustStoreLastModificationDate = -1;


	/**
	 * Requires a non-null context and a path ending in '/'. If the trust store password property
	 * is absent, getProperty returns null and toCharArray throws a NullPointerException.
	 */
	public LicenseManagerImpl(BundleContext context, String pathToLicenseFile) throws IOException {
		
        if (context == null) {
            throw new IllegalArgumentException("The bundleContext parameter cannot be null.");
        }

        if (pathToLicenseFile == null) {
            throw new IllegalArgumentException("The pathToLicenseFile parameter cannot be null.");
        }

		if (!pathToLicenseFile.endsWith("/")) {
			throw new IllegalArgumentException("The pathToLicenseFile parameter value MUST end with a '/' character.");
		}

		// Registers the provider that the "BC" lookups in readLicenceFileOnDisk and getPublicKey
		// depend on.
		Security.addProvider(new BouncyCastleProvider());
		
		trustStoreFilename = context.getProperty("javax.net.ssl.trustStore");
		trustStorePassword = context.getProperty("javax.net.ssl.trustStorePassword").toCharArray();

		licenseFilename = pathToLicenseFile + "license";
		licenseFileURI = "file://" + licenseFilename;
		publicKeyURL = context.getBundle().getResource(publicKeyFile);
		
		// A failure here only sets errorMessage to INVALID_TRUST_STORE and leaves sslContext null.
		updateSSLContextIfNeeded();
	}

	@Override
	public String getInstalledLicence() {
		return installedLicenceNumber;
	}

	@Override
	public int getMaximalNumberOfItemsAllowed() {
		return licenseType.getMaximalNumberOfItemsAllowed();
	}

	@Override
	public String getWebstoreURL() {
		return webstoreURL;
	}

	@Override
	public LicenseType getInstalledLicenseType() {
		return licenseType;
	}

	/**
	 * Returns the enum constant's name, e.g. "WRONG_HW_IDS".
	 */
	public String getErrorMessage() {
		return errorMessage.toString();
	}
	
	public String getServerErrorMessage() {
		return serverErrorMessage;
	}
	
	/**
	 * Returns true only when the downloaded file then checks as a type other than NONE or INVALID.
	 * Every failure returns false with errorMessage set, and serverErrorMessage keeps the server's
	 * text when the reply has the wrong length.
	 */
	public boolean licenceDownload(String licenceKey) {

		Exception ex = null;
		
		// Cleared first so the error logged in finally reflects only this call.
		errorMessage = ErrorMessage.NO_ERROR;
		serverErrorMessage = null;
		
		// Picks up a replaced trust store before connecting.
		updateSSLContextIfNeeded();
		
		if (sslContext == null) {
			errorMessage = ErrorMessage.NO_TRUST_STORE;
			return false;
		}
		
		try {

			// The old file and fields are dropped before anything else, so a failed download
			// leaves no license installed.
			removeLicenseFile ();

			try {
				// When no interface list is available getHWId returns null, and the literal text
				// "null" goes into the request.
				hwIds = getHWId();
			} catch (SocketException e) {
				errorMessage = ErrorMessage.UNABLE_TO_READ_HW_ID;
				return false;
			}
			
			// Builds a form body such as lic=KEY&id=001A2B3C4D5E_66778899AABB&idk=1.
			String content = String.format("lic=" + licenceKey + "&id=" + hwIds + "&idk=" + publicKeyID);

			HttpsURLConnection connection;
			InputStream inputStream;

			connection = (HttpsURLConnection)new URL(licenseServerURL).openConnection();
			// Uses the context built from the configured trust store instead of the JVM default.
			connection.setSSLSocketFactory(sslContext.getSocketFactory());

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);

			OutputStream out = null;
			try { 
				out = connection.getOutputStream();
				// getBytes uses the platform default charset.
				out.write(content.getBytes());
			} finally {
				if (out != null) {
					try {
						out.close ();
					} catch (IOException e) {
					}
				}
			}

			inputStream = connection.getInputStream();
			
			ByteArrayOutputStream license = new ByteArrayOutputStream();
			BufferedReader reader = null;
			try {
				// ISO-8859-1 maps each byte to one char from 0 to 255, so c & 0xFF gives back the
				// byte and the response length equals the byte count.
				reader = new BufferedReader (new InputStreamReader (inputStream, "ISO-8859-1"));
				
				int c;
				c = reader.read();
				for (; c != -1; c = reader.read()) {
					license.write(c & 0xFF);
				}
			} finally {
				if (reader != null) {
					try {
						reader.close ();
					} catch (IOException e) {
					}
				}
			}
			
			String response = new String (license.toByteArray(), "ISO-8859-1");
			
			// A valid license is exactly two RSA blocks; anything else is a server error message
			if (response.length() != RSA_BLOCK_SIZE * 2) {
				errorMessage = ErrorMessage.UNABLE_TO_DOWNLOAD_LICENSE_FILE;
				serverErrorMessage = response;
				return false;
			}
			
			try {
				// The raw reply is stored unchanged; readLicenceFileOnDisk decrypts it.
				saveLicenceFileOnDisk (response);
			} catch (IOException e) {
				errorMessage = ErrorMessage.UNABLE_TO_WRITE_LICENSE_FILE;
				return false;
			}
	
			LicenseType licenseType = null;
	
			if (errorMessage == ErrorMessage.NO_ERROR)
				licenseType = checkLicenceFile();

			return licenseType != null && licenseType != LicenseType.NONE && licenseType != LicenseType.INVALID;

		} catch (SocketException e) {
			// SocketException and MalformedURLException extend IOException, so their catches must
			// stay ahead of the IOException one.
			ex = e;
			errorMessage = ErrorMessage.CANNOT_GET_A_CONNECTION_TO_SERVER;
		} catch (MalformedURLException e1) {
			ex = e1;
			errorMessage = ErrorMessage.MALFORMED_URI_OR_URL;
		} catch (URISyntaxException e2) {
			ex = e2;
			errorMessage = ErrorMessage.MALFORMED_URI_OR_URL;
		} catch (IOException e3) {
			ex = e3;
			errorMessage = ErrorMessage.IO_EXCEPTION;
		} finally {
			// Runs on the early returns as well, so a write failure is logged too.
			if (errorMessage != ErrorMessage.NO_ERROR) {
				Logger.error(LC.gi(), this, "licenseDownload() error message: " + errorMessage);
			}
			if (ex != null) {
				Logger.error(LC.gi(), this, "licenseDownload() exception (server URL=" + licenseServerURL + ")", ex);
			}
		}
		
		// Reached only after one of the caught exceptions.
		return false;
	}

	/**
	 * Reads and validates the license file again, updating the shared fields. Returns NONE when no
	 * file exists, and INVALID for a wrong field count, a hardware mismatch or a decryption
	 * failure. Otherwise it returns the decoded type, which is null when the code matches no
	 * constant. Key, provider and read failures happen before decoding and leave NONE from
	 * resetLicense.
	 */
	@Override
	public LicenseType checkLicenceFile() {

		resetLicense();

		Exception ex = null;

		try {

			String licenseFileContent = readLicenceFileOnDisk ();

			if (licenseFileContent == null) {
				licenseType = LicenseType.NONE;

			} else {

				// Expects number, '_'-joined hardware ids, decimal type code and webstore URL,
				// e.g. "A123+001A2B3C4D5E+2+" followed by the URL.
				String[] fields = licenseFileContent.split("\\+");
				if (fields.length != 4) {
					errorMessage = ErrorMessage.INVALID_LICENSE_FORMAT;
					licenseType = LicenseType.INVALID;
					return licenseType;
				}

				installedLicenceNumber = fields[0];
				String readHwIds = fields[1];
				// Integer.valueOf parses decimal and & 0xFF keeps the low byte, so "2" gives
				// LICENSE_50_ITEMS and "255" gives INVALID.
				licenseType = LicenseType.valueOf ((byte)(Integer.valueOf(fields[2]) & 0xFF));
				webstoreURL = fields[3];

				if (LC.debug) {
					Logger.debug(LC.gi(), this, "License file contains:");
					Logger.debug(LC.gi(), this, "             * Number: " + installedLicenceNumber);
					Logger.debug(LC.gi(), this, "               * Type: " + licenseType);
					Logger.debug(LC.gi(), this, "       * AppStore URL: " + webstoreURL);
					Logger.debug(LC.gi(), this, "            * Hwd IDs: " + readHwIds);
				}

				// A license bound to other hardware is rejected even though it decrypted
				// correctly.
				if (!checkHwId(readHwIds, licenseType)) {
					errorMessage = ErrorMessage.WRONG_HW_IDS;
					licenseType = LicenseType.INVALID;
					return licenseType;
				}
			}

			// Reached both when no file exists and when the license is valid.
			errorMessage = ErrorMessage.NO_ERROR;

		} catch (URISyntaxException e) {
			ex = e;
			errorMessage = ErrorMessage.MALFORMED_URI_OR_URL;
		} catch (MalformedURLException e1) {
			ex = e1;
			errorMessage = ErrorMessage.MALFORMED_URI_OR_URL;
		} catch (NoSuchAlgorithmException e2) {
			ex = e2;
			errorMessage = ErrorMessage.BOUNCY_CASTLE_PROVIDER_NOT_PRESENT;
		} catch (NoSuchProviderException e2) {
			ex = e2;
			errorMessage = ErrorMessage.BOUNCY_CASTLE_PROVIDER_NOT_PRESENT;
		} catch (NoSuchPaddingException e2) {
			ex = e2;
			errorMessage = ErrorMessage.BOUNCY_CASTLE_PROVIDER_NOT_PRESENT;
		} catch (InvalidKeySpecException e2) {
			ex = e2;
			errorMessage = ErrorMessage.INVALID_PUBLIC_KEY;
		} catch (InvalidKeyException e2) {
			ex = e2;
			errorMessage = ErrorMessage.INVALID_PUBLIC_KEY;
		} catch (IllegalBlockSizeException e3) {
			// Decryption failures mark the license INVALID, whereas key or provider errors keep
			// NONE.
			licenseType = LicenseType.INVALID;
			ex = e3;
			errorMessage = ErrorMessage.INVALID_LICENSE_FILE;
		} catch (BadPaddingException e3) {
			licenseType = LicenseType.INVALID;
			ex = e3;
			errorMessage = ErrorMessage.INVALID_LICENSE_FILE;
		} catch (ArrayIndexOutOfBoundsException e3) {
			// Raised when the file holds more than 256 characters, overflowing the second block
			// array.
			licenseType = LicenseType.INVALID;
			ex = e3;
			errorMessage = ErrorMessage.INVALID_LICENSE_FILE;
		} catch (SocketException e3) {
			// Must precede the IOException catch, since SocketException is a subclass.
			ex = e3;
			errorMessage = ErrorMessage.UNABLE_TO_READ_HW_ID;
		} catch (IOException e3) {
			ex = e3;
			errorMessage = ErrorMessage.IO_EXCEPTION;
		} finally {
			if (errorMessage != ErrorMessage.NO_ERROR) {
				Logger.error(LC.gi(), this, "checkLicenceFile() error message: " + errorMessage);
			}
			if (ex != null) {
				Logger.error(LC.gi(), this, "checkLicenceFile() exception:", ex);
			}
		}

		return licenseType;
	}

	/**
	 * Returns null when the file does not exist. Otherwise it decrypts both 128-byte blocks and
	 * joins the two plaintexts with '+', giving checkLicenceFile its four fields. A file shorter
	 * than 256 characters leaves zero bytes at the end of the blocks.
	 */
	private String readLicenceFileOnDisk () throws IOException, URISyntaxException, MalformedURLException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException {
		
		BufferedReader reader = null;
		InputStream inputStream = null;
		
		try {
			// A FileNotFoundException here is caught below and means no license is installed.
			inputStream = new URI (licenseFileURI).toURL().openStream();
			reader = new BufferedReader (new InputStreamReader (inputStream, "ISO-8859-1"));

			// The license file holds two RSA-encrypted blocks, decrypted separately
			byte[] encryptedBlock1 = new byte[RSA_BLOCK_SIZE];
			byte[] encryptedBlock2 = new byte[RSA_BLOCK_SIZE];

			int c;
			c = reader.read();
			for (int i=0; c != -1; c = reader.read(), i++) {
				if (i < RSA_BLOCK_SIZE)
					encryptedBlock1[i] = (byte)(c & 0xFFFF);
				else
					encryptedBlock2[i-RSA_BLOCK_SIZE] = (byte)(c & 0xFFFF);
			}

			// OAEP with SHA-1 from the BC provider; the license blocks must be produced with the
			// same padding to decrypt.
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, getPublicKey());

			byte[] decryptedBlock1 = cipher.doFinal(encryptedBlock1);

			// The key is loaded again from the bundle for the second block.
			cipher.init(Cipher.DECRYPT_MODE, getPublicKey());

			byte[] decryptedBlock2 = cipher.doFinal(encryptedBlock2);

			// Plaintext bytes are decoded with the platform default charset.
			return new String (decryptedBlock1) + "+" + new String (decryptedBlock2);
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close ();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Returns true whenever it returns normally; failures surface as exceptions. It writes
	 * ISO-8859-1 so each char becomes one byte again, matching the read side, and it overwrites
	 * any existing file.
	 */
	private boolean saveLicenceFileOnDisk(String licence) throws URISyntaxException, IOException {

		OutputStreamWriter outputStreamWriter = null;

		try {
			URI uri = new URI (licenseFileURI);
			
			File file = new File(uri);
			BufferedOutputStream os = new BufferedOutputStream (new FileOutputStream(file));
			outputStreamWriter = new OutputStreamWriter(os, "ISO-8859-1");
			outputStreamWriter.write(licence);
			outputStreamWriter.flush();
			return true;

		} finally {
			// Closing the writer also closes the buffered and file streams beneath it.
			if (outputStreamWriter != null) {
				try {
					outputStreamWriter.close ();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Clears only the decoded fields; errorMessage is left as it is.
	 */
	private void resetLicense () {
		installedLicenceNumber = null;
		licenseType = LicenseType.NONE;
		webstoreURL = null;
	}

	private void removeLicenseFile () {
		resetLicense();
		// The result of delete is ignored, so a missing file is not an error.
		new File(licenseFilename).delete();
	}

	/**
	 * Parses the bundle's publicKey resource as an X.509-encoded RSA public key through the BC
	 * provider.
	 */
	private PublicKey getPublicKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException {

		PublicKey publicKey;
		InputStream inputStream = null;
		BufferedReader reader = null;
		try {
			inputStream = publicKeyURL.openStream();
			reader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));
			// The array length is taken from available() before any read, and each ISO-8859-1 char
			// fills one slot.
			byte[] encodedKey = new byte[inputStream.available()];

			int i, c;
			c = reader.read();
			for (i=0; c != -1; c = reader.read()) {
				encodedKey[i++] = (byte)(c & 0xFF);
			}

			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");

			KeySpec publicKeySpec = new X509EncodedKeySpec(encodedKey);
			publicKey = keyFactory.generatePublic(publicKeySpec);

			reader.close();

		} finally {
			if (reader != null) {
				try {
					reader.close ();
				} catch (IOException e) {
				}
			}
		}

		return publicKey;
	}

	/**
	 * Builds up to three MAC addresses as uppercase hex joined by '_', in enumeration order,
	 * skipping interfaces without a hardware address. For example, 00 1A 2B 3C 4D 5E and 66 77 88
	 * 99 AA BB give "001A2B3C4D5E_66778899AABB". It returns an empty string when no interface has
	 * an address, and null when no list is available.
	 */
	private String getHWId() throws SocketException {
		
		StringBuffer hwIds = new StringBuffer();
		
		int macAddressCount = 0;
		
		Enumeration<NetworkInterface> networkInterfaceList = NetworkInterface.getNetworkInterfaces();
		if (networkInterfaceList != null) {

			for (; networkInterfaceList.hasMoreElements() && macAddressCount < MAX_MAC_ADDRESS;) {

				NetworkInterface networkInterface = networkInterfaceList.nextElement();
				byte[] mac = networkInterface.getHardwareAddress();
				if (mac != null) {
					
					// The separator only goes between addresses, never before the first.
					if (macAddressCount != 0)
						hwIds.append("_");
					for (byte b: mac)
						hwIds.append(String.format("%02X", b));
					macAddressCount++;
				}
			}

			Logger.debug(LC.gi(), this, "read MAC addresses: " + hwIds.toString());

			return hwIds.toString();
		}
		
		return null;
	}
	
	/**
	 * True when any current MAC matches one of the '_'-separated ids, e.g. ids
	 * "001A2B3C4D5E_66778899AABB" match an interface whose address is 66778899AABB. False when
	 * addresses exist but none match.
	 */
	private boolean checkHwId(String readHwIds, LicenseType type) throws SocketException {
		
		String[] ids = readHwIds.split("_");

		boolean macAddressRead = false;
		boolean result = false;
		
		Enumeration<NetworkInterface> networkInterfaceList = NetworkInterface.getNetworkInterfaces();
		if (networkInterfaceList != null) {

			for (; networkInterfaceList.hasMoreElements();) {

				NetworkInterface networkInterface = networkInterfaceList.nextElement();
				byte[] mac = networkInterface.getHardwareAddress();
				if (mac != null) {
					macAddressRead = true;
					String macAddressStr = "";
					for (byte b: mac) {
						macAddressStr += String.format("%02X", b);
					}
					
					for (int i=0; i<ids.length; i++) {
						if (macAddressStr.equals(ids[i])) {
							result = true;
							break;
						}
					}
					
					// Stops scanning interfaces at the first match.
					if (result)
						break;
				}
			}
		}
		
		// Without any readable MAC address the check cannot be performed and is accepted
		if (!macAddressRead)
			return true;
		
		return result;
	}

	/**
	 * Reloads the trust store only when its modification time differs from the recorded one. The
	 * new time is recorded before loading, so a failed load is not retried until the file changes
	 * again.
	 */
	private void updateSSLContextIfNeeded() {
		FileInputStream fis = null;
		try {
			
			File file = new File(trustStoreFilename);
			long lastModified = file.lastModified();
			if (lastModified != trustStoreLastModificationDate) {
				
				trustStoreLastModificationDate = lastModified;
				
				// Cleared before loading so that a failed reload drops the old context and
				// licenceDownload reports NO_TRUST_STORE.
				sslContext = null;
				
				fis = new FileInputStream(trustStoreFilename);
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				 
				ks.load(fis, trustStorePassword);

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				
				sslContext = SSLContext.getInstance("TLS");
				// No key managers are given, so no client certificate is presented; only server
				// trust comes from the store.
				sslContext.init(null, tmf.getTrustManagers(), null);
			}

		} catch (KeyStoreException e) {
			errorMessage = ErrorMessage.INVALID_TRUST_STORE;
		} catch (NoSuchAlgorithmException e) {
			errorMessage = ErrorMessage.INVALID_TRUST_STORE;
		} catch (CertificateException e) {
			errorMessage = ErrorMessage.INVALID_TRUST_STORE;
		} catch (Exception e) {
			// Also catches the IOException from a missing file or a wrong password.
			errorMessage = ErrorMessage.INVALID_TRUST_STORE;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
