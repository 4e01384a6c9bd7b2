/*
 * Lets the user pick the delivery address for the basket's order and returns the choice to the
 * calling activity. startFor launches this screen with a purpose flag. onCreate reads the flag and
 * builds the list from the basket's sales header and its customer. The save button returns the
 * chosen address code together with the same flag. The list shows the customer's main address
 * under one header, then any ship-to addresses under a second header. The current ship-to address
 * is preselected when it is found; otherwise the main address is.
 */
package com.aldatix.basket.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.BasketManager
import com.aldatix.models.Address
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter
import com.aldatix.shared.utils.Utils
import com.google.android.material.button.MaterialButton

class ShipmentAddressSelectionActivity : BaseActivity() {

    companion object {
        /**
         * These purpose flags travel as the "which" extra and come back unchanged in the result,
         * so the caller knows which flow to continue.
         */
        const val ForSendingOrder = 0
        const val ForParkingOrder = 1

        @JvmStatic
        fun startFor(which: Int, activity: Activity) {
            val showMe = Intent(activity, ShipmentAddressSelectionActivity::class.java)
            showMe.putExtra("which", which)
            activity.startActivityForResult(showMe, Utils.REQUEST_CODE_FOR_SHIPMENT_ADDRESS_SELECTION)
        }
    }

    /**
     * Takes ForSendingOrder's value when the extra is missing.
     */
    var presentedFor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_template_for_selections)

        presentedFor = intent.getIntExtra("which", 0)

        // prepareUI must run first because it assigns addressListView, which prepareRecyclerView
        // then configures. prepareRecyclerView in turn creates the adapter that the save button
        // reads.
        prepareUI()
        prepareRecyclerView()
    }

    lateinit var addressListView: RecyclerView
    lateinit var addressListAdapter: RecyclerViewSelectionAdapter
    lateinit var saveButton: MaterialButton

    fun prepareUI() {
        addressListView = findViewById(R.id.recyclerView)
        saveButton = findViewById(R.id.saveButton)
        saveButton.text = AppLocalizations.get("Save")
        saveButton.isAllCaps = false

        saveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val result = Intent()

                // Only Address rows carry a code. When the main address row is selected, the cast
                // yields null and the result holds no address code.
                result.putExtra("addressCode", (addressListAdapter.selectedRowData as? Address)?.code)
                result.putExtra("which", presentedFor)

                setResult(RESULT_OK, result)
                finish()
            }
        })

    }

    private fun prepareAdapterDataSet(salesHeader: SalesHeader): List<RecyclerViewSelectionAdapter.Section> {
        val customer = Customer.getCustomer(realm, salesHeader.customerId)
        var finalList = mutableListOf<RecyclerViewSelectionAdapter.Section>()

        // Headquarted address
        finalList.add(object : RecyclerViewSelectionAdapter.SectionHeader {
            override val header: String get() {
                return AppLocalizations.get("Address")
            }
        })

        finalList.add(object : RecyclerViewSelectionAdapter.SectionData {
            override val title: String get() {
                // The title is built from the customer each time it is read, not once when the
                // list is made.
                return String.format("%s %s %s", customer!!.address, customer!!.postCode, customer!!.city)
            }

            override val overLine: String get() {
                return "-"
            }
        })

        // Shipping addresses
        customer?.shipToAdresses?.let {
            finalList.add(object : RecyclerViewSelectionAdapter.SectionHeader {
                override val header: String get() {
                    return AppLocalizations.get("ShipmentAdresses")
                }
            })

            // Ship-to addresses are added directly as rows, so Address itself serves as a list
            // entry. This is what lets the preselection search below find them by type.
            finalList.addAll(it)
        }
        return finalList
    }

    fun prepareRecyclerView() {
        val salesHeader = BasketManager.salesHeader
        val context = this
        addressListView.layoutManager = LinearLayoutManager(context)

        // Preselect the current ship-to address, otherwise the customer's main address.
        val finalList = prepareAdapterDataSet(salesHeader)
        // Only Address rows can match. For example, when no ship-to code equals the header's, the
        // fallback index one points at the main address row, because index zero is its header.
        val selected = finalList.find { section ->
            if (section is Address) {
                section.code?.contentEquals(salesHeader.shipToAddressCode ?: "") ?: false
            }
            else {
                false
            }
        } ?: finalList[1]

        addressListAdapter = RecyclerViewSelectionAdapter(finalList, selected as? RecyclerViewSelectionAdapter.SectionData)

        addressListView.adapter = addressListAdapter
        addressListView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    override fun clickBack(view: View) {
        finish()
    }

}
