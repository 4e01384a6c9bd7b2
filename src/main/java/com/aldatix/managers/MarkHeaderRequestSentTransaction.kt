package com.aldatix.managers

import com.aldatix.models.SalesHeader
import io.realm.Realm

internal class MarkHeaderRequestSentTransaction(private val manager:BasketManager): (Realm) -> Unit {

    override operator fun invoke(it: Realm) {
        BasketManager.salesHeader.status = SalesHeader.Status.RequestSent.value
    }

}
