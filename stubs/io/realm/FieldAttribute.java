// Replacement of Realm Java (io.realm) for running on a host JVM, where Realm's Android-only native library can't load.
package io.realm;

/** Accepted by RealmObjectSchema.addField; the in-memory store keeps no indexes or constraints for added fields. */
public enum FieldAttribute {
}
