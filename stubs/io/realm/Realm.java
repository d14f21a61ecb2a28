// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

import android.app.ActivityThread;
import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A Realm over the in-memory store of the Application given to init (a new Application starts with an empty store).
 * One instance per thread, counted by getDefaultInstance and close. Reads return managed copies.
 */
public class Realm implements Closeable {
    private static Context application;
    private static InMemoryStore current;
    private static RealmConfiguration defaultConfiguration;

    final InMemoryStore store;
    private final Thread thread = Thread.currentThread();
    private int references;
    private boolean closed;
    private InMemoryStore.Data tx;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(InMemoryStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != application) {
            application = app;
            current = new InMemoryStore();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized void checkInit() {
        if (application == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
    }

    /** The running Application's store; after a new Application (each Robolectric test) init must come again. */
    private static InMemoryStore store() {
        if (application == null || application != ActivityThread.currentApplication()) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return current;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        store();
        defaultConfiguration = configuration;
    }

    /** Opens the store at the configuration's schema version, running its migration when the store is older. */
    public static Realm getDefaultInstance() {
        InMemoryStore s;
        RealmConfiguration c;
        synchronized (Realm.class) {
            s = store();
            c = defaultConfiguration;
        }
        synchronized (s) {
            if (s.schemaVersion < 0) {
                s.schemaVersion = c.schemaVersion;
            } else if (c.schemaVersion < s.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + c.schemaVersion
                        + " is less than last set version " + s.schemaVersion + ".");
            } else if (c.schemaVersion > s.schemaVersion) {
                if (!s.instances.isEmpty()) throw new IllegalStateException("Cannot migrate a Realm file that is already open");
                // Without a migration the version is simply raised, while Realm throws
                // RealmMigrationNeededException when the model classes no longer match the stored
                // schema, which this store never compares.
                if (c.migration != null) c.migration.migrate(new DynamicRealm(s), s.schemaVersion, c.schemaVersion);
                s.schemaVersion = c.schemaVersion;
            }
            Realm realm = s.instances.computeIfAbsent(Thread.currentThread(), t -> new Realm(s));
            realm.references++;
            return realm;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** What this instance reads: its own write transaction, else the last commit. */
    InMemoryStore.Data view() {
        // Only closing is checked here, while Realm also throws when an instance is used from a
        // thread other than the one that opened it.
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        return tx != null ? tx : store.committed;
    }

    private InMemoryStore.Data writing() {
        view();
        if (tx == null) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        return tx;
    }

    /**
     * This hands out a detached copy: unlike a Realm managed object, it never follows later
     * commits, and setting its fields writes nothing to the store and needs no transaction.
     */
    @SuppressWarnings("unchecked")
    <E> E managed(RealmObject row) {
        return (E) InMemoryStore.out(this, row, new IdentityHashMap<>());
    }

    public void beginTransaction() {
        view();
        if (tx != null) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.writeLock.lock();
        tx = store.committed.copy();
    }

    /** Publishes the transaction; when it changed data, the change listeners of live results run. */
    public void commitTransaction() {
        InMemoryStore.Data d = writing();
        tx = null;
        List<RealmResults<?>> observed = new ArrayList<>();
        if (d.changes > 0) {
            store.committed = d;
            synchronized (store) {
                observed.addAll(store.observed);
            }
        }
        store.writeLock.unlock();
        // Listeners run here synchronously on the committing thread, whatever thread owns the
        // results, while Realm delivers changes later through the Looper of each listening thread.
        for (RealmResults<?> results : observed) results.changed();
    }

    /**
     * This is private here, though Realm makes cancelTransaction public, so a caller can cancel
     * only by throwing inside executeTransaction or by closing.
     */
    private void cancelTransaction() {
        tx = null;
        store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (tx != null) cancelTransaction();
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkHasPrimaryKey(object);
        return managed(InMemoryStore.write(writing(), (RealmObject) object, new IdentityHashMap<>()));
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        if (objects == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            checkHasPrimaryKey(object);
            copies.add(managed(InMemoryStore.write(writing(), (RealmObject) object, seen)));
        }
        return copies;
    }

    private static void checkHasPrimaryKey(RealmModel object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (InMemoryStore.meta(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return (E) InMemoryStore.out(null, row(realmObject), new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        if (realmObjects == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) copies.add((E) InMemoryStore.out(null, row(object), seen));
        return copies;
    }

    private RealmObject row(RealmModel object) {
        RealmObject row = null;
        if (object instanceof RealmObject && ((RealmObject) object).realm == this) {
            row = view().find(object.getClass(), ((RealmObject) object).key);
        }
        if (row == null) throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        return row;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        view();
        return new RealmQuery<>(this, clazz);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        InMemoryStore.Data d = writing();
        LinkedHashMap<Long, RealmObject> rows = d.tables.get(clazz);
        if (rows != null && !rows.isEmpty()) {
            rows.clear();
            d.dropDeadLinks();
            d.changes++;
        }
    }

    public void deleteAll() {
        InMemoryStore.Data d = writing();
        for (LinkedHashMap<Long, RealmObject> rows : d.tables.values()) {
            if (!rows.isEmpty()) {
                rows.clear();
                d.changes++;
            }
        }
    }

    void observe(RealmResults<?> results, boolean on) {
        synchronized (store) {
            if (on) store.observed.add(results);
            else store.observed.remove(results);
        }
    }

    @Override
    public void close() {
        synchronized (store) {
            // The calling thread is not checked here, while Realm throws when an instance is
            // closed from a thread other than its own.
            if (closed || --references > 0) return;
            if (tx != null) cancelTransaction();
            closed = true;
            store.instances.remove(thread);
            store.observed.removeIf(results -> results.realm == this);
        }
    }
}
