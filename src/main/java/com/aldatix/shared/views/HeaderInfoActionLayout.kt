/*
 * A compound header view that inflates its layout into itself and exposes the title, subtitle and
 * action button as public fields. Callers set the text and click handling on these fields
 * directly, because the class adds no behavior of its own.
 */
package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView

import com.aldatix.R

class HeaderInfoActionLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr)  {
    
    val titleTextView: AppCompatTextView
    val subtitleTextView: AppCompatTextView
    val actionButton: AppCompatImageButton

    init {
        inflate(context, R.layout.layout_header_info_action, this)
        
        titleTextView = findViewById(R.id.titleTextView)
        subtitleTextView = findViewById(R.id.subtitleTextView)
        actionButton = findViewById(R.id.actionButton)
    }

}
