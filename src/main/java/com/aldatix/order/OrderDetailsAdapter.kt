/*
 * Binds a list of posted lines to a RecyclerView. Each row gets a sales-line or deposit layout,
 * chosen from its parent line number, and the order flag is passed to every row holder.
 */
package com.aldatix.order

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.models.PostedLine
import com.aldatix.shared.viewHolder.LineViewHolder

class OrderDetailsAdapter(val isOrder: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replacing the list redraws everything, and a null list shows zero rows.
     */
    var lines: List<PostedLine>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemViewType(position: Int): Int {
        lines?.get(position)?.let { line ->
            // Only lines with parent line number 0 are regular lines; all others are deposits
            return if (line.parentLineNo == 0) {
                LineViewHolder.ViewType.Line.value
            } else {
                LineViewHolder.ViewType.Deposit.value
            }
        }
        // Reached only when the list or the row at this position is null, and it returns
        // RecyclerView's default type.
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than Line, including the default one, inflates the deposit layout,
        // and both layouts use the same holder class.
        return if (viewType == LineViewHolder.ViewType.Line.value) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_salesline, parent, false)
            LineViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_line_deposit, parent, false)
            LineViewHolder(view)
        }
    }

    override fun getItemCount(): Int = lines?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val line = lines?.get(position)
        if (line != null) {
            if (holder is LineViewHolder) {
                holder.bind(line, isOrder)
            }
        }
    }
}
