/*
 * Forwards text edits from any number of registered EditText fields to one shared callback,
 * passing along the field that changed. The listener is stored under the view id so that
 * unregisterEditText can detach that same listener.
 */
package com.aldatix.shared.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MultiTextWatcher {
    var callback: Callback? = null
    private val editTextWatchers: MutableMap<Int, TextWatcher> = mutableMapOf()

    fun interface Callback {
        fun afterTextChanger(editText: EditText, text: Editable)
    }

    fun registerEditText(editText: EditText) {
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(text: Editable?) {
                // The callback is read at edit time, so setting it after registration still takes
                // effect. A null Editable is skipped.
                text?.let { callback?.afterTextChanger(editText, it) }
            }

        }
        editText.addTextChangedListener(watcher)

        editTextWatchers[editText.id] = watcher
    }

    fun unregisterEditText(editText: EditText) {
        val watcher = editTextWatchers.remove(editText.id)
        watcher?.let { editText.removeTextChangedListener(it) }
    }
}
