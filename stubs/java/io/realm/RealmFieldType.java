// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

public enum RealmFieldType {
    INTEGER, BOOLEAN, STRING, DOUBLE, LIST;

    static RealmFieldType of(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class) return INTEGER;
        if (type == boolean.class || type == Boolean.class) return BOOLEAN;
        if (type == double.class || type == Double.class) return DOUBLE;
        return STRING;
    }
}
