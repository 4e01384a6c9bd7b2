// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.Customer
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

import com.aldatix.models.Address;

public interface com_aldatix_models_CustomerRealmProxyInterface {
    String realmGet$address();
    void realmSet$address(String value);
    double realmGet$balance();
    void realmSet$balance(double value);
    int realmGet$blockStatus();
    void realmSet$blockStatus(int value);
    String realmGet$city();
    void realmSet$city(String value);
    double realmGet$creditLimitLCY();
    void realmSet$creditLimitLCY(double value);
    String realmGet$id();
    void realmSet$id(String value);
    boolean realmGet$isDeleted();
    void realmSet$isDeleted(boolean value);
    boolean realmGet$isEuCustomer();
    void realmSet$isEuCustomer(boolean value);
    Double realmGet$minimumOrderAmount();
    void realmSet$minimumOrderAmount(Double value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$paymentTermsCode();
    void realmSet$paymentTermsCode(String value);
    String realmGet$phoneNo();
    void realmSet$phoneNo(String value);
    String realmGet$postCode();
    void realmSet$postCode(String value);
    String realmGet$priceGroup();
    void realmSet$priceGroup(String value);
    String realmGet$salesAreaCode();
    void realmSet$salesAreaCode(String value);
    String realmGet$salesPersonCode();
    void realmSet$salesPersonCode(String value);
    String realmGet$search();
    void realmSet$search(String value);
    RealmList<Address> realmGet$shipToAdresses();
    void realmSet$shipToAdresses(RealmList<Address> value);
    boolean realmGet$showOnlyPriceGroupItems();
    void realmSet$showOnlyPriceGroupItems(boolean value);
    String realmGet$whatsappNumber();
    void realmSet$whatsappNumber(String value);
    String realmGet$whatsappNumberCode();
    void realmSet$whatsappNumberCode(String value);
}
