// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Live query results: each read sees the latest data of its Realm; elements are managed copies. */
public class RealmResults<E> extends AbstractList<E> {
    final Realm realm;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private Handler handler;
    private List<RealmObject> rows;
    private InMemoryStore.Data readData;
    private int readChanges;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<RealmObject> rows() {
        InMemoryStore.Data data = realm.view();
        if (data != readData || data.changes != readChanges) {
            rows = query.match(data);
            readData = data;
            readChanges = data.changes;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return realm.managed(rows().get(location));
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E last() {
        List<RealmObject> all = rows();
        if (all.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return realm.managed(all.get(all.size() - 1));
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Realm change listeners can only be added on a Looper thread.");
        realm.view();
        if (handler == null) handler = new Handler(looper);
        if (!listeners.contains(listener)) listeners.add(listener);
        realm.observe(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        listeners.remove(listener);
        if (listeners.isEmpty()) realm.observe(this, false);
    }

    /** After a commit that changed data: the listeners run on the looper of the thread that added them. */
    void changed() {
        handler.post(() -> {
            if (realm.isClosed()) return;
            for (RealmChangeListener<RealmResults<E>> listener : listeners) listener.onChange(this);
        });
    }
}
