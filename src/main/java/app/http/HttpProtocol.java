package app.http;

import okhttp3.Protocol;

/** The HTTP protocol the app's code names; it is okhttp3's Protocol. */
public final class HttpProtocol {
    public static final Protocol HTTP_1_1 = Protocol.HTTP_1_1;

    private HttpProtocol() {
    }
}
