/*
 * Deletes every basket sales line and then the sales header, emptying the shared basket.
 */
package com.aldatix.managers

import io.realm.Realm

internal object RemoveAllItemsFromBasketTransaction: (Realm) -> Unit {

    override operator fun invoke(it: Realm) {
        BasketManager.salesLines.deleteAllFromRealm()
        BasketManager.salesHeader.deleteFromRealm()
    }

}
