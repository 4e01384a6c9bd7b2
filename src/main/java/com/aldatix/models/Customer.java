package com.aldatix.models;

import com.aldatix.shared.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_CustomerRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Customer extends RealmObject implements com_aldatix_models_CustomerRealmProxyInterface {

    @PrimaryKey
    public String id;
    public String name;
    public String address;
    public String postCode;
    public String city;
    public String phoneNo;
    public String priceGroup;
    public String paymentTermsCode;
    public double balance;
    public double creditLimitLCY;
    public Double minimumOrderAmount;
    public boolean isEuCustomer;
    public boolean showOnlyPriceGroupItems;
    public boolean isDeleted;
    // 1 = blocked to ship, 2 = blocked to invoice
    public int blockStatus;
    public RealmList<Address> shipToAdresses;
    public String search;
    public String salesPersonCode;
    public String salesAreaCode;
    public String whatsappNumberCode;
    public String whatsappNumber;

    public Customer() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static Customer getCustomer(Realm realm, String id) {
        return realm.where(Customer.class).equalTo("id", id).findFirst();
    }

    // active customers, by name
    public static RealmResults<Customer> getCustomers(Realm realm) {
        return realm.where(Customer.class)
                .equalTo("isDeleted", false)
                .sort("name", Sort.ASCENDING)
                .findAll();
    }

    public String getId() {
        return realmGet$id();
    }

    public String getPriceGroup() {
        return realmGet$priceGroup();
    }

    public boolean getShowOnlyPriceGroupItems() {
        return realmGet$showOnlyPriceGroupItems();
    }

    public double getMinimumOrderAmount() {
        return realmGet$minimumOrderAmount() == null ? 0 : realmGet$minimumOrderAmount();
    }

    public boolean isEuCustomer() {
        return realmGet$isEuCustomer();
    }

    public void setSearch() {
        realmSet$search(Utils.getNormalizedString(realmGet$name()) + " " + realmGet$id());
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public String realmGet$postCode() {
        return postCode;
    }

    @Override
    public void realmSet$postCode(String postCode) {
        this.postCode = postCode;
    }

    @Override
    public String realmGet$city() {
        return city;
    }

    @Override
    public void realmSet$city(String city) {
        this.city = city;
    }

    @Override
    public String realmGet$phoneNo() {
        return phoneNo;
    }

    @Override
    public void realmSet$phoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    @Override
    public String realmGet$priceGroup() {
        return priceGroup;
    }

    @Override
    public void realmSet$priceGroup(String priceGroup) {
        this.priceGroup = priceGroup;
    }

    @Override
    public String realmGet$paymentTermsCode() {
        return paymentTermsCode;
    }

    @Override
    public void realmSet$paymentTermsCode(String paymentTermsCode) {
        this.paymentTermsCode = paymentTermsCode;
    }

    @Override
    public double realmGet$balance() {
        return balance;
    }

    @Override
    public void realmSet$balance(double balance) {
        this.balance = balance;
    }

    @Override
    public double realmGet$creditLimitLCY() {
        return creditLimitLCY;
    }

    @Override
    public void realmSet$creditLimitLCY(double creditLimitLCY) {
        this.creditLimitLCY = creditLimitLCY;
    }

    @Override
    public Double realmGet$minimumOrderAmount() {
        return minimumOrderAmount;
    }

    @Override
    public void realmSet$minimumOrderAmount(Double minimumOrderAmount) {
        this.minimumOrderAmount = minimumOrderAmount;
    }

    @Override
    public boolean realmGet$isEuCustomer() {
        return isEuCustomer;
    }

    @Override
    public void realmSet$isEuCustomer(boolean isEuCustomer) {
        this.isEuCustomer = isEuCustomer;
    }

    @Override
    public boolean realmGet$showOnlyPriceGroupItems() {
        return showOnlyPriceGroupItems;
    }

    @Override
    public void realmSet$showOnlyPriceGroupItems(boolean showOnlyPriceGroupItems) {
        this.showOnlyPriceGroupItems = showOnlyPriceGroupItems;
    }

    @Override
    public boolean realmGet$isDeleted() {
        return isDeleted;
    }

    @Override
    public void realmSet$isDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public int realmGet$blockStatus() {
        return blockStatus;
    }

    @Override
    public void realmSet$blockStatus(int blockStatus) {
        this.blockStatus = blockStatus;
    }

    @Override
    public RealmList<Address> realmGet$shipToAdresses() {
        return shipToAdresses;
    }

    @Override
    public void realmSet$shipToAdresses(RealmList<Address> shipToAdresses) {
        this.shipToAdresses = shipToAdresses;
    }

    @Override
    public String realmGet$search() {
        return search;
    }

    @Override
    public void realmSet$search(String search) {
        this.search = search;
    }

    @Override
    public String realmGet$salesPersonCode() {
        return salesPersonCode;
    }

    @Override
    public void realmSet$salesPersonCode(String salesPersonCode) {
        this.salesPersonCode = salesPersonCode;
    }

    @Override
    public String realmGet$salesAreaCode() {
        return salesAreaCode;
    }

    @Override
    public void realmSet$salesAreaCode(String salesAreaCode) {
        this.salesAreaCode = salesAreaCode;
    }

    @Override
    public String realmGet$whatsappNumberCode() {
        return whatsappNumberCode;
    }

    @Override
    public void realmSet$whatsappNumberCode(String whatsappNumberCode) {
        this.whatsappNumberCode = whatsappNumberCode;
    }

    @Override
    public String realmGet$whatsappNumber() {
        return whatsappNumber;
    }

    @Override
    public void realmSet$whatsappNumber(String whatsappNumber) {
        this.whatsappNumber = whatsappNumber;
    }
}
