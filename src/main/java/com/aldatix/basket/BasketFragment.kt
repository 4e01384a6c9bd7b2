package com.aldatix.basket

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.basket.activity.SalesLineDetailActivity
import com.aldatix.basket.activity.ShipmentAddressSelectionActivity
import com.aldatix.basket.activity.SignatureActivity
import com.aldatix.basket.activity.UserCodeSelectionActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.BasketManager
import com.aldatix.managers.BasketManagerCompletion
import com.aldatix.managers.PaymentsManager
import com.aldatix.models.SalesLine
import com.aldatix.shared.dialogs.BarcodeScannerDialog
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.EditComment
import com.aldatix.shared.views.HeaderInfoActionLayout
import com.aldatix.shared.views.TextEntryView
import java.util.Calendar

class BasketFragment : BaseFragment(), SalesLinesAdapter.Delegate, BarcodeScannerDialog.Callback {
    lateinit var listHeaderLayout: HeaderInfoActionLayout
    lateinit var recyclerView: RecyclerView
    lateinit var messageTextView: TextView
    lateinit var amountView: TextView
    lateinit var vatAmountView: TextView
    lateinit var grossAmountView: TextView
    lateinit var profitView: TextView
    lateinit var commentEditText: EditComment
    lateinit var documentTypeButton: Button
    lateinit var requestedShipmentDateButton: Button
    lateinit var dailyPrioritySwitch: CompoundButton
    lateinit var directShipmentSwitch: CompoundButton
    lateinit var showroomButton: Button
    lateinit var mergeLinesButton: Button
    lateinit var emptyBasketButton: Button
    lateinit var parkOrderButton: Button
    lateinit var sendOrderButton: Button

    val adapter = SalesLinesAdapter()

    // Sales document types (1 = order, the default of a new header)
    private val documentTypes: List<Pair<Int, String>>
        get() = listOf(1 to "Order", 2 to "Invoice") +
                if (Utils.getAppSetting().salesCreditMemoAllowed == true) listOf(3 to "CreditMemo") else listOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_basket, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listHeaderLayout = view.findViewById(R.id.listHeaderLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        messageTextView = view.findViewById(R.id.messageTextView)
        amountView = view.findViewById(R.id.basketAmountView)
        vatAmountView = view.findViewById(R.id.basketVatAmountView)
        grossAmountView = view.findViewById(R.id.basketGrossAmountView)
        profitView = view.findViewById(R.id.basketProfitView)
        commentEditText = view.findViewById(R.id.commentEditText)
        documentTypeButton = view.findViewById(R.id.documentTypeButton)
        requestedShipmentDateButton = view.findViewById(R.id.requestedShipmentDateButton)
        dailyPrioritySwitch = view.findViewById(R.id.dailyPrioritySwitch)
        directShipmentSwitch = view.findViewById(R.id.directShipmentSwitch)
        showroomButton = view.findViewById(R.id.showroomButton)
        mergeLinesButton = view.findViewById(R.id.mergeLinesButton)
        emptyBasketButton = view.findViewById(R.id.emptyBasketButton)
        parkOrderButton = view.findViewById(R.id.parkOrderButton)
        sendOrderButton = view.findViewById(R.id.sendOrderButton)

        messageTextView.text = AppLocalizations.get("BasketIsEmpty")
        commentEditText.hint = AppLocalizations.get("Comment")
        dailyPrioritySwitch.text = AppLocalizations.get("DailyPriority")
        directShipmentSwitch.text = AppLocalizations.get("DirectShipment")
        mergeLinesButton.text = AppLocalizations.get("MergeLines")
        emptyBasketButton.text = AppLocalizations.get("EmptyBasket")
        parkOrderButton.text = AppLocalizations.get("ParkOrder")
        sendOrderButton.text = AppLocalizations.get("SendOrder")

        adapter.delegate = this
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        commentEditText.doAfterTextChanged { BasketManager.setCommentOfActiveSalesHeader(it?.toString()) }
        listHeaderLayout.actionButton.setOnClickListener { printOrder() }
        documentTypeButton.setOnClickListener { selectDocumentType() }
        requestedShipmentDateButton.setOnClickListener { selectRequestedShipmentDate() }
        dailyPrioritySwitch.setOnCheckedChangeListener { _, checked -> BasketManager.setDailyPriorityOfActiveSalesHeader(if (checked) 1 else 0) }
        directShipmentSwitch.setOnCheckedChangeListener { _, checked -> BasketManager.setDirectShipmentOfActiveSalesHeader(checked) }
        showroomButton.setOnClickListener { presentBarcodeScannerForShowroom(this) }
        mergeLinesButton.setOnClickListener { BasketManager.mergeLinesWithSameItems() }
        emptyBasketButton.setOnClickListener {
            AlertDialog.Builder(context)
                    .setMessage(AppLocalizations.get("AreYouSureToEmptyBasket"))
                    .setPositiveButton(AppLocalizations.get("OK")) { _, _ -> BasketManager.removeAllItemsFromBasket() }
                    .setNegativeButton(AppLocalizations.get("Cancel"), null)
                    .show()
        }
        parkOrderButton.setOnClickListener {
            ShipmentAddressSelectionActivity.startFor(ShipmentAddressSelectionActivity.ForParkingOrder, requireActivity())
        }
        sendOrderButton.setOnClickListener {
            val error = BasketManager.validateSalesHeader()
            if (error != null) {
                dialogManager.showErrorMessage(error)
            } else {
                ShipmentAddressSelectionActivity.startFor(ShipmentAddressSelectionActivity.ForSendingOrder, requireActivity())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }

    private fun View.showIf(show: Boolean) {
        visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun reloadData() {
        val header = BasketManager.salesHeader
        val setting = Utils.getAppSetting()
        adapter.notifyDataSetChanged()
        messageTextView.showIf(BasketManager.itemCountInBasket == 0)

        listHeaderLayout.titleTextView.text = "${BasketManager.itemCountInBasket} ${AppLocalizations.get("Items")}"
        listHeaderLayout.subtitleTextView.text = "${BasketManager.totalQuantityOfBasket} ${AppLocalizations.get("Piece")}"
        amountView.text = "${AppLocalizations.get("NetAmount")}: ${Utils.getMoney(header.amount)}"
        vatAmountView.text = "${AppLocalizations.get("VatAmount")}: ${Utils.getMoney(header.vatAmount)}"
        grossAmountView.text = "${AppLocalizations.get("Total")}: ${Utils.getMoney(header.grossAmount)}"
        val showProfit = setting.getShowOrderProfitEnabled() && header.amount > 0
        profitView.showIf(showProfit)
        if (showProfit) {
            profitView.text = "${AppLocalizations.get("ProfitMargin")}: ${BasketManager.profitMarginTextOfBasket}"
        }

        if (commentEditText.text.toString() != (header.comment ?: "")) {
            commentEditText.setText(header.comment)
        }
        documentTypeButton.showIf(setting.orderDocumentTypeSelectionEnabled == true)
        documentTypeButton.text = AppLocalizations.get(documentTypes.find { it.first == header.type }?.second ?: "Order")
        requestedShipmentDateButton.showIf(setting.requestedShipmentDateAllowed == true)
        requestedShipmentDateButton.text = "${AppLocalizations.get("RequestedShipmentDate")}: " +
                (header.requestedShipmentDate?.let { Utils.sendFormat.format(it) } ?: "-")
        dailyPrioritySwitch.showIf(setting.orderDailyPriorityAllowed == true)
        dailyPrioritySwitch.isChecked = header.dailyPriority != 0
        directShipmentSwitch.showIf(setting.directShipmentAllowed == true)
        directShipmentSwitch.isChecked = header.direcShipment == true
        showroomButton.showIf(setting.showRoomEnabled)
        showroomButton.text = AppLocalizations.get("ShowroomOrder") + if (header.showroomOrder) " ✓" else ""
        mergeLinesButton.showIf(setting.splitSalesLinesEnabled == true)
    }

    private fun selectDocumentType() {
        val types = documentTypes
        AlertDialog.Builder(context)
                .setItems(types.map { AppLocalizations.get(it.second) }.toTypedArray()) { _, which ->
                    BasketManager.setTypeOfActiveSalesHeader(types[which].first)
                    reloadData()
                }
                .show()
    }

    private fun selectRequestedShipmentDate() {
        val calendar = Calendar.getInstance()
        BasketManager.salesHeader.requestedShipmentDate?.let { calendar.time = it }
        val dialog = DatePickerDialog(requireContext(), { _, year, month, day ->
            calendar.set(year, month, day)
            BasketManager.setRequestedShipmentDateOfActiveSalesHeader(calendar.time)
            reloadData()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        dialog.datePicker.minDate = System.currentTimeMillis()
        dialog.show()
    }

    private fun printOrder() {
        val html = BasketManager.salesHeader.generateHTMLDoc(requireContext(), Utils.getUser().showPrices) ?: return
        dialogManager.showProgress()
        PaymentsManager().showPrinterScreenWithHtml(context, html) {
            dialogManager.hide()
            if (it != null) {
                dialogManager.showErrorMessage(it)
            }
        }
    }

    // with digital signatures on, the customer signs first (DRAW_SIGNATURE_INTENT), then the order goes
    private fun sendOrder() {
        if (Utils.getAppSetting().orderDigitalSignatureEnabled == true) {
            SignatureActivity.startFor(requireActivity(), BasketManager.salesHeader.id)
        } else {
            sendOrderToServer()
        }
    }

    private fun sendOrderToServer() {
        dialogManager.showProgress()
        BasketManager.sendSalesHeaderToServer(BasketManager.salesHeader, object : BasketManagerCompletion {
            override fun onSuccess(success: String?) {
                dialogManager.hide()
                dialogManager.showMessage(AppLocalizations.get("OrderSent"), success)
            }

            override fun onFailure(failure: BasketManager.Error) {
                dialogManager.hide()
                dialogManager.showErrorMessage(failure.errorMessage)
            }
        })
    }

    override fun onDeletePressed(salesLine: SalesLine) {
        BasketManager.deleteLine(salesLine, null)
    }

    override fun onLinePressed(salesLine: SalesLine) {
        SalesLineDetailActivity.start(requireContext(), salesLine)
    }

    override fun showSalesLineNote(note: String?, positiveButtonTitle: String?, negativeButtonHandler: TextEntryView.INegativeButton?, positiveButtonHandler: TextEntryView.IPositiveButton?) {
        dialogManager.showSalesLineNote(note, positiveButtonTitle, negativeButtonHandler, positiveButtonHandler)
    }

    override fun didReadBarcodeFromDialog(data: String) {
        (activity?.supportFragmentManager?.findFragmentByTag(BarcodeScannerDialog.TAG) as? DialogFragment)?.dismiss()
        BasketManager.salesHeader.showroomOrder = true
        reloadData()
    }

    override fun onReceivedBasketUpdated() {
        reloadData()
    }

    override fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == Utils.REQUEST_CODE_FOR_SHIPMENT_ADDRESS_SELECTION) {
            BasketManager.setShipmentAddressCode(data.getStringExtra("addressCode"))
            if (data.getIntExtra("which", 0) == ShipmentAddressSelectionActivity.ForParkingOrder) {
                BasketManager.parkOrder()
            } else if (Utils.getUser().isMultiUserAccount) {
                UserCodeSelectionActivity.startFor(requireActivity())
            } else {
                sendOrder()
            }
        } else if (requestCode == Utils.REQUEST_CODE_FOR_USER_CODE_SELECTION) {
            data.getStringExtra("userId")?.let {
                BasketManager.setMultiUserId(it)
                sendOrder()
            }
        } else if (requestCode == Utils.DRAW_SIGNATURE_INTENT) {
            sendOrderToServer()
        }
    }

    override val fragmentTag: String
        get() = Tag

    companion object {
        const val Tag = "BasketFragment"

        @JvmStatic
        fun newInstance(): BasketFragment {
            val fragment = BasketFragment()
            val bundle = Bundle()
            bundle.putString("kFragmentTitle", AppLocalizations.get("Basket"))
            fragment.arguments = bundle
            return fragment
        }
    }
}
