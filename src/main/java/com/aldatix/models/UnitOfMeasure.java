/*
 * Holds a Realm-persisted unit of measure for an item, with its list of candidate prices and one
 * resolved price. setPricesAfterCustomerChanged queries the prices list for the entries that apply
 * to a customer and price group and stores their minimum in price, so price must be recomputed
 * whenever the customer changes. All access goes through the realmGet$/realmSet$ pairs, which read
 * and write the plain fields on an unmanaged instance.
 */
package com.aldatix.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_UnitOfMeasureRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class UnitOfMeasure extends RealmObject implements com_aldatix_models_UnitOfMeasureRealmProxyInterface {
    @PrimaryKey
    public String id;
    public String code;
    public String name;
    public Double quantityPer;
    public double price;
    public RealmList<Prices> prices;

    public RealmList<Prices> minimumQuantityPrices;

    // Lowest price among customer (type 1), price group (type 2) and general (type 3) prices
    public void setPricesAfterCustomerChanged(String customerId, String priceGroupCode) {
        // Matches entries of type 1 whose code equals customerId, entries of type 2 whose code
        // equals priceGroupCode, and every type 3 entry. For example, a customer price of 9.5, a
        // group price of 10 and a general price of 12 give 9.5.
        Number lowestPrice = realmGet$prices().where()
                .beginGroup().equalTo("type", 1).equalTo("code", customerId).endGroup()
                .or()
                .beginGroup().equalTo("type", 2).equalTo("code", priceGroupCode).endGroup()
                .or().equalTo("type", 3)
                .min("price");
        // When nothing matches, min returns null and unboxing it into the double setter throws, so
        // price falls back to 0.0. A result that is not a Double fails the cast and falls back the
        // same way.
        try {
            realmSet$price((Double) lowestPrice);
        } catch (Exception e) {
            realmSet$price(0.0);
        }

    }

    public RealmList<Prices> getPrices() {
        return realmGet$prices();
    }

    public void setPrice(double price) {
        realmSet$price(price);
    }

    /**
     * Only a managed proxy subclass needs its object context injected, and plain instances skip
     * this.
     */
    public UnitOfMeasure() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public RealmList<Prices> realmGet$minimumQuantityPrices() {
        return minimumQuantityPrices;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public double realmGet$price() {
        return price;
    }

    @Override
    public RealmList<Prices> realmGet$prices() {
        return prices;
    }

    @Override
    public Double realmGet$quantityPer() {
        return quantityPer;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$minimumQuantityPrices(RealmList<Prices> minimumQuantityPrices) {
        this.minimumQuantityPrices = minimumQuantityPrices;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$price(double price) {
        this.price = price;
    }

    @Override
    public void realmSet$prices(RealmList<Prices> prices) {
        this.prices = prices;
    }

    @Override
    public void realmSet$quantityPer(Double quantityPer) {
        this.quantityPer = quantityPer;
    }
}
