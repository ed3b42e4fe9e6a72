package app.request;

import okhttp3.Request;

/** The request builder the app's code constructs: okhttp3's Request.Builder, unchanged. */
public class RequestBuilder extends Request.Builder {

    public RequestBuilder() {
        super();
    }

    public RequestBuilder urlString(String url) {
        url(url);
        return this;
    }
}
