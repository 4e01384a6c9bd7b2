/*
 * A LinearLayout menu row that inflates view_menu_item and sets up its icon, title and switch from
 * XML attributes. The shorter constructors chain to the three-argument one, which inflates the
 * layout, finds the three children and then reads the styled attributes. The title is either
 * translated from a key kept in the text view's tag or set as plain text.
 */
package com.aldatix.shared.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.widget.AppCompatImageView
import com.aldatix.R

class MenuItemView : LinearLayout {

    val iconView: AppCompatImageView
    val titleTextView: TranslatableTextView
    val switchView: Switch

    /**
     * The getter returns whatever the text view currently shows, including translated text, so it
     * never yields null despite the nullable type.
     */
    var titleText: String?
        set(value) = this.titleTextView.setText(value)
        get() = this.titleTextView.text.toString()

    var translationKey: String?
        set(value) {
            this.titleTextView.tag = value
            this.titleTextView.setTranslationFromTag()
        }
        get() = this.titleTextView.tag as? String

    enum class TextContentMode(val value: Int) {
        UNDEFINED(-1),
        START(0),
        CENTER(1),
        END(2);

        companion object {
            @JvmStatic
            fun findBy(value: Int) = TextContentMode.values().find { it.value == value} ?: UNDEFINED
        }
    }

    var textContentMode = TextContentMode.UNDEFINED
        set(value) {
            field = value
            this.titleTextView.textAlignment = when(value) {
                TextContentMode.START -> TEXT_ALIGNMENT_TEXT_START
                TextContentMode.CENTER -> TEXT_ALIGNMENT_CENTER
                TextContentMode.END -> TEXT_ALIGNMENT_TEXT_END
                // UNDEFINED is aligned the same as START.
                TextContentMode.UNDEFINED -> TEXT_ALIGNMENT_TEXT_START
            }
        }

    constructor(context: Context): this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Inflation must come first so the findViewById calls below can resolve the child views.
        inflate(context, R.layout.view_menu_item, this)
        this.iconView = findViewById(R.id.iconView)
        this.titleTextView = findViewById(R.id.titleTextView)
        this.switchView = findViewById(R.id.switchView)

        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView)
        val icon = typedArray.getDrawable(R.styleable.MenuItemView_icon)
        icon?.let {
            this.iconView.setImageDrawable(it)
        }

        // A title_key takes priority, and title is read only when no key is given.
        val titleKey = typedArray.getString(R.styleable.MenuItemView_title_key)
        titleKey?.let {
            this.titleTextView.tag = titleKey
            this.titleTextView.setTranslationFromTag()
        } ?: run {
            val titleText = typedArray.getString(R.styleable.MenuItemView_title)
            titleText?.let {
                this.titleTextView.text = titleText
            }
        }

        // When the attribute is absent, 0 is read and maps to START.
        val textContentMode = typedArray.getInteger(R.styleable.MenuItemView_text_content_mode, TextContentMode.START.value)
        this.textContentMode = TextContentMode.findBy(textContentMode)

        val switchVisible = typedArray.getBoolean(R.styleable.MenuItemView_switch_visible, false)
        this.switchView.visibility = if (switchVisible) View.VISIBLE else View.GONE

        // Recycling happens only after every attribute has been read.
        typedArray.recycle()
    }
}
