// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.UnitOfMeasure
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

import com.aldatix.models.Prices;

public interface com_aldatix_models_UnitOfMeasureRealmProxyInterface {
    String realmGet$code();
    void realmSet$code(String value);
    String realmGet$id();
    void realmSet$id(String value);
    RealmList<Prices> realmGet$minimumQuantityPrices();
    void realmSet$minimumQuantityPrices(RealmList<Prices> value);
    String realmGet$name();
    void realmSet$name(String value);
    double realmGet$price();
    void realmSet$price(double value);
    RealmList<Prices> realmGet$prices();
    void realmSet$prices(RealmList<Prices> value);
    Double realmGet$quantityPer();
    void realmSet$quantityPer(Double value);
}
