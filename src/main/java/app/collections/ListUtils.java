package app.collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Collection helpers the app's code calls; they hand on to kotlin.collections. A trailing int
 * argument is Kotlin's default-argument mask (null prefix/postfix mean the defaults).
 */
public final class ListUtils {
    private ListUtils() {
    }

    public static <T> java.util.List<T> asList(T[] elements) {
        return CollectionsKt.listOf(elements);
    }

    public static <T> java.util.List<T> copyToList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    public static <T> java.util.List<T> toList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    public static <T> T firstItem(java.util.List<? extends T> items) {
        return CollectionsKt.first(items);
    }

    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, "...", transform);
    }
}
