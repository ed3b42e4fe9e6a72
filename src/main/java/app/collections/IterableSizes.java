package app.collections;

import kotlin.collections.CollectionsKt;

/** Size hint for new collections the app's code calls; it hands on to kotlin.collections. */
public final class IterableSizes {
    private IterableSizes() {
    }

    public static int sizeOrDefault(Iterable items, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(items, defaultSize);
    }
}
