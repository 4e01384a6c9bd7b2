/*
 * Shows sent payments, either for the current customer or for a chosen date, and lets the user
 * open one or print its document. Resuming, pull-to-refresh and the date filter all call
 * getPaymentHistory, which asks PaymentsManager for headers by date or by customer id and assigns
 * the parsed list to paymentHeaders. The paymentHeaders setter then retitles the header and feeds
 * the adapter. Views must be bound in onViewCreated and the adapter built in onActivityCreated
 * before paymentHeaders is first assigned, because the setter touches both lateinit fields.
 */
package com.aldatix.payment.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.PaymentsManager
import com.aldatix.models.PaymentHeader
import com.aldatix.payment.adapter.CompletedPaymentsAdapter
import com.aldatix.shared.adapters.SimpleListAdapter
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.HeaderFilterLayout
import com.google.gson.JsonArray
import java.util.Date

class CompletedPaymentsFragment : BaseFragment() {
	companion object {
		const val Tag = "CompletedPaymentsFragment"
		@JvmStatic
		fun newInstance(): CompletedPaymentsFragment {
			val args = Bundle()
			args.putString("kFragmentTitle", AppLocalizations.get("SentPayments"))
			val fragment = CompletedPaymentsFragment()
			fragment.arguments = args
			return fragment
		}
	}
	
	val paymentsManager = PaymentsManager()
	
	var selectedDate: Date? = null
	/**
	 * Every assignment, including the clear at the start of a fetch, runs reloadData, so the
	 * header title and the list always follow the latest value.
	 */
	var paymentHeaders: List<PaymentHeader> = mutableListOf()
		set(value) {
			field = value
		reloadData()
	}
	
	lateinit var swipeRefreshLayout: SwipeRefreshLayout
	lateinit var paymentsRecyclerView: RecyclerView
	lateinit var adapter: CompletedPaymentsAdapter
	lateinit var listHeaderLayout: HeaderFilterLayout
	
	private fun reloadData() {
		// With a date, the title is the "All" label plus the date, such as "All 05-03-2024";
		// without one it shows the ActiveCustomer label.
		selectedDate?.let {
			listHeaderLayout.titleText = "${AppLocalizations.get("All")} ${WHFormatter.dateToString(it, "dd-MM-yyyy")}"
		} ?: run {
			listHeaderLayout.titleText = AppLocalizations.get("ActiveCustomer")
		}
		adapter.loadData(paymentHeaders)
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_completed_payments, container, false)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
		paymentsRecyclerView = view.findViewById(R.id.paymentsRecyclerView)
		listHeaderLayout = view.findViewById(R.id.listHeaderLayout)
		
		swipeRefreshLayout.setOnRefreshListener {
			// The swipe spinner is stopped at once, because progress is shown through
			// dialogManager instead.
			swipeRefreshLayout.isRefreshing = false
			getPaymentHistory()
		}
	}
	
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// The filter reads the current date through the lambda; a picked date is stored and
		// triggers a new fetch.
		listHeaderLayout.prepareForDateFilter(dialogManager, {selectedDate}) { date ->
			selectedDate = date
			getPaymentHistory()
		}
		prepareRecyclerView()
	}
	
	override val fragmentTag: String get() {
		return Tag
	}
	
	override fun onReceivedBasketUpdated() {
	
	}
	
	override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
	
	}
	
	override fun onResume() {
		super.onResume()
		getPaymentHistory()
	}
	
	override fun onDestroy() {
		super.onDestroy()
		// The manager is released only when the fragment is destroyed, not when its view is.
		paymentsManager.deInit()
	}
	
	private fun getPaymentHistory() {
		dialogManager.showProgress("GettingPayments")
		// Clearing first empties the visible list while the request runs, so on error the list
		// stays empty rather than stale.
		paymentHeaders = mutableListOf()
		selectedDate?.let {
			paymentsManager.getPaymentHistories(it) { response, errorMessage ->
				errorMessage?.let {
					dialogManager.hide()
					dialogManager.showErrorMessage(errorMessage)
				} ?: run {
					// The body must be a JSON array; any other body makes the cast throw.
					paymentHeaders = PaymentHeader.parseAsList(response.responseBody as JsonArray)
					dialogManager.hide()
				}
			}
		} ?: run {
			// With no date selected, the history is fetched for the customer returned by
			// Utils.getCustomer().
			paymentsManager.getPaymentHistoryFor(Utils.getCustomer().id) { response, errorMessage ->
				errorMessage?.let {
					dialogManager.hide()
					dialogManager.showErrorMessage(errorMessage)
				} ?: run {
					paymentHeaders = PaymentHeader.parseAsList(response.responseBody as JsonArray)
					dialogManager.hide()
				}
			}
		}
	}
	
	private fun getPaymentDocumentFor(paymentHeader: PaymentHeader, type: Int) {
		dialogManager.showProgress("")
		paymentsManager.getPaymentDocumentFromServerFor(paymentHeader.customerId, paymentHeader.id, type) { response, errorMessage ->
			errorMessage?.let {
				dialogManager.hide()
				dialogManager.showErrorMessage(errorMessage)
			} ?: run {
				// Type 0 renders the returned string as HTML on the print screen; type 1 hands it
				// to the Zebra printer selection.
				when(type) {
					0 -> {//  Html Based print out
						// A missing body is turned into an empty document.
						val doc = response.responseBody?.asString ?: ""
						paymentsManager.showPrinterScreenWithHtml(context, doc) { erroMessage ->
							dialogManager.hide()
							// The progress dialog is hidden before any print error is shown.
							erroMessage?.let {
								dialogManager.showErrorMessage(it)
							}
						}
					}
					1 -> {
						dialogManager.hide()
						paymentsManager.showZebraPrinterSelectionScreen(context, response.responseBody?.asString, null)
					}
				}
			}
		}
	}
	
	private fun prepareRecyclerView() {
		// The first callback opens the detail screen for the tapped header; the second picks a
		// print type.
		adapter = CompletedPaymentsAdapter({
			pushFragment(CompletedPaymentFragment.newInstance(it))
		}, {
			// Pick a print-out type: ask when several exist, otherwise use the only one or type 0
			val documentTypes = Utils.getAppSetting().paymentDocumentPrintOutTypes
			if (documentTypes.size > 1) {
				val content = LayoutInflater.from(context).inflate(R.layout.dialogbox_listdata, null)
				val listView = content.findViewById<ListView>(R.id.listView)
				val adapter = SimpleListAdapter(context, documentTypes)
				listView.adapter = adapter
				// Choosing a row closes the list dialog, then fetches the document with that
				// type's code.
				listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
					dialogManager.hide()
					// Codes are stored as strings, so a code that is not numeric makes toInt
					// throw.
					getPaymentDocumentFor(it, documentTypes[position].code.toInt())
				}
				dialogManager.show(content)
			} else if (documentTypes.size == 1) {
				getPaymentDocumentFor(it, documentTypes.first().code.toInt())
			} else {
				getPaymentDocumentFor(it, 0)
			}
		})
		paymentsRecyclerView.layoutManager = LinearLayoutManager(context)
		paymentsRecyclerView.adapter = adapter
	}
}
