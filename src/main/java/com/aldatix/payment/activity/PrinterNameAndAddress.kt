/*
 * Presents a printer's name as a selection row's title and its address as the overline.
 */
package com.aldatix.payment.activity

import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter

class PrinterNameAndAddress(var name: String, var address: String):RecyclerViewSelectionAdapter.SectionData {

    /**
     * Read on each access, so reassigning name changes the title too.
     */
    override val title: String get() {
        return name
    }

    override val overLine: String get() {
        return  address
    }
}
