/*
 * Stores a sales document header in Realm, with its ordered list of SalesLine rows, and derives
 * totals, a profit-margin text, a JSON upload payload and a printable HTML page from them.
 * calculateAmounts writes the net, VAT and gross totals into the stored fields.
 * getProfitMarginText, getJson and generateHTMLDoc read those stored totals instead of recomputing
 * them, so calculateAmounts must run after any line change for their output to match the lines.
 * Unit prices come from SalesLine.getActualPrice. The customer whose VAT status, name and address
 * are used comes from Utils.getCustomer, not from the customerId field.
 */
package com.aldatix.models;

import android.content.Context;

import com.aldatix.managers.AppLocalizations;
import com.aldatix.shared.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_SalesHeaderRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;
import java.util.Date;

/**
 * The realmGet$/realmSet$ pairs implement Realm's proxy interface. On a managed object the proxy
 * subclass overrides them to read and write the database, which is why the methods below call them
 * instead of using the fields directly.
 */
public class SalesHeader extends RealmObject implements com_aldatix_models_SalesHeaderRealmProxyInterface {

    /**
     * Primary key. generateHTMLDoc also prints it as the order number, and getJson sends it as
     * "id".
     */
    @PrimaryKey
    public String id;
    public String userId;
    public Boolean direcShipment;
    public Date requestedShipmentDate;
    public String shipToAddressCode;
    public String comment;
    public String customerId;
    public RealmList<SalesLine> lines;
    public int type;
    public int status;
    public int dailyPriority;
    public String digitalSignatureURL;
    public Date date;
    /**
     * Within this class, grossAmount, amount and vatAmount are set only by calculateAmounts; every
     * other method reads them back as stored values.
     */
    public double grossAmount;
    public double amount;
    @Ignore
    public int quoteType;
    public double vatAmount;
    @Ignore
    public boolean showroomOrder;
    public String multiUserId;

    /**
     * Int codes 0 to 5, exposed through getValue. getJson always sends RequestSent (2) as
     * "status", whatever the stored status field holds.
     */
    public enum Status {
        Active(0),
        Parked(1),
        RequestSent(2),
        OrderCreated(3),
        OrderShipped(4),
        OrderInvoiced(5);

        private int value;

        public int getValue() {
            return value;
        }

        Status(int value) {
            this.value = value;
        }
    }


    /**
     * When Realm creates a managed instance, the proxy check lets Realm attach its object context.
     * The defaults give a new header an empty signature URL and an empty unmanaged line list
     * instead of null.
     */
    public SalesHeader() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$digitalSignatureURL("");
        realmSet$lines(new RealmList<SalesLine>());
        quoteType = 0;
        showroomOrder = false;
    }

    public RealmList<SalesLine> getLines() {
        return realmGet$lines();
    }

    /**
     * Sums quantity × actual price per line as net, and adds VAT per line. Example: one line of 3
     * × 10.00 with 19 % VAT gives net 30.00, VAT 5.70 and gross 35.70. With a null line list, all
     * three totals are stored as 0.
     */
    public void calculateAmounts() {
        BigDecimal totalAmount = BigDecimal.ZERO, vatAmount = BigDecimal.ZERO;


        if (realmGet$lines() != null) {
            for (SalesLine line : realmGet$lines()) {
                BigDecimal unitPrice = BigDecimal.valueOf(line.getActualPrice());
                BigDecimal currentLineAmount = BigDecimal.valueOf(line.realmGet$quantity()).multiply(unitPrice);
                totalAmount = totalAmount.add(currentLineAmount);

                // For an EU customer, no VAT is added on any line, so vatAmount stays zero and
                // gross equals net.
                boolean isEuCustomer = Utils.getCustomer().isEuCustomer();

                if (!isEuCustomer) {
                    // Dividing by 100 always gives a terminating decimal, so divide without a
                    // MathContext cannot throw here.
                    vatAmount = vatAmount.add(currentLineAmount.multiply(BigDecimal.valueOf(line.realmGet$item().realmGet$vatPercentage())).divide(BigDecimal.valueOf(100)));
                }
            }
        }

        // BigDecimal keeps the running sums exact. Only the final results are turned back into
        // doubles for the stored fields, and gross is formed from the exact sums before that
        // conversion.
        realmSet$amount(totalAmount.doubleValue());
        realmSet$vatAmount(vatAmount.doubleValue());
        realmSet$grossAmount(totalAmount.add(vatAmount).doubleValue());
    }

    /**
     * Sums the quantity of top-level (parentLineNo 0) lines whose item lacks qtyInKgFrom128Ean,
     * truncated to a whole number, and adds 1 for every line whose item has that flag, whatever
     * its parent. Example: 3 pieces + 2.5 on a child line (skipped) + one 1.75 line with the flag
     * gives 3 + 1 = 4. Realm supports these where() queries only on a managed list.
     */
    public int getTotalQuantity() {
        return (int) (realmGet$lines().where().equalTo("parentLineNo", 0).equalTo("item.qtyInKgFrom128Ean", false).findAll().sum("quantity").longValue() + realmGet$lines().where().equalTo("item.qtyInKgFrom128Ean", true).count());
    }

    /**
     * Returns margin = stored net amount minus the summed cost of the lines, formatted as money,
     * with a second line giving the margin as a percentage of the amount.
     */
    public String getProfitMarginText() {
        BigDecimal totalCost = BigDecimal.ZERO;
        BigDecimal totalAmount, totalProfitMargin;

        for (SalesLine line : realmGet$lines()) {
            // Items with zero or negative cost add no cost, so their whole line amount counts as
            // margin.
            if (line.realmGet$item().realmGet$cost() > 0) {
                // Cost = quantity × item cost × quantityPer of the line's unit. For example, 2
                // boxes with quantityPer 6 at cost 1.50 give 18.00.
                BigDecimal cost = BigDecimal.valueOf(line.realmGet$quantity()).multiply(BigDecimal.valueOf(line.realmGet$item().realmGet$cost())).multiply(BigDecimal.valueOf(line.realmGet$unitOfMeasure().realmGet$quantityPer().doubleValue()));
                totalCost = totalCost.add(cost);
            }
        }

        // Reads the stored amount, so the margin is only current if calculateAmounts has run since
        // the lines last changed.
        totalAmount = BigDecimal.valueOf(realmGet$amount());
        totalProfitMargin = totalAmount.subtract(totalCost);
        // With a zero amount there is no percentage to divide out, so only the money value is
        // returned.
        if (totalAmount.signum() == 0)
            return Utils.getMoney(totalProfitMargin.doubleValue());

        // The percentage uses DECIMAL128 so a non-terminating quotient does not throw. Example:
        // amount 100.00 and cost 75.00 give margin 25.00, then 25 / 100 × 100 = 25, shown after
        // "\n %".
        return Utils.getMoney(totalProfitMargin.doubleValue()) + "\n %" + Utils.getMoneyForEditText(totalProfitMargin.divide(BigDecimal.valueOf(realmGet$amount()), MathContext.DECIMAL128).multiply(BigDecimal.valueOf(100)).doubleValue());
    }

    /**
     * Builds the upload payload. Each line is serialized by SalesLine.getJson, and nullable
     * strings are replaced by "" so the receiver gets a string. The amount and grossAmount sent
     * are the stored totals, not totals recomputed from the lines.
     */
    public JsonObject getJson() {
        JsonObject jsonObject = new JsonObject();

        JsonArray jsonArray = new JsonArray();
        for (SalesLine line : realmGet$lines()) {
            jsonArray.add(line.getJson());
        }


        jsonObject.add("salesLines", jsonArray);

        jsonObject.addProperty("id", realmGet$id());
        jsonObject.addProperty("type", realmGet$type());
        jsonObject.addProperty("customerId", realmGet$customerId());
        jsonObject.addProperty("amount", realmGet$amount());
        jsonObject.addProperty("comment", realmGet$comment());
        jsonObject.addProperty("lineCount", realmGet$lines().size());
        jsonObject.addProperty("grossAmount", realmGet$grossAmount());
        // The status is fixed to RequestSent instead of reading the status field.
        jsonObject.addProperty("status", Status.RequestSent.value);
        jsonObject.addProperty("directShipment", realmGet$direcShipment());
        // The date is formatted with Utils.sendFormat, and is sent as "" when it is not set.
        jsonObject.addProperty("requestedShipmentDate", realmGet$requestedShipmentDate() != null ? Utils.sendFormat.format(realmGet$requestedShipmentDate()) : "");
        jsonObject.addProperty("dailyPriority", realmGet$dailyPriority());
        jsonObject.addProperty("digitalSignatureURL", realmGet$digitalSignatureURL() != null ? realmGet$digitalSignatureURL() : "");
        jsonObject.addProperty("quoteType", quoteType);
        jsonObject.addProperty("shipToAddressCode", realmGet$shipToAddressCode() != null ? realmGet$shipToAddressCode() : "");
        jsonObject.addProperty("showRoomOrder", showroomOrder ? 1 : 0);
        jsonObject.addProperty("multiUserId", realmGet$multiUserId() != null ? realmGet$multiUserId() : "");

        return jsonObject;
    }

    /**
     * Renders the printable order as HTML from the printpage.html asset, or returns null if the
     * asset cannot be read. showPrice must not be null, since it is unboxed in the loop. The three
     * price columns and the net/VAT/gross rows appear only when showPrice is true.
     */
    public String generateHTMLDoc(Context context, Boolean showPrice) {
        String retStr = "";
        Customer customer = Utils.getCustomer();
        // The printed date is the device time when the page is rendered, not the stored date
        // field.
        String orderNumber = realmGet$id(), orderDate = Utils.orderDateFormat.format(Calendar.getInstance().getTime());
        StringBuilder itemsTable = new StringBuilder("");
        SalesLine salesLine;


        for (int lineCounter = 0; lineCounter < realmGet$lines().size(); lineCounter++) {
            salesLine = realmGet$lines().get(lineCounter);

            // Both branches emit the same first columns: line number, item id, name, quantity,
            // unit, quantityPer and base unit. Only the price branch adds unit price, price per
            // base unit and line total, matching the header cells that the template keeps or
            // strips below.
            if (showPrice) {
                itemsTable.append("<tr class='item'><td>");
                itemsTable.append(salesLine.realmGet$lineNo());
                itemsTable.append("</td><td>");
                itemsTable.append(salesLine.realmGet$item().realmGet$id());
                itemsTable.append("</td><td>");
                itemsTable.append(salesLine.realmGet$item().realmGet$name());
                itemsTable.append("</td><td style='min-width:20px'></td><td align='right'>");
                itemsTable.append(Utils.getDoubleToShow(salesLine.realmGet$quantity()));
                itemsTable.append("</td><td>");
                itemsTable.append(salesLine.realmGet$unitOfMeasure().realmGet$name());
                itemsTable.append("</td><td align='right'>");
                itemsTable.append(salesLine.realmGet$unitOfMeasure().realmGet$quantityPer());
                itemsTable.append("</td><td>");
                itemsTable.append(salesLine.realmGet$item().getBaseUnitOfMeasure().realmGet$name());
                itemsTable.append("</td><td style='min-width:20px'></td><td>");
                itemsTable.append(Utils.getMoney(salesLine.getActualPrice()));
                itemsTable.append("</td><td>");
                // Price per base unit = unit price / quantityPer. For example, a box price of
                // 12.00 with quantityPer 6 prints 2.00.
                itemsTable.append(Utils.getMoney(salesLine.getActualPrice() / salesLine.realmGet$unitOfMeasure().realmGet$quantityPer().doubleValue()));
                itemsTable.append("</td><td>");
                itemsTable.append(Utils.getMoney(salesLine.getActualPrice() * salesLine.realmGet$quantity()));
                itemsTable.append("</td></tr>");
            } else {
                itemsTable.append("<tr class='item'><td>");
                itemsTable.append(salesLine.realmGet$lineNo());
                itemsTable.append("</td><td>");
                itemsTable.append(salesLine.realmGet$item().realmGet$id());
                itemsTable.append("</td><td>");
                itemsTable.append(salesLine.realmGet$item().realmGet$name());
                itemsTable.append("</td><td style='min-width:20px'></td><td align='right'>");
                itemsTable.append(Utils.getDoubleToShow(salesLine.realmGet$quantity()));
                itemsTable.append("</td><td>");
                itemsTable.append(salesLine.realmGet$unitOfMeasure().realmGet$name());
                itemsTable.append("</td><td align='right'>");
                itemsTable.append(salesLine.realmGet$unitOfMeasure().realmGet$quantityPer());
                itemsTable.append("</td><td>");
                itemsTable.append(salesLine.realmGet$item().getBaseUnitOfMeasure().realmGet$name());
                itemsTable.append("</td><td style='min-width:20px'></td></tr>");
            }

        }
        // The asset is read in one call into a buffer sized by available(), then placeholders are
        // filled by plain string replacement. A placeholder missing from the template is simply
        // left unfilled.
        try {
            InputStream is = context.getAssets().open("printpage.html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            retStr = new String(buffer);

            //hide price text
            if (!showPrice) {
                // The removed text must match the template's header cells exactly. Otherwise the
                // header keeps three price columns that the rows no longer have.
                retStr = retStr.replace("<td>Preis</td><td>Preis(Basis)</td><td>Betrag</td>", "");
                retStr = retStr.replace("#TOTALPRICE#", "");
            } else {
                // Widens the total cell from 6 to 9 columns to cover the three extra price
                // columns.
                retStr = retStr.replace("<td colspan=\"6\">#TOTAL#</td>", "<td colspan=\"9\">#TOTAL#</td>");

                BigDecimal amount = BigDecimal.valueOf(this.realmGet$amount());
                // The net, VAT and gross rows use the stored totals and the app currency from
                // Utils.getAppSetting, so calculateAmounts must have run for them to match the
                // item rows.
                String netStr = "<tr class=\"total\"><td colspan=\"3\"></td><td colspan=\"5\">Netto " + Utils.getAppSetting().applicationCurrency + "</td><td colspan=\"4\">" + Utils.getMoney(amount.doubleValue()) + "</td></tr>";
                BigDecimal vatAmount = BigDecimal.valueOf(this.realmGet$vatAmount());
                String taxStr = "<tr class=\"total\"><td colspan=\"3\"></td><td colspan=\"5\">MwSt. " + Utils.getAppSetting().applicationCurrency + "</td><td colspan=\"4\">" + Utils.getMoney(vatAmount.doubleValue()) + "</td></tr>";
                BigDecimal grossAmount = BigDecimal.valueOf(this.realmGet$grossAmount());
                String grossStr = "<tr class=\"total\"><td colspan=\"3\"></td><td colspan=\"5\">Brutto  " + Utils.getAppSetting().applicationCurrency + "</td><td colspan=\"4\">" + Utils.getMoney(grossAmount.doubleValue()) + "</td></tr>";

                retStr = retStr.replace("#TOTALPRICE#", netStr + taxStr + grossStr);
            }

            retStr = retStr.replace("#INVOICE_NUMBER#", orderNumber);
            retStr = retStr.replace("#INVOICE_DATE#", orderDate);
            // The total cell shows getTotalQuantity followed by the localized piece label, and on
            // the next line the line count with the localized items label.
            retStr = retStr.replace("#TOTAL#", getTotalQuantity() + " " + AppLocalizations.get("Piece") + "\n" + realmGet$lines().size() + " " + AppLocalizations.get("Items"));
            retStr = retStr.replace("#CUSTOMERNAME#", customer.realmGet$id() + "-" + customer.realmGet$name());
            retStr = retStr.replace("#CUSTOMERADRESS#", customer.realmGet$address());
            retStr = retStr.replace("#ITEMS#", itemsTable.toString());
        } catch (IOException e) {
            e.printStackTrace();
            retStr = null;
        }


        return retStr;
    }

// MARK: getters setters

    @Override
    public String realmGet$multiUserId() {
          return multiUserId;
    }

    @Override
    public void realmSet$multiUserId(String multiUserId) {
          this.multiUserId = multiUserId;
    }

    @Override
    public String realmGet$id() {
          return id;
    }

    @Override
    public void realmSet$id(String id) {
          this.id = id;
    }

    @Override
    public Boolean realmGet$direcShipment() {
          return direcShipment;
    }

    @Override
    public void realmSet$direcShipment(Boolean direcShipment) {
          this.direcShipment = direcShipment;
    }

    @Override
    public Date realmGet$requestedShipmentDate() {
          return requestedShipmentDate;
    }

    @Override
    public void realmSet$requestedShipmentDate(Date requestedShipmentDate) {
          this.requestedShipmentDate = requestedShipmentDate;
    }

    @Override
    public String realmGet$shipToAddressCode() {
          return shipToAddressCode;
    }

    @Override
    public void realmSet$shipToAddressCode(String shipToAddressCode) {
          this.shipToAddressCode = shipToAddressCode;
    }

    @Override
    public String realmGet$comment() {
          return comment;
    }

    @Override
    public void realmSet$comment(String comment) {
          this.comment = comment;
    }

    @Override
    public String realmGet$customerId() {
          return customerId;
    }

    @Override
    public void realmSet$customerId(String customerId) {
          this.customerId = customerId;
    }

    /**
     * Holds either the unmanaged list created by the constructor or a Realm-backed list once the
     * header is managed.
     */
    @Override
    public RealmList<SalesLine> realmGet$lines() {
          return lines;
    }

    @Override
    public void realmSet$lines(RealmList<SalesLine> lines) {
          this.lines = lines;
    }

    @Override
    public int realmGet$type() {
          return type;
    }

    @Override
    public void realmSet$type(int type) {
          this.type = type;
    }

    @Override
    public int realmGet$status() {
          return status;
    }

    @Override
    public void realmSet$status(int status) {
          this.status = status;
    }

    @Override
    public int realmGet$dailyPriority() {
          return dailyPriority;
    }

    @Override
    public void realmSet$dailyPriority(int dailyPriority) {
          this.dailyPriority = dailyPriority;
    }

    @Override
    public String realmGet$digitalSignatureURL() {
          return digitalSignatureURL;
    }

    @Override
    public void realmSet$digitalSignatureURL(String digitalSignatureURL) {
          this.digitalSignatureURL = digitalSignatureURL;
    }

    @Override
    public Date realmGet$date() {
          return date;
    }

    @Override
    public void realmSet$date(Date date) {
          this.date = date;
    }


    @Override
    public double realmGet$grossAmount() {
        return grossAmount;
    }

    @Override
    public void realmSet$grossAmount(double grossAmount) {
        this.grossAmount = grossAmount;
    }

    @Override
    public double realmGet$vatAmount() {
        return vatAmount;
    }

    @Override
    public void realmSet$vatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    /**
     * Net total as last stored by calculateAmounts. It does not follow later line changes on its
     * own.
     */
    @Override
    public double realmGet$amount() {
        return amount;
    }

    @Override
    public void realmSet$amount(double amount) {
        this.amount = amount;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }
}
