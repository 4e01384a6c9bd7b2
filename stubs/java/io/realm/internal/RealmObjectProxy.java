// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
// No model class implements it here: the stored objects are the model instances themselves.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
