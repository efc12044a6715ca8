// Part of the stand-in for Realm Java (see Realm.java): the in-memory store of one configuration
// name, shared by every Realm opened with that name for the life of the process.
package io.realm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();

    private final RealmSchema schema = new RealmSchema();
    private final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private long schemaVersion;

    // The stored objects, their field values and their lists' elements at the start of the
    // transaction running, for cancelTransaction.
    private final Map<Class<?>, List<RealmModel>> savedTables = new LinkedHashMap<>();
    private final Map<Object, Object[]> savedValues = new IdentityHashMap<>();
    private final Map<Object, List<Object>> savedLists = new IdentityHashMap<>();

    private RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * The store of the configuration's name, made on first use. A configuration with a higher
     * schema version than the store's runs its migration first.
     */
    static RealmStore open(RealmConfiguration configuration) {
        synchronized (STORES) {
            RealmStore store = STORES.get(configuration.getRealmFileName());
            if (store == null) {
                store = new RealmStore(configuration.getSchemaVersion());
                STORES.put(configuration.getRealmFileName(), store);
            } else if (configuration.getSchemaVersion() < store.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + configuration.getSchemaVersion()
                        + " is less than last set version " + store.schemaVersion + ".");
            } else if (configuration.getSchemaVersion() > store.schemaVersion) {
                store.writeLock.lock();
                try {
                    // With no migration the version is simply raised, whereas the library throws
                    // RealmMigrationNeededException when the schema version grows without one.
                    if (configuration.getMigration() != null) {
                        // The migration gets only the schema, so the stored objects can't be read
                        // or changed through it, and added fields leave them as they are, unlike
                        // the library's DynamicRealm.
                        configuration.getMigration().migrate(new DynamicRealm(store.schema), store.schemaVersion, configuration.getSchemaVersion());
                    }
                    store.schemaVersion = configuration.getSchemaVersion();
                } finally {
                    store.writeLock.unlock();
                }
            }
            return store;
        }
    }

    /** A snapshot of the stored objects of the class, in the order they were stored. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> List<E> rows(Class<E> clazz) {
        List<RealmModel> table = tables.get(clazz);
        return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
    }

    /**
     * The stored copy of the object: the object itself if it is already stored, else a new copy
     * whose linked objects are copied as well. copies maps the objects copied during one call to
     * their copies, so an object linked twice is stored once.
     */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E copy(E object, Map<Object, Object> copies) {
        if (managed.contains(object)) {
            return object;
        }
        Object done = copies.get(object);
        if (done != null) {
            return (E) done;
        }
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copies.put(object, copy);
            // Primary keys are not checked, so an object whose key is already stored is added
            // again, where the library throws RealmPrimaryKeyConstraintException.
            table(object.getClass()).add(copy);
            managed.add(copy);
            for (Field field : fields(object.getClass())) {
                field.set(copy, copyValue(field.get(object), copies));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't copy " + object.getClass().getName() + " into Realm", e);
        }
    }

    private Object copyValue(Object value, Map<Object, Object> copies) {
        if (value instanceof RealmModel) {
            return copy((RealmModel) value, copies);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element, copies));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        // Other values, byte arrays included, are shared with the source object, while the library
        // stores its own copy of an array.
        return value;
    }

    /** Removes the class's objects, and takes them out of the lists and fields of the others. */
    synchronized void deleteAll(Class<?> clazz) {
        List<RealmModel> removed = tables.remove(clazz);
        if (removed == null || removed.isEmpty()) {
            return;
        }
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        gone.addAll(removed);
        managed.removeAll(gone);
        try {
            for (List<RealmModel> table : tables.values()) {
                for (RealmModel row : table) {
                    for (Field field : fields(row.getClass())) {
                        Object value = field.get(row);
                        if (value instanceof RealmList) {
                            Iterator<?> iterator = ((RealmList<?>) value).iterator();
                            while (iterator.hasNext()) {
                                if (gone.contains(iterator.next())) {
                                    iterator.remove();
                                }
                            }
                        } else if (value != null && gone.contains(value)) {
                            field.set(row, null);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void save() {
        savedTables.clear();
        savedValues.clear();
        savedLists.clear();
        try {
            for (Map.Entry<Class<?>, List<RealmModel>> entry : tables.entrySet()) {
                savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (RealmModel row : entry.getValue()) {
                    List<Field> fields = fields(row.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = fields.get(i).get(row);
                        if (values[i] instanceof RealmList) {
                            savedLists.put(values[i], new ArrayList<Object>((RealmList<?>) values[i]));
                        }
                    }
                    savedValues.put(row, values);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void restore() {
        tables.clear();
        tables.putAll(savedTables);
        managed.clear();
        managed.addAll(savedValues.keySet());
        try {
            for (Map.Entry<Object, Object[]> entry : savedValues.entrySet()) {
                List<Field> fields = fields(entry.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    fields.get(i).set(entry.getKey(), entry.getValue()[i]);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<Object, List<Object>> entry : savedLists.entrySet()) {
            ((RealmList<Object>) entry.getKey()).clear();
            ((RealmList<Object>) entry.getKey()).addAll(entry.getValue());
        }
    }

    private List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
            schema.ensure(clazz.getSimpleName());
        }
        return table;
    }

    /** The stored fields of a model class: its own and its superclasses' instance fields. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Fields marked @Ignore are kept and copied here, while the library leaves them
                // out of the stored schema.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The named stored field of a model class, or null. */
    static Field findField(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }
}
