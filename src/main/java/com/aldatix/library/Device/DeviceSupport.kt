package com.aldatix.library.Device

import android.os.Build

object DeviceSupport {
    /** The supported scanner model this device is (its Build.MODEL names it, e.g. "CN51 NCU"), else Models.Others. */
    fun getModel(): String {
        // A null model becomes empty, matches nothing and yields Others.
        val model = Build.MODEL ?: ""
        // The first case-insensitive substring match in this order wins.
        return listOf(Models.CN51, Models.CT60, Models.RK25)
            .firstOrNull { model.contains(it, ignoreCase = true) } ?: Models.Others
    }
}
