/*
 * Feeds a RecyclerView with posted invoices, one row per PostedHeader. Assigning the invoices list
 * refreshes every row. Each bind shows either a send-mail button or a download-PDF button,
 * depending on the app setting, and wires that button and the info area to the Delegate.
 * ViewHolder.bind fills in the document number, date, remaining and gross amounts, and a progress
 * bar for the paid share.
 */
package com.aldatix.invoice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.models.PostedHeader
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import java.math.BigDecimal
import java.math.RoundingMode

class InvoicesAdapter : RecyclerView.Adapter<InvoicesAdapter.ViewHolder>() {

    /**
     * Every assignment redraws the whole list. A null list yields zero rows.
     */
    var invoices: List<PostedHeader>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var delegate: Delegate? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_invoices_v2, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return invoices?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (invoices != null) {
            val item = invoices!![position]
            if (item != null) {
                // The setting is read on each bind, so a change shows on rows only when they are
                // next bound. Exactly one of the two buttons is visible per row.
                if (Utils.getAppSetting().getMailInvoiceEnabled()) {
                    holder.sendInvoiceMailButton.visibility = View.VISIBLE
                    holder.downloadPdfButton.visibility = View.GONE

                    // Listeners are reassigned on every bind because holders are recycled, and
                    // each closure captures the invoice for this position. A null delegate means
                    // the click is ignored.
                    holder.sendInvoiceMailButton.setOnClickListener {
                        if (delegate != null) delegate!!.onSendMailButtonPressed(item)
                    }
                } else {
                    holder.sendInvoiceMailButton.visibility = View.GONE
                    holder.downloadPdfButton.visibility = View.VISIBLE

                    holder.downloadPdfButton.setOnClickListener {
                        if (delegate != null) delegate!!.onDownloadPdfButtonPressed(item)
                    }
                }

                holder.infoLayout.setOnClickListener {
                    if (delegate != null) delegate!!.onInvoiceSelcted(item)
                }

                holder.bind(item)
            }
        }
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val sendInvoiceMailButton: AppCompatImageView = itemView.findViewById(R.id.sendInvoiceMailButton)

        val downloadPdfButton: AppCompatImageView = itemView.findViewById(R.id.downloadPdfButton)

        val infoLayout: LinearLayout = itemView.findViewById(R.id.infoLayout)

        private val documentNoView: AppCompatTextView = itemView.findViewById(R.id.documentNoView)

        private val documentDateView: AppCompatTextView = itemView.findViewById(R.id.documentDateView)

        private val remainingAmountView: AppCompatTextView = itemView.findViewById(R.id.remainingAmountView)

        private val totalAmountView: AppCompatTextView = itemView.findViewById(R.id.totalAmountView)

        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        fun bind(invoice: PostedHeader) {
            documentNoView.text = invoice.postedHeaderId
            remainingAmountView.text = Utils.getMoney(invoice.remainingAmount.toDouble())
            // Shows the paid percentage as 100 minus remaining×100/gross, rounded HALF_EVEN at the
            // dividend's scale. For example, remaining 25.00 of gross 100.00 gives 2500.00/100.00
            // = 25.00, so progress is 75. A zero gross shows 100.
            progressBar.progress = if (invoice.grossAmount.signum() == 0) 100 else 100 - invoice.remainingAmount!!.multiply(BigDecimal(100))
                .divide(invoice.grossAmount, RoundingMode.HALF_EVEN).toInt()
            totalAmountView.text = Utils.getMoney(invoice.grossAmount.toDouble())

            // Formats the date as day, month and year separated by spaces.
            documentDateView.text = WHFormatter.dateToString(invoice.date, "dd MM yyyy")
        }
    }

    /**
     * Implemented by the host to handle the three row actions, each given the invoice of the
     * tapped row.
     */
    interface Delegate {

        fun onInvoiceSelcted(invoice: PostedHeader)

        fun onDownloadPdfButtonPressed(invoice: PostedHeader)

        fun onSendMailButtonPressed(invoice: PostedHeader)
    }
}
