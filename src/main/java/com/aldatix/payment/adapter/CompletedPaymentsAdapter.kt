/*
 * Shows payment headers in a RecyclerView, one row per header, holding the headers in its own
 * list. Rows show the id, customer, date and the sum of the payment line amounts, with the app
 * currency before it. loadData must be called to fill or replace the rows. Tapping a row or its
 * print button passes that row's header to the matching callback given to the constructor.
 */
package com.aldatix.payment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.models.PaymentHeader
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import java.math.BigDecimal

class CompletedPaymentsAdapter(
    val onHeaderSelection: (item: PaymentHeader) -> Unit,
    val onPrintButtonPressed: (item: PaymentHeader) -> Unit
) :
    RecyclerView.Adapter<CompletedPaymentsAdapter.ViewHolder>() {

    /**
     * Owned by the adapter. It is refilled only through loadData, so callers' lists are never
     * kept.
     */
    private var paymentHeaderList: ArrayList<PaymentHeader> = arrayListOf()

    /**
     * Replaces all rows, sorted by id from highest to lowest. Null leaves the list empty. Ids 3, 7
     * and 5 show as 7, 5, 3.
     */
    fun loadData(paymentHeaderList: List<PaymentHeader>?) {
        this.paymentHeaderList.clear()
        if (paymentHeaderList != null)
            this.paymentHeaderList.addAll(paymentHeaderList.sortedByDescending { it.id })
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_payment_completed, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return paymentHeaderList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val paymentHeader = paymentHeaderList[position]

        holder.bind(paymentHeader)

        // Listeners are set again on each bind, so a recycled holder reports the header now at its
        // position, not the one it showed before.
        holder.itemView.setOnClickListener {
            onHeaderSelection(paymentHeader)
        }

        holder.printButton.setOnClickListener {
            onPrintButtonPressed(paymentHeader)
        }
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val paymentIdView = itemView.findViewById<AppCompatTextView>(R.id.titleTextView)
        val paymentDateView = itemView.findViewById<AppCompatTextView>(R.id.paymentDateView)
        val customerNoView = itemView.findViewById<AppCompatTextView>(R.id.customerNoView)
        val totalAmountView = itemView.findViewById<AppCompatTextView>(R.id.subtitleTextView)
        val printButton: AppCompatImageButton = itemView.findViewById(R.id.actionButton)

        fun bind(header: PaymentHeader) {

            paymentIdView.text = header.id.toString()
            customerNoView.text = header.customerId
            paymentDateView.text = WHFormatter.dateToString(header.date, "dd-MM-yyyy HH:mm")

            // Adds every line amount with BigDecimal, so there is no rounding before formatting.
            // For example, 10.50 + 4.25 gives 14.75. A header with no lines shows 0.
            var total = BigDecimal(0)
            for (line in header.paymentLines)
                total = total.add(line.amount)
            // The currency comes from the app settings read on every bind, followed by a space and
            // the formatted total.
            totalAmountView.text =
                "${Utils.getAppSetting().applicationCurrency} ${WHFormatter.stringFromNumber(total, 0, 2)}"
        }
    }
}
