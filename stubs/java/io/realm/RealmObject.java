// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

// A model instance is "managed" when its store is set: the store holds that very instance, so writes to its fields
// (inside a transaction) are writes to the database. The fields are transient so Gson skips them.
public abstract class RealmObject implements RealmModel {
    transient RealmStore realm$store;
    transient Object realm$key;
    transient boolean realm$deleted;

    public boolean isValid() {
        return !realm$deleted;
    }

    public boolean isManaged() {
        return realm$store != null;
    }

    public void deleteFromRealm() {
        if (realm$store == null)
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        realm$store.delete(this);
    }
}
