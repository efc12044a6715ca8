// Stand-in for io.realm.RealmResults (Realm Java, served only as Android native code that can't
// run on the JVM): the read-only list a query returns. It holds the stored objects themselves,
// so changing one inside a transaction changes what is stored. Part of the small in-memory
// Realm; see Realm.java.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
