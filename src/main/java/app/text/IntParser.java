package app.text;

import kotlin.text.StringsKt;

/** Number parsing the app's code calls; hands on to kotlin.text. */
public final class IntParser {
    private IntParser() {
    }

    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
