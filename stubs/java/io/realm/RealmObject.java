// Stand-in for io.realm.RealmObject (Realm Java, served only as Android native code that can't
// run on the JVM): the base class of the stored model classes. Part of the small in-memory
// Realm; see Realm.java.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
