/*
 * Realm-persisted record of a visual, holding its type, its url and whether it is the main one,
 * with realmGet$/realmSet$ accessors over the plain fields.
 */
package com.aldatix.models;

import io.realm.RealmObject;
import io.realm.com_aldatix_models_VisualRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Visual extends RealmObject implements com_aldatix_models_VisualRealmProxyInterface {
    public int type;
    public String url;
    public Boolean isMain;

    /**
     * Injects the object context only when this instance is a managed proxy subclass.
     */
    public Visual() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public Boolean realmGet$isMain() {
        return isMain;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public void realmSet$isMain(Boolean isMain) {
        this.isMain = isMain;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }


}
