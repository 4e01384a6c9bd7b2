/*
 * Shows the basket's sales lines in a list, reading them live from BasketManager instead of
 * keeping its own copy. Rows whose parent line number is zero get the full sales-line layout, and
 * all other rows get the deposit layout. Only full lines get click handlers. These handlers pass
 * note editing, deletion and row taps to a Delegate set by the host. Saving a note restyles the
 * notes view at once and then refreshes the whole list.
 */
package com.aldatix.basket

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.aldatix.R
import com.aldatix.managers.BasketManager
import com.aldatix.models.SalesLine
import com.aldatix.shared.viewHolder.LineViewHolder
import com.aldatix.shared.views.TextEntryView
import com.google.android.material.button.MaterialButton

import io.realm.RealmList

class SalesLinesAdapter : RecyclerView.Adapter<LineViewHolder>() {

    /**
     * The host screen implements these callbacks. The adapter never deletes lines or opens screens
     * itself; it only reports which line was acted on.
     */
    interface Delegate {
        fun onDeletePressed(salesLine: SalesLine)
        fun onLinePressed(salesLine: SalesLine)
        fun showSalesLineNote(note: String?, positiveButtonTitle: String?, negativeButtonHandler: TextEntryView.INegativeButton?, positiveButtonHandler: TextEntryView.IPositiveButton?)
    }

    var delegate: Delegate? = null

    /**
     * Each access goes back to BasketManager, so the count and positions follow the current basket
     * as long as a notify call follows each change.
     */
    private val salesLines: RealmList<SalesLine> get() = BasketManager.salesLines

    override fun getItemViewType(position: Int): Int {
        val salesLine = salesLines[position]
        return if (null != salesLine && salesLine.parentLineNo == 0) {
            LineViewHolder.ViewType.Line.value
        }
        else {
            LineViewHolder.ViewType.Deposit.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        if (viewType == LineViewHolder.ViewType.Line.value) {
            return LineViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.listitem_salesline, parent, false)
            )
        }

        return LineViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_line_deposit, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return salesLines.size
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        // A null entry at this position is left unbound, so the recycled holder keeps whatever it
        // showed last.
        salesLines[position]?.let { salesLine ->
            holder.bind(salesLine)

            // Listeners are set again on every bind so that each closure captures the line now at
            // this position, not the one the recycled holder showed before.
            if (holder.itemViewType == LineViewHolder.ViewType.Line.value && holder.notesView != null && holder.removeItemButton != null) {
                holder.notesView.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        delegate?.showSalesLineNote(salesLine.note, null, null, object : TextEntryView.IPositiveButton {
                            override fun onClickPositiveButton(
                                materialButton: MaterialButton,
                                text: String?
                            ) {
                                // The note is stored first and the styling is chosen from the
                                // line's note afterwards, so the view shows what BasketManager
                                // kept rather than the raw text entered.
                                BasketManager.setNote(text, salesLine)

                                if (null != salesLine.note && salesLine.note!!.isNotEmpty()) {
                                    holder.notesView.text = salesLine.note
                                    holder.notesView.setTextColor(Color.BLACK)
                                    holder.notesView.typeface = Typeface.DEFAULT
                                }
                                else {
                                    // A missing or empty note shows italic placeholder text from
                                    // the view's tag, in the dark colour.
                                    holder.notesView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
                                    holder.notesView.setTextColor(holder.notesView.resources.getColor(R.color.colorDark))
                                    holder.notesView.setTranslationFromTag()
                                }

                                // Rebinds every row, which also re-attaches all listeners with
                                // fresh closures.
                                notifyDataSetChanged()
                            }
                        })
                    }
                })

                holder.removeItemButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Detaching first keeps a second tap from reporting the same line again
                        // before the delete takes effect. The next bind restores the listener.
                        holder.removeItemButton.setOnClickListener(null)
                        delegate?.onDeletePressed(salesLine)
                    }
                })

                // Should be default area for click.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        delegate?.onLinePressed(salesLine)
                    }
                })
            }

        }
    }

}
