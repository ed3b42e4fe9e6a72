package app.iter;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ListConverters {
    /**
     * Walks the source once. No elements give the shared empty list, one gives a
     * single-item list, and more give a new ArrayList.
     */
    public static List toList(Sequence sourceIterable) {
        List list;
        Iterator it = sourceIterable.iterator();
        if (!it.hasNext()) {
            return CollectionsKt.emptyList();
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return CollectionsKt.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        list = arrayList;
        return list;
    }
}
