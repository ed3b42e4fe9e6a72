package app.iter;

import kotlin.sequences.Sequence;
import java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ListConverters extends AbstractHelper {
    /**
     * Walks the source once. No elements give the shared Collections.EMPTY_LIST list, one gives a
     * single-item list, and more give a new ArrayList.
     */
    public static List toList(Sequence sequence) {
        List list;
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return Collections.EMPTY_LIST;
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
