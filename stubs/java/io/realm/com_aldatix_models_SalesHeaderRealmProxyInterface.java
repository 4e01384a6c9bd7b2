// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.SalesHeader
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

import com.aldatix.models.SalesLine;
import java.util.Date;

public interface com_aldatix_models_SalesHeaderRealmProxyInterface {
    double realmGet$amount();
    void realmSet$amount(double value);
    String realmGet$comment();
    void realmSet$comment(String value);
    String realmGet$customerId();
    void realmSet$customerId(String value);
    int realmGet$dailyPriority();
    void realmSet$dailyPriority(int value);
    Date realmGet$date();
    void realmSet$date(Date value);
    String realmGet$digitalSignatureURL();
    void realmSet$digitalSignatureURL(String value);
    Boolean realmGet$direcShipment();
    void realmSet$direcShipment(Boolean value);
    double realmGet$grossAmount();
    void realmSet$grossAmount(double value);
    String realmGet$id();
    void realmSet$id(String value);
    RealmList<SalesLine> realmGet$lines();
    void realmSet$lines(RealmList<SalesLine> value);
    String realmGet$multiUserId();
    void realmSet$multiUserId(String value);
    Date realmGet$requestedShipmentDate();
    void realmSet$requestedShipmentDate(Date value);
    String realmGet$shipToAddressCode();
    void realmSet$shipToAddressCode(String value);
    int realmGet$status();
    void realmSet$status(int value);
    int realmGet$type();
    void realmSet$type(int value);
    String realmGet$userId();
    void realmSet$userId(String value);
    double realmGet$vatAmount();
    void realmSet$vatAmount(double value);
}
