/*
 * Maps a barcode to an item and, optionally, a unit of measure. Each new instance gets a random
 * UUID key. setUnitOfMeasure resolves the unit code against the item's units, and
 * getReferencesFromBarcode finds the references for a scanned code.
 */
package com.aldatix.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class CrossReference extends RealmObject {
    @PrimaryKey
    public String id;
    public String barcode;
    public String itemId;
    public Item item;
    public String unitOfMeasureCode;
    public UnitOfMeasure UnitOfMeasure;

    public CrossReference() {
        id = UUID.randomUUID().toString();
    }

    /**
     * No unit code is set here, so setUnitOfMeasure finds no match and UnitOfMeasure stays null.
     */
    public CrossReference(Item inItem) {
        id = UUID.randomUUID().toString();
        item = inItem;
        itemId = inItem.id;
        setUnitOfMeasure();
    }

    public CrossReference(Item inItem, String unitOfMeasure) {
        id = UUID.randomUUID().toString();
        item = inItem;
        itemId = inItem.id;
        unitOfMeasureCode = unitOfMeasure;
        setUnitOfMeasure();
    }

    /**
     * Case-insensitive match on the unit code; if several units match, the last one wins. Does
     * nothing without an item.
     */
    public void setUnitOfMeasure() {
        if(item != null) {
            for(UnitOfMeasure uom : this.item.itemUnitOfMeasures) {
                if(uom.code.equalsIgnoreCase(unitOfMeasureCode)) {
                    UnitOfMeasure = uom;
                }
            }
        }
    }

    public String realmGet$itemId() {
        return itemId;
    }

    public String realmGet$unitOfMeasureCode() {
        return unitOfMeasureCode;
    }

    public Item realmGet$item() {
        return item;
    }

    public void realmSet$barcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * The link query on item.isHidden drops references whose item is hidden, so a barcode for a
     * hidden item returns no results.
     */
    public static RealmResults<CrossReference> getReferencesFromBarcode(Realm inRealm, String inBarcode) {
        return inRealm.where(CrossReference.class)
            .equalTo("barcode", inBarcode).and()
            .equalTo("item.isHidden", false)
            .findAll();
    }
}
