/*
 * Adjusts an OkHttpClient builder for TLS. With insecure false the builder is left untouched. With
 * insecure true it gets an SSL socket factory whose trust manager accepts every chain, together
 * with DefaultHostnameVerifier.
 */
package app.tunnel2;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import okhttp3.OkHttpClient;

public final class TlsConfig {
    /* Accepts every certificate chain; used only when the user allows insecure TLS. */
    public static final X509TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array means no issuers are advertised for client certificates.
            return new X509Certificate[0];
        }
    };

    private TlsConfig() {
    }

    public static void configure(OkHttpClient.Builder builder, boolean insecure) {
        if (!insecure) {
            return;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAllManager}, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustAllManager);
            builder.hostnameVerifier(new DefaultHostnameVerifier());
        } catch (Exception e) {
            // A failure to set up the TLS context is rethrown unchecked, so callers need not
            // declare the checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
