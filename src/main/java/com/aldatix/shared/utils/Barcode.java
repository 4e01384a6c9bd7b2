package com.aldatix.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.aldatix.EdafApplication;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCompletion;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.CrossReference;
import com.aldatix.models.Item;
import com.aldatix.models.UnitOfMeasure;

import io.realm.Realm;
import io.realm.RealmResults;

public class Barcode {

    // opens the item of the barcode's cross reference (with auto-add on, one of its unit also goes into the basket),
    // or tells that none matches
    public static void showItemFromBarcode(Context context, String barcode) {
        Realm realm = EdafApplication.getRealmInstance();

        RealmResults<CrossReference> references = CrossReference.getReferencesFromBarcode(realm, barcode);
        CrossReference crossReference = references.isEmpty() ? null : references.get(0);

        if (crossReference != null) {
            Intent intent = new Intent(context, ItemDetailsActivity.class);
            intent.putExtra("selectedItemId", crossReference.realmGet$itemId());
            intent.putExtra("unitOfMeasureCode", crossReference.realmGet$unitOfMeasureCode());
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (Utils.getUser().getAutoAddItemToBasket()) {
                addToBasket(crossReference);
            }
        } else {
            Dialog_Manager.showToast(AppLocalizations.get("CouldNotFindItemWithBarcode") + ": " + barcode);
        }
        realm.close();
    }

    private static void addToBasket(CrossReference crossReference) {
        Item item = crossReference.realmGet$item();
        UnitOfMeasure unitOfMeasure = item.realmGet$itemUnitOfMeasures().where()
                .equalTo("code", crossReference.realmGet$unitOfMeasureCode()).findFirst();
        BasketManager.increaseItem(item, 1.0, unitOfMeasure != null ? unitOfMeasure : item.getSalesUnitOfMeasure(), null,
                new BasketManagerCompletion() {
                    @Override
                    public void onSuccess(String message) {
                    }

                    @Override
                    public void onFailure(BasketManager.Error error) {
                        Dialog_Manager.showToast(error.getErrorMessage());
                    }
                });
    }
}
