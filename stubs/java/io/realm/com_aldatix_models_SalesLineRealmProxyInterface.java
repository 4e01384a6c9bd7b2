// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.SalesLine
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

import com.aldatix.models.Item;
import com.aldatix.models.UnitOfMeasure;

public interface com_aldatix_models_SalesLineRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String value);
    Item realmGet$item();
    void realmSet$item(Item value);
    int realmGet$lineNo();
    void realmSet$lineNo(int value);
    String realmGet$note();
    void realmSet$note(String value);
    int realmGet$parentLineNo();
    void realmSet$parentLineNo(int value);
    double realmGet$quantity();
    void realmSet$quantity(double value);
    String realmGet$underCostReason();
    void realmSet$underCostReason(String value);
    UnitOfMeasure realmGet$unitOfMeasure();
    void realmSet$unitOfMeasure(UnitOfMeasure value);
    double realmGet$unitPrice();
    void realmSet$unitPrice(double value);
}
