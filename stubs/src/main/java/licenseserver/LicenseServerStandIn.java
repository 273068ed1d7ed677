// Stand-in for the vendor's licence server: HTTPS on 127.0.0.1 port 8443, any path.
// It holds no key and makes no licence: every POST gets a refusal that names the key and ids sent.
package licenseserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class LicenseServerStandIn {

    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private LicenseServerStandIn() {}

    /** Runs the stand-in with the PKCS12 key store given as the first argument (stubs/server.p12). */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        start(Path.of(args[0]));
        System.out.println("Licence server stand-in on https://127.0.0.1:8443/, refusing every licence");
    }

    public static HttpsServer start(Path keyStoreFile) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", LicenseServerStandIn::refuse);
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).split("&")) {
            String[] nameAndValue = field.split("=", 2);
            form.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
        }
        String refusal = "Licence refused: unknown key '" + form.get("lic") + "' for ids '" + form.get("id") + "'";
        if (refusal.length() == 256) {
            refusal += "."; // a response of 256 characters is a licence to the client
        }
        byte[] body = refusal.getBytes(ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
