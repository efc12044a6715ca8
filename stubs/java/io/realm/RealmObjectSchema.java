// Stand-in for io.realm.RealmObjectSchema (Realm Java, served only as Android native code that
// can't run on the JVM): one class of a store's schema. Fields added by a migration are recorded
// by name and type. Part of the small in-memory Realm; see Realm.java.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    private final String className;
    private final Map<String, String> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        StringBuilder type = new StringBuilder(fieldType.getSimpleName());
        for (FieldAttribute attribute : attributes) {
            type.append(' ').append(attribute);
        }
        return add(fieldName, type.toString());
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return add(fieldName, "RealmList<" + primitiveType.getSimpleName() + ">");
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        if (objectSchema == null) {
            throw new IllegalArgumentException("Null schema for the list field " + fieldName);
        }
        return add(fieldName, "RealmList<" + objectSchema.getClassName() + ">");
    }

    private synchronized RealmObjectSchema add(String fieldName, String type) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, type);
        return this;
    }

    @Override
    public synchronized String toString() {
        return className + fields;
    }
}
