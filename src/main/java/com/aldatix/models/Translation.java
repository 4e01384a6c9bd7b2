/*
 * Holds one text entry in Realm, keyed by keyName, with a separate string column for each of deu,
 * eng, fra, i and tr. Apart from the constructor, the class has only Realm accessor pairs and no
 * lookup logic, so choosing a column is left to the code that reads these records.
 */
package com.aldatix.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_TranslationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Translation extends RealmObject implements com_aldatix_models_TranslationRealmProxyInterface {

    /**
     * keyName is the primary key, so each key has exactly one row holding all of its column
     * values.
     */
    @PrimaryKey
    public String keyName;

    public String deu;
    public String eng;
    public String fra;
    public String i;
    public String tr;

    public Translation() {
        // A managed instance gets its Realm object context here. An instance created with new
        // starts unmanaged, with every column null until set.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$keyName() {
        return keyName;
    }

    @Override
    public void realmSet$keyName(String keyName) {
        this.keyName = keyName;
    }

    @Override
    public String realmGet$deu() {
        return deu;
    }

    @Override
    public void realmSet$deu(String deu) {
        this.deu = deu;
    }

    @Override
    public String realmGet$eng() {
        return eng;
    }

    @Override
    public void realmSet$eng(String eng) {
        this.eng = eng;
    }

    @Override
    public String realmGet$fra() {
        return fra;
    }

    @Override
    public void realmSet$fra(String fra) {
        this.fra = fra;
    }

    @Override
    public String realmGet$i() {
        return i;
    }

    @Override
    public void realmSet$i(String i) {
        this.i = i;
    }

    @Override
    public String realmGet$tr() {
        return tr;
    }

    @Override
    public void realmSet$tr(String tr) {
        this.tr = tr;
    }

}
