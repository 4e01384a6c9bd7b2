/*
 * Keeps one active sales order per customer and user in Realm as the basket, and changes its
 * lines. A cached header is reused while it is live, Active and belongs to the current customer;
 * otherwise the active header is queried, or a new one is created and stored. Quantity changes go
 * through increaseItem, decreaseItem and setItem down to the seven-argument setItem or to setLine.
 * These check item rules, write the line, keep deposit child lines in step, recompute header
 * amounts and check credit inside one transaction. Each successful change then broadcasts
 * UpdateBasketIntent, and parking, continuing, merging and sending refresh the basket the same
 * way.
 */
package com.aldatix.managers

import android.content.Intent
import com.aldatix.EdafApplication
import com.aldatix.models.Customer
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.contentEqualsWith
import com.aldatix.shared.utils.useInTransaction
import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort
import io.realm.kotlin.where
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import java.util.UUID
import org.json.JSONObject

object BasketManager {
    /**
     * The single Intent that updateBasketWithHeader broadcasts after a basket change; receivers
     * registered for the action "BASKET_ACTION" get it.
     */
    @JvmStatic
    val UpdateBasketIntent = Intent("BASKET_ACTION")
    private val apiRequest = ApiRequest()
    /**
     * Cache behind salesHeader. The salesHeader getter and continueOrder set it; parkOrder and
     * invalidateCurrentHeader clear it.
     */
    private var currentSalesHeader: SalesHeader? = null

    /**
     * Sentinel returned by getIndexOfItem. It is also compared against indexOfFirst, which returns
     * -1 when nothing matches.
     */
    const val IndexNotFound = -1

    /**
     * Fetched anew on every read because several methods close the instance after use, so no
     * reference is kept across calls.
     */
    private val realmInstance: Realm
        get() = EdafApplication.getRealmInstance()

    @JvmStatic
    val salesHeader: SalesHeader
        get() {
            // The cache is returned only while it is a valid managed object, still Active, and
            // owned by the customer Utils.getCustomer() reports. A header removed by deleteLine
            // fails isValid, so a new lookup follows.
            val current = currentSalesHeader
            if (current != null && Utils.getCustomer() != null && current.isValid()
                && current.isManaged() && current.status == SalesHeader.Status.Active.value
                && current.customerId.contentEqualsWith(Utils.getCustomer().id)
            ) {
                return current
            }
            // Falls back to querying for the Active header of the customer id in shared
            // preferences and the current user.
            val active = activeSalesHeader
            if (active != null) {
                currentSalesHeader = active
                return active
            }
            // With no active header, a new one is copied into Realm. If the caller already has a
            // transaction open, the copy joins it; otherwise the getter opens, commits and closes
            // its own transaction so the header is stored at once.
            return createSalesHeader().let {
                val realm = realmInstance
                if (realm.isInTransaction())
                    currentSalesHeader = realm.copyToRealmOrUpdate(it)
                else {
                    realm.beginTransaction()
                    currentSalesHeader = realm.copyToRealmOrUpdate(it)
                    realm.commitTransaction()
                    realm.close()
                }
                // Returns the managed copy, not the unmanaged object from createSalesHeader, so
                // later field writes reach the database.
                currentSalesHeader!!
            }
        }

    @JvmStatic
    fun createSalesHeader(): SalesHeader {
        return SalesHeader().apply {
            customerId = Utils.getCustomerIdFromSP()
            userId = Utils.getUser().id
            id = UUID.randomUUID().toString()
            status = SalesHeader.Status.Active.value
            date = Calendar.getInstance().time
            comment = ""
            dailyPriority = 0
            direcShipment = false
            type = 1
        }
    }

    @JvmStatic
    val salesLines: RealmList<SalesLine>
        get() {
            // Returns the header's list when it is managed, valid and non-empty. Otherwise it
            // assigns a fresh empty RealmList and saves the header, using the same join-or-own
            // transaction rule as salesHeader, so even a read can write.
            val lines: RealmList<SalesLine>? = salesHeader.lines
            if (lines != null && lines.isManaged() && lines.isValid()
                && !lines.isEmpty()
            ) {
                return lines
            }
            val realm = realmInstance
            if (realm.isInTransaction()) {
                salesHeader.lines = RealmList()
                realm.copyToRealmOrUpdate(salesHeader)
            } else {
                realm.beginTransaction()
                salesHeader.lines = RealmList()
                realm.copyToRealmOrUpdate(salesHeader)
                realm.commitTransaction()
                realm.close()
            }
            return salesHeader.lines!!
        }

    @JvmStatic
    fun updateBasketWithHeader() {
        // Every mutating method ends here so that totals are recalculated by
        // CalculateHeaderAmountsTransaction before receivers of the broadcast read them.
        val realm = realmInstance
        realm.useInTransaction(CalculateHeaderAmountsTransaction)
        EdafApplication.getInstance().sendBroadcast(UpdateBasketIntent)
    }

    val activeSalesHeader: SalesHeader?
        @JvmStatic get() {
            // Returns the first Active header matching the customer id in shared preferences and
            // the current user id, or null when there is none.
            val realm = realmInstance
            val header = realm.where<SalesHeader>()
                .equalTo("status", SalesHeader.Status.Active.value)
                .equalTo("customerId", Utils.getCustomerIdFromSP())
                .equalTo("userId", Utils.getUser().id)
                .findFirst()
            realm.close()
            return header
        }

    /**
     * The private constructor means instances come only from withMessage. errorMessage carries the
     * localized text handed to completion.onFailure.
     */
    class Error private constructor(val errorMessage: String = "Error") {
        companion object {

            @JvmStatic
            fun withMessage(message: String): Error {
                return Error(message)
            }
        }
    }

    @JvmStatic
    fun increaseItem(
        item: Item,
        quantity: Double,
        unitOfMeasure: UnitOfMeasure,
        underCostReason: String?,
        completion: BasketManagerCompletion?
    ) {
        // An existing line adds its quantity through BigDecimal built from the decimal strings, so
        // 0.1 plus 0.2 gives 0.3 rather than 0.30000000000000004. It then keeps the line's stored
        // price and under-cost reason and ignores the underCostReason argument; only a new line
        // uses the unit-of-measure price and the given reason.
        val lineIndex = getIndexOfItem(item, unitOfMeasure)
        if (lineIndex != IndexNotFound) {
            val line = salesLines[lineIndex]!!
            val qty = BigDecimal(quantity.toString()).add(
                BigDecimal(line.quantity.toString())
            )
            setItem(
                item,
                qty.toDouble(),
                unitOfMeasure,
                line.unitPrice,
                line.underCostReason,
                null,
                completion
            )
        } else {
            setItem(
                item,
                quantity,
                unitOfMeasure,
                unitOfMeasure.price,
                underCostReason,
                null,
                completion
            )
        }
    }

    /**
     * Decrease a item quantity in the basket
     * @param item : the item to be decreased
     * @param quantity : the amount to be decreased
     */
    @JvmStatic
    fun decreaseItem(
        item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure,
        completion: BasketManagerCompletion?
    ) {
        // Subtracts through BigDecimal; a result of exactly 0.0 makes setItem delete the line.
        val lineIndex = getIndexOfItem(item, unitOfMeasure)
        if (lineIndex != IndexNotFound) {
            val line = salesLines[lineIndex]!!
            val qty = BigDecimal(line.quantity.toString())
                .subtract(BigDecimal(quantity.toString()))
            setItem(
                item,
                qty.toDouble(),
                unitOfMeasure,
                line.unitPrice,
                line.underCostReason,
                null,
                completion
            )
        } else {
            // With no matching line, the item is added with a negated quantity. For example,
            // decreasing by 2 creates a line of -2, subject to checkRulesForItem.
            setItem(item, -quantity, unitOfMeasure, unitOfMeasure.price, null, null, completion)
        }

    }

    @JvmStatic
    fun setItem(
        item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure,
        underCostReason: String?,
        completion: BasketManagerCompletion?
    ) {
        // Replaces the quantity outright. An existing line keeps its stored price and reason, and
        // a new line takes the unit-of-measure price and the given reason.
        val lineIndex = getIndexOfItem(item, unitOfMeasure)
        if (lineIndex != IndexNotFound) {
            val line = salesLines[lineIndex]!!
            setItem(
                item,
                quantity,
                unitOfMeasure,
                line.unitPrice,
                line.underCostReason,
                null,
                completion
            )
        } else {
            setItem(
                item,
                quantity,
                unitOfMeasure,
                unitOfMeasure.price,
                underCostReason,
                null,
                completion
            )
        }
    }

    /**
     * Change the quantity of item in the basket
     * @param item : the item to be edited
     * @param quantity : the new quantity
     */
    @JvmStatic
    fun setItem(
        item: Item, quantity: Double, unitOfMeasure: UnitOfMeasure,
        unitPrice: Double, underCostReason: String?, note: String?,
        completion: BasketManagerCompletion?
    ) {
        // A quantity of zero means removal and goes to deleteItem instead of writing a line.
        if (quantity != 0.0) {
            var hasRulesForItemError = false
            val realm = realmInstance
            // Rule checks and writes share one transaction. On a rule or credit failure, onFailure
            // is called and cancelTransaction rolls back this transaction's writes. The flag then
            // stops the later broadcast and the onSuccess call.
            realm.useInTransaction {
                val rulesForItemError =
                    checkRulesForItem(
                        item,
                        quantity,
                        unitOfMeasure,
                        unitPrice,
                        underCostReason
                    )
                if (rulesForItemError != null) {
                    completion?.onFailure(rulesForItemError)
                    it.cancelTransaction()
                    hasRulesForItemError = true
                    return@useInTransaction
                }
                val lineIndex = getIndexOfItem(item, unitOfMeasure)
                val line: SalesLine
                if (lineIndex != IndexNotFound) {
                    line = salesLines[lineIndex]!!

                } else {
                    // A new line number is the highest existing lineNo plus 10000, so an empty
                    // basket starts at 10000 and then 20000. The gap leaves numbers for deposit
                    // lines, which are numbered parent lineNo + 1 + index.
                    val results = salesLines.sort("lineNo", Sort.ASCENDING)
                    var lineNo: Int

                    lineNo = results?.lastOrNull()?.lineNo ?: 0

                    lineNo += 10000

                    line = SalesLine.initWithItem(item, unitOfMeasure, lineNo, quantity)
                    salesLines.add(line)
                }
                // A price is stored only when appType is not 0 and it differs from the
                // unit-of-measure price; otherwise -1.0 is stored, which checkRulesForItem treats
                // as no override. For example, with appType 1 and a unit price of 5.0, passing 4.5
                // stores 4.5 and passing 5.0 stores -1.0.
                line.unitPrice =
                    if (Utils.getAppSetting().appType != 0 && unitPrice != unitOfMeasure.price) unitPrice else -1.0
                line.underCostReason = underCostReason
                // A null or empty note leaves any existing note unchanged.
                if (note?.isNotEmpty() ?: false) line.note = note
                line.quantity = quantity

                if (item.hasDeposit) {
                    addOrSetDepositForLine(line, quantity)
                }

                // Amounts are recalculated before the credit check because hasEnoughCreditForLine
                // reads the header's grossAmount.
                salesHeader.calculateAmounts()

                val enableBalanceChequ =
                    Utils.getAppSetting().creditLimitCheckonSalesLine

                if (enableBalanceChequ && !hasEnoughCreditForLine(line)) {

                    it.cancelTransaction()
                    hasRulesForItemError = true
                    completion?.onFailure(
                        Error.withMessage(
                            AppLocalizations.get("InsufficientBalance")
                        )
                    )
                    return@useInTransaction
                }

                // A new line was already added to the managed list; this call also saves changes
                // to an existing line.
                it.copyToRealmOrUpdate(line)
            }

            if (!hasRulesForItemError) {
                updateBasketWithHeader()
                completion?.onSuccess(null)
            }

        } else {
            deleteItem(item, unitOfMeasure, completion)
        }
    }

    /**
     * Works like setItem but on a given line, so it can edit a line that getIndexOfItem cannot
     * locate, such as one among split lines. It sets no note, and a zero quantity deletes that
     * exact line.
     */
    @JvmStatic
    fun setLine(
        line: SalesLine, quantity: Double, unitOfMeasure: UnitOfMeasure,
        unitPrice: Double, underCostReason: String?,
        completion: BasketManagerCompletion?
    ) {
        if (quantity != 0.0) {
            var hasRulesForItemError = false
            val realm = realmInstance
            realm.useInTransaction {
                val item = line.item

                val rulesForItemError =
                    checkRulesForItem(
                        item,
                        quantity,
                        unitOfMeasure,
                        unitPrice,
                        underCostReason
                    )

                if (rulesForItemError != null) {
                    completion?.onFailure(rulesForItemError)
                    it.cancelTransaction()
                    hasRulesForItemError = true
                    return@useInTransaction
                }

                line.unitPrice =
                    if (Utils.getAppSetting().appType != 0 && unitPrice != unitOfMeasure.price) unitPrice else -1.0
                line.underCostReason = underCostReason
                line.quantity = quantity

                if (line.item.hasDeposit) {
                    addOrSetDepositForLine(line, quantity)
                }

                salesHeader.calculateAmounts()

                val enableBalanceChequ =
                    Utils.getAppSetting().creditLimitCheckonSalesLine

                if (enableBalanceChequ && !hasEnoughCreditForLine(line)) {

                    it.cancelTransaction()
                    hasRulesForItemError = true
                    completion?.onFailure(
                        Error.withMessage(
                            AppLocalizations.get("InsufficientBalance")
                        )
                    )
                    return@useInTransaction
                }

                it.copyToRealmOrUpdate(line)
            }

            if (!hasRulesForItemError) {
                updateBasketWithHeader()
                completion?.onSuccess(null)
            }
        } else {
            deleteLine(line, completion)
        }
    }

    /**
     * Remove a item from the basket
     * @param item : the item to be removed
     */
    @JvmStatic
    fun deleteItem(
        item: Item, unitOfMeasure: UnitOfMeasure,
        completion: BasketManagerCompletion?
    ) {
        // A missing line counts as success without any write or broadcast.
        val lineIndex = getIndexOfItem(item, unitOfMeasure)
        if (lineIndex != IndexNotFound) {
            val line = salesLines[lineIndex]!!
            deleteLine(line, completion)
        } else {
            completion?.onSuccess(null)
        }
    }

    @JvmStatic
    fun deleteLine(
        line: SalesLine,
        completion: BasketManagerCompletion?
    ) {
        val realm = realmInstance
        realm.useInTransaction {
            // Deposit child lines are found by parentLineNo equal to this line's lineNo and are
            // deleted before the line itself.
            if (line.item.hasDeposit) {
                salesLines.where()
                    .equalTo("parentLineNo", line.lineNo)
                    .findAll().deleteAllFromRealm()
            }

            salesLines.where()
                .equalTo("id", line.id)
                .findAll().deleteAllFromRealm()

            salesHeader.calculateAmounts()

            // Once the last line is gone, the header is deleted too, so the next salesHeader read
            // finds or creates another one.
            if (salesLines.isEmpty()) {
                salesHeader.deleteFromRealm()
            }
        }

        updateBasketWithHeader()
        completion?.onSuccess(null)
    }

    @JvmStatic
    fun removeAllItemsFromBasket() {
        val realm = realmInstance
        // The delete step is done by RemoveAllItemsFromBasketTransaction; this method only adds
        // the refresh and broadcast afterwards.
        realm.useInTransaction(RemoveAllItemsFromBasketTransaction)
        updateBasketWithHeader()
    }

    @JvmStatic
    fun parkOrder() {
        realmInstance.useInTransaction(ParkOrderTransaction)
        // Clearing the cache makes the next salesHeader read query again instead of returning the
        // parked header.
        currentSalesHeader = null
        updateBasketWithHeader()
    }

    @JvmStatic
    fun continueOrder(header: SalesHeader) {
        // The id is read before parkOrder runs. The header is then looked up again by id, set
        // Active and cached; `!!` throws NullPointerException if no header has that id.
        val id = header.id
        parkOrder()
        realmInstance.useInTransaction { realm ->
            realm.where<SalesHeader>()
                .equalTo("id", id)
                .findFirst()!!
                .apply {
                    status = SalesHeader.Status.Active.value
                    realm.copyToRealmOrUpdate(this)
                    currentSalesHeader = this
                }
        }
        updateBasketWithHeader()
    }

    val itemCountInBasket: Int
        /**
         * Counts every line, deposit child lines included; getParentLinesSize counts only
         * top-level lines. Reading it can create a header and an empty list through salesLines.
         */
        @JvmStatic get() = salesLines.size

    val totalQuantityOfBasket: Int
        @JvmStatic get() = salesHeader.totalQuantity

    val profitMarginTextOfBasket: String?
        @JvmStatic get() = if (salesLines.isEmpty()) {
            null
        } else salesHeader.profitMarginText

    @JvmStatic
    fun getBasketQuantityOfItem(item: Item, unitOfMeasure: UnitOfMeasure): Double {
        val index = getIndexOfItem(item, unitOfMeasure)
        // Gives 0.0 when no line matches, which is always the case while split sales lines are
        // enabled.
        return if (index != IndexNotFound) salesLines.get(index)?.quantity ?: 0.0 else 0.0
    }

    @JvmStatic
    fun getBasketLineOfItem(
        item: Item,
        unitOfMeasure: UnitOfMeasure
    ): SalesLine? {
        val index = getIndexOfItem(item, unitOfMeasure)
        return if (index == IndexNotFound) null else salesLines.get(index)
    }

    @JvmStatic
    fun addOrSetDepositForLine(line: SalesLine, quantity: Double) {
        // For each DepositReference of this item and unit, the deposit multiple is quantity
        // divided by the reference quantity. The division rounds HALF_EVEN at the dividend's scale
        // and is then truncated by toInt.
        realmInstance.use { realm ->

            realm.where<DepositReference>()
                .equalTo("itemId", line.item.id)
                .equalTo("unitOfMeasureId", line.unitOfMeasure.id)
                .findAll()?.forEachIndexed { index, depositReference ->
                    depositReference.setValues()
                    // For example, a quantity of 12.0 with reference quantity 6 gives 2.0, so 2;
                    // 13.0 gives 2.2, also 2. The deposit line then gets depositQuantity times
                    // that multiple.
                    val qty = BigDecimal(quantity.toString())
                        .divide(
                            BigDecimal.valueOf(
                                depositReference.quantity.toLong()
                            ), RoundingMode.HALF_EVEN
                        )
                        .toInt()
                    if (qty != 0) {
                        if (depositReference.deopositItem != null) {
                            // A deposit child is matched by deposit item id and by parentLineNo
                            // equal to this line's number, so the same deposit item under another
                            // parent is left alone.
                            var depositLineIndex =
                                salesLines.indexOfFirst { it.item.id.contentEqualsWith(depositReference.depositItemId) && it.parentLineNo == line.lineNo }
                            if (depositLineIndex != IndexNotFound) {
                                val depositLine =
                                    salesLines[depositLineIndex]!!

                                depositLine.quantity = depositReference.depositQuantity * qty
                            } else {
                                val item = depositReference.deopositItem!!
                                // A new deposit line is numbered parent lineNo + 1 + reference
                                // index, which stays inside the 10000 gap left between top-level
                                // lines.
                                val depositLine = SalesLine.initWithItem(
                                    item,
                                    item.salesUnitOfMeasure,
                                    line.lineNo + 1 + index,
                                    qty.toDouble()
                                )
                                depositLine.quantity = depositReference.depositQuantity * qty
                                depositLine.parentLineNo = line.lineNo
                                realm.copyToRealmOrUpdate(depositLine)
                                salesLines.add(depositLine)
                            }
                        }
                    } else if (depositReference.deopositItem != null) {

                        // A multiple of zero removes an existing deposit child for this reference
                        // instead of keeping a zero-quantity line.
                        val index =
                            salesLines.indexOfFirst { it.item.id.contentEqualsWith(depositReference.depositItemId) && it.parentLineNo == line.lineNo }
                        if (index != IndexNotFound) {
                            val depositLine =
                                salesLines.get(index)

                            depositLine?.deleteFromRealm()

                        }

                    }
                }
        }
    }

    @JvmStatic
    fun checkRulesForItem(
        item: Item,
        quantity: Double,
        unitOfMeasure: UnitOfMeasure,
        unitPrice: Double,
        underCostReason: String?
    ): BasketManager.Error? {
        // Returns the first failing rule as an Error, or null when all pass. The checks run in
        // order: hidden item, out of stock, base-unit sale, stock after the quantity, then price
        // rules for appType 1.
        if (item.isHidden) {
            return Error.withMessage(
                AppLocalizations.get("YouCannotAddThisItemToBasket")
            )
        }
        if (!Utils.getAppSetting().allowBuyingOutOfStockItems
            && item.inventoryQuantity <= 0
        ) {
            return Error.withMessage(AppLocalizations.get("ItemIsOutOfStock"))
        }
        // Selling in the base unit is refused when settings forbid it, unless the base unit is
        // also the item's sales unit.
        if (!Utils.getAppSetting().baseUnitOfMeasureSalesAllowed
            && unitOfMeasure.code.contentEqualsWith(item.getBaseUnitOfMeasure().code)
            && !item.getBaseUnitOfMeasure().code.contentEqualsWith(item.salesUnitOfMeasure.code)
        ) {
            return Error.withMessage(
                AppLocalizations.get("CannotSellFromThisUnitOfMeasure")
            )
        }

        // For example, inventory 5 and quantity 7 gives -2 and is refused, unless negative
        // quantities or out-of-stock buying are allowed.
        if (!Utils.getAppSetting().negativeQuantitiesAllowed
            && !Utils.getAppSetting().allowBuyingOutOfStockItems
            && item.inventoryQuantity - quantity < 0
        ) {
            return Error.withMessage(AppLocalizations.get("PleaseEnterAmount"))
        }

        if (Utils.getAppSetting().appType == 1) {
            // A zero or negative price is refused only when it is a real override; -1.0 and the
            // unit-of-measure price both count as no override.
            if (!Utils.getAppSetting().zeroUnitPriceAllowed && unitPrice <= 0 && unitPrice != unitOfMeasure.price && unitPrice != -1.0) {
                return Error.withMessage(AppLocalizations.get("PleaseEnterPrice"))
            }
            if (unitPrice != -1.0 && unitPrice != unitOfMeasure.price) {
                // The price is divided by quantityPer to get a per-base-unit price for comparison
                // with cost. For example, 12.0 with quantityPer 6 gives 2.0, and a cost of 2.5
                // then requires a non-blank under-cost reason.
                val unitPriceExcLcy = BigDecimal(unitPrice.toString()).divide(
                    BigDecimal(unitOfMeasure.quantityPer.toString()),
                    RoundingMode.HALF_EVEN
                ).toDouble()
                if (Utils.getAppSetting().underCostReasonAllowed && item.cost > 0 && unitPriceExcLcy < item.cost) {
                    if (underCostReason?.replace(" ", "")?.trim()
                            .isNullOrBlank()
                    ) {
                        return Error.withMessage(
                            AppLocalizations.get("PleaseSelectUnderCostReason")
                        )
                    }
                }
            }

        }

        return null
    }

    @JvmStatic
    fun getIndexOfItem(item: Item, unitOfMeasure: UnitOfMeasure): Int {
        // While split sales lines are enabled, every lookup misses, so each add creates a new
        // line.
        val splitSalesLinesEnabled =
            Utils.getAppSetting().splitSalesLinesEnabled

        if (splitSalesLinesEnabled) {
            return IndexNotFound
        } else {
            salesLines.forEachIndexed { index, salesLine ->
                if (salesLine.item.id!!.contentEquals(item.id) && salesLine.unitOfMeasure.id!!.contentEquals(unitOfMeasure.id) && salesLine.parentLineNo == 0) {
                    return index
                }
            }
        }

        return IndexNotFound
    }

    @JvmStatic
    fun hasEnoughCreditForLine(line: SalesLine): Boolean {
        // Compares the whole header's grossAmount, not just this line, with credit limit minus
        // balance. A limit of 0 or less skips the check. For example, a limit of 1000 and a
        // balance of 800 leave 200, so a gross of 250 fails.
        if (Utils.getCustomer().creditLimitLCY > 0) {
            val lineAmount = BigDecimal(salesHeader.grossAmount.toString())
            val creditLimit = BigDecimal(Utils.getCustomer().creditLimitLCY.toString())
            val balance = BigDecimal(Utils.getCustomer().balance.toString())

            val totalBalance = creditLimit.subtract(balance)

            if (lineAmount > totalBalance) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun setNote(note: String?, line: SalesLine) {
        val realm = realmInstance
        realm.useInTransaction {
            // A null note is stored as an empty string.
            line.note = note.orEmpty()
        }
        updateBasketWithHeader()
    }

    @JvmStatic
    fun mergeLinesWithSameItems() {
        // Line numbers are collected and deleted only after both loops, so indexes into salesLines
        // stay stable during the scan.
        val linesToDelete = ArrayList<Int>()
        val realm = realmInstance
        realm.useInTransaction {
            for (i in 0 until salesLines.size) {
                val line = salesLines[i]!!
                for (j in i + 1 until salesLines.size) {
                    val tempLine = salesLines[j]!!
                    // A later line merges into line i when shouldMerge holds and the two are not
                    // both deposit items; its quantity is added to line i and its number is queued
                    // for deletion.
                    if (shouldMerge(tempLine, line) && !(line.item.isDeposit && tempLine.item.isDeposit)) {
                        linesToDelete.add(tempLine.lineNo)
                        line.quantity += tempLine.quantity
                    } else {
                        //check deposit
                        val results = salesLines.where()
                            .equalTo("lineNo", line.parentLineNo).findAll()
                        val depositListLines =
                            salesLines.where().equalTo("lineNo", tempLine.parentLineNo).findAll()
                        if (results.isNotEmpty() && depositListLines.isNotEmpty()) {
                            val depositLine = results.first()
                            val tempDepositLine = depositListLines.first()
                            if (shouldMerge(tempDepositLine!!, depositLine!!) && line.item.id.contentEqualsWith(tempLine.item.id)) {
                                linesToDelete.add(tempLine.lineNo)
                                line.quantity += tempLine.quantity
                            }
                        }
                    }
                }

                // Lines whose quantity has come to exactly zero are removed as well.
                if (line.quantity == 0.0) {
                    linesToDelete.add(line.lineNo)
                }
            }

            salesLines.where().`in`("lineNo", linesToDelete.toTypedArray())
                .findAll().deleteAllFromRealm()
        }
        updateBasketWithHeader()
    }

    @JvmStatic
    fun shouldMerge(tempLine: SalesLine, toMainLine: SalesLine): Boolean {
        // Lines merge only when they have the same item and unit code and an equal unitPrice, and
        // the item is not flagged qtyInKgFrom128Ean. Notes and under-cost reasons are compared
        // only when at least one side has a value, so two nulls pass.
        var equalValues =
            !toMainLine.item.qtyInKgFrom128Ean &&
                    toMainLine.item.id.contentEqualsWith(tempLine.item.id) &&
                    toMainLine.unitPrice == tempLine.unitPrice &&
                    toMainLine.unitOfMeasure.code.contentEqualsWith(tempLine.unitOfMeasure.code)

        if (toMainLine.note != null || tempLine.note != null) {
            equalValues = equalValues && toMainLine.note.contentEqualsWith(tempLine.note)
        }
        if (toMainLine.underCostReason != null || tempLine.underCostReason != null) {
            equalValues = equalValues &&
                    toMainLine.underCostReason.contentEqualsWith(tempLine.underCostReason)
        }
        return equalValues
    }

    @JvmStatic
    fun getParentLinesSize(): Int {
        // Counts top-level lines only, leaving out deposit children that carry a parent line
        // number.
        salesLines.where().equalTo("parentLineNo", 0).findAll()
            ?.let { return it.size }
        return 0
    }

    @JvmStatic
    fun validateSalesHeader(): String? {
        // Returns a localized message, or null when valid. A non-positive amount fails first;
        // then, when enabled and the customer's minimum is above 0, an amount of 40 against a
        // minimum of 50 fails with the formatted 50 appended.
        if (salesHeader.amount <= 0) {
            return AppLocalizations.get(("OrderCannotHaveNegativeAmount"))
        }
        val appSetting = Utils.getAppSetting()
        if (appSetting.minimumOrderAmountEnabled && Utils.getCustomer().minimumOrderAmount > 0) {

            val headerAmount = salesHeader.amount
            val minimumOrderAmount = Utils.getCustomer().minimumOrderAmount

            if (headerAmount < minimumOrderAmount) {
                return AppLocalizations.get("OrderCannotHasLessThanMinimumAmount") + " " + Utils.getMoney(
                    minimumOrderAmount
                )
            }
        }
        return null
    }

    @JvmStatic
    fun sendSalesHeaderToServer(header: SalesHeader, completion: BasketManagerCompletion?) {
        val realm = realmInstance
        val customer = realm.where<Customer>()
            .equalTo("id", header.customerId)
            .findFirst()
        // A customer that is missing or marked deleted fails the send before any network call.
        if (customer == null || customer.isDeleted) {
            realm.close()
            completion?.onFailure(Error.withMessage(AppLocalizations.get("CustomerInactive")))
            return
        }
        realm.close()
        val signatureURL = Utils.getSignature(header.id)
        // When Utils.getSignature gives a non-empty value, it is uploaded first and the result is
        // stored on the active header (salesHeader, not necessarily the header argument) before
        // the order is sent. An upload error stops the send.
        if (!signatureURL.isNullOrEmpty()) {
            apiRequest.uploadDigitalSignature(signatureURL) { result, error ->
                if (error != null) {
                    completion?.onFailure(Error.withMessage(error))
                    return@uploadDigitalSignature
                }
                setSignatureOfActiveSalesHeader(result)
                sendHeaderToServer(header, completion)
            }
        } else {
            sendHeaderToServer(header, completion)
        }
    }

    @JvmStatic
    fun sendHeaderToServer(header: SalesHeader, completion: BasketManagerCompletion?) {
        // The header's JSON is copied into a new JSONObject for the request. On error nothing
        // local changes; on success MarkHeaderRequestSentTransaction runs, the basket refreshes,
        // and documentNo goes to onSuccess.
        val orderJson = JSONObject(header.json.toString())

        apiRequest.createOrder(orderJson) { documentNo, error ->
            if (error != null) {
                completion?.onFailure(Error.withMessage(error))
                return@createOrder
            }
            val realm = realmInstance
            realm.useInTransaction(MarkHeaderRequestSentTransaction(BasketManager))
            updateBasketWithHeader()
            completion?.onSuccess(documentNo)
        }
    }

    @JvmStatic
    fun setSignatureOfActiveSalesHeader(url: String?) {
        // These header setters write one field of the active header inside a transaction. Unlike
        // line changes, none of them calls updateBasketWithHeader, so no broadcast follows.
        val realm = realmInstance
        realm.useInTransaction {
            salesHeader.digitalSignatureURL = url
        }
    }

    @JvmStatic
    fun setCommentOfActiveSalesHeader(comment: String?) {
        val realm = realmInstance
        realm.useInTransaction {
            salesHeader.comment = comment
        }
    }

    @JvmStatic
    fun setTypeOfActiveSalesHeader(type: Int) {
        val realm = realmInstance
        realm.useInTransaction {
            salesHeader.type = type
        }
    }

    @JvmStatic
    fun setRequestedShipmentDateOfActiveSalesHeader(date: Date) {
        val realm = realmInstance
        realm.useInTransaction {
            salesHeader.requestedShipmentDate = date
        }
    }

    @JvmStatic
    fun setDailyPriorityOfActiveSalesHeader(dailyPriority: Int) {
        val realm = realmInstance
        realm.useInTransaction {
            salesHeader.dailyPriority = dailyPriority
        }
    }

    @JvmStatic
    fun setDirectShipmentOfActiveSalesHeader(directShipment: Boolean) {
        realmInstance.useInTransaction {
            salesHeader.direcShipment = directShipment
        }
    }

    @JvmStatic
    fun setShipmentAddressCode(code: String?) {
        realmInstance.useInTransaction {
            salesHeader.shipToAddressCode = code
        }
    }

    @JvmStatic
    fun invalidateCurrentHeader() {
        // The next salesHeader read then re-checks the database, returning the active header or
        // creating a new one.
        currentSalesHeader = null
    }

    @JvmStatic
    fun setMultiUserId(userId: String) {
        // Writes multiUserId on the active header only; like the other header setters, it sends no
        // broadcast.
        realmInstance.useInTransaction { realm ->
            salesHeader.let {
                it.multiUserId = userId
            }
        }
    }
}
