package com.aldatix.models;

import com.aldatix.shared.utils.Utils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_PricesRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Prices extends RealmObject implements com_aldatix_models_PricesRealmProxyInterface {

    @PrimaryKey
    public String id;
    public double price;
    public int type;
    public String code;
    public Double minimumQuantity;

    public Prices() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }


    public String getPrice()
    {
        if(realmGet$type() == 3)
            return "- " + Utils.getMoney(Math.abs(realmGet$price()));

        return Utils.getMoney(Math.abs(realmGet$price()));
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
    public Double realmGet$minimumQuantity() {
        return minimumQuantity;
    }

    @Override
    public double realmGet$price() {
        return price;
    }

    @Override
    public int realmGet$type() {
        return type;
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
    public void realmSet$minimumQuantity(Double minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
    }

    @Override
    public void realmSet$price(double price) {
        this.price = price;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }
}
