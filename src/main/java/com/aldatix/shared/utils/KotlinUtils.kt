package com.aldatix.shared.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.aldatix.managers.AppLocalizations
import com.aldatix.models.Customer
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import io.realm.Realm
import io.realm.RealmResults

object KotlinUtils {

    /** Marks the items that have a last price for the customer as sold to that customer. */
    @JvmStatic
    fun controlAndSetItemSoldToCustomerFlag(realm: Realm, items: RealmResults<Item>, customerId: String) {
        for (item in items) {
            val lastPrice = realm.where(LastPrice::class.java)
                .equalTo("customerId", customerId)
                .equalTo("itemId", item.id)
                .findFirst()
            item.`realmSet$soldToCustomer`(lastPrice != null)
        }
    }

    /** Asks for confirmation when the customer is blocked to ship or to invoice, otherwise confirms at once. */
    @JvmStatic
    fun controlSelectedCustomer(
        context: Context, realm: Realm, customerId: String,
        onConfirm: DialogInterface.OnClickListener, onCancel: DialogInterface.OnClickListener?
    ) {
        val message = when (Customer.getCustomer(realm, customerId)?.blockStatus) {
            1 -> AppLocalizations.get("CustomerIsBlockedToShipAreYouSure")
            2 -> AppLocalizations.get("CustomerIsBlockedToInvoiceAreYouSure")
            else -> null
        }

        if (message != null) {
            AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(AppLocalizations.get("OK"), onConfirm)
                .setNegativeButton(AppLocalizations.get("Cancel"), onCancel)
                .show()
        } else {
            onConfirm.onClick(null, DialogInterface.BUTTON_POSITIVE)
        }
    }
}

/** Runs the block in a write transaction (begun unless one is open, committed unless cancelled), then closes the Realm. */
fun useInTransaction(realm: Realm, block: (Realm) -> Unit) {
    realm.use {
        val began = !it.isInTransaction()
        if (began) it.beginTransaction()
        block(it)
        if (began && it.isInTransaction()) it.commitTransaction()
    }
}

@JvmName("useRealmInTransaction") // same JVM signature as the plain form
fun Realm.useInTransaction(block: (Realm) -> Unit) = useInTransaction(this, block)

fun String?.contentEqualsWith(other: String?): Boolean = this.contentEquals(other)

/** The value unless it is null or empty, else the fallback. */
fun safe(value: String?, fallback: String): String = if (value.isNullOrEmpty()) fallback else value
