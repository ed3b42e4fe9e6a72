package app.collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** List builders the app's code calls; they hand on to kotlin.collections. */
public final class ListHelpers {
    private ListHelpers() {
    }

    public static <T> List<T> listOf(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
