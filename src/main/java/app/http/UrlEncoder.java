package app.http;

import java.nio.charset.Charset;

import okhttp3.FormBody;

/**
 * Form encoding as the app's code calls it (OkHttp's canonicalize with the form encode set,
 * plus as %2B; the trailing int is Kotlin's default-argument mask): handed on to FormBody.Builder.
 */
public final class UrlEncoder {
    private UrlEncoder() {
    }

    public static String encode(String value, int pos, int limit, String encodeSet, boolean alreadyEncoded, boolean strict, boolean plusIsSpace, boolean unicodeAllowed, Charset charset, int mask) {
        return new FormBody.Builder(charset).add(value, "").build().encodedName(0);
    }
}
