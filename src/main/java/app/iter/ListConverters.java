package app.iter;

import app.collections.Defaults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.lists.ListFactory;

public abstract class ListConverters extends AbstractHelper {
    /**
     * Walks the source once. No elements give the shared Defaults.INSTANCE list, one gives a
     * single-item list, and more give a new ArrayList.
     */
    public static List toList(SourceIterable sourceIterable) {
        List list;
        Iterator it = sourceIterable.iterator();
        if (!it.hasNext()) {
            return Defaults.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return ListFactory.singleItemList(next);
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
