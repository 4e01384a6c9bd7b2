// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.Translation
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

public interface com_aldatix_models_TranslationRealmProxyInterface {
    String realmGet$deu();
    void realmSet$deu(String value);
    String realmGet$eng();
    void realmSet$eng(String value);
    String realmGet$fra();
    void realmSet$fra(String value);
    String realmGet$i();
    void realmSet$i(String value);
    String realmGet$keyName();
    void realmSet$keyName(String value);
    String realmGet$tr();
    void realmSet$tr(String value);
}
