// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
