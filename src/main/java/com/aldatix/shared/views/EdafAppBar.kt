/*
 * An app bar that inflates view_app_bar into itself and exposes its child views as fields. Each
 * screen shows only the parts it needs: resetViewVisibilities hides every managed group, then
 * prepareUIForActivity or prepareUIForFragment turns some back on. The prepare methods call the
 * reset themselves, so they can be called again as the screen changes and never add to an earlier
 * state.
 */
package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.aldatix.R
import com.google.android.material.appbar.AppBarLayout

open class EdafAppBar constructor(context: Context, attrs: AttributeSet?) : AppBarLayout(context, attrs) {

    // The layout has to be inflated before the child views are looked up below
    init {
        View.inflate(context, R.layout.view_app_bar, this)
    }

    /**
     * These lookups are non-null types, so constructing the bar fails if view_app_bar lacks any of
     * these ids.
     */
    val customerInfoLayout: LinearLayout =
        findViewById<LinearLayout>(R.id.customerInfoLayout)
    val customerNameTextView: AppCompatTextView =
        findViewById<AppCompatTextView>(R.id.customerNameTextView)
    val brandLogoView: AppCompatImageView =
        findViewById<AppCompatImageView>(R.id.brandIconView)
    val backButton: AppCompatImageView =
        findViewById<AppCompatImageView>(R.id.backButton)
    val menuButton: AppCompatImageView =
        findViewById<AppCompatImageView>(R.id.menuButton)
    val styleButton: AppCompatImageView =
        findViewById<AppCompatImageView>(R.id.styleButton)
    val appBarTitleView: AppCompatTextView =
        findViewById<AppCompatTextView>(R.id.appBarTitleView)
    val searchButton: AppCompatImageView =
        findViewById<AppCompatImageView>(R.id.searchButton)
    val basketLayout: RelativeLayout =
        findViewById<RelativeLayout>(R.id.basketLayout)
    val basketBadgeView: AppCompatTextView =
        findViewById<AppCompatTextView>(R.id.basketBadgeView)

    /**
     * Used when the bar is created in code, with no XML attributes.
     */
    constructor(context: Context) : this(context, null)

    /**
     * Sets the visibility of the app bar views to gone
     */
    fun resetViewVisibilities() {
        backButton.visibility = View.GONE
        menuButton.visibility = View.GONE
        styleButton.visibility = View.GONE
        appBarTitleView.visibility = View.GONE
        searchButton.visibility = View.GONE
        basketLayout.visibility = View.GONE
        customerInfoLayout.visibility = View.GONE
        brandLogoView.visibility = View.GONE
    }

    /**
     * View activity with visible view items
     * [isTablet] Boolean
     */
    fun prepareUIForActivity(isTablet: Boolean) {
        resetViewVisibilities()
        menuButton.visibility = View.VISIBLE
        searchButton.visibility = View.VISIBLE
        basketLayout.visibility = View.VISIBLE
        if (isTablet) {
            brandLogoView.visibility = View.VISIBLE
            customerInfoLayout.visibility = View.VISIBLE
        } else {
            appBarTitleView.visibility = View.VISIBLE
        }
    }

    /**
     * View fragment with visible view items
     */
    fun prepareUIForFragment() {
        // Fragments show only the title, and the back button stays hidden after the reset.
        resetViewVisibilities()
        appBarTitleView.visibility = View.VISIBLE
    }


}
