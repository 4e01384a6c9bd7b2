/*
 * Shows the current user's parked orders and lets the user resume one into the basket. The adapter
 * is created in onViewCreated, which runs before onStart. It is filled in onStart and again
 * whenever a basket update arrives. Pressing a row's button enters onClickChangeParkState, which
 * rejects orders of missing or deleted customers and may ask for confirmation when the order's
 * customer is the selected one and is blocked. validateCustomer then either hands off to a
 * customer switch or resumes the order through BasketManager and opens the basket.
 */
package com.aldatix.order

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.main.activity.CustomerSelectionActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.BasketManager
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.shared.utils.KotlinUtils
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.HeaderFilterLayout

class ParkedOrdersFragment : BaseFragment(), ParkedOrdersAdapter.Delegate {
    lateinit var adapter: ParkedOrdersAdapter
    lateinit var listHeaderLayout: HeaderFilterLayout
    lateinit var listView: ListView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_orders_parked, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listHeaderLayout = view.findViewById(R.id.listHeaderLayout)
        // The header's action button is hidden; here the header only carries the count title.
        listHeaderLayout.actionButton.visibility = View.GONE
        listView = view.findViewById(R.id.listView)
        prepareListView()
    }

    override fun onStart() {
        super.onStart()
        reloadData()
    }

    private fun reloadData() {
        // Sales staff see orders of any customer, matched by user only, minus those of deleted
        // customers; other users see only orders for the currently selected customer.
        if (Utils.isSalesPerson()) {

            // Null ids become an empty string, as do null customer ids on headers below, so a
            // header with no customer id is dropped whenever some deleted customer has no id.
            val deletedCustomerIDs =
                    realm.where(Customer::class.java)
                            .equalTo("isDeleted", true)
                            .findAll().map { it.id ?: "" }

            val headerQuery = realm.where(SalesHeader::class.java)

            // Copied into a mutable list so headers can be dropped from the displayed set without
            // touching stored data.
            val headers = headerQuery
                    .equalTo("status", SalesHeader.Status.Parked.value)
                    .equalTo("userId", Utils.getUser().id)
                    .findAll().toMutableList()

            // Iterates over a snapshot copy because removing from the list being iterated would
            // throw a ConcurrentModificationException.
            for (header in headers.toList()) {
                val headerCustomerId = header.customerId ?: ""
                if (deletedCustomerIDs.contains(headerCustomerId)) {
                    headers.remove(header)
                }
            }

            adapter.loadData(headers)

            // The title counts the filtered list: 5 parked orders with 2 for deleted customers
            // gives "3 " followed by the localized ParkedOrders text.
            val title = headers.size.toString() + " " + AppLocalizations.get("ParkedOrders")
            listHeaderLayout.titleText = title
        } else {
            val headers =
                    realm.where(SalesHeader::class.java)
                            .equalTo("status", SalesHeader.Status.Parked.value)
                            .equalTo("customerId", Utils.getCustomer().id)
                            .equalTo("userId", Utils.getUser().id)
                            .findAll()
            adapter.loadData(headers)
            val title = headers.size.toString() + " " + AppLocalizations.get("ParkedOrders")
            listHeaderLayout.titleText = title
        }
    }

    private fun prepareListView() {
        adapter = ParkedOrdersAdapter(context, realm)
        adapter.delegate = this
        listView.adapter = adapter
    }

    /**
     * The customer is checked first, so an order for an unknown or deleted customer never reaches
     * the basket.
     */
    override fun onClickChangeParkState(salesHeader: SalesHeader?) {
        if (salesHeader == null) return
        val customer = Customer.getCustomer(realm, salesHeader.customerId)
        if (customer == null || customer.isDeleted) {
            dialogManager.showErrorMessage(AppLocalizations.get("CustomerInactive"))
            return
        }

        val currentCustomer: Customer? = Utils.getCustomer()
        // Block warnings apply only when the order belongs to the already selected customer;
        // orders for another customer go straight to validateCustomer.
        if (currentCustomer != null && currentCustomer.id != null && currentCustomer.id!!.contentEquals(salesHeader.customerId ?: "")) {

            var message: String? = null
            // blockStatus 1 and 2 each get a confirm dialog whose OK continues and whose Cancel
            // does nothing; any other value continues without asking.
            if (customer.blockStatus == 1) {
                message = AppLocalizations.get("CustomerIsBlockedToShipAreYouSure")
            } else if (customer.blockStatus == 2) {
                message = AppLocalizations.get("CustomerIsBlockedToInvoiceAreYouSure")
            }

            if (message != null) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                        .setMessage(message)
                        .setPositiveButton(AppLocalizations.get("OK")) { _, _ ->
                            validateCustomer(salesHeader)
                        }
                        .setNegativeButton(AppLocalizations.get("Cancel"), null)
                        .show()
            } else {
                validateCustomer(salesHeader)
            }
        } else {
            validateCustomer(salesHeader)
        }
    }

    private fun validateCustomer(salesHeader: SalesHeader) {
        val currentCustomer: Customer?

        //sales person
        if (Utils.isSalesPerson()) {
            // current customer
            currentCustomer = Utils.getCustomer()
            // True when no customer is selected, the selected one has no id, or its id differs
            // from the order's customer id.
            val isOtherCustomer = currentCustomer == null || currentCustomer.id == null || !currentCustomer.id!!.contentEquals(salesHeader.customerId)

            if (isOtherCustomer) {
                // Without an attached context or an order customer id, the press is ignored
                // silently.
                val context = context ?: return
                val customerId = salesHeader.customerId
                if (customerId == null) {
                    return
                }
                // The listener passed here resumes the order and starts CustomerSelectionActivity
                // for the order's customer; the order is resumed only if that listener is invoked.
                KotlinUtils.controlSelectedCustomer(context, realm, customerId, DialogInterface.OnClickListener { dialog, which ->
                    changeBasketParkStatus(salesHeader)
                    CustomerSelectionActivity.startForContinueOrder(activity, customerId)
                }, null)
            } else {
                // Same customer: the order is resumed and the basket shown directly.
                changeBasketParkStatus(salesHeader)
                val fragmentRouter = activityFragmentRouter
                fragmentRouter?.presentBasket(false)
            }
        } else {
            // Non-sales users always resume directly, as their list holds only the selected
            // customer's orders.
            changeBasketParkStatus(salesHeader)
            val fragmentRouter = activityFragmentRouter
            fragmentRouter?.presentBasket(false)
        }
    }

    private fun changeBasketParkStatus(salesHeader: SalesHeader) {
        BasketManager.continueOrder(salesHeader)
    }

    /**
     * Rebuilds the list and the count title from Realm whenever the basket reports an update.
     */
    override fun onReceivedBasketUpdated() {
        reloadData()
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override val fragmentTag: String
        get() = Tag

    companion object {

        const val Tag = "ParkedOrdersFragment"

        /**
         * The localized title is stored in the arguments under kFragmentTitle at creation time, so
         * a later language change does not alter it.
         */
        @JvmStatic fun newInstance(): ParkedOrdersFragment {
            val fragment = ParkedOrdersFragment()
            val bundle = Bundle()
            bundle.putString("kFragmentTitle", AppLocalizations.get("ParkedOrders"))
            fragment.arguments = bundle
            return fragment
        }
    }
}
