package com.aldatix.models;

import com.aldatix.shared.utils.Utils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_LastPriceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class LastPrice extends RealmObject implements com_aldatix_models_LastPriceRealmProxyInterface {

    @PrimaryKey
    public String id;
    public String customerId;
    public String itemId;
    public double price;
    public int type;
    public String documentNo;
    public String date;
    public double quantity;
    public String unitCode;

    public LastPrice() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }


    public String getPrice() {
        if (realmGet$type() == 3)
            return "- " + Utils.getMoney(Math.abs(realmGet$price()));

        return Utils.getMoney(Math.abs(realmGet$price()));
    }

    @Override
    public String realmGet$customerId() {
        return customerId;
    }

    @Override
    public String realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$documentNo() {
        return documentNo;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$itemId() {
        return itemId;
    }

    @Override
    public double realmGet$price() {
        return price;
    }

    @Override
    public double realmGet$quantity() {
        return quantity;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$unitCode() {
        return unitCode;
    }

    @Override
    public void realmSet$customerId(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public void realmSet$date(String date) {
        this.date = date;
    }

    @Override
    public void realmSet$documentNo(String documentNo) {
        this.documentNo = documentNo;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$itemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public void realmSet$price(double price) {
        this.price = price;
    }

    @Override
    public void realmSet$quantity(double quantity) {
        this.quantity = quantity;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    @Override
    public void realmSet$unitCode(String unitCode) {
        this.unitCode = unitCode;
    }
}
