// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.LastPrice
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

public interface com_aldatix_models_LastPriceRealmProxyInterface {
    String realmGet$customerId();
    void realmSet$customerId(String value);
    String realmGet$date();
    void realmSet$date(String value);
    String realmGet$documentNo();
    void realmSet$documentNo(String value);
    String realmGet$id();
    void realmSet$id(String value);
    String realmGet$itemId();
    void realmSet$itemId(String value);
    double realmGet$price();
    void realmSet$price(double value);
    double realmGet$quantity();
    void realmSet$quantity(double value);
    int realmGet$type();
    void realmSet$type(int value);
    String realmGet$unitCode();
    void realmSet$unitCode(String value);
}
