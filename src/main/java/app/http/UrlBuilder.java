package app.http;

import okhttp3.HttpUrl;

/** The URL builder the app's code parses with; it hands on to okhttp3's HttpUrl.Builder. */
public final class UrlBuilder {
    private final HttpUrl.Builder builder = new HttpUrl.Builder();

    public UrlBuilder parse(HttpUrl base, String input) {
        builder.parse$okhttp(base, input);
        return this;
    }

    public ParsedUrl build() {
        return new ParsedUrl(builder.build());
    }
}
