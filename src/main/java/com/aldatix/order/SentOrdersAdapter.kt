/*
 * Shows a list of posted order headers in a RecyclerView, one row per order, and passes taps to a
 * delegate. Assigning orders replaces the whole list and redraws every row, and a null list gives
 * zero rows. Each row shows the localized status, description, date, address and amounts. Amounts
 * appear only when the current user may see prices.
 */
package com.aldatix.order

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.managers.AppLocalizations
import com.aldatix.models.PostedHeader
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.utils.safe

class SentOrdersAdapter: RecyclerView.Adapter<SentOrdersAdapter.ViewHolder>() {

    /**
     * Any assignment, null included, triggers a full redraw. getItemCount turns null into zero
     * rows, so nothing is bound until a list arrives.
     */
    var orders: List<PostedHeader>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var delegate: Delegate? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.listitem_orders, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return orders?.count() ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click listener is set again on every bind. A recycled row then reports the order it
        // currently shows, not the one it was first created for.
        orders?.get(position)?.let { order ->
            holder.bind(order)
            holder.itemView.setOnClickListener {
                delegate?.onSelectedOrder(order)
            }
        }
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val orderStatusView: AppCompatTextView = itemView.findViewById(R.id.orderStatusView)
        val orderNoView: AppCompatTextView = itemView.findViewById(R.id.orderNoView)
        val orderDateView: AppCompatTextView = itemView.findViewById(R.id.orderDateView)
        val netAmountView: AppCompatTextView = itemView.findViewById(R.id.netAmountView)
        val grossAmountView: AppCompatTextView = itemView.findViewById(R.id.grossAmountView)
        val addressView: AppCompatTextView = itemView.findViewById(R.id.addressView)

        @SuppressLint("SetTextI18n")
        fun bind(order: PostedHeader) {

            orderStatusView.text = AppLocalizations.get(order.statusDescriptionKey)
            orderNoView.text = order.headerDescription
            orderDateView.text = WHFormatter.dateToString(order.date, "dd/MM/yyy")
            // The second argument is order.address, or an empty string when that is null.
            addressView.text = safe(order.shipToAddress, order.address ?: "")

            // The price flag is read when each row is bound. A change to it only shows after a
            // rebind, such as the fragment's notifyDataSetChanged. Without permission, both
            // amounts show a dash.
            if (Utils.getUser().showPrices) {
                netAmountView.text = Utils.getMoney(order.amount.toDouble())
                grossAmountView.text = Utils.getMoney(order.grossAmount.toDouble())
            } else {
                netAmountView.text = "-"
                grossAmountView.text = "-"
            }
        }
    }

    /**
     * The implementer receives the order behind the tapped row. SentOrdersFragment uses it to open
     * the details screen.
     */
    interface Delegate {
        fun onSelectedOrder(order: PostedHeader)
    }

}
