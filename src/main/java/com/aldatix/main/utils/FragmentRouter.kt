/*
 * Places the main activity's screens into its fragment containers, with separate paths for tablets
 * and phones. On a tablet, fragments go straight into the left and right frames. On a phone, the
 * requested fragments are stored in phoneUIHolderFragments, and a single PhoneUIHolderFragment is
 * shown full screen instead. Every present method ends in presentFragment. Main presentations
 * first pop their slot's back-stack entries, while pushes add an entry that onBackPressed or
 * popFragment can remove.
 */
package com.aldatix.main.utils

import android.content.ContextWrapper
import androidx.fragment.app.FragmentManager
import com.aldatix.base.BaseFragment
import com.aldatix.basket.BasketFragment
import com.aldatix.campaign.CampaignsFragment
import com.aldatix.category.CategoriesFragment
import com.aldatix.invoice.InvoicesFragment
import com.aldatix.item.fragment.ItemsFragment
import com.aldatix.item.fragment.PurchasedItemsFragment
import com.aldatix.item.fragment.SearchFragment
import com.aldatix.main.activity.MainActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.order.ParkedOrdersFragment
import com.aldatix.order.SentOrdersFragment
import com.aldatix.payment.fragment.CompletedPaymentsFragment
import com.aldatix.payment.fragment.CreatePaymentFragment
import com.aldatix.shared.utils.Utils

// Mainactivity fragment işlemlerini yapan kısım
class FragmentRouter(val activity: MainActivity) : ContextWrapper(activity) {

    /**
     * closeDrawer is called at the start of every presentation, before the duplicate check, so the
     * drawer closes even when nothing new is shown.
     */
    interface Callback {
        fun closeDrawer()
    }

    @Volatile
    var callback: Callback? = null // Ekranları kapatıp açma işlemlerini yapan class

    /**
     * On phones, this list is refilled before each holder presentation, and checkFragmentAlive
     * searches it instead of the fragment manager.
     */
    val phoneUIHolderFragments: ArrayList<BaseFragment> = ArrayList() // Telefon'a ait fragmenlerin tutulduğu yer

    private val fragmentManager = activity.supportFragmentManager

    /**
     * isMain marks a root presentation that replaces the slot's history. Otherwise the fragment is
     * pushed on top of that history.
     */
    private fun presentFragment(fragment: BaseFragment, position: FragmentPosition, isMain: Boolean) {
        callback?.closeDrawer()

        // If a fragment with the same tag is already present, a main presentation is skipped. A
        // push is skipped only for basket or search; any other push goes ahead and adds a
        // duplicate.
        if (checkFragmentAlive(fragment)) {
            if (isMain) return
            if (fragment is BasketFragment || fragment is SearchFragment) return
        }

        // The position is stored only when the fragment already has an arguments Bundle; otherwise
        // nothing is recorded.
        fragment.arguments?.putSerializable("kFragmentPosition", position)

        val transaction = if (isMain) {
            // An inclusive pop by name removes that entry and everything above it. Because Full
            // and Left share "left", showing Full also removes Left pushes. The pop is queued, so
            // it runs before the replace queued after it.
            fragmentManager.popBackStack(position.backStackKey, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fragmentManager.beginTransaction()
                .replace(position.layoutId, fragment, fragment.fragmentTag)
        } else {
            // Tagging the entry with the slot's name lets a later inclusive pop by that name
            // remove it.
            fragmentManager.beginTransaction()
                .replace(position.layoutId, fragment, fragment.fragmentTag)
                .addToBackStack(position.backStackKey)
        }

        // commit() schedules the transaction and throws IllegalStateException if the activity has
        // already saved its state.
        transaction.commit()
    }

    /**
     * Matches by fragmentTag and returns true at the first match. On a tablet it searches
     * fragments attached to the activity; on a phone it searches the stored list. An empty source
     * returns false.
     */
    fun checkFragmentAlive(fragmentToBeInstantiate: BaseFragment): Boolean {
        val fragments = if (Utils.isTablet()) getFragments() else phoneUIHolderFragments
        fragments.forEach { fragment ->
            if (fragment.fragmentTag.contentEquals(fragmentToBeInstantiate.fragmentTag)) {
                return true
            }
        }
        return false
    }

    fun pushFragment(position: FragmentPosition, fragment: BaseFragment) = presentFragment(fragment, position, false)

    /**
     * The position is ignored; the top entry of the whole back stack is popped, whichever slot it
     * belongs to.
     */
    fun popFragment(position: FragmentPosition) = fragmentManager.popBackStack()

    /**
     * Fragments that are not BaseFragment are dropped.
     */
    fun getFragments(): List<BaseFragment> {
        val list = arrayListOf<BaseFragment>()

        list.addAll(fragmentManager.fragments.mapNotNull { it as? BaseFragment })

        return list
    }

    /**
     * On a tablet, both slot histories are cleared and the fragment itself fills the Full slot. On
     * a phone, the list becomes just this fragment and is shown through an untitled holder.
     */
    fun prepareToShowFullFragment(fragment: BaseFragment) {
        val presented = if (Utils.isTablet()) {
            popToRoot()
            fragment
        } else {
            phoneUIHolderFragments.clear()
            phoneUIHolderFragments.add(fragment)

            PhoneUIHolderFragment.newInstance(null)
        }

        presentFragment(presented, FragmentPosition.Full, true)
    }

    /**
     * A null argument skips its slot. On a tablet that frame keeps its current content; on a phone
     * the list gets one element instead of two, in start-then-end order.
     */
    fun prepareToShowFragments(
        title: String?,
        fragmentStart: BaseFragment?,
        fragmentEnd: BaseFragment?
    ) {
        if (Utils.isTablet()) {
            fragmentStart?.let { presentFragment(it, FragmentPosition.Left, true) }
            fragmentEnd?.let { presentFragment(it, FragmentPosition.Right, true) }
        } else {
            phoneUIHolderFragments.clear()
            fragmentStart?.let { phoneUIHolderFragments.add(it) }
            fragmentEnd?.let { phoneUIHolderFragments.add(it) }

            presentFragment(PhoneUIHolderFragment.newInstance(title), FragmentPosition.Full, true)
        }
    }

    /**
     * The cast is checked only against BaseFragment at runtime, so asking for the wrong subtype
     * fails later, where the result is used. On a phone, the search runs inside the holder's child
     * fragment manager.
     */
    fun <T : BaseFragment> findFragmentByTag(tag: String): T? {
        return if (Utils.isTablet()) {
            fragmentManager.findFragmentByTag(tag) as? T
        } else {
            (fragmentManager.findFragmentByTag("PhoneUIHolderFragment")
                ?.childFragmentManager?.findFragmentByTag(tag) as? T)
        }
    }

    /**
     * Also clears Full entries, since Full uses the "left" name.
     */
    fun popToRoot() {
        fragmentManager.popBackStack(FragmentPosition.Left.backStackKey, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager.popBackStack(FragmentPosition.Right.backStackKey, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * A push goes to the right frame on a tablet and to full screen on a phone, and is skipped if
     * a basket is already present. Otherwise a tablet shows categories beside the basket, and a
     * phone shows the basket alone.
     */
    fun presentBasket(addToFragmentStack: Boolean) {
        if (addToFragmentStack) {
            val position = if (Utils.isTablet()) FragmentPosition.Right else FragmentPosition.Full

            pushFragment(position, fragment = BasketFragment.newInstance())
        } else {
            prepareToShowFragments(
                null,
                if (Utils.isTablet()) CategoriesFragment.newInstance(true, null) else null,
                BasketFragment.newInstance()
            )
        }
    }

    /**
     * A tablet pairs categories with the basket on the right; a phone shows categories alone.
     */
    fun presentCategories() {
        prepareToShowFragments(
            null,
            CategoriesFragment.newInstance(true, null),
            if (Utils.isTablet()) BasketFragment.newInstance() else null
        )
    }

    /**
     * On a phone, search is pushed into the left frame under "left", so presenting Full or calling
     * popToRoot removes it.
     */
    fun presentSearch() {
        if (Utils.isTablet()) {
            prepareToShowFragments(null, SearchFragment.newInstance(), BasketFragment.newInstance())
        } else {
            pushFragment(FragmentPosition.Left, SearchFragment.newInstance())
        }
    }

    /**
     * Follows the same tablet and phone split as presentCategories.
     */
    fun presentFavorites() {
        prepareToShowFragments(
            null,
            ItemsFragment.newInstanceForFavoriteItems(),
            if (Utils.isTablet()) BasketFragment.newInstance() else null
        )
    }

    fun presentPurchasedItems() {
        prepareToShowFragments(
            null,
            PurchasedItemsFragment.newInstance(),
            if (Utils.isTablet()) BasketFragment.newInstance() else null
        )
    }

    /**
     * The localized title reaches only the phone holder; on a tablet it is ignored.
     */
    fun presentInvoices() {
        prepareToShowFragments(
            AppLocalizations.get("Invoices"),
            InvoicesFragment.newInstance(InvoicesFragment.Type.Open),
            InvoicesFragment.newInstance(InvoicesFragment.Type.Closed)
        )
    }

    fun presentOrders() {
        prepareToShowFragments(
            AppLocalizations.get("Orders"),
            SentOrdersFragment.newInstance(),
            ParkedOrdersFragment.newInstance()
        )
    }

    fun presentPayments() {
        prepareToShowFragments(
            AppLocalizations.get("SentPayments"),
            CreatePaymentFragment.newInstance(),
            CompletedPaymentsFragment.newInstance()
        )
    }

    fun presentCampaigns() {
        prepareToShowFullFragment(CampaignsFragment.newInstance())
    }

    /**
     * Returns false when the back stack is empty, so the caller can handle the back press itself.
     */
    fun onBackPressed(): Boolean {
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            return true
        }
        return false
    }

    fun removeAll() {
    }
}
