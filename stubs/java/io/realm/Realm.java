// Stand-in for io.realm.Realm (Realm Java, io.realm:realm-android-library, which is served only
// as Android native code with a bytecode enhancer and can't run on the JVM).
//
// A small working in-memory object store with the calls the app makes. Each configuration name
// has one store for the life of the process (RealmStore), so every Realm opened with the same
// name sees the same data. A store keeps, per model class, the objects copied into it:
// copyToRealm copies an object and the objects its fields and RealmLists link to (each into the
// store of its own class, an object linked twice being copied once); queries return the stored
// objects themselves, so setting a field of one inside a transaction changes the stored data;
// delete(Class) removes a class's objects and unlinks them from the lists and fields of the
// others. Writes are allowed only inside a transaction, and one transaction runs at a time per
// store. Nothing is written to disk, and the objects are plain model objects, not proxies.
//
// Files of the stand-in: Realm, RealmConfiguration, RealmQuery, RealmResults, RealmList,
// RealmModel, RealmObject, RealmMigration, DynamicRealm, RealmSchema, RealmObjectSchema,
// FieldAttribute, RealmStore (the store itself), annotations/RealmModule and
// internal/RealmObjectProxy.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    private static Context applicationContext;

    private final RealmStore store;
    private boolean closed = false;
    private boolean inTransaction = false;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Must be called once, before the first RealmConfiguration is built. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(RealmStore.open(configuration));
    }

    /** Waits while another Realm of the same store is in a transaction. */
    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        store.save();
        inTransaction = true;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Ends the transaction and puts the store back as it was at its start. */
    public void cancelTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        store.restore();
        inTransaction = false;
        store.writeLock.unlock();
    }

    public void commitTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        inTransaction = false;
        store.writeLock.unlock();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        checkIfInTransaction();
        store.deleteAll(clazz);
    }

    /** Returns the stored copies, in the order of the given objects. */
    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        checkIfValid();
        checkIfInTransaction();
        if (objects == null) {
            return new ArrayList<>();
        }
        Map<Object, Object> copies = new IdentityHashMap<>();
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            if (object == null) {
                throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            }
            stored.add(store.copy(object, copies));
        }
        return stored;
    }

    /** A transaction still open is ended without its changes being undone. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            inTransaction = false;
            store.writeLock.unlock();
        }
        closed = true;
    }

    RealmStore store() {
        checkIfValid();
        return store;
    }

    private void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkIfInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
