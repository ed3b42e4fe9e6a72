package app.collections;

import kotlin.collections.ArraysKt;

/** Array helpers the app's code calls; they hand on to kotlin.collections. */
public final class ArrayHelper {
    private ArrayHelper() {
    }

    public static byte[] copyOfRange(byte[] array, int fromIndex, int toIndex) {
        return ArraysKt.copyOfRange(array, fromIndex, toIndex);
    }
}
