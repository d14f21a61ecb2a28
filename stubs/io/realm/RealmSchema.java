// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

/** The classes that have a table in the store, by class name. */
public class RealmSchema {
    private final InMemoryStore store;

    RealmSchema(InMemoryStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        for (Class<?> clazz : store.committed.tables.keySet()) {
            if (clazz.getSimpleName().equals(className)) return new RealmObjectSchema(store, clazz);
        }
        return null;
    }
}
