// Stand-in for io.realm.FieldAttribute (Realm Java, served only as Android native code that
// can't run on the JVM): attributes a migration gives a field. Part of the small in-memory Realm;
// see Realm.java.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
