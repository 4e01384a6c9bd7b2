package com.aldatix.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.aldatix.EdafApplication;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.CrossReference;

import io.realm.Realm;
import io.realm.RealmResults;

public class Barcode {

    // opens the item of the barcode's cross reference, or tells that none matches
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
        } else {
            Dialog_Manager.showToast(AppLocalizations.get("CouldNotFindItemWithBarcode") + ": " + barcode);
        }
        realm.close();
    }
}
