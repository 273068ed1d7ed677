/*
 * Downloads, stores, decrypts and validates a hardware-bound license for an OSGi bundle.
 * licenceDownload posts the license key, up to three MAC addresses and a key id over TLS, writes
 * the 256-character reply to the license file, then calls checkLicenceFile. checkLicenceFile reads
 * that file as two RSA blocks, decrypts each with the bundled public key, splits the joined text
 * into five '+'-separated fields and requires one listed MAC address to exist on this machine. The
 * parsed fields and errorMessage are shared instance state, so the getters report whatever the
 * last download or check left. The TLS context is rebuilt whenever the trust store file's
 * modification time changes.
 */
package fr.teldaro.license.impl;

import fr.teldaro.license.LicenseManager;
import fr.teldaro.license.LicenseName;

import java.io.BufferedOutputStream;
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

    /**
     * Endpoint that receives the form-encoded license request; used by licenceDownload and quoted
     * in its exception log.
     */
    private static final String licenseServerURL = "https://license.vendor.example:8443/license_server/getLicense";

    /**
     * Plain path of the license file, the constructor's directory plus "license";
     * removeLicenseFile deletes through this path.
     */
    private final String licenseFilename;

    /**
     * Same path as a file: URI, used when reading and writing the file through the URI and URL
     * APIs.
     */
    private final String licenseFileURI;

    /**
     * Name of the bundle resource holding the X.509-encoded RSA public key.
     */
    private static final String publicKeyFile = "publicKey";

    /**
     * Bytes per RSA ciphertext block; the license file holds two blocks, so a valid server reply
     * is 2 * 128 = 256 characters.
     */
    private static final int RSA_BLOCK_SIZE = 128;

    /**
     * Sent as the idk request parameter alongside the license key and hardware ids.
     */
    private static final int publicKeyID = 1;

    /**
     * Upper limit on how many MAC addresses getHWId joins into the hardware id sent to the server.
     */
    private static final int MAX_MAC_ADDRESS = 3;

    /**
     * Hardware id computed by the last licenceDownload: hex MAC addresses joined by '_'.
     */
    private String hwIds = null;

    /**
     * Read from the framework property javax.net.ssl.trustStorePassword; unlocks the trust store
     * in updateSSLContextIfNeeded.
     */
    private final char[] trustStorePassword;

    /**
     * Location of the publicKey resource inside this bundle; getPublicKey opens it again on every
     * call.
     */
    private URL publicKeyURL;

    /**
     * "Number": installedLicenceNumber,
     */
    private String installedLicenceNumber = null;

    /**
     * "Name": licenseName
     */
    private LicenseName licenseName = LicenseName.NONE;

    /**
     * "#devices": nbOfDevices,
     */
    private int nbOfDevices = 0;

    /**
     * "AppStore URL": webstoreURL,
     */
    private String webstoreURL = null;

    /**
     * Outcome of the last operation, NO_ERROR on success; getErrorMessage exposes it as text.
     */
    private ErrorMessage errorMessage = ErrorMessage.NO_ERROR;

    /**
     * Body of a server reply with the wrong length, kept so the caller can show what the server
     * said; reset to null at the start of each download.
     */
    private String serverErrorMessage = null;

    /**
     * TLS context built from the configured trust store; null when that store could not be loaded.
     */
    private SSLContext sslContext = null;

    private final String trustStoreFilename;

    /**
     * Modification time the current sslContext was built from; -1 forces the first build.
     * File.lastModified gives 0 for a missing file, so a missing store is tried once and then
     * skipped until the file appears.
     */
    private long trustStoreLastModificationDate = -1;

    /**
     * Requires a directory path ending in '/', since the file name is appended directly: "/data/"
     * gives "/data/license". Registers the Bouncy Castle provider that the "BC" cipher and key
     * factory lookups need, reads the trust store settings from framework properties and builds
     * the first TLS context.
     */
    public LicenseManagerImpl(BundleContext bundleContext, String pathToLicenseFile) throws IOException {

        if (bundleContext == null) {
            throw new IllegalArgumentException("The bundleContext parameter cannot be null.");
        }

        if (pathToLicenseFile == null) {
            throw new IllegalArgumentException("The pathToLicenseFile parameter cannot be null.");
        }

        if (!pathToLicenseFile.endsWith("/")) {
            throw new IllegalArgumentException("The pathToLicenseFile parameter value MUST end with a '/' character.");
        }

        Security.addProvider(new BouncyCastleProvider());

        trustStoreFilename = bundleContext.getProperty("javax.net.ssl.trustStore");
        trustStorePassword = bundleContext.getProperty("javax.net.ssl.trustStorePassword").toCharArray();

        licenseFilename = pathToLicenseFile + "license";
        licenseFileURI = "file://" + licenseFilename;
        publicKeyURL = bundleContext.getBundle().getResource(publicKeyFile);
        
        // A failure here only sets errorMessage; licenceDownload repeats the check before each
        // request.
        updateSSLContextIfNeeded();
    }

    @Override
    public LicenseName getInstalledLicenseName() {
        return licenseName;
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
     * Fetches a license for licenseKey and installs it; true only when the follow-up check yields
     * a name other than NONE or INVALID. Once a TLS context exists, the current license file is
     * deleted before contacting the server, so a failed download leaves no license installed. On
     * false, getErrorMessage and, for a reply of the wrong length, getServerErrorMessage give the
     * cause.
     */
    public boolean licenceDownload(String licenseKey) {

        // Reset both error fields so only this call's failures are reported.
        errorMessage = ErrorMessage.NO_ERROR;
        serverErrorMessage = null;

        // Rebuilds the TLS context when the trust store file changed since the last build.
        updateSSLContextIfNeeded();
        if (sslContext == null) {
            errorMessage = ErrorMessage.NO_TRUST_STORE;
            return false;
        }

        Exception backupException = null;

        try {

            // Also clears the in-memory license fields, so the getters report no license until the
            // new file has been checked.
            removeLicenseFile();

            if (hwIds == null) {
            }

            try {
                // Recomputed on each call so the request reflects the current network interfaces.
                hwIds = getHWId();
            } catch (SocketException ex) {
                errorMessage = ErrorMessage.UNABLE_TO_READ_HW_ID;
                return false;
            }

            // Form body, e.g. lic=KEY&id=0011223344AA_00AABBCCDDEE&idk=1.
            String requestString = String.format("lic=" + licenseKey + "&id=" + hwIds + "&idk=" + publicKeyID);

            HttpsURLConnection httpsConnection = (HttpsURLConnection) new URL(licenseServerURL).openConnection();
            // Uses the context built from the configured trust store instead of the JVM's default
            // TLS settings.
            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            httpsConnection.setRequestMethod("POST");
            httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpsConnection.setDoOutput(true);

            // Writing the body and closing the stream completes the request before the response is
            // read.
            OutputStream os = null;
            try {
                os = httpsConnection.getOutputStream();
                os.write(requestString.getBytes());
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                        // Nothing to do
                    }
                }
            }

            InputStream is = httpsConnection.getInputStream();

            // Buffer sized from the Content-Length header; ISO-8859-1 maps each byte to one
            // character with the same value, so masking with 0xff restores the original bytes.
            final byte[] responseBytes = new byte[Integer.parseInt(httpsConnection.getHeaderField("Content-Length"))];

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));

                int data = reader.read();
                int index = 0;
                while (data != -1) {
                    responseBytes[index++] = (byte) (data & 0xff);
                    data = reader.read();
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        // Nothing to do
                    }
                }
            }

            // Decoding with the same charset yields exactly one character per response byte.
            String response = new String(responseBytes, "ISO-8859-1");

            // A license is two 128-byte RSA blocks, so any other length is taken as an error text
            // from the server and kept for the caller.
            if (response.length() != RSA_BLOCK_SIZE * 2) {
                errorMessage = ErrorMessage.UNABLE_TO_DOWNLOAD_LICENSE_FILE;
                serverErrorMessage = response;
                return false;
            }

            try {
                // Written as ISO-8859-1 so each character becomes its original byte again,
                // matching how readLicenceFileOnDisk reads it back.
                saveLicenceFileOnDisk(response);
            } catch (IOException ex) {
                errorMessage = ErrorMessage.UNABLE_TO_WRITE_LICENSE_FILE;
                return false;
            }

            LicenseName licenseName = null;

            // Reloads the fields from the file just written; a hardware mismatch, bad format or
            // decryption failure yields INVALID.
            if (errorMessage == ErrorMessage.NO_ERROR) {
                licenseName = checkLicenceFile();
            }

            // NONE comes back when the file cannot be found or when an I/O, key or provider error
            // occurred during the check.
            return licenseName != null && licenseName != LicenseName.NONE && licenseName != LicenseName.INVALID;

        } catch (SocketException ex) {
            // SocketException is a subclass of IOException, so this handler must come before the
            // IOException one to report a connection failure.
            backupException = ex;
            errorMessage = ErrorMessage.CANNOT_GET_A_CONNECTION_TO_SERVER;
        } catch (MalformedURLException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.MALFORMED_URI_OR_URL;
        } catch (URISyntaxException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.MALFORMED_URI_OR_URL;
        } catch (IOException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.IO_EXCEPTION;
        } finally {
            // Running in finally, this logging covers every exit, including the early returns
            // above, which log only the error code.
            if (errorMessage != ErrorMessage.NO_ERROR) {
                Logger.error(LC.gi(), this, "licenseDownload() error message: " + errorMessage);

            }
            if (backupException != null) {
                Logger.error(LC.gi(), this,
                        "licenseDownload() exception (server URL=" + licenseServerURL + ")",
                        backupException);
            }
        }

        // Reached only after one of the handlers above caught an exception.
        return false;
    }

    /**
     * Checks the license file and loads its content. On failure, the cause is
     * available through getErrorMessage().
     *
     * @return the installed license name, NONE when there is no license file,
     * INVALID when the file does not match this machine or is malformed
     */
    @Override
    public LicenseName checkLicenceFile() {

        // Clears number, name and URL first, so an error path leaves NONE unless it sets INVALID;
        // nbOfDevices is not reset here.
        resetLicense();

        Exception backupException = null;

        try {

            // Decrypted text of both blocks joined with '+', or null when the license file does
            // not exist.
            String licenceFileRawContent = readLicenceFileOnDisk();
            if (licenceFileRawContent == null) {
                licenseName = LicenseName.NONE;
                nbOfDevices = Integer.MAX_VALUE;
            } else {

                // Expected layout number+hwIds+type+devices+url, e.g.
                // "L42+0011223344AA+2+10+store"; split drops trailing empty strings, so an empty
                // last field fails the count.
                String[] fields = licenceFileRawContent.split("\\+");
                if (fields.length != 5) { //Le nombre de champs n'est pas bon
                    errorMessage = ErrorMessage.INVALID_LICENSE_FORMAT;
                    return licenseName = LicenseName.INVALID;
                }

                installedLicenceNumber = fields[0];

                String serializedHdwIds = fields[1];

                // Only the low 8 bits count: 258 & 0xff gives 2, mapping like "2", and 254 casts
                // to byte -2, which is INVALID; codes without a constant give UNKNOWN.
                licenseName = LicenseName.valueOf((byte) (Integer.valueOf(fields[2]) & 0xff));

                // Only the low 16 bits count, e.g. 65546 & 0xffff = 10; a value of 0 means no
                // limit and becomes Integer.MAX_VALUE.
                nbOfDevices = Integer.valueOf(fields[3]).intValue() & 0xffff;
                if (nbOfDevices == 0) {
                    nbOfDevices = Integer.MAX_VALUE;
                }

                webstoreURL = fields[4];

                if (LC.debug) {
                    Logger.debug(LC.gi(), this, "License file contains:");
                    Logger.debug(LC.gi(), this, "             * Number: " + installedLicenceNumber);
                    Logger.debug(LC.gi(), this, "               * Name: " + licenseName);
                    Logger.debug(LC.gi(), this, "           * #devices: " + nbOfDevices);
                    Logger.debug(LC.gi(), this, "       * AppStore URL: " + webstoreURL);
                    Logger.debug(LC.gi(), this, "            * Hwd IDs: " + serializedHdwIds);
                }

                // The license is bound to MAC addresses; the name parsed above is replaced by
                // INVALID when none of the listed ones is present.
                if (!checkHwId(serializedHdwIds)) {
                    errorMessage = ErrorMessage.WRONG_HW_IDS;
                    return licenseName = LicenseName.INVALID;
                }
            }

            // Also reached when no file exists, so NONE together with NO_ERROR means no license is
            // installed.
            errorMessage = ErrorMessage.NO_ERROR;

        } catch (URISyntaxException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.MALFORMED_URI_OR_URL;
        } catch (MalformedURLException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.MALFORMED_URI_OR_URL;
        } catch (NoSuchAlgorithmException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.BOUNCY_CASTLE_PROVIDER_NOT_PRESENT;
        } catch (NoSuchProviderException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.BOUNCY_CASTLE_PROVIDER_NOT_PRESENT;
        } catch (NoSuchPaddingException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.BOUNCY_CASTLE_PROVIDER_NOT_PRESENT;
        } catch (InvalidKeySpecException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.INVALID_PUBLIC_KEY;
        } catch (InvalidKeyException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.INVALID_PUBLIC_KEY;
        } catch (IllegalBlockSizeException ex) {
            // Corrupt ciphertext: unlike key or provider failures, these handlers mark the license
            // INVALID rather than leaving NONE.
            licenseName = LicenseName.INVALID;
            backupException = ex;
            errorMessage = ErrorMessage.INVALID_LICENSE_FILE;
        } catch (BadPaddingException ex) {
            licenseName = LicenseName.INVALID;

            backupException = ex;
            errorMessage = ErrorMessage.INVALID_LICENSE_FILE;
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Raised when the file holds more than 256 characters and the second block overflows.
            licenseName = LicenseName.INVALID;
            backupException = ex;
            errorMessage = ErrorMessage.INVALID_LICENSE_FILE;
        } catch (SocketException ex) {
            // Thrown by checkHwId's interface enumeration; must precede the IOException handler
            // since it is a subclass.
            backupException = ex;
            errorMessage = ErrorMessage.UNABLE_TO_READ_HW_ID;
        } catch (IOException ex) {
            backupException = ex;
            errorMessage = ErrorMessage.IO_EXCEPTION;
        } finally {
            if (errorMessage != ErrorMessage.NO_ERROR) {
                Logger.error(LC.gi(), this, "checkLicenceFile() error message: " + errorMessage);
            }
            if (backupException != null) {
                Logger.error(LC.gi(), this, "checkLicenceFile() exception:", backupException);
            }
        }

        // The parsed name on success, NONE when no file exists, and NONE or INVALID after errors.
        return licenseName;

    }

    /**
     * Reads the license file through its file: URI as ISO-8859-1 so each character is one raw
     * byte, splits the bytes into two RSA blocks and decrypts both; returns null only when the
     * file does not exist.
     */
    private String readLicenceFileOnDisk() throws IOException, URISyntaxException, MalformedURLException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException {

        BufferedReader reader = null;
        InputStream is = null;
        try {

            is = new URI(licenseFileURI).toURL().openStream();
            reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));

            final byte[] encryptedBlock1 = new byte[RSA_BLOCK_SIZE];
            final byte[] encryptedBlock2 = new byte[RSA_BLOCK_SIZE];
            int data = reader.read();
            int index = 0;

            // The file holds two encrypted RSA blocks, one after the other
            while (data != -1) {
                // Characters 0-127 fill the first block and 128-255 the second; a shorter file
                // leaves zero bytes at the end of a block.
                if (index < RSA_BLOCK_SIZE) {
                    encryptedBlock1[index] = (byte) (data & 0xFFFF);
                } else {
                    encryptedBlock2[index - RSA_BLOCK_SIZE] = (byte) (data & 0xFFFF);
                }
                data = reader.read();
                ++index;
            }

            // Requests the cipher from the Bouncy Castle provider registered in the constructor;
            // NoSuchProviderException results if it is absent.
            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");

            // Decrypting with the public key means the blocks were produced with the matching
            // private key; the key is loaded again from the bundle before each block.
            cipher.init(Cipher.DECRYPT_MODE, getPublicKey());

            byte[] decryptedBlock1 = cipher.doFinal(encryptedBlock1);

            cipher.init(Cipher.DECRYPT_MODE, getPublicKey());

            byte[] decryptedBlock2 = cipher.doFinal(encryptedBlock2);

            // The '+' between the two decrypted texts lets checkLicenceFile split the fields of
            // both blocks in one pass.
            return new String(decryptedBlock1) + "+" + new String(decryptedBlock2);

        } catch (FileNotFoundException ex) {
            // A missing file is the normal no-license case, not an error.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // Nothing to do
                }
            }
        }
    }

    /**
     * Overwrites the license file with the reply text, encoding it as ISO-8859-1 so each character
     * becomes one byte again; returns true whenever it returns, and failures surface as
     * exceptions.
     */
    private boolean saveLicenceFileOnDisk(String licenseFileContent) throws URISyntaxException, IOException {

        OutputStreamWriter osw = null;
        try {

            URI licenseFileUri = new URI(licenseFileURI);
            File licenseFile = new File(licenseFileUri);

            // The writer wraps this stream, so closing osw in finally closes the file as well.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(licenseFile));
            osw = new OutputStreamWriter(bos, "ISO-8859-1");
            osw.write(licenseFileContent);
            osw.flush();

        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException ex) {
                    // Nothing to do
                }
            }
        }
        return true;
    }

    /**
     * Leaves nbOfDevices untouched, so after a failed check it still holds its previous value.
     */
    private void resetLicense() {
        installedLicenceNumber = null;
        licenseName = LicenseName.NONE;
        webstoreURL = null;
    }

    /**
     * A missing file is not an error here: delete just returns false.
     */
    private void removeLicenseFile() {
        resetLicense();
        new File(licenseFilename).delete();
    }

    /**
     * Loads the bundled X.509 SubjectPublicKeyInfo bytes and builds an RSA public key with the
     * Bouncy Castle key factory. The buffer is sized by is.available() before reading, and each
     * ISO-8859-1 character is masked back to its byte.
     */
    private PublicKey getPublicKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException {

        BufferedReader reader = null;
        InputStream is = null;
        try {

            is = publicKeyURL.openStream();
            reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));

            byte[] encodedKey = new byte[is.available()];
            int data = reader.read();
            int index = 0;
            while (data != -1) {
                encodedKey[index++] = (byte) (data & 0xFF);
                data = reader.read();
            }

            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
            X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(encodedKey);
            PublicKey key = keyFactory.generatePublic(keySpecX509);

            reader.close();
            return key;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // Nothing to do
                }
            }
        }
    }

    /**
     * Builds the hardware id from the hex MAC addresses of the first three interfaces that report
     * one, in enumeration order, joined by '_', e.g. 0011223344AA_00AABBCCDDEE. Interfaces without
     * a MAC are skipped and not counted. Returns an empty string when no interface has a MAC, and
     * null when the platform returns no interface list.
     */
    private String getHWId() throws SocketException {
        StringBuffer hwIds = new StringBuffer();

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces != null) {
            int nbOfMacAddresses = 0;

            while (interfaces.hasMoreElements() && nbOfMacAddresses < MAX_MAC_ADDRESS) {
                NetworkInterface ni = interfaces.nextElement();
                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {
                    if (nbOfMacAddresses != 0) {
                        hwIds.append("_");
                    }
                    for (byte b : mac) {
                        // %02X prints two upper-case hex digits per byte without sign extension:
                        // (byte) 0xAA prints AA.
                        hwIds.append(String.format("%02X", b));
                    }
                    ++nbOfMacAddresses;
                }
            }

            Logger.debug(LC.gi(), this, "read MAC addresses: " + hwIds.toString());
            return hwIds.toString();
        }

        return null;
    }

    /**
     *
     * @param serializedHdwIds
     * @return true if license file and HW match. Also returns true when there
     * is no available device on the machine.
     * @throws SocketException
     */
    private boolean checkHwId(String serializedHdwIds) throws SocketException {

        String macAddressStr = "";

        // Ids split as getHWId joined them; every local interface is compared, not only the first
        // three, so the check passes if any current adapter was listed.
        String[] ids = serializedHdwIds.split("_");

        // Also stays true when the platform returns no interface list at all, which lets the check
        // pass.
        boolean machineHasNoNetworkAdapter = true;

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces != null) {
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {

                    machineHasNoNetworkAdapter = false;

                    // Rebuilt for each interface in the same %02X format getHWId uses, so the same
                    // hardware yields equal strings.
                    macAddressStr = "";
                    for (byte b : mac) {
                        macAddressStr += String.format("%02X", b);
                    }
                    for (int i = 0; i < ids.length; i++) {
                        if (macAddressStr.equals(ids[i])) {
                            return true;
                        }

                    }

                }
            }
        }

        if (machineHasNoNetworkAdapter) {
            return true;
        }

        return false;
    }
    
    /**
     * Rebuilds sslContext from the trust store file only when its modification time differs from
     * the last one seen, so an unchanged file costs one file stat per call. The stored time is
     * updated before loading, so a store that fails to load is not tried again until the file
     * changes; sslContext then stays null and errorMessage becomes INVALID_TRUST_STORE.
     */
    private void updateSSLContextIfNeeded() {

        FileInputStream fis = null;
        try {

            long fileModificationDate = new File(trustStoreFilename).lastModified();
            if (fileModificationDate != trustStoreLastModificationDate) {

                trustStoreLastModificationDate = fileModificationDate;

                // Cleared first so a failed load leaves no context from the previous file.
                sslContext = null;

                fis = new FileInputStream(trustStoreFilename);
                // Uses the JVM's default keystore type, so the file must be in that format.
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(fis, trustStorePassword);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);

                sslContext = SSLContext.getInstance("TLS");
                // Trust managers come from the loaded store; null key managers and random source
                // leave those to the provider defaults.
                sslContext.init(null, tmf.getTrustManagers(), null);
            }
        } catch (KeyStoreException ex) {
            errorMessage = ErrorMessage.INVALID_TRUST_STORE;
        } catch (NoSuchAlgorithmException ex) {
            errorMessage = ErrorMessage.INVALID_TRUST_STORE;
        } catch (CertificateException ex) {
            errorMessage = ErrorMessage.INVALID_TRUST_STORE;
        } catch (Exception ex) {
            errorMessage = ErrorMessage.INVALID_TRUST_STORE;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    //Nothing to do;
                }
            }
        }
    }

    @Override
    public String getInstalledLicence() {
        return installedLicenceNumber;
    }

    @Override
    public int getMaximalNumberOfItemsAllowed() {
        // Integer.MAX_VALUE means unlimited: either no license file exists or its device field was
        // 0.
        return nbOfDevices;
    }

    @Override
    public String getWebstoreURL() {
        return webstoreURL;
    }
}
