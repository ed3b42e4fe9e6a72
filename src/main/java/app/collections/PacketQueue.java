package app.collections;

import kotlin.collections.ArrayDeque;

/** The packet queue the app's code calls, with its size as a field; it hands on to kotlin.collections.ArrayDeque. */
public final class PacketQueue {
    private final ArrayDeque<Object> items = new ArrayDeque<>();
    public int size;

    public void addLast(Object element) {
        items.addLast(element);
        size = items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Object removeFirst() {
        Object first = items.removeFirst();
        size = items.size();
        return first;
    }

    public void clear() {
        items.clear();
        size = 0;
    }
}
