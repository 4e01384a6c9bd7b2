// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.DepositReference
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

import com.aldatix.models.Item;
import com.aldatix.models.UnitOfMeasure;

public interface com_aldatix_models_DepositReferenceRealmProxyInterface {
    Item realmGet$deopositItem();
    void realmSet$deopositItem(Item value);
    String realmGet$depositItemId();
    void realmSet$depositItemId(String value);
    double realmGet$depositQuantity();
    void realmSet$depositQuantity(double value);
    String realmGet$id();
    void realmSet$id(String value);
    Item realmGet$item();
    void realmSet$item(Item value);
    String realmGet$itemId();
    void realmSet$itemId(String value);
    int realmGet$quantity();
    void realmSet$quantity(int value);
    UnitOfMeasure realmGet$UnitOfMeasure();
    void realmSet$UnitOfMeasure(UnitOfMeasure value);
    String realmGet$unitOfMeasureCode();
    void realmSet$unitOfMeasureCode(String value);
    String realmGet$unitOfMeasureId();
    void realmSet$unitOfMeasureId(String value);
}
