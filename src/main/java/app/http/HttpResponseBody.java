package app.http;

import java.io.IOException;

import okhttp3.ResponseBody;

/** A response body as the app's code reads it: okhttp3's ResponseBody. */
public final class HttpResponseBody {
    public final ResponseBody body;

    public HttpResponseBody(ResponseBody body) {
        this.body = body;
    }

    public String string() throws IOException {
        return body.string();
    }
}
