// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.Visual
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

public interface com_aldatix_models_VisualRealmProxyInterface {
    Boolean realmGet$isMain();
    void realmSet$isMain(Boolean value);
    int realmGet$type();
    void realmSet$type(int value);
    String realmGet$url();
    void realmSet$url(String value);
}
