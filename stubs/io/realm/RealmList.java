// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

/** A list field of a model; the store keeps the objects it holds as links to their own rows. */
public class RealmList<E> extends AbstractList<E> {
    /**
     * Never live, unlike Realm's managed lists: edits are not written through.
     */
    private final ArrayList<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override public E get(int location) { return items.get(location); }
    @Override public int size() { return items.size(); }
    @Override public void add(int location, E object) { items.add(location, object); modCount++; }
    @Override public E set(int location, E object) { return items.set(location, object); }
    @Override public E remove(int location) { modCount++; return items.remove(location); }
}
