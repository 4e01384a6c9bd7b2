/*
 * Shows the current customer's open invoices, lets the user enter a payment amount per invoice,
 * keeps a running invoice count and total, and sends the payment to the server. onResume loads
 * invoices through PaymentsManager when needed, and assigning headers redraws the totals and the
 * list. The adapter writes into the same selectedPayments map that the totals, validation and
 * payment building read. Sending goes through a non-empty check, validatePayment, a confirmation
 * dialog, a choice of print-out type, then preparePaymentHeader and the manager call.
 */
package com.aldatix.payment.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.PaymentsManager
import com.aldatix.models.PaymentHeader
import com.aldatix.models.PaymentLine
import com.aldatix.models.PostedHeader
import com.aldatix.payment.adapter.OpenPaymentInvoicesAdapter
import com.aldatix.shared.adapters.SimpleListAdapter
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.HeaderInfoActionLayout
import com.google.gson.JsonArray
import java.math.BigDecimal
import java.util.Calendar

class CreatePaymentFragment : BaseFragment() {
    // ui objects
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var paymentsRecyclerView: RecyclerView
    lateinit var totalInvoicesCountView: AppCompatTextView
    lateinit var totalAmountView: AppCompatTextView
    lateinit var sendButton: AppCompatImageButton

    lateinit var adapter: OpenPaymentInvoicesAdapter

    val paymentsManager = PaymentsManager()
    // view model
    var headers: List<PostedHeader> = ArrayList()
        set(value) {
            field = value
            // Every assignment redraws the totals and the list, so the views and adapter must
            // already be set up before headers is assigned.
            reloadRecyclerViewData(value)
        }

    /**
     * Maps an invoice id, matched against postedHeaderId when sending, to the amount entered. The
     * same instance is passed to the adapter, which fills it.
     */
    var selectedPayments = HashMap<String, BigDecimal>()

    companion object {
        @JvmStatic
        fun newInstance() =
            CreatePaymentFragment().apply {
                val bundle = Bundle()
                // The fragment title is stored in the arguments bundle under this key, localized
                // at creation time.
                bundle.putString("kFragmentTitle", AppLocalizations.get("Open"))
                arguments = bundle
            }

        const val Tag = "CreatePaymentFragment"
    }

    override val fragmentTag: String get() {
        return Tag
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Find views
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        paymentsRecyclerView = view.findViewById(R.id.paymentsRecyclerView)
        view.findViewById<HeaderInfoActionLayout>(R.id.listHeaderLayout).apply {
            totalInvoicesCountView = titleTextView
            totalAmountView = subtitleTextView
            sendButton = actionButton
            sendButton.setImageResource(R.drawable.ic_send)
        }

        // setup listeners
        swipeRefreshLayout.setOnRefreshListener {
            // The pull spinner is cleared at once, and the progress dialog shown by
            // getOpenInvoices covers the load instead.
            swipeRefreshLayout.isRefreshing = false
            getOpenInvoices()
        }
        sendButton.setOnClickListener { view ->
            if( selectedPayments.keys.isEmpty()) {
                return@setOnClickListener
            }
            // A non-null result is the error text to show, and sending stops there.
            validatePayment()?.also { errorMessage ->
                dialogManager.showErrorMessage( errorMessage )
                return@setOnClickListener
            }
            AlertDialog.Builder(view.context)
                .setMessage( AppLocalizations.get("AreYouSureToSendPayment"))
                .setPositiveButton( AppLocalizations.get("OK") ) { _, _ ->
                    dialogManager.showProgress()
                    sendPaymentToServer()
                }
                .setNegativeButton( AppLocalizations.get("Cancel") , null).show()
        }

        prepareRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Refetches when nothing is cached or when the cached invoices belong to another customer;
        // a missing customer compares as an empty id. Otherwise it only redraws, because
        // selections may have changed while the fragment was away.
        if (headers.isEmpty() || !headers[0].customerId.contentEquals( Utils.getCustomer()?.id ?: "" ) ) {
            getOpenInvoices()
        } else {
            reloadRecyclerViewData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the manager together with the fragment.
        paymentsManager.deInit()
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onReceivedBasketUpdated() {}

    private fun prepareRecyclerView() {
        // The first callback redraws totals and list after the adapter changes an amount. The
        // second shows errors the adapter reports.
        adapter = OpenPaymentInvoicesAdapter(selectedPayments, {
            reloadRecyclerViewData()
        }, { errorMessage: String ->
            dialogManager.showErrorMessage( errorMessage )
        })
        paymentsRecyclerView.layoutManager = LinearLayoutManager(context)
        paymentsRecyclerView.adapter = adapter
    }

    internal fun getOpenInvoices() {
        dialogManager.showProgress()
        // Clearing first empties the list through the setter while the request is running, so
        // stale invoices are not shown.
        headers = ArrayList()
        val customerId = Utils.getCustomer().id
        paymentsManager.getOpenInvoices(customerId) { response, errorMessage ->
            errorMessage?.also {
                dialogManager.hide()
                dialogManager.showErrorMessage(it)
                // On error, headers stays empty.
                return@getOpenInvoices
            }
            // The body is cast to a JsonArray. A null parse result becomes an empty list, which
            // still triggers a redraw.
            val result = PostedHeader.parseAsList( response.responseBody as JsonArray)
            headers = result ?: ArrayList()
            dialogManager.hide()
        }
    }

    private fun reloadRecyclerViewData(headers: List<PostedHeader> = this.headers) {
        // Placeholders remain only if the computation below throws.
        totalInvoicesCountView.text = " - "
        totalAmountView.text = " - "
        var totalInvoices = 0
        var totalAmount = BigDecimal(0)
        for( invoiceId in selectedPayments.keys) {
            val amount = selectedPayments[invoiceId]
            // Null and zero amounts are not counted. For example, {A: 10, B: 0, C: -2.5} gives 2
            // invoices and a total of 7.5.
            if( amount != null && 0 != amount.compareTo( BigDecimal(0) ) ) {
                totalInvoices++
                totalAmount += amount
            }
        }
        totalInvoicesCountView.text =  String.format("%d %s", totalInvoices, AppLocalizations.get("Invoices") )
        val currency = Utils.getAppSetting().applicationCurrency
        val formattedAmount = WHFormatter.stringFromNumber(totalAmount, 0, 2)
        totalAmountView.text = String.format("%s %s %s", AppLocalizations.get("Total"), currency, formattedAmount)
        // Receives the list passed in, which is the value just stored when called from the setter.
        adapter.loadData(headers)
    }

    private fun getPostedHeaderWithId(id: String): PostedHeader? {
        for (header in headers) {
            // Linear search that returns the first match.
            if (header.postedHeaderId.contentEquals(id)) {
                return header
            }
        }
        return null
    }

    private fun preparePaymentHeader(): PaymentHeader {
        val paymentHeader = PaymentHeader()
        val lines = ArrayList<PaymentLine>()
        for( invoiceId in selectedPayments.keys) {
            val amount = selectedPayments[invoiceId]
            // Zero and null amounts produce no payment line.
            if( amount == null || 0 == amount.compareTo(BigDecimal(0))) {
                continue
            }
            // An id with no matching loaded invoice is dropped without notice.
            getPostedHeaderWithId(invoiceId)?.also { postedHeader ->
                val paymentLine = PaymentLine(
                    postedHeader.type, postedHeader.postedHeaderId, amount
                )
                lines.add(paymentLine)
            }
        }
        paymentHeader.paymentLines = lines
        // Stamped with the device's current time when sending.
        paymentHeader.date = Calendar.getInstance().time
        return paymentHeader
    }

    /**
     * The chosen print-out type goes both to the server call and to the callback, which can use it
     * for printing afterwards.
     */
    private fun sendPaymentToServer(withType: Int) {
        dialogManager.showProgress("")
        val customerId = Utils.getCustomer().id
        paymentsManager.sendPaymentToServer(
            customerId,
            preparePaymentHeader(),
            withType,
            PaymentSentCallback(this, withType)
        )
    }

    internal fun sendPaymentToServer() {
        val paymentDocumentPrintOutTypes = Utils.getAppSetting().paymentDocumentPrintOutTypes
        // With several print-out types, a list is shown and tapping an entry sends with that
        // entry's code parsed as an Int. With one type its code is used, and with none the type is
        // 0.
        if (paymentDocumentPrintOutTypes.size > 1) {
            // ask user to select one
            val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialogbox_listdata, null)
            val listView = dialogView.findViewById<ListView>(R.id.listView)
            val adapter =
                SimpleListAdapter(context, paymentDocumentPrintOutTypes)
            listView.adapter = adapter
            listView.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                val selectedPrintOut =
                    paymentDocumentPrintOutTypes[position]
                val withType = selectedPrintOut.code.toInt()
                sendPaymentToServer(withType)
            }
            dialogManager.show(dialogView)
        } else {
            sendPaymentToServer(paymentDocumentPrintOutTypes.firstOrNull()?.code?.toInt() ?: 0)
        }
    }

    internal fun showPrintScreenFor(document: String?, type: Int, completion: ((String?) -> Unit)) {
        // Type 0 shows an HTML print screen, with an empty string for a null document. Type 1
        // opens Zebra printer selection. Any other type does nothing and never calls completion.
        if (type == 0) {
            paymentsManager.showPrinterScreenWithHtml(context, document ?: "", completion)
        } else if (type == 1) {
            paymentsManager.showZebraPrinterSelectionScreen(context, document, completion)
        }
    }

    /**
     * Unlike the totals row, this sums every non-null amount, including negatives. For example,
     * {A: 10, B: -15} sums to -5 and returns the error, while {A: 10, B: -4} sums to 6 and passes.
     */
    internal fun validatePayment(): String? {
        var totalAmount = BigDecimal(0)
        for( invoiceId in selectedPayments.keys) {
            val amount = selectedPayments[invoiceId]
            if( amount != null) {
                totalAmount += amount
            }
        }
        // A result greater than -1 means the total is zero or more, so a zero total is accepted.
        if( totalAmount.compareTo(BigDecimal(0)) > -1 ) {
            return null
        }
        return AppLocalizations.get("TotalAmountCanNotBeNegative")
    }
}
