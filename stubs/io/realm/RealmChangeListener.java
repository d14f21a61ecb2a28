// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
