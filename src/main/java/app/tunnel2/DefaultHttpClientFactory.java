package app.tunnel2;

import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

/**
 * Builds the default OkHttpClient behind MainActivity.httpClient. The lazy calls it once;
 * callers derive their own clients from it with newBuilder(), so they share its pools.
 */
public final class DefaultHttpClientFactory implements Function0<OkHttpClient> {

    /** The caller's task kind (0: the default client); this class has that kind only. */
    public final int kind;

    public DefaultHttpClientFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final OkHttpClient invoke() {
        return new OkHttpClient();
    }
}
