// Stand-in for io.realm.DynamicRealm (Realm Java, served only as Android native code that can't
// run on the JVM): what a migration gets; it gives access to the store's schema. Part of the
// small in-memory Realm; see Realm.java.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
