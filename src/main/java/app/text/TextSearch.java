package app.text;

import kotlin.text.StringsKt;

/**
 * Text search helpers the app's code calls; each hands on to kotlin.text. A trailing int argument is
 * Kotlin's default-argument mask; the values passed for defaulted arguments are the defaults.
 */
public final class TextSearch {
    private TextSearch() {
    }

    public static boolean contains(CharSequence text, char ch) {
        return StringsKt.contains(text, ch, false);
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static int indexOf(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, ch, startIndex, ignoreCase);
    }

    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }

    /** Called with the default mask: searches from the end, like Kotlin's lastIndexOf(ch). */
    public static int lastIndexOf(CharSequence text, char ch, int startIndex, int mask) {
        return StringsKt.lastIndexOf(text, ch, (mask & 2) != 0 ? StringsKt.getLastIndex(text) : startIndex, false);
    }
}
