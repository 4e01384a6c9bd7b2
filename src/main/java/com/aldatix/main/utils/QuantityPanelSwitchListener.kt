/*
 * Passes each checked-state change of the switch to the user's setShowQuantitPanel.
 */
package com.aldatix.main.utils

import android.widget.CompoundButton
import com.aldatix.models.User

internal class QuantityPanelSwitchListener(private val user: User) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        user.setShowQuantitPanel(isChecked)
    }
}
