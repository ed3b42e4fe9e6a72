package app.http;

import app.tunnel2.ConnectionHolder;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * The HTTP client the app's code constructs: an OkHttpClient built from an
 * OkHttpClient.Builder, whose dispatcher, connection pool and pool holder it reads as fields.
 */
public class HttpClient extends OkHttpClient {

    public final Dispatcher dispatcher;
    public final ConnectionPool connectionPool;
    public final ConnectionHolder connections;

    public HttpClient(OkHttpClient.Builder builder) {
        super(builder);
        this.dispatcher = dispatcher();
        this.connectionPool = connectionPool();
        this.connections = new ConnectionHolder(this.connectionPool);
    }

    public HttpClient(HttpClientBuilder builder) {
        this(builder.build());
    }
}
