// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Offers only equalTo on String fields, with conditions joined by AND; Realm's RealmQuery also has
 * other conditions, sorting and other field types.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<RealmObject>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = InMemoryStore.meta(clazz).field(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was STRING, expected " + field.getType().getSimpleName() + ".");
        }
        conditions.add(row -> Objects.equals(InMemoryStore.get(field, row), value));
        return this;
    }

    /** Live results: they run this query again after each change. */
    public RealmResults<E> findAll() {
        realm.view();
        RealmQuery<E> query = new RealmQuery<>(realm, clazz);
        query.conditions.addAll(conditions);
        return new RealmResults<>(realm, query);
    }

    public E findFirst() {
        List<RealmObject> rows = match(realm.view());
        return rows.isEmpty() ? null : realm.managed(rows.get(0));
    }

    List<RealmObject> match(InMemoryStore.Data data) {
        List<RealmObject> rows = data.find(clazz);
        for (Predicate<RealmObject> condition : conditions) rows.removeIf(condition.negate());
        return rows;
    }
}
