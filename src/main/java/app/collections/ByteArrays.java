package app.collections;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/** Byte array joining the app's code calls; it hands on to kotlin.collections. */
public final class ByteArrays {
    private ByteArrays() {
    }

    public static String join(byte[] bytes, CharSequence separator, Function1 transform) {
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", transform);
    }
}
