/*
 * Binds a list of parked sales headers to list rows, each showing totals, a title, a comment and a
 * button that hands the header to a delegate. The owner pushes rows in through loadData. getView
 * recalculates each header's amounts inside a transaction on the application Realm before reading
 * them. Customer lookups for the title use the Realm passed to the constructor. Row widgets are
 * looked up once per inflated view and cached in a ViewHolder kept in the view's tag, so recycled
 * rows skip findViewById.
 */
package com.aldatix.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.managers.AppLocalizations
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.shared.utils.useInTransaction
import com.aldatix.shared.utils.Utils

import io.realm.Realm
import io.realm.RealmResults

class ParkedOrdersAdapter(private val context: Context?, private val realm: Realm) : BaseAdapter() {
    /**
     * Stays null until loadData first receives a non-null list; getCount reports 0 in that state.
     */
    private var parkedOrders: List<SalesHeader>? = null

    /**
     * Implemented by the hosting screen to act when a row's button is pressed.
     */
    interface Delegate {
        fun onClickChangeParkState(header: SalesHeader?)
    }

    var delegate: Delegate? = null

    /**
     * Fetched from the application on every access, unlike the constructor's realm; here it is
     * used only for the amount recalculation transaction.
     */
    private val realmInstance: Realm
        get() = EdafApplication.getRealmInstance()


    /**
     * A null argument keeps the previous list, but the list view is still told to redraw.
     */
    fun loadData(parkedOrders: List<SalesHeader>?) {
        if (parkedOrders != null) {
            this.parkedOrders = parkedOrders
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return parkedOrders?.size ?: 0
    }

    /**
     * Throws if called before any list was loaded, because the null result is force-unwrapped.
     */
    override fun getItem(i: Int): SalesHeader {
        val parkedOrders = parkedOrders
        return (if (parkedOrders != null) {
            parkedOrders[i]
        } else null)!!
    }

    /**
     * The position doubles as the id, so an id follows the row slot rather than a particular
     * header.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.listitem_orders_parked, null)

            holder.txtComment = view.findViewById(R.id.txtComment)
            holder.txtBottomNoTax = view.findViewById(R.id.txtBottomNoTax)
            holder.txtBottomTax = view.findViewById(R.id.txtBottomTax)
            holder.txtBottomTotal = view.findViewById(R.id.txtBottomTotal)
            holder.txtOrderTitle = view.findViewById(R.id.txtOrderTitle)
            holder.changeParkStateButton = view.findViewById(R.id.changeParkStateButton)

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val salesHeader = getItem(position)
        // calculateAmounts runs inside a Realm transaction before amount, vatAmount and
        // grossAmount are read, so the totals shown come from this fresh calculation.
        useInTransaction(realmInstance) { salesHeader.calculateAmounts() }
        holder.txtBottomNoTax!!.text = Utils.getMoney(salesHeader.amount)
        holder.txtBottomTax!!.text = Utils.getMoney(salesHeader.vatAmount)
        holder.txtBottomTotal!!.text = Utils.getMoney(salesHeader.grossAmount)


        holder.changeParkStateButton!!.text = AppLocalizations.get("Continue")

        var title: String

        // Sales staff get a three-line title of customer name, an address line and the order date;
        // other users see only the date.
        if (Utils.isSalesPerson()) {
            val customer = realm.where(Customer::class.java).equalTo("id", salesHeader.customerId).findFirst()

            var customerInfo = String.format(
                    "%s %s %s",
                    customer!!.address, customer.postCode, customer.city)

            // A non-empty ship-to code swaps in the matching ship-to address; if no entry has that
            // code, the customer's own address stays.
            if (salesHeader.shipToAddressCode != null && !salesHeader.shipToAddressCode!!.isEmpty()) {
                val shipToAddress =
                        customer.shipToAdresses.where().equalTo("code", salesHeader.shipToAddressCode).findFirst()
                if (shipToAddress != null) {
                    customerInfo = String.format(
                            "%s %s %s",
                            shipToAddress.address, shipToAddress.postCode, shipToAddress.city)
                }
            }

            title = customer.name + "\n" + customerInfo + "\n" + Utils.orderDateFormat.format(salesHeader.date)
        } else {
            title = Utils.orderDateFormat.format(salesHeader.date)
        }
        holder.txtOrderTitle!!.text = title
        holder.txtComment!!.text = salesHeader.comment

        // Set on every bind so a recycled row's button reports the header now shown, not the one
        // the row was first built for.
        holder.changeParkStateButton!!.setOnClickListener {
            if (delegate != null) {
                delegate!!.onClickChangeParkState(salesHeader)
            }
        }
        return view
    }

    private inner class ViewHolder {
        var txtComment: TextView? = null
        var txtBottomNoTax: TextView? = null
        var txtBottomTax: TextView? = null
        var txtBottomTotal: TextView? = null
        var txtOrderTitle: TextView? = null
        var changeParkStateButton: Button? = null
    }
}
