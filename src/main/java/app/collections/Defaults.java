package app.collections;

import java.util.AbstractList;

/** The shared empty, read-only list the app's code calls (kotlin's EmptyList under its names here). */
public final class Defaults extends AbstractList implements java.util.RandomAccess {
    public static final Defaults INSTANCE = new Defaults();
    public static final Defaults EMPTY = INSTANCE;
    public static final Defaults EMPTY_LIST = INSTANCE;

    private Defaults() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
