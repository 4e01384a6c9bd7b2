// Stands in for Realm Java (io.realm.Realm). Realm's librealm-jni.so cannot run on a desktop JVM, so this keeps each
// database in memory (RealmStore): one store per configuration name, for the life of the process (Realm.init, i.e. a
// new process or a new Robolectric application, starts with none).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Realm implements Closeable {
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Realm> instances = new HashMap<>();

    private final RealmConfiguration configuration;
    private final RealmStore store;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        store = new RealmStore(configuration.getRealmFileName());
    }

    public static synchronized void init(Context context) {
        defaultConfiguration = new RealmConfiguration.Builder().build();
        for (Realm realm : instances.values())
            realm.store.drop();
        instances.clear();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    // The same instance for every call with one configuration (as Realm's per-thread cache does)
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        RealmConfiguration configuration = defaultConfiguration;
        return instances.computeIfAbsent(configuration.getRealmFileName(), name -> new Realm(configuration));
    }

    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        Realm realm = instances.remove(configuration.getRealmFileName());
        if (realm != null)
            realm.store.drop();
        return realm != null;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    // Instances are shared and the app closes them while still using their objects, so closing changes nothing
    @Override
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, () -> store.all(clazz));
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.isInTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction())
                cancelTransaction();
            throw e;
        }
        if (isInTransaction())
            commitTransaction();
    }

    // The work runs at once; onSuccess follows on the main looper
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransaction(transaction);
        if (onSuccess != null)
            new Handler(Looper.getMainLooper()).post(onSuccess::onSuccess);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.copyOrUpdate(object);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects)
            stored.add(store.copyOrUpdate(object));
        return stored;
    }

    public void insertOrUpdate(RealmModel object) {
        store.copyOrUpdate(object);
    }

    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        try {
            for (int i = 0; i < json.length(); i++)
                store.fromJson(clazz, json.getJSONObject(i));
        } catch (JSONException e) {
            throw new RuntimeException("Could not map JSON", e);
        }
    }

    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        try {
            return store.fromJson(clazz, json);
        } catch (JSONException e) {
            throw new RuntimeException("Could not map JSON", e);
        }
    }
}
