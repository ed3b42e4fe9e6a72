package app.text;

import kotlin.text.StringsKt;

/** String replace/startsWith helpers the app's code calls; they hand on to kotlin.text. */
public final class TextUtils2 {
    private TextUtils2() {
    }

    public static String replaceText(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }

    public static boolean textEquals(String text, String other) {
        return StringsKt.equals(text, other, true);
    }

    public static boolean startsWithAt(String text, String prefix, int startIndex, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, startIndex, ignoreCase);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
