// Stand-in for io.realm.RealmSchema (Realm Java, served only as Android native code that can't
// run on the JVM): the classes of a store, by name (a model class's simple name). The in-memory
// store adds a class when it first stores an object of it; a migration may create more. The
// schema only records: objects are stored by their Java class. Part of the small in-memory
// Realm; see Realm.java.
package io.realm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema() {
    }

    public synchronized RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public synchronized Set<RealmObjectSchema> getAll() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(classes.values()));
    }

    public synchronized RealmObjectSchema create(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("Null or empty class names are not allowed");
        }
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema objectSchema = new RealmObjectSchema(className);
        classes.put(className, objectSchema);
        return objectSchema;
    }

    public synchronized boolean contains(String className) {
        return classes.containsKey(className);
    }

    /** Adds the class if the schema does not have it yet. */
    synchronized void ensure(String className) {
        if (!classes.containsKey(className)) {
            classes.put(className, new RealmObjectSchema(className));
        }
    }
}
