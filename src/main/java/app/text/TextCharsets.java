package app.text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The default text charset the app's code reads; it is kotlin.text's UTF-8. */
public final class TextCharsets {
    public static final Charset DEFAULT = Charsets.UTF_8;

    private TextCharsets() {
    }
}
