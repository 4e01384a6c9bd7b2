/*
 * Binds posted lines and sales lines from a shared row layout, filling item name, unit, VAT
 * percentage, quantity, image, item id and note from the model. Prices come from the current user
 * and customer via Utils: users without showPrices see "-" in every price field, and EU customers
 * get no VAT added. The two bind overloads share the view fields looked up once in the
 * constructor, so a recycled holder keeps whatever text, visibility and style the previous bind
 * left unless the next bind sets it again.
 */
package com.aldatix.shared.viewHolder

import android.graphics.Color
import android.graphics.Typeface
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.aldatix.R
import com.aldatix.managers.ImageManager
import com.aldatix.models.PostedLine
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.TranslatableTextView

/**
 * ViewHolder for posted lines and sales lines
 */

class LineViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val itemNameView: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.itemNameView)
    val itemPriceView: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.itemPriceView)
    val quantityView: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.quantityView)
    val grossAmountView: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.grossAmountView)
    val vatAmountView: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.vatAmountView)
    val vatPercentageView: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.vatPercentageView)
    val vatInfoView: TranslatableTextView =
        itemView.findViewById<TranslatableTextView>(R.id.vatInfoView)
    val unitOfMeasureView: AppCompatTextView =
        itemView.findViewById<AppCompatTextView>(R.id.unitOfMeasureView)
    /**
     * The optional views are nullable because findViewById returns null when the inflated layout
     * has no such id, so layouts without them can still use this holder.
     */
    val itemImageView: AppCompatImageView? =
        itemView.findViewById<AppCompatImageView>(R.id.itemImageView)
    val itemIdView: AppCompatTextView? =
        itemView.findViewById<AppCompatTextView>(R.id.itemIdView)
    val removeItemButton: AppCompatImageView? =
        itemView.findViewById<AppCompatImageView>(R.id.removeItemButton)
    val notesView: TranslatableTextView? =
        itemView.findViewById<TranslatableTextView>(R.id.notesView)

    /**
     * Binds the PostedLine to the views
     * [line] PostedLine
     * [showingNote] Boolean
     */
    fun bind(line: PostedLine, showingNote: Boolean) {
        unitOfMeasureView.text = line.unitOfMeasureCode
        itemNameView.text = line.itemName

        // Posts with no visual pass an empty URL to ImageManager rather than skipping the load.
        itemImageView?.let {
            ImageManager.loadImage(it, line.itemVisual?.url ?: "")
        }

        vatPercentageView.text = "%" + WHFormatter.stringFromNumber(line.vatPercentage, 0, 3)

        val user = Utils.getUser()
        if (user.showPrices) {
            val customer = Utils.getCustomer()
            // For EU customers the VAT fields are hidden and the gross field shows the line amount
            // unchanged.
            if (customer.isEuCustomer()) {
                vatAmountView.visibility = View.GONE
                vatInfoView.visibility = View.GONE
                vatPercentageView.visibility = View.GONE
                // The !! calls throw a NullPointerException if amount, unitPrice, vatPercentage or
                // quantity is null while prices are shown.
                grossAmountView.text = Utils.getMoney(line.amount!!.toDouble())
            } else {
                // VAT is worked out from unit price times quantity, not from amount: 18% of 10.0
                // times 2 gives 3.6, and gross is then 3.6 plus amount.
                val vatAmount: Double =
                    ((line.vatPercentage!!.toDouble() / 100.0) * line.unitPrice!!.toDouble()) * line.quantity!!.toDouble()
                vatAmountView.text = Utils.getMoney(vatAmount)
                grossAmountView.text = Utils.getMoney(vatAmount + line.amount!!.toDouble())
            }
            itemPriceView.text = Utils.getMoney(line.unitPrice!!.toDouble())
        } else {
            itemPriceView.text = "-"
            vatAmountView.text = "-"
            grossAmountView.text = "-"
        }

        quantityView.text = WHFormatter.stringFromNumber(line.quantity, 0, 3)

        // Posted lines can't be removed, so the remove button is always hidden here.
        removeItemButton?.visibility = View.GONE

        itemIdView?.text = line.itemId.toString()

        // Only this overload sets the note's visibility; the sales line bind leaves it as it was.
        if (showingNote) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = line.note
        } else {
            notesView?.visibility = View.GONE
        }

    }

    /**
     * Binds the objects to the views
     * [line] SalesLine
     */
    fun bind(line: SalesLine) {
        itemImageView?.let {
            ImageManager.loadImage(it, line.item.visual)
        }
        unitOfMeasureView.text = line.unitOfMeasure.name
        vatPercentageView.text =
            "%" + WHFormatter.stringFromNumber(line.item.vatPercentage.toBigDecimal(), 0, 3)

        val user = Utils.getUser()
        if (user.showPrices) {
            // The line total before VAT is quantity times actualPrice, so 3 items at 5.0 give
            // 15.0, and VAT is vatPercentage divided by 100 times that total.
            val actualPrice = line.actualPrice
            val totalPriceWithoutVat = (line.quantity * actualPrice)
            // Unlike the posted line bind, EU customers keep the VAT views visible and simply see
            // a VAT of 0.0, so gross equals the total.
            val vatAmount = if (Utils.getCustomer().isEuCustomer()) 0.0 else {
                (line.item.vatPercentage / 100) * totalPriceWithoutVat
            }
            itemPriceView.text = Utils.getMoney(actualPrice)
            vatAmountView.text = Utils.getMoney(vatAmount)
            grossAmountView.text = Utils.getMoney((totalPriceWithoutVat + vatAmount))
        } else {
            itemPriceView.text = "-"
            vatAmountView.text = "-"
            grossAmountView.text = "-"
        }


        itemIdView?.text = line.item.id.toString()

        quantityView.text =
            WHFormatter.stringFromNumber(line.quantity.toBigDecimal(), 0, 3)

        itemNameView.text = line.item.name

        notesView?.let {
            // An empty note takes the same path as a missing one.
            if (line.note != null && line.note!!.isNotEmpty()) {
                it.text = line.note
                it.setTextColor(Color.BLACK)
                it.typeface = Typeface.DEFAULT
            } else {
                // With no note the view turns italic in colorDark and calls setTranslationFromTag
                // to fill its text; a real note resets it to black and the default typeface,
                // undoing this style on a recycled row.
                it.setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
                it.setTextColor(it.context.resources.getColor(R.color.colorDark))
                it.setTranslationFromTag()
            }
        }
    }

    /**
     * View types
     */
    enum class ViewType(val value: Int) {
        Line(0),
        Deposit(1)
    }

}
