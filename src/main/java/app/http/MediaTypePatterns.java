package app.http;

import java.util.regex.Pattern;

/**
 * The media type patterns the app's code reads (okhttp3.MediaType keeps its own private);
 * these are the same expressions.
 */
public final class MediaTypePatterns {
    private static final String TOKEN = "([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)";
    public static final Pattern TYPE_SUBTYPE = Pattern.compile(TOKEN + "/" + TOKEN);
    public static final Pattern PARAMETER = Pattern.compile(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|\"([^\"]*)\"))?");

    private MediaTypePatterns() {
    }
}
