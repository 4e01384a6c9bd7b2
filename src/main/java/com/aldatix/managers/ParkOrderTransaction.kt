/*
 * Parks the shared basket header if it has sales lines; an empty basket's header is deleted from
 * Realm instead of being parked.
 */
package com.aldatix.managers

import com.aldatix.models.SalesHeader

import io.realm.Realm

internal object ParkOrderTransaction: (Realm) -> Unit {
    override operator fun invoke(it: Realm) {
        // The Realm argument is unused; both branches act on BasketManager's shared header and
        // lines.
        if (BasketManager.salesLines.isNotEmpty()) {
            BasketManager.salesHeader.status = SalesHeader.Status.Parked.value
        } else {
            BasketManager.salesHeader.deleteFromRealm()
        }
    }
}
