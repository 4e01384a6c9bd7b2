package com.aldatix.payment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.managers.AppLocalizations
import com.aldatix.models.PostedHeader
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import java.math.BigDecimal

/**
 * Open invoices with an amount field each; the amounts to pay are kept in [selectedPayments] by invoice id.
 */
class OpenPaymentInvoicesAdapter(
    private val selectedPayments: HashMap<String, BigDecimal>,
    private val onChanged: () -> Unit,
    private val onError: (String) -> Unit
) : RecyclerView.Adapter<OpenPaymentInvoicesAdapter.ViewHolder>() {

    private var headers: List<PostedHeader> = ArrayList()

    fun loadData(headers: List<PostedHeader>) {
        this.headers = headers
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_payment_open_invoice, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return headers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val invoice = headers[position]
        holder.bind(invoice, selectedPayments[invoice.postedHeaderId])

        holder.amountEditText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) setAmount(invoice, view as EditText)
            false
        }
        holder.amountEditText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) setAmount(invoice, view as EditText)
        }
    }

    // An amount must be a number of the invoice's sign, at most its remaining amount; empty or 0 clears it.
    private fun setAmount(invoice: PostedHeader, editText: EditText) {
        val id = invoice.postedHeaderId
        val text = editText.text.toString().trim().replace(',', '.')
        val amount = if (text.isEmpty()) BigDecimal.ZERO else text.toBigDecimalOrNull()
        val current = selectedPayments[id] ?: BigDecimal.ZERO

        val error = when {
            amount == null -> AppLocalizations.get("PleaseEnterAmount")
            amount.signum() != 0 && (amount.signum() != invoice.remainingAmount.signum()
                    || amount.abs() > invoice.remainingAmount.abs()) ->
                AppLocalizations.get("AmountCannotBeGreaterThanRemainingAmount")
            else -> null
        }
        if (error != null) {
            editText.setText(amountText(current))
            onError(error)
            return
        }
        if (amount!!.compareTo(current) == 0) return

        if (amount.signum() == 0) selectedPayments.remove(id) else selectedPayments[id] = amount
        onChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val documentNoView: AppCompatTextView = itemView.findViewById(R.id.documentNoView)

        private val documentDateView: AppCompatTextView = itemView.findViewById(R.id.documentDateView)

        private val remainingAmountView: AppCompatTextView = itemView.findViewById(R.id.remainingAmountView)

        private val totalAmountView: AppCompatTextView = itemView.findViewById(R.id.totalAmountView)

        val amountEditText: EditText = itemView.findViewById(R.id.paymentAmountEditText)

        fun bind(invoice: PostedHeader, amount: BigDecimal?) {
            documentNoView.text = invoice.postedHeaderId
            documentDateView.text = WHFormatter.dateToString(invoice.date, "dd MM yyyy")
            remainingAmountView.text = Utils.getMoney(invoice.remainingAmount.toDouble())
            totalAmountView.text = Utils.getMoney(invoice.grossAmount.toDouble())
            amountEditText.hint = invoice.remainingAmount.toPlainString()
            amountEditText.setText(amountText(amount))
        }
    }
}

private fun amountText(amount: BigDecimal?): String =
    if (amount == null || amount.signum() == 0) "" else amount.toPlainString()
