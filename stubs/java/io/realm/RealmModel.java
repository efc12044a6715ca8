// Stand-in for io.realm.RealmModel (Realm Java, served only as Android native code that can't run
// on the JVM): what every stored class is. Part of the small in-memory Realm; see Realm.java.
package io.realm;

public interface RealmModel {
}
