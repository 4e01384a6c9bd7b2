/*
 * Shows a flat list of header and data sections in one row layout and marks one data row as
 * selected. Every position is looked up in a filtered list that is rebuilt on each call. Rows
 * toggle which child views are visible. A tap on a data row stores it as selectedRowData and
 * redraws the whole list.
 */
package com.aldatix.shared.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.aldatix.R

class RecyclerViewSelectionAdapter(val listSections: List<Section>, var selectedRowData: SectionData?) : RecyclerView.Adapter<RecyclerViewSelectionAdapter.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType. Header rows get 1 and every other kept section
     * gets 0.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_HEADER = 1

    interface Section

    interface SectionHeader : Section {
        val header: String?
    }

    interface SectionData : Section {
        val overLine: String
        val title: String
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_table_selection, parent, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Positions index the filtered list, not listSections. For [header null, A, header "X",
        // B], position 1 is header "X".
        val section = shownSections()[position]

        /**
         * Check and set header
         */
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            val header = (section as SectionHeader).header
            // A null header can't reach this point, because shownSections drops it, so the
            // empty-string fallback is not expected to apply.
            viewHolder.prepareForHeader(header ?: "")
        }
        /**
         * it is a data item
         */
        else {
            section as SectionData

            viewHolder.prepareForItemWith(section)

            // The match uses equals, so a different object that equals the selected data also
            // shows the indicator.
            if (selectedRowData==section) {
                viewHolder.selectionIndicator.visibility = View.VISIBLE
            }
            else
            {
                // INVISIBLE rather than GONE keeps the indicator's space, so unselected rows stay
                // aligned. Setting it on every bind also clears a recycled row's old mark.
                viewHolder.selectionIndicator.visibility = View.INVISIBLE
            }

            viewHolder.itemView.setOnClickListener {
                selectedRowData = section
                // Rebinding every row is what hides the indicator on the row that was selected
                // before.
                notifyDataSetChanged()
            }
        }
    }


    override fun getItemCount(): Int {
        return shownSections().size
    }

    // the sections shown: a header without text is left out
    private fun shownSections() = listSections.filter {  if ((it as? SectionHeader)?.header !=null || it is SectionData ) { true} else { false}  }

    /**
     * This must use the same filtered list as onBindViewHolder, or the types and the bound
     * sections would not line up.
     */
    override fun getItemViewType(position: Int): Int {
        return if (shownSections()[position] is SectionHeader) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val header: TextView = itemView.findViewById(R.id.headerView)
        private val itemContainer: LinearLayout = itemView.findViewById(R.id.itemContainer)
        private val overLineView: AppCompatTextView = itemView.findViewById(R.id.overLineView)
        private val titleView: AppCompatTextView = itemView.findViewById(R.id.titleView)
        var selectionIndicator: AppCompatImageView = itemView.findViewById(R.id.selectionIndicatorView)

        /**
         * Both row kinds share one recycled layout, so each prepare method sets both the header
         * and the item container visibility.
         */
        fun prepareForHeader (text: String) {
            header.text = text

            itemContainer.visibility= View.GONE
            header.visibility = View.VISIBLE
        }

        fun prepareForItemWith(data: SectionData) {
            header.visibility = View.GONE
            itemContainer.visibility= View.VISIBLE

            overLineView.text = data.overLine
            titleView.text = data.title
        }
    }

}
