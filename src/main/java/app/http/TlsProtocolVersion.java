package app.http;

import okhttp3.TlsVersion;

/** The TLS versions the app's code names; each is okhttp3's TlsVersion. */
public final class TlsProtocolVersion {
    public static final TlsVersion SSL_3_0 = TlsVersion.SSL_3_0;
    public static final TlsVersion TLS_1_0 = TlsVersion.TLS_1_0;
    public static final TlsVersion TLS_1_1 = TlsVersion.TLS_1_1;
    public static final TlsVersion TLS_1_2 = TlsVersion.TLS_1_2;
    public static final TlsVersion TLS_1_3 = TlsVersion.TLS_1_3;

    private TlsProtocolVersion() {
    }
}
