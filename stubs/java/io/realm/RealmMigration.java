// Stand-in for io.realm.RealmMigration (Realm Java, served only as Android native code that can't
// run on the JVM). The in-memory Realm calls it when a configuration with a higher schema version
// opens a store made with a lower one. Part of the small in-memory Realm; see Realm.java.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
