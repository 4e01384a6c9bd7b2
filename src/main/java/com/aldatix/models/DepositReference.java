package com.aldatix.models;

import com.aldatix.EdafApplication;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_DepositReferenceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

// Per `quantity` units of `item` in unit `unitOfMeasureId`, `depositQuantity` of `deopositItem` is added to the basket
public class DepositReference extends RealmObject implements com_aldatix_models_DepositReferenceRealmProxyInterface {

    @PrimaryKey
    public String id;
    public String itemId;
    public String unitOfMeasureId;
    public String unitOfMeasureCode;
    public String depositItemId;
    public double depositQuantity;
    public int quantity;
    public Item item;
    public Item deopositItem;
    public UnitOfMeasure UnitOfMeasure;

    public DepositReference() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // resolves the links from the ids (called inside a write transaction)
    public void setValues() {
        Realm realm = EdafApplication.getRealmInstance();
        realmSet$item(realm.where(Item.class).equalTo("id", realmGet$itemId()).findFirst());
        realmSet$deopositItem(realm.where(Item.class).equalTo("id", realmGet$depositItemId()).findFirst());
        realmSet$UnitOfMeasure(realm.where(UnitOfMeasure.class).equalTo("id", realmGet$unitOfMeasureId()).findFirst());
        realm.close();
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public String realmGet$itemId() {
        return itemId;
    }

    @Override
    public void realmSet$itemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String realmGet$unitOfMeasureId() {
        return unitOfMeasureId;
    }

    @Override
    public void realmSet$unitOfMeasureId(String unitOfMeasureId) {
        this.unitOfMeasureId = unitOfMeasureId;
    }

    @Override
    public String realmGet$unitOfMeasureCode() {
        return unitOfMeasureCode;
    }

    @Override
    public void realmSet$unitOfMeasureCode(String unitOfMeasureCode) {
        this.unitOfMeasureCode = unitOfMeasureCode;
    }

    @Override
    public String realmGet$depositItemId() {
        return depositItemId;
    }

    @Override
    public void realmSet$depositItemId(String depositItemId) {
        this.depositItemId = depositItemId;
    }

    @Override
    public double realmGet$depositQuantity() {
        return depositQuantity;
    }

    @Override
    public void realmSet$depositQuantity(double depositQuantity) {
        this.depositQuantity = depositQuantity;
    }

    @Override
    public int realmGet$quantity() {
        return quantity;
    }

    @Override
    public void realmSet$quantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public Item realmGet$item() {
        return item;
    }

    @Override
    public void realmSet$item(Item item) {
        this.item = item;
    }

    @Override
    public Item realmGet$deopositItem() {
        return deopositItem;
    }

    @Override
    public void realmSet$deopositItem(Item deopositItem) {
        this.deopositItem = deopositItem;
    }

    @Override
    public UnitOfMeasure realmGet$UnitOfMeasure() {
        return UnitOfMeasure;
    }

    @Override
    public void realmSet$UnitOfMeasure(UnitOfMeasure UnitOfMeasure) {
        this.UnitOfMeasure = UnitOfMeasure;
    }
}
