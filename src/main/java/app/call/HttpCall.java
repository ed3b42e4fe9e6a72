package app.call;

import java.io.IOException;

import app.http.HttpResponse;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** A call as the app's code makes it: client.newCall(request), its response as HttpResponse. */
public final class HttpCall {
    private final OkHttpClient client;
    private final Request request;

    public HttpCall(OkHttpClient client, Request request, boolean forWebSocket) {
        this.client = client;
        this.request = request;
    }

    public HttpResponse execute() throws IOException {
        return new HttpResponse(client.newCall(request).execute());
    }
}
