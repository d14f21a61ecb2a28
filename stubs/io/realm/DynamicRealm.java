// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

/** What a RealmMigration gets: the schema of the store being migrated. */
public class DynamicRealm {
    private final InMemoryStore store;

    DynamicRealm(InMemoryStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
