/*
 * Drives the activity's left menu panel. Each row view is looked up once, during construction, so
 * the activity's layout must already contain these ids. prepareMenu then sets up the fixed rows,
 * the click handlers and the switch rows. Navigation rows go through
 * setInterceptedOnClickListener, which highlights the tapped row and opens a screen through the
 * activity's fragmentRouter. Action rows and the show-price switch call the optional delegate, so
 * they do nothing while it is null. Switch rows start from the current user's settings and are set
 * up only when a user exists.
 */
package com.aldatix.main.utils

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.children
import com.aldatix.R
import com.aldatix.main.activity.MainActivity
import com.aldatix.models.AppSetting
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.MenuItemView

class MainMenuOrganizer (val activity: MainActivity) {
    /**
     * Each click callback receives the row that was tapped. onSwitchChangedShowPrice is called
     * after user.showPrice has already been set to the new value.
     */
    interface Delegate {
        fun onClickMenuItemCustomerSelection(menuItem: MenuItemView)
        fun onClickMenuItemRefresh(menuItem: MenuItemView)
        fun onClickMenuItemUpdate(menuItem: MenuItemView)
        fun onClickMenuItemDownloadImages(menuItem: MenuItemView)
        fun onClickMenuItemPrivacy(menuItem: MenuItemView)
        fun onClickMenuItemContactUs(menuItem: MenuItemView)
        fun onClickMenuItemLogout(menuItem: MenuItemView)
        fun onSwitchChangedShowPrice(isChecked: Boolean)
    }

    /**
     * controlSelectionStates scans only the direct MenuItemView children of this panel, so the
     * selection highlight reaches only rows placed directly inside it.
     */
    val leftMenuPanel: LinearLayout = activity.findViewById(R.id.leftMenuPanel)
    val brandLogoView: AppCompatImageView = activity.findViewById(R.id.brandLogoView)
    val campaignsMenuItem: MenuItemView = activity.findViewById(R.id.campaignsMenuItem)
    val categoriesMenuItem: MenuItemView = activity.findViewById(R.id.categoriesMenuItem)
    val basketMenuItem: MenuItemView = activity.findViewById(R.id.basketMenuItem)
    val ordersMenuItem: MenuItemView = activity.findViewById(R.id.ordersMenuItem)
    val invoicesMenuItem: MenuItemView = activity.findViewById(R.id.invoicesMenuItem)
    val paymentsMenuItem: MenuItemView = activity.findViewById(R.id.paymentsMenuItem)
    val favoritesMenuItem: MenuItemView = activity.findViewById(R.id.favoritesMenuItem)
    val purchasedItemsMenuItem: MenuItemView = activity.findViewById(R.id.purchasedItemsMenuItem)
    val customerSelectionMenuItem: MenuItemView = activity.findViewById(R.id.customerSelectionMenuItem)
    val refreshMenuItem: MenuItemView = activity.findViewById(R.id.refreshMenuItem)
    val updateMenuItem: MenuItemView = activity.findViewById(R.id.updateMenuItem)
    val downloadImagesMenuItem: MenuItemView = activity.findViewById(R.id.downloadImagesMenuItem)
    val enableCountIndicatorMenuItem: MenuItemView = activity.findViewById(R.id.enableCountIndicatorMenuItem)
    val showPriceMenuItem: MenuItemView = activity.findViewById(R.id.showPriceMenuItem)
    val showBalanceMenuItem: MenuItemView = activity.findViewById(R.id.showBalanceMenuItem)
    val hideCustomersSettingMenuItem: MenuItemView = activity.findViewById(R.id.hideCustomersSettingMenuItem)
    val autoSwitchItemsMenuItem: MenuItemView = activity.findViewById(R.id.autoSwitchItemsMenuItem)
    val autoAddBasketMenuItem: MenuItemView = activity.findViewById(R.id.autoAddBasketMenuItem)
    val privacyMenuItem: MenuItemView = activity.findViewById(R.id.privacyMenuItem)
    val contactUsMenuItem: MenuItemView = activity.findViewById(R.id.contactUsMenuItem)
    val logoutMenuItem: MenuItemView = activity.findViewById(R.id.logoutMenuItem)
    val versionInfoMenuItem: MenuItemView = activity.findViewById(R.id.versionInfoMenuItem)

    /**
     * Listeners read this when a click happens, so it can be assigned before or after prepareMenu.
     */
    var delegate: Delegate? = null

    /**
     * On tablets, the categories and basket rows merge into one. For example, the titles
     * "Categories" and "Basket" become "Categories & Basket", and the basket row is hidden. Its
     * click listener is still attached later, but no one can reach it.
     */
    init {
        if (Utils.isTablet()) {
            categoriesMenuItem.titleText = categoriesMenuItem.titleText.toString() + " & " + basketMenuItem.titleText.toString()
            basketMenuItem.visibility = View.GONE
        }
    }

    /**
     * Calling this again replaces every click and check listener, because each setter keeps only
     * the last listener.
     */
    fun prepareMenu() {
        // The title comes out as the label followed by the number in parentheses, e.g. "v2.9.2
        // (125)". These rows share the switch-bearing row view but have no toggle, so the switch
        // is hidden and disabled. INVISIBLE rather than GONE keeps the switch's space in the row
        // layout.
        versionInfoMenuItem.titleText = String.format("%s (%s)", "v2.9.2", 125)
        versionInfoMenuItem.switchView.visibility = View.INVISIBLE
        versionInfoMenuItem.switchView.isClickable = false
        versionInfoMenuItem.switchView.isFocusable = false
        versionInfoMenuItem.switchView.isEnabled = false

        logoutMenuItem.switchView.visibility = View.INVISIBLE
        logoutMenuItem.switchView.isClickable = false
        logoutMenuItem.switchView.isFocusable = false
        logoutMenuItem.switchView.isEnabled = false

        prepareButtons()
        prepareSwitches()
    }

    private fun prepareButtons() {
        setInterceptedOnClickListener(campaignsMenuItem) {
            activity.fragmentRouter.presentCampaigns()
        }

        setInterceptedOnClickListener(categoriesMenuItem) {
            activity.fragmentRouter.presentCategories()
        }

        setInterceptedOnClickListener(basketMenuItem) {
            activity.fragmentRouter.presentBasket(false)
        }

        setInterceptedOnClickListener(ordersMenuItem) {
            activity.fragmentRouter.presentOrders()
        }

        setInterceptedOnClickListener(invoicesMenuItem) {
            activity.fragmentRouter.presentInvoices()
        }

        // The row is shown only when both conditions hold. The listener below is attached either
        // way.
        paymentsMenuItem.visibility = if (Utils.isSalesPerson() && Utils.getAppSetting().paymentsEnabled) View.VISIBLE else View.GONE

        setInterceptedOnClickListener(paymentsMenuItem) {
            activity.fragmentRouter.presentPayments()
        }

        setInterceptedOnClickListener(favoritesMenuItem) {
            activity.fragmentRouter.presentFavorites()
        }

        // The row is shown only for the Offline or OfflineAndOnline last-price types. Any other
        // value hides it.
        purchasedItemsMenuItem.visibility = if (
            Utils.getAppSetting().itemLastPriceType == AppSetting.ItemLastPriceType.Offline.value
            || Utils.getAppSetting().itemLastPriceType == AppSetting.ItemLastPriceType.OfflineAndOnline.value) {
            View.VISIBLE
        }
        else {
            View.GONE
        }

        setInterceptedOnClickListener(purchasedItemsMenuItem) {
            activity.fragmentRouter.presentPurchasedItems()
        }

        // These rows use a plain listener, so they don't change the activated highlight. The last
        // navigation row tapped stays highlighted.
        customerSelectionMenuItem.setOnClickListener {
            delegate?.onClickMenuItemCustomerSelection(customerSelectionMenuItem)
        }

        refreshMenuItem.setOnClickListener {
            delegate?.onClickMenuItemRefresh(refreshMenuItem)
        }

        updateMenuItem.setOnClickListener {
            delegate?.onClickMenuItemUpdate(updateMenuItem)
        }

        downloadImagesMenuItem.setOnClickListener {
            delegate?.onClickMenuItemDownloadImages(downloadImagesMenuItem)
        }

        privacyMenuItem.setOnClickListener {
            delegate?.onClickMenuItemPrivacy(privacyMenuItem)
        }

        contactUsMenuItem.setOnClickListener {
            delegate?.onClickMenuItemContactUs(contactUsMenuItem)
        }

        logoutMenuItem.setOnClickListener {
            delegate?.onClickMenuItemLogout(logoutMenuItem)
        }
    }

    private fun prepareSwitches() {
        // When there is no user, no switch gets an initial state or a listener, and each row keeps
        // the visibility it has in the layout.
        val user = Utils.getUser()
        if (user != null) {
            enableCountIndicatorMenuItem.visibility = if (Utils.isTablet()) View.VISIBLE else View.GONE
            // Each switch's isChecked is set before its listener is attached. This way, restoring
            // the saved state on the first call does not fire a change callback.
            enableCountIndicatorMenuItem.switchView.isChecked = Utils.getUser().getShowQuantitPanel()
            enableCountIndicatorMenuItem.switchView.setOnCheckedChangeListener(QuantityPanelSwitchListener(user))

            val setting = Utils.getAppSetting()
            showPriceMenuItem.visibility = if (setting.showHidePricesEnabled) View.VISIBLE else View.GONE
            showPriceMenuItem.switchView.isChecked = Utils.getUser().showPrice
            // The new value is written to the user before the delegate is told.
            showPriceMenuItem.switchView.setOnCheckedChangeListener { _, isChecked ->
                user.showPrice = isChecked
                delegate?.onSwitchChangedShowPrice(isChecked)
            }

            showBalanceMenuItem.visibility = if (Utils.isSalesPerson()) View.VISIBLE else View.GONE
            showBalanceMenuItem.switchView.isChecked = user.getShowBalance()
            showBalanceMenuItem.switchView.setOnCheckedChangeListener(ShowBalanceSwitchListener(user))

            hideCustomersSettingMenuItem.visibility = if (Utils.isSalesPerson()) View.VISIBLE else View.GONE
            // The switch is inverted: checked means customers are hidden. A user with
            // showCustomersAtSearch true sees it unchecked.
            hideCustomersSettingMenuItem.switchView.isChecked = !user.showCustomersAtSearch
            hideCustomersSettingMenuItem.switchView.setOnCheckedChangeListener(HideCustomersAtSearchSwitchListener(user))

            // Neither auto row gets a visibility setting here, so both keep their layout
            // visibility.
            autoSwitchItemsMenuItem.switchView.isChecked = user.autoSwitchItemViews
            autoSwitchItemsMenuItem.switchView.setOnCheckedChangeListener(AutoSwitchItemViewsSwitchListener(user))

            autoAddBasketMenuItem.switchView.isChecked = user.autoAddItemToBasket
            autoAddBasketMenuItem.switchView.setOnCheckedChangeListener(AutoAddItemToBasketSwitchListener(user))
        }
    }

    /**
     * Runs 100 ms later on the Handler's looper, which is the thread that made the call. The
     * MenuItemView whose id equals selectedMenuItemResId gets isActivated true and every other one
     * gets false. If no child has that id, every highlight is cleared.
     */
    private fun controlSelectionStates(selectedMenuItemResId: Int) {
        // mark only the selected menu item as activated, after a short delay
        Handler().postDelayed({
            leftMenuPanel.children.forEach {
                if (it is MenuItemView) {
                    it.isActivated = it.id == selectedMenuItemResId
                }
            }
        }, 100)
    }

    /**
     * When onClickListener is null, a click does nothing, and the highlight does not change
     * either. Otherwise the highlight update is scheduled first, and because it is delayed, it
     * applies after the action's synchronous work, such as presenting a fragment, has run.
     */
    private fun setInterceptedOnClickListener(
        menuItem: MenuItemView,
        onClickListener: ((View) -> Unit)?
    ) {
        menuItem.setOnClickListener { view ->
            onClickListener?.let {
                controlSelectionStates(view.id)
                it(view)
            }
        }
    }
}
