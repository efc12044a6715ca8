// Stand-in for io.realm.RealmList (Realm Java, served only as Android native code that can't run
// on the JVM): a list field of a stored object. Here a plain ArrayList; copyToRealm copies it
// along with the objects it holds. Part of the small in-memory Realm; see Realm.java.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
