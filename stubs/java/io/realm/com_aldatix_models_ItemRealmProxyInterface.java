// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.Item
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

import com.aldatix.models.UnitOfMeasure;
import com.aldatix.models.Visual;

public interface com_aldatix_models_ItemRealmProxyInterface {
    String realmGet$baseUnitOfMeasure();
    void realmSet$baseUnitOfMeasure(String value);
    String realmGet$categoryId();
    void realmSet$categoryId(String value);
    double realmGet$cost();
    void realmSet$cost(double value);
    String realmGet$description();
    void realmSet$description(String value);
    Boolean realmGet$hasDeposit();
    void realmSet$hasDeposit(Boolean value);
    String realmGet$id();
    void realmSet$id(String value);
    int realmGet$inventoryQuantity();
    void realmSet$inventoryQuantity(int value);
    int realmGet$inventoryStatus();
    void realmSet$inventoryStatus(int value);
    String realmGet$isCampaign();
    void realmSet$isCampaign(String value);
    Boolean realmGet$isDeleted();
    void realmSet$isDeleted(Boolean value);
    Boolean realmGet$isDeposit();
    void realmSet$isDeposit(Boolean value);
    boolean realmGet$isHidden();
    void realmSet$isHidden(boolean value);
    boolean realmGet$isLiked();
    void realmSet$isLiked(boolean value);
    Boolean realmGet$isNew();
    void realmSet$isNew(Boolean value);
    RealmList<UnitOfMeasure> realmGet$itemUnitOfMeasures();
    void realmSet$itemUnitOfMeasures(RealmList<UnitOfMeasure> value);
    RealmList<Visual> realmGet$itemVisuals();
    void realmSet$itemVisuals(RealmList<Visual> value);
    String realmGet$name();
    void realmSet$name(String value);
    UnitOfMeasure realmGet$objBaseUnitOfMeasure();
    void realmSet$objBaseUnitOfMeasure(UnitOfMeasure value);
    UnitOfMeasure realmGet$objSalesunitOfMeasure();
    void realmSet$objSalesunitOfMeasure(UnitOfMeasure value);
    Boolean realmGet$qtyInKgFrom128Ean();
    void realmSet$qtyInKgFrom128Ean(Boolean value);
    String realmGet$salesunitOfMeasure();
    void realmSet$salesunitOfMeasure(String value);
    String realmGet$search();
    void realmSet$search(String value);
    String realmGet$searchDescription();
    void realmSet$searchDescription(String value);
    Boolean realmGet$soldToCustomer();
    void realmSet$soldToCustomer(Boolean value);
    int realmGet$sortOrder();
    void realmSet$sortOrder(int value);
    String realmGet$subCategoryId();
    void realmSet$subCategoryId(String value);
    double realmGet$vatPercentage();
    void realmSet$vatPercentage(double value);
}
