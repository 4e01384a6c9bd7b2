/*
 * Shows the lines of one posted document, passed in as a serialized header argument, and loads
 * them from the order or invoice endpoint according to the header's document type. The views are
 * looked up in onViewCreated and the adapter is built in onActivityCreated. reloadData runs on
 * every resume and on each pull-to-refresh, so it relies on both being set first. Results fill the
 * adapter and an item count, while errors go to a message view and an error dialog.
 */
package com.aldatix.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.AppLocalizations
import com.aldatix.models.PostedHeader
import com.aldatix.models.PostedHeaderDocumentType

class OrderDetailsFragment: BaseFragment() {
    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    companion object {
        const val Tag = "OrderDetailsFragment"

        @JvmStatic
        fun newInstance(header: PostedHeader): OrderDetailsFragment {
            var fragment = OrderDetailsFragment()
            val args = Bundle()
            args.putString("kFragmentTitle", AppLocalizations.get("OrderDetail"))
            args.putSerializable("header", header)
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var header: PostedHeader
    lateinit var messageTextView: AppCompatTextView
    lateinit var itemCountView: AppCompatTextView
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    lateinit var adapter: OrderDetailsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without the arguments that newInstance sets.
        header = (arguments!!.getSerializable("header") as PostedHeader)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        itemCountView = view.findViewById(R.id.itemCountView)
        messageTextView = view.findViewById(R.id.messageTextView)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        prepareRecyclerView()
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is cleared at once, and the progress dialog shown by reloadData
            // stands in for it while loading.
            swipeRefreshLayout.isRefreshing = false
            reloadData()
        }
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }

    private fun prepareRecyclerView() {
        // The order flag is fixed here from the header's type, and the adapter passes it to every
        // row.
        adapter = OrderDetailsAdapter(header.postedHeaderDocumentType == PostedHeaderDocumentType.TypeOrder)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    private fun reloadData() {
        dialogManager.showProgress()
        // Orders send only the customer and header ids, while other document types also send the
        // header type.
        if (header.postedHeaderDocumentType == PostedHeaderDocumentType.TypeOrder) {
            apiRequest.getOrderDetails(header.customerId, header.postedHeaderId) { lines, error ->
                if (error != null) {
                    // An error leaves the previous rows and item count in place and only shows the
                    // message.
                    messageTextView.text = error
                    messageTextView.visibility = View.VISIBLE
                    dialogManager.hide()
                    dialogManager.showErrorMessage(error)
                } else {
                    messageTextView.visibility = View.GONE
                    itemCountView.text = "${lines?.size} ${AppLocalizations.get("Items")}"
                    // Setting lines makes the adapter redraw every row.
                    adapter.lines = lines
                    dialogManager.hide()
                }
            }
        } else {
            // Handled the same way as the order branch; only the endpoint and its arguments
            // differ.
            apiRequest.getInvoiceDetails(header.customerId, header.postedHeaderId, header.type) { lines, error ->
                if (error != null) {
                    messageTextView.text = error
                    messageTextView.visibility = View.VISIBLE
                    dialogManager.hide()
                    dialogManager.showErrorMessage(error)
                } else {
                    messageTextView.visibility = View.GONE
                    itemCountView.text = "${lines?.size} ${AppLocalizations.get("Items")}"
                    adapter.lines = lines
                    dialogManager.hide()
                }
            }
        }
    }

    /**
     * Rebinds the rows from the list already held, without fetching it again.
     */
    override fun onReceivedBasketUpdated() {
        adapter.notifyDataSetChanged()
    }

    override val fragmentTag: String get() = Tag
}
