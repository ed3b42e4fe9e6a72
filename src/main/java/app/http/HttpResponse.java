package app.http;

import java.io.Closeable;

import okhttp3.Headers;
import okhttp3.Response;

/** The response the app's code reads: an okhttp3 Response whose code, headers and body it reads as fields. */
public final class HttpResponse implements Closeable {
    public final Response response;
    public final int code;
    public final Headers headers;
    public final HttpResponseBody body;

    public HttpResponse(Response response) {
        this.response = response;
        this.code = response.code();
        this.headers = response.headers();
        this.body = response.body() == null ? null : new HttpResponseBody(response.body());
    }

    public static String header(String name, HttpResponse response) {
        return response.response.header(name);
    }

    @Override
    public void close() {
        response.close();
    }
}
