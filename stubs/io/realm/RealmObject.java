// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

/**
 * Base of the models. Objects read from a Realm are managed copies: they know their row, but a change to them reaches
 * the store only through copyToRealmOrUpdate inside a transaction.
 */
public abstract class RealmObject implements RealmModel {
    transient Realm realm; // null: unmanaged
    transient long key;    // row key in the store

    public RealmObject() {
    }

    /** Unmanaged objects are always valid; managed ones while their Realm is open and their row not deleted. */
    public final boolean isValid() {
        return realm == null || (!realm.isClosed() && realm.view().find(getClass(), key) != null);
    }
}
