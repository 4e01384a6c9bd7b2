// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.SyncStatues
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

public interface com_aldatix_models_SyncStatuesRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String value);
    String realmGet$value();
    void realmSet$value(String value);
}
