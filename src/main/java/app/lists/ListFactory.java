package app.lists;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** List builders the app's code calls; they hand on to kotlin.collections. */
public final class ListFactory {
    private ListFactory() {
    }

    public static List singleItemList(Object element) {
        return CollectionsKt.listOf(element);
    }
}
