// Stand-in for io.realm.internal.RealmObjectProxy (Realm Java, served only as Android native
// code that can't run on the JVM): the interface of the proxy classes the real Realm generates
// for managed objects. The in-memory Realm stores the model objects themselves and makes no
// proxies, so no object is ever one. Part of the small in-memory Realm; see io/realm/Realm.java.
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {
    /** The real interface's realm$injectObjectContext, under the name the models call it by. */
    void i();
}
