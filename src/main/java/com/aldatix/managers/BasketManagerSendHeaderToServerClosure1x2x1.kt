package com.aldatix.managers

import io.realm.Realm

internal class BasketManagerSendHeaderToServerClosure1x2x1(private val manager:BasketManager): (Realm) -> Unit {

    override operator fun invoke(it: Realm) {
        BasketManager.salesHeader.status = 2
    }

}
