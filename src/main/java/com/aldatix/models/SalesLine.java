/*
 * Stores one order line in Realm: an item, the unit of measure it is sold in, a quantity and an
 * optional manual unit price. From these it derives the effective price, VAT, gross amount,
 * display strings and the JSON payload. getActualPrice is the single pricing source.
 * getLineAmount, getVatAmount, getJson and SalesHeader's totals all call it, so the price is
 * worked out again on every call, reading the current customer from Utils.getCustomer. The display
 * strings return placeholders when the user from Utils.getUser does not show prices.
 */
package com.aldatix.models;

import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.utils.WHFormatter;
import com.google.gson.JsonObject;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_SalesLineRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.math.BigDecimal;
import java.util.UUID;

public class SalesLine extends RealmObject implements com_aldatix_models_SalesLineRealmProxyInterface {

    @PrimaryKey
    public String id;
    public UnitOfMeasure unitOfMeasure;
    /**
     * parentLineNo 0 marks a top-level line. SalesHeader.getTotalQuantity sums quantities only for
     * such lines.
     */
    public int parentLineNo;
    public int lineNo;
    public Item item;
    public double unitPrice;
    public String note;
    public double quantity;
    public String underCostReason;

    /**
     * unitPrice -1.0 means no manual price. Any negative value makes getActualPrice use the unit
     * of measure's price instead.
     */
    public SalesLine() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$unitPrice(-1.0);
        realmSet$note("");
    }

    public Item getItem() {
        return realmGet$item();
    }

    public int getLineNo() {
        return realmGet$lineNo();
    }

    /**
     * Creates an unmanaged line with a random UUID as its key, as a top-level line (parentLineNo
     * 0), with an empty under-cost reason. The unit price stays at -1.0, so list and tier prices
     * apply.
     */
    public static SalesLine initWithItem(Item item, UnitOfMeasure unitOfMeasure, int lineNo, double quantity) {
        SalesLine salesLine = new SalesLine();

        salesLine.realmSet$id(UUID.randomUUID().toString());
        salesLine.realmSet$parentLineNo(0);
        salesLine.realmSet$underCostReason("");

        salesLine.realmSet$item(item);
        salesLine.realmSet$unitOfMeasure(unitOfMeasure);
        salesLine.realmSet$lineNo(lineNo);
        salesLine.realmSet$quantity(quantity);

        return salesLine;
    }

    /**
     * The result is the lower of the base price and the best matching quantity-tier price, where
     * the base price is the manual unitPrice if it is non-negative, else the unit of measure's
     * price. Example: unit price 5.00 and a type 3 tier at 4.50 from quantity 10. A quantity of 12
     * gives 4.50, a quantity of 8 gives 5.00, and a manual price of 4.00 gives 4.00.
     */
    public double getActualPrice() {
        Number lowestPrice = 0.0;

        try {
            Customer customer = Utils.getCustomer();

            // Tiers are queried only when the unit of measure has any. Otherwise lowestPrice stays
            // 0 and the base price is returned unchanged.
            if (realmGet$unitOfMeasure().realmGet$minimumQuantityPrices().size() > 0)
                if (!customer.realmGet$showOnlyPriceGroupItems()) {
                    // Considers tiers whose minimumQuantity is at most the line quantity and that
                    // are type 1 with this customer's id, type 2 with the customer's price group,
                    // or type 3 with any code, and takes the lowest price among them.
                    lowestPrice = realmGet$unitOfMeasure().realmGet$minimumQuantityPrices().where().lessThanOrEqualTo("minimumQuantity", realmGet$quantity()).and().beginGroup().beginGroup().equalTo("type", 1).and().equalTo("code", customer.realmGet$id()).endGroup().or().beginGroup().equalTo("type", 2).and().equalTo("code", customer.realmGet$priceGroup()).endGroup().or().equalTo("type", 3).endGroup().min("price");
                } else {
                    // For customers limited to price-group items, only type 2 tiers with the
                    // customer's price group and a reached minimum quantity count.
                    lowestPrice = realmGet$unitOfMeasure().realmGet$minimumQuantityPrices().where().beginGroup().lessThanOrEqualTo("minimumQuantity", realmGet$quantity()).and().equalTo("type", 2).and().equalTo("code", customer.realmGet$priceGroup()).endGroup().min("price");
                }

            // min returns null when no tier matches. Both null and 0 mean "no tier", so a tier
            // priced at 0 is ignored.
            double lowestPriceValue = lowestPrice != null ? lowestPrice.doubleValue() : 0;

            if (realmGet$unitPrice() >= 0.0) {
                return lowestPriceValue > 0 ? Math.min(lowestPriceValue, realmGet$unitPrice()) : realmGet$unitPrice();
            } else {
                return lowestPriceValue > 0 ? Math.min(lowestPriceValue, realmGet$unitOfMeasure().realmGet$price()) : realmGet$unitOfMeasure().realmGet$price();
            }

        }catch (Exception ex) {

            // Any failure during the lookup is logged, and the code falls back to the unit of
            // measure's price below.
            ex.printStackTrace();

        }
        return realmGet$unitOfMeasure().realmGet$price();
    }

    public BigDecimal getLineAmount() {
        return BigDecimal.valueOf(realmGet$quantity()).multiply(BigDecimal.valueOf(getActualPrice()));
    }

    /**
     * Zero for EU customers. Otherwise VAT% / 100 × quantity × actual price is computed in double
     * and then wrapped. For example, 19 % on 3 × 10.00 gives 5.70.
     */
    public BigDecimal getVatAmount() {
        BigDecimal vatAmount = BigDecimal.ZERO;

        boolean isEuCustomer = Utils.getCustomer().realmGet$isEuCustomer();

        if (!isEuCustomer)
            vatAmount = BigDecimal.valueOf(realmGet$item().realmGet$vatPercentage() / 100.0 * realmGet$quantity() * getActualPrice());

        return vatAmount;
    }

    public BigDecimal getGrossAmount() {
        return getLineAmount().add(getVatAmount());
    }

    /**
     * Shows "-" instead of an amount when the user does not show prices. getGrossAmountText
     * follows the same rule.
     */
    public String getVatAmountText() {
        if (!Utils.getUser().getShowPrices())
            return "-";

        return Utils.getMoney(getVatAmount().doubleValue());
    }

    public String getGrossAmountText() {
        if (!Utils.getUser().getShowPrices())
            return "-";

        return Utils.getMoney(getGrossAmount().doubleValue());
    }

    /**
     * When prices are allowed and shown, the VAT percentage is formatted by WHFormatter with a "%"
     * prefix. Otherwise the raw double is printed through String.valueOf.
     */
    public String getTaxStr() {
        return (Utils.getUser().isPriceAllowed && Utils.getUser().getShowPrice()) ? "%" + WHFormatter.stringFromNumber(BigDecimal.valueOf(realmGet$item().realmGet$vatPercentage()), 0, 3) : String.valueOf(realmGet$item().realmGet$vatPercentage());
    }

    /**
     * Yields, for example, "price x 3" with the actual price formatted as money, or "-- x 3" when
     * prices are hidden. The quantity is always shown.
     */
    public String getCalcutationStr() {
        return (Utils.getUser().isPriceAllowed && Utils.getUser().getShowPrice()) ? Utils.getMoney(getActualPrice()) + " x " + Utils.getDoubleToShow(realmGet$quantity()) : "-- x " + Utils.getDoubleToShow(realmGet$quantity());
    }

    /**
     * getActualPrice is called once here, so the unitPrice and amount sent are based on the same
     * price even if the customer changes between calls.
     */
    public JsonObject getJson() {
        JsonObject jsonObject = new JsonObject();

        double unitPrice = getActualPrice();

        jsonObject.addProperty("unitOfMeasureCode", realmGet$unitOfMeasure().realmGet$code());
        jsonObject.addProperty("unitPrice", unitPrice);
        jsonObject.addProperty("quantity", realmGet$quantity());
        jsonObject.addProperty("itemId", realmGet$item().realmGet$id());
        // The amount is sent as an exact BigDecimal product of price and quantity, not as a
        // double.
        jsonObject.addProperty("amount", BigDecimal.valueOf(unitPrice).multiply(BigDecimal.valueOf(realmGet$quantity())));
        jsonObject.addProperty("vatPercentage", realmGet$item().realmGet$vatPercentage());
        jsonObject.addProperty("lineNo", realmGet$lineNo());
        jsonObject.addProperty("parentLineNo", realmGet$parentLineNo());
        jsonObject.addProperty("underCostReason", realmGet$underCostReason() != null ? realmGet$underCostReason() : "");
        jsonObject.addProperty("note", realmGet$note() != null ? realmGet$note() : "");

        return jsonObject;
    }

    // MARK: getters setters


    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public UnitOfMeasure realmGet$unitOfMeasure() {
        return unitOfMeasure;
    }

    @Override
    public void realmSet$unitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    @Override
    public int realmGet$parentLineNo() {
        return parentLineNo;
    }

    @Override
    public void realmSet$parentLineNo(int parentLineNo) {
        this.parentLineNo = parentLineNo;
    }

    @Override
    public int realmGet$lineNo() {
        return lineNo;
    }

    @Override
    public void realmSet$lineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    @Override
    public Item realmGet$item() {
        return item;
    }

    @Override
    public void realmSet$item(Item item) {
        this.item = item;
    }

    /**
     * Returns the stored manual price, which is -1.0 when none is set. Use getActualPrice for the
     * effective price.
     */
    @Override
    public double realmGet$unitPrice() {
        return unitPrice;
    }

    @Override
    public void realmSet$unitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    @Override
    public String realmGet$note() {
        return note;
    }

    @Override
    public void realmSet$note(String note) {
        this.note = note;
    }

    @Override
    public double realmGet$quantity() {
        return quantity;
    }

    @Override
    public void realmSet$quantity(double quantity) {
        this.quantity = quantity;
    }

    @Override
    public String realmGet$underCostReason() {
        return underCostReason;
    }

    @Override
    public void realmSet$underCostReason(String underCostReason) {
        this.underCostReason = underCostReason;
    }




}
