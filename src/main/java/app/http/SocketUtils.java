package app.http;

import java.util.List;

import okhttp3.internal.Util;

/** The OkHttp utility calls the app's code makes; each hands on to okhttp3.internal.Util. */
public final class SocketUtils {
    public static final byte[] EMPTY_BYTES = Util.EMPTY_BYTE_ARRAY;

    private SocketUtils() {
    }

    public static List unmodifiableList(Object[] elements) {
        return Util.immutableListOf(elements);
    }

    public static int hexDigit(char c) {
        return Util.parseHexDigit(c);
    }

    public static void checkRange(long arraySize, long offset, long count) {
        Util.checkOffsetAndCount(arraySize, offset, count);
    }
}
