/*
 * Shows the sent-orders screen, listing orders either for a chosen date or for the active
 * customer. onViewCreated looks up the views, and onActivityCreated then wires the date filter,
 * pull-to-refresh and the list before the first fetch. The lateinit fields must be set before
 * fetchOrders runs. Each fetch shows progress, and the shared callback then fills the adapter or
 * shows the error and clears the list. Tapping a row pushes the details fragment for that order.
 */
package com.aldatix.order

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.AppLocalizations
import com.aldatix.models.PostedHeader
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.HeaderFilterLayout
import java.util.ArrayList
import java.util.Date

@SuppressLint("NotifyDataSetChanged")
class SentOrdersFragment : BaseFragment(), SentOrdersAdapter.Delegate {



    companion object {
        const val Tag = "SentOrdersFragment"
        @JvmStatic fun newInstance(): SentOrdersFragment {
            return SentOrdersFragment().apply {
                arguments = Bundle().apply {
                    // The title is localized once, when the instance is created, and passed under
                    // the "kFragmentTitle" argument.
                    putString("kFragmentTitle", AppLocalizations.get("SentOrders"))
                }
            }
        }
    }

    lateinit var listHeaderLayout: HeaderFilterLayout
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private val adapter = SentOrdersAdapter()

    /**
     * Null means no date filter, so fetchOrders loads the active customer's orders instead.
     */
    private var selectedDate: Date? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_orders_sent, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listHeaderLayout = view.findViewById(R.id.listHeaderLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The filter reads the current date through the first lambda. When a date is picked, the
        // second lambda stores it and refetches at once.
        listHeaderLayout.prepareForDateFilter(
            dialogManager,
            { selectedDate },
            { selectedDate = it; fetchOrders() })

        swipeRefreshLayout.setOnRefreshListener {
            fetchOrders()
        }

        prepareRecyclerView()

        fetchOrders()
    }

    private fun prepareRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        adapter.delegate = this
    }

    private fun fetchOrders() {
        dialogManager.showProgress()
        // The pull-to-refresh spinner is cleared straight away, because the progress dialog shows
        // loading instead.
        swipeRefreshLayout.isRefreshing = false
        // Both requests share this callback. On error the list becomes empty, so orders from an
        // earlier filter do not stay on screen under the new title.
        val callback = { orders: List<PostedHeader>?, error: String? ->
            if (error != null) {
                dialogManager.hide()
                dialogManager.showErrorMessage(error)
                adapter.orders = ArrayList()
            } else {
                adapter.orders = orders
                dialogManager.hide()
            }
        }
        // With a date filter, orders of that date; otherwise those of the active customer
        selectedDate?.let {
            // The title becomes the localized "All" followed by the date in day-month-year form
            // with dashes.
            listHeaderLayout.titleText = (
                "${AppLocalizations.get("All")} ${WHFormatter.dateToString(selectedDate, "dd-MM-yyyy")}"
            )
            apiRequest.getOrdersByDate(it, callback)
        } ?: run {
            listHeaderLayout.titleText = AppLocalizations.get("ActiveCustomer")
            // With no date filter, the fetch is keyed by the current customer's id.
            apiRequest.getOrdersByCustomer(Utils.getCustomer().id, callback)
        }
    }

    override fun onSelectedOrder(order: PostedHeader) {
        pushFragment(OrderDetailsFragment.newInstance(order))
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * A basket update only redraws the rows from the orders already loaded, with no new request.
     */
    override fun onReceivedBasketUpdated() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns the companion Tag.
     */
    override val fragmentTag: String get() = Tag
}
