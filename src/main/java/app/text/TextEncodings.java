package app.text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The standard text charset the app's code reads; it is kotlin.text's UTF-8. */
public final class TextEncodings {
    public static final Charset standardCharset = Charsets.UTF_8;

    private TextEncodings() {
    }
}
