/*
 * Lists the current customer's posted invoices, either open or closed, under a header that sums
 * their gross and remaining amounts. newInstance stores the type in the arguments bundle, and
 * onCreate reads it back. The type and the customer id are then sent to getInvoices each time the
 * fragment starts or the user pulls to refresh. A successful result goes through
 * reloadAdapterData, which rebuilds the header totals and hands the list to the adapter. An error
 * hides the list and shows the message instead, while adapter callbacks open order details,
 * request an invoice email or open a PDF viewer.
 */
package com.aldatix.invoice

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
import com.aldatix.main.activity.MainActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.models.PostedHeader
import com.aldatix.order.OrderDetailsFragment
import com.aldatix.shared.activities.PdfViewerActivity
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.HeaderFilterLayout
import java.math.BigDecimal

class InvoicesFragment : BaseFragment(), InvoicesAdapter.Delegate {

    /**
     * The number in value is what getInvoices receives to choose which invoices come back.
     */
    enum class Type(val value: Int) {
        Open(1),
        Closed(2)
    }

    companion object {
        @Suppress("PrivatePropertyName")
        const val Tag = "InvoicesFragment"

        @JvmStatic
        fun newInstance(type: Type): InvoicesFragment {
            val fragment = InvoicesFragment()
            val arguments = Bundle().apply {
                // onCreate reads this back under the same "type" key, so the two keys must stay in
                // step.
                putSerializable("type", type)
                putString("kFragmentTitle", AppLocalizations.get(if (type == Type.Open) "Open" else "Closed"))
            }
            fragment.arguments = arguments
            return fragment
        }
    }

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var messageTextView: AppCompatTextView
    private lateinit var listHeaderLayout: HeaderFilterLayout

    private var type: Type = Type.Open

    private lateinit var adapter: InvoicesAdapter

    //region LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is to a non-null Type, so a fragment created without the "type" argument throws
        // here; instances should come from newInstance.
        type = arguments?.getSerializable("type") as Type
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_invoices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews(view)
        prepareRecyclerView()

        swipeRefreshLayout.setOnRefreshListener { fetchInvoices() }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so coming back to this fragment reloads the list, not only the
        // first time it appears.
        fetchInvoices()
    }
    //endregion

    private fun initializeViews(root: View) {
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
        recyclerView = root.findViewById(R.id.recyclerView)
        messageTextView = root.findViewById(R.id.messageTextView)
        listHeaderLayout = root.findViewById(R.id.listHeaderLayout)
        // The title stays blank until reloadAdapterData writes the totals.
        listHeaderLayout.titleText = ""
        listHeaderLayout.actionButton.visibility = View.GONE
    }

    private fun prepareRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = InvoicesAdapter()
        adapter.delegate = this
        recyclerView.adapter = adapter

        // Passing null makes the header show zero totals and leaves the list empty until the first
        // fetch returns.
        reloadAdapterData(null)
    }

    private fun fetchInvoices() {
        // The pull-to-refresh spinner stops at once, so the progress dialog is the only loading
        // indicator while the request runs.
        swipeRefreshLayout.isRefreshing = false
        dialogManager.showProgress()
        apiRequest.getInvoices(Utils.getCustomer().id, type.value) { invoices, errorMessage ->
            if (errorMessage != null) {
                messageTextView.text = errorMessage
                // The error text also replaces the totals in the header.
                listHeaderLayout.titleText = errorMessage
                swipeRefreshLayout.visibility = View.GONE
                messageTextView.visibility = View.VISIBLE
                dialogManager.hide()
            } else {
                reloadAdapterData(invoices)
                swipeRefreshLayout.visibility = View.VISIBLE
                messageTextView.visibility = View.GONE
                dialogManager.hide()
            }
        }
    }

    private fun reloadAdapterData(list: List<PostedHeader>?) {
        // Amounts are summed as BigDecimal and turned into Double only for display, and a null
        // list gives 0.0. For example, gross amounts 10.10 and 5.25 sum to 15.35.
        val totalAmount = list?.fold(BigDecimal.ZERO) { acc, item -> acc.add(item.grossAmount) }?.toDouble() ?: 0.0
        // The same fold is applied to remainingAmount, so the header shows two independent totals
        // over one list.
        val remainingAmount = list?.fold(BigDecimal.ZERO) { acc, item -> acc.add(item.remainingAmount) }?.toDouble() ?: 0.0

        listHeaderLayout.titleText = AppLocalizations.get("Total") + ": ${Utils.getMoney(totalAmount)}\n" + AppLocalizations.get("RemainingAmount") + ": ${Utils.getMoney(remainingAmount)}"
        // A null list is passed on as it is.
        adapter.invoices = list
    }

    //region InvoicesAdapterDelegate
    override fun onInvoiceSelcted(invoice: PostedHeader) {
        pushFragment(OrderDetailsFragment.newInstance(invoice))
    }

    override fun onSendMailButtonPressed(invoice: PostedHeader) {
        dialogManager.showProgress("")
        // The invoice's own customer id, header id and type are sent here, not the customer from
        // Utils.getCustomer.
        apiRequest.sendInvoiceMail(invoice.customerId, invoice.postedHeaderId, invoice.type) { message, error ->
            if (error != null) {
                dialogManager.hide()
                dialogManager.showErrorMessage(error)
            } else {
                dialogManager.hide()
                dialogManager.showMessage(AppLocalizations.get("Success"), message)
            }
        }
    }

    override fun onDownloadPdfButtonPressed(invoice: PostedHeader) {
        (activity as? MainActivity)?.let {
            PdfViewerActivity.startWith(invoice, it)
        }
    }
    //endregion

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ignore
    }

    override val fragmentTag: String get() {
        return Tag
    }

    override fun onReceivedBasketUpdated() {
        // This redraws from the list the adapter already holds and recomputes the header totals
        // without a new request.
        reloadAdapterData(adapter.invoices)
    }
}
