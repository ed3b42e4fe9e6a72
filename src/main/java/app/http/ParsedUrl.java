package app.http;

import okhttp3.HttpUrl;

/** A URL built by UrlBuilder, read through its text url (okhttp3's HttpUrl.toString()). */
public final class ParsedUrl {
    public final String url;

    public ParsedUrl(HttpUrl httpUrl) {
        this.url = httpUrl.toString();
    }
}
