/*
 * Stores one string value under a unique string id in Realm as a simple key-value record. setId
 * and setValue go through the realmSet$ accessors, so on a managed instance the write reaches the
 * database.
 */
package com.aldatix.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_SyncStatuesRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class SyncStatues extends RealmObject implements com_aldatix_models_SyncStatuesRealmProxyInterface {

    /**
     * id is the primary key, so at most one record exists per id.
     */
    @PrimaryKey
    public String id;

    public String value;

    public  SyncStatues ()
    {
        // When Realm builds a managed instance, the proxy check lets it attach its object context.
        // A plain new instance starts with null id and value.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setValue(String value) {
        realmSet$value(value);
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
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }
}
