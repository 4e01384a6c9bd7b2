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

    public Item getItem(Realm inRealm) {
        return Item.getItemQuery(inRealm, this.itemId, false).findFirst();
    }
}
