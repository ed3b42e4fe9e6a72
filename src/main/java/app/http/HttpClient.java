package app.http;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * The HTTP client the decompiled code constructs: an OkHttpClient built from an
 * OkHttpClient.Builder, whose dispatcher and connection pool it reads as fields.
 */
public class HttpClient extends OkHttpClient {

    public final Dispatcher dispatcher;
    public final ConnectionPool connectionPool;

    public HttpClient(OkHttpClient.Builder builder) {
        super(builder);
        this.dispatcher = dispatcher();
        this.connectionPool = connectionPool();
    }

    public HttpClient(HttpClientBuilder builder) {
        this(builder.build());
    }
}
