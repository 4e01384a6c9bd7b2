// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.Prices
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

public interface com_aldatix_models_PricesRealmProxyInterface {
    String realmGet$code();
    void realmSet$code(String value);
    String realmGet$id();
    void realmSet$id(String value);
    Double realmGet$minimumQuantity();
    void realmSet$minimumQuantity(Double value);
    double realmGet$price();
    void realmSet$price(double value);
    int realmGet$type();
    void realmSet$type(int value);
}
