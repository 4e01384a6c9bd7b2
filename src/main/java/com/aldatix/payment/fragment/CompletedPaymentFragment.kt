/*
 * Shows a completed payment: the header passed in through the arguments supplies a title with its
 * date and id, a subtitle with the sum of its line amounts in the app currency, and a list of its
 * payment lines. The header's action button asks the server for a payment document of a print-out
 * type taken from app settings. The result goes to an HTML printer screen or to a Zebra printer
 * selection. The fragment should be made through newInstance, because onCreate reads the header
 * from the arguments and every later step uses it.
 */
package com.aldatix.payment.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.PaymentsManager
import com.aldatix.models.ListData
import com.aldatix.models.PaymentHeader
import com.aldatix.models.PaymentLine
import com.aldatix.payment.adapter.PaymentLinesAdapter
import com.aldatix.shared.adapters.SimpleListAdapter
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.HeaderInfoActionLayout
import java.math.BigDecimal

class CompletedPaymentFragment : BaseFragment() {

    lateinit var header: PaymentHeader
    /**
     * This manager is created with the fragment and released in onDestroy through deInit.
     */
    val paymentsManager = PaymentsManager()
    lateinit var paymentsRecyclerView: RecyclerView
    lateinit var adapter: PaymentLinesAdapter
    lateinit var listHeaderLayout: HeaderInfoActionLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // If the arguments hold no "header", the cast of null throws. If there are no
            // arguments at all, header stays uninitialized and the first access to it throws.
            header = it.getSerializable("header") as PaymentHeader
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_completed_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        paymentsRecyclerView = view.findViewById(R.id.paymentsRecyclerView)
        listHeaderLayout = view.findViewById(R.id.listHeaderLayout)

        listHeaderLayout.actionButton.setOnClickListener {
            val settings = Utils.getAppSetting()
            val printOutTypes: ArrayList<ListData> = settings.getPaymentDocumentPrintOutTypes()
            // More than one type opens a picker dialog, exactly one type is used directly, and no
            // types fall back to type 0. Each code is parsed as an Int, so a non-numeric code
            // throws NumberFormatException.
            if (printOutTypes.size > 1) {
                // Show dialog to select print out type.
                val view: View = LayoutInflater.from(context).inflate(R.layout.dialogbox_listdata, null)
                val listView = view.findViewById<ListView>(R.id.listView)

                val adapter = SimpleListAdapter(context, printOutTypes)
                listView.adapter = adapter
                listView.setOnItemClickListener { _, _, position, _ ->
                    dialogManager.hide()
                    getPaymentDocumentFor(header, Integer.parseInt(printOutTypes[position].code))
                }

                dialogManager.show(view)
            } else if (printOutTypes.size == 1) {
                getPaymentDocumentFor(header, Integer.parseInt(printOutTypes.first().code))
            } else {
                getPaymentDocumentFor(header, 0)
            }
        }

        prepareRecyclerView()
        prepareInfoLayout()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        paymentsManager.deInit()
    }

    override val fragmentTag: String get() {
        return Tag
    }

    override fun onReceivedBasketUpdated() {
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    private fun prepareInfoLayout() {
        val titleTextView: AppCompatTextView = listHeaderLayout.titleTextView
        titleTextView.text = "${WHFormatter.dateToString(header.date, "dd-MM-yyyy HH:mm")} / ${header.id}"

        // The amounts are summed as BigDecimal. For example, lines of 10.50 and 4.25 give 14.75,
        // and a header with no lines gives 0.
        var collectedAmount: BigDecimal = BigDecimal(0)
        header.paymentLines.forEach {
            collectedAmount = collectedAmount.add(it.amount)
        }

        listHeaderLayout.subtitleTextView.text = "${Utils.getAppSetting().applicationCurrency} ${WHFormatter.stringFromNumber(collectedAmount, 0, 2)}"
    }

    private fun prepareRecyclerView() {

        val items: List<PaymentLine> = header.paymentLines

        adapter = PaymentLinesAdapter(items = items)

        paymentsRecyclerView.layoutManager = LinearLayoutManager(context)
        paymentsRecyclerView.adapter = adapter
    }

    internal fun getPaymentDocumentFor(paymentHeader: PaymentHeader, type: Int) {

        // The progress dialog stays up until the callback hides it. On the type 0 path it is
        // hidden only once the printer screen reports back.
        dialogManager.showProgress("")
        paymentsManager.getPaymentDocumentFromServerFor(paymentHeader.customerId, paymentHeader.id, type) { response, errorMessage ->

            if (errorMessage != null) {
                dialogManager.hide()
                dialogManager.showErrorMessage(errorMessage)
                return@getPaymentDocumentFromServerFor
            }

            // Type 0 treats the body as HTML, with an empty string when there is no body. Type 1
            // passes the body, which may be null, to the Zebra printer selection.
            if (type == 0) {

                paymentsManager.showPrinterScreenWithHtml(context, response.responseBody?.asString ?: "") {
                    dialogManager.hide()
                    if (it != null) {
                        dialogManager.showErrorMessage(it)
                    }
                }
            }
            else if (type == 1) {
                dialogManager.hide()
                paymentsManager.showZebraPrinterSelectionScreen(context, response.responseBody?.asString, null)
            }
        }
    }

    companion object {
        const val Tag = "CompletedPaymentFragment"

        @JvmStatic
        fun newInstance(header: PaymentHeader): CompletedPaymentFragment {
            return CompletedPaymentFragment().apply {
                arguments = Bundle().apply {
                    // Besides the header, a localized title is stored under "kFragmentTitle". This
                    // fragment does not read that key itself.
                    putString("kFragmentTitle", AppLocalizations.get("Payment"))
                    putSerializable("header", header)
                }
            }
        }
    }
}
