package com.aldatix.payment.activity

import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter

private class PrinterNameAndAddress(var name: String, var address: String):RecyclerViewSelectionAdapter.SectionData {

    override fun getTitle(): String {
        return name
    }

    override fun getOverLine(): String {
        return  address
    }
}
