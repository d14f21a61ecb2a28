// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * The data of one Realm, in memory, for the life of the Application given to Realm.init. Rows are model objects that
 * never leave the store: reads hand out copies, writes copy values in. A write transaction works on a copy of the
 * committed data, which replaces it on commit.
 */
final class InMemoryStore {
    final ReentrantLock writeLock = new ReentrantLock();
    final Map<Thread, Realm> instances = new HashMap<>();
    final Set<RealmResults<?>> observed = Collections.newSetFromMap(new IdentityHashMap<>());
    final Map<Class<?>, Set<String>> addedFields = new HashMap<>();
    volatile Data committed = new Data();
    long schemaVersion = -1; // not opened yet

    /** Rows by class, each keyed by a row key that stays the same across transactions. */
    static final class Data {
        final Map<Class<?>, LinkedHashMap<Long, RealmObject>> tables = new LinkedHashMap<>();
        long nextKey = 1;
        int changes;

        LinkedHashMap<Long, RealmObject> rows(Class<?> cls) {
            return tables.computeIfAbsent(cls, c -> new LinkedHashMap<>());
        }

        Data copy() {
            Data d = new Data();
            d.nextKey = nextKey;
            IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Long, RealmObject>> t : tables.entrySet()) {
                LinkedHashMap<Long, RealmObject> rows = d.rows(t.getKey());
                for (RealmObject row : t.getValue().values()) rows.put(row.key, cloneRow(row, seen));
            }
            return d;
        }

        private static RealmObject cloneRow(RealmObject row, IdentityHashMap<Object, Object> seen) {
            RealmObject done = (RealmObject) seen.get(row);
            if (done != null) return done;
            RealmObject c = newInstance(row.getClass());
            c.key = row.key;
            seen.put(row, c);
            copyFields(row, c, t -> cloneRow(t, seen));
            return c;
        }

        /** Reads leave the tables as they are. */
        List<RealmObject> find(Class<?> cls) {
            LinkedHashMap<Long, RealmObject> rows = tables.get(cls);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
        }

        RealmObject find(Class<?> cls, long key) {
            LinkedHashMap<Long, RealmObject> rows = tables.get(cls);
            return rows == null ? null : rows.get(key);
        }

        boolean holds(RealmObject row) {
            return find(row.getClass(), row.key) == row;
        }

        /** As Realm does on delete: links to rows that are gone become null, and lists drop them. */
        void dropDeadLinks() {
            for (LinkedHashMap<Long, RealmObject> rows : tables.values()) {
                for (RealmObject row : rows.values()) {
                    for (Field f : meta(row.getClass()).fields) {
                        Object v = get(f, row);
                        if (v instanceof RealmObject && !holds((RealmObject) v)) set(f, row, null);
                        else if (v instanceof RealmList) ((RealmList<?>) v).removeIf(e -> e instanceof RealmObject && !holds((RealmObject) e));
                    }
                }
            }
        }
    }

    /** Upsert by primary key (objects without one get a new row); linked objects are written the same way. */
    static RealmObject write(Data d, RealmObject obj, IdentityHashMap<Object, Object> seen) {
        RealmObject done = (RealmObject) seen.get(obj);
        if (done != null) return done;
        Meta m = meta(obj.getClass());
        LinkedHashMap<Long, RealmObject> rows = d.rows(obj.getClass());
        RealmObject row = obj.realm != null ? rows.get(obj.key) : null;
        if (row == null && m.primaryKey != null) {
            Object id = get(m.primaryKey, obj);
            for (RealmObject r : rows.values()) {
                if (Objects.equals(get(m.primaryKey, r), id)) { row = r; break; }
            }
        }
        if (row == null) {
            row = newInstance(obj.getClass());
            row.key = d.nextKey++;
            rows.put(row.key, row);
        }
        seen.put(obj, row);
        copyFields(obj, row, t -> write(d, t, seen));
        d.changes++;
        return row;
    }

    /** A copy of a row: managed by the given Realm, or unmanaged when it is null. */
    static RealmObject out(Realm owner, RealmObject row, IdentityHashMap<Object, Object> seen) {
        RealmObject done = (RealmObject) seen.get(row);
        if (done != null) return done;
        RealmObject o = newInstance(row.getClass());
        o.realm = owner;
        o.key = row.key;
        seen.put(row, o);
        copyFields(row, o, t -> out(owner, t, seen));
        return o;
    }

    private static void copyFields(RealmObject from, RealmObject to, Function<RealmObject, RealmObject> link) {
        for (Field f : meta(from.getClass()).fields) set(f, to, value(get(f, from), link));
    }

    private static Object value(Object v, Function<RealmObject, RealmObject> link) {
        if (v instanceof RealmObject) return link.apply((RealmObject) v);
        if (v instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (RealmList<?>) v) list.add(value(e, link));
            return list;
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof byte[]) return ((byte[]) v).clone();
        return v;
    }

    /** The stored fields of a model class: its own and its superclasses' up to RealmObject, less static and transient. */
    static final class Meta {
        final List<Field> fields = new ArrayList<>();
        final Set<String> names = new HashSet<>();
        Field primaryKey;

        Meta(Class<?> cls) {
            for (Class<?> c = cls; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Fields marked with Realm's @Ignore are stored here too, where Realm leaves
                    // them out; only static, transient and synthetic fields are skipped.
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    fields.add(f);
                    names.add(f.getName());
                    if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f;
                }
            }
        }

        Field field(String name) {
            for (Field f : fields) if (f.getName().equals(name)) return f;
            return null;
        }
    }

    private static final Map<Class<?>, Meta> metas = new ConcurrentHashMap<>();

    static Meta meta(Class<?> cls) {
        return metas.computeIfAbsent(cls, Meta::new);
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> cls) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return (RealmObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A model class needs a no-argument constructor: " + cls.getName(), e);
        }
    }
}
