package app.http;

import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * The client builder the app's code fills: an OkHttpClient.Builder whose redirect flags,
 * socket factory and resolver it sets as fields; build() hands them to the OkHttp builder.
 */
public final class HttpClientBuilder {
    public final OkHttpClient.Builder builder = new OkHttpClient.Builder();
    public boolean followRedirects = true;
    public boolean followSslRedirects = true;
    public SocketFactory socketFactory = SocketFactory.getDefault();
    public Dns resolver = Dns.SYSTEM;
    /** Dropped when the socket factory or resolver changes, as OkHttp drops its route database then. */
    public Object routeCache;

    public HttpClientBuilder connectTimeout(long timeout, TimeUnit unit) {
        builder.connectTimeout(timeout, unit);
        return this;
    }

    public HttpClientBuilder readTimeout(long timeout, TimeUnit unit) {
        builder.readTimeout(timeout, unit);
        return this;
    }

    public HttpClientBuilder writeTimeout(long timeout, TimeUnit unit) {
        builder.writeTimeout(timeout, unit);
        return this;
    }

    public HttpClientBuilder pingInterval(long interval, TimeUnit unit) {
        builder.pingInterval(interval, unit);
        return this;
    }

    public OkHttpClient.Builder build() {
        return builder.followRedirects(followRedirects).followSslRedirects(followSslRedirects).socketFactory(socketFactory).dns(resolver);
    }
}
