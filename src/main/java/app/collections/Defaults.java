package app.collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The shared empty list the decompiled code calls; it hands on to kotlin.collections. */
public final class Defaults {
    public static final List INSTANCE = CollectionsKt.emptyList();
    public static final List EMPTY = INSTANCE;

    private Defaults() {
    }
}
