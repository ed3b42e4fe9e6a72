package app.collections;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

/** Copies items into a collection, as the app's code calls it; it hands on to kotlin.collections. */
public final class CollectionCopy {
    private CollectionCopy() {
    }

    public static Collection copyInto(Iterable items, Collection destination) {
        return CollectionsKt.toCollection(items, destination);
    }
}
