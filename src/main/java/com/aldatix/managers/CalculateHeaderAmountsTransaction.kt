/*
 * Recalculates the shared basket header's amounts, as a function block that takes a Realm.
 */
package com.aldatix.managers

import io.realm.Realm

internal object CalculateHeaderAmountsTransaction: (Realm) -> Unit {

    override operator fun invoke(it: Realm) {
        BasketManager.salesHeader.calculateAmounts()
    }

}
