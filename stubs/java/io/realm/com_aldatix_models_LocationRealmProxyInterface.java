// Stands in for the interface the Realm Java annotation processor generates for com.aldatix.models.Location
// (Realm cannot run on a desktop JVM; see io/realm/Realm.java). Declares one realmGet$/realmSet$ pair per stored field.
package io.realm;

public interface com_aldatix_models_LocationRealmProxyInterface {
    String realmGet$date();
    void realmSet$date(String value);
    Double realmGet$lat();
    void realmSet$lat(Double value);
    Double realmGet$lon();
    void realmSet$lon(Double value);
}
