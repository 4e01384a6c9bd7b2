package com.aldatix.shared.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.aldatix.models.ListData

/** Lists the names of ListData rows (one text line each). */
class SimpleListAdapter(private val context: Context?, private val list: ArrayList<ListData>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): ListData = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context ?: parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = list[position].name
        return view
    }
}
