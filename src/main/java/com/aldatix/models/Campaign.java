/*
 * Realm-stored price campaign for one item and unit of measure, holding the campaign price,
 * discount, validity dates as strings and a comment. The realm-prefixed accessors read and write
 * the fields directly.
 */
package com.aldatix.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Campaign extends RealmObject {

    @PrimaryKey
    public String           id;
    public String           itemId;
    public int              discountPercentage;
    public String           endingDate;
    public String           startingDate;
    public String           unitOfMeasureCode;
    public double           campaignPrice;
    public String           comment;
    public double           salesPrice;

    public double realmGet$salesPrice() {
        return salesPrice;
    }

    public double realmGet$campaignPrice() {
        return campaignPrice;
    }

    public int realmGet$discountPercentage() {
        return discountPercentage;
    }

    public String realmGet$comment() {
        return comment;
    }

    public void realmSet$itemId(String itemId) {
        this.itemId = itemId;
    }

    public void realmSet$unitOfMeasureCode(String unitOfMeasureCode) {
        this.unitOfMeasureCode = unitOfMeasureCode;
    }

    /**
     * Looks up the linked item by itemId in the given Realm; the false flag is passed through to
     * Item.getItemQuery. Returns null when no item matches, because findFirst does.
     */
    public Item getItem(Realm inRealm) {
        return Item.getItemQuery(inRealm, this.itemId, false).findFirst();
    }
}
