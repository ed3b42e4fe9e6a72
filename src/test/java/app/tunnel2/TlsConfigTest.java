/*
 * Generates a one-day, self-signed RSA key with the JDK's keytool and serves HTTPS from a
 * MockWebServer using it. It then checks that an OkHttp client set up by TlsConfig.configure
 * refuses that certificate without the insecure flag and accepts it with the flag.
 */
package app.tunnel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "insecure TLS" setting: only with it does a client accept a self-signed server. */
@RunWith(RobolectricTestRunner.class)
public class TlsConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int get(String url, boolean insecure) throws Exception {
        // The 5-second connect and read timeouts keep a failed handshake from stalling the test.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS);
        TlsConfig.configure(builder, insecure);
        // try-with-resources closes the response, and only the status code is returned.
        try (Response response = builder.build().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        }
    }

    @Test
    public void onlyTheInsecureClientAcceptsASelfSignedServer() throws Exception {
        File store = new File(tmp.getRoot(), "server.p12");
        // Uses the keytool of the running JDK. The SAN for localhost makes the certificate's name
        // match the host in the URL.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").redirectErrorStream(true).start();
        // Exit code 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the defaults. The server needs only
        // the key managers to present its certificate.
        context.init(kmf.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        // The false flag means the server does not expect a proxy CONNECT before the TLS
        // handshake.
        server.useHttps(context.getSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("ok"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            String url = "https://localhost:" + server.getPort() + "/";
            try {
                get(url, false);
                // Reached only when the call completed without an SSLException.
                fail("a self-signed certificate must be refused without the setting");
            } catch (SSLException expected) {
            }
            // Only one response was enqueued. The refused call failed at the handshake and never
            // consumed it, so it is still there for this call.
            assertEquals(200, get(url, true));
        } finally {
            server.shutdown();
        }
    }
}
