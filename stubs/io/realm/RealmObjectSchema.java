// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

import java.util.HashSet;
import java.util.Set;

/** The fields of a stored class: the model class's stored fields, plus those a migration added. */
public class RealmObjectSchema {
    private final InMemoryStore store;
    private final Class<?> clazz;

    RealmObjectSchema(InMemoryStore store, Class<?> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public boolean hasField(String fieldName) {
        return InMemoryStore.meta(clazz).names.contains(fieldName) || added().contains(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + clazz.getSimpleName() + "': " + fieldName);
        }
        // Only the name is kept, where Realm adds a typed column.
        added().add(fieldName);
        return this;
    }

    private Set<String> added() {
        return store.addedFields.computeIfAbsent(clazz, c -> new HashSet<>());
    }
}
