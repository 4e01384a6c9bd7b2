package com.aldatix.payment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.models.PaymentLine
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter

class PaymentLinesAdapter(val items: List<PaymentLine>) :
    RecyclerView.Adapter<PaymentLinesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_payment_line, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val documentNoView: AppCompatTextView = itemView.findViewById(R.id.documentNoView)

        private val amountView: AppCompatTextView = itemView.findViewById(R.id.amountView)

        fun bind(line: PaymentLine) {
            documentNoView.text = line.documentNo
            amountView.text =
                "${Utils.getAppSetting().applicationCurrency} ${WHFormatter.stringFromNumber(line.amount, 0, 2)}"
        }
    }
}
