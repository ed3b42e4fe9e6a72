package app.collections;

import kotlin.collections.MapsKt;

/** Hash map capacity for an expected size, as the app's code calls it; it hands on to kotlin.collections. */
public final class MapCapacity {
    private MapCapacity() {
    }

    public static int forSize(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
