/*
 * Holds app-wide feature flags and options as plain fields, with getters that turn missing values
 * into defaults. Most Boolean getters map null to false, and getAllowPriceAdjustment maps null to
 * true. getApplicationCurrency falls back to the euro sign. Other getters return the raw field, so
 * a null Boolean there throws when unboxed. The nested enum and the bit flags turn integer codes
 * into price-type checks and a list of print-out choices.
 */
package com.aldatix.models;

import java.util.ArrayList;

public class AppSetting {
    public String                       id;

    // Order print
    public String                       printNodeServerId;
    public String                       printNodeApiKey;
    public String                       printNodeDefaultPrinterId;

    // Merchandising
    public Boolean                      merchandisingEnabled;

    // Mail invoice
    public Boolean                      mailInvoiceEnabled;

    /**
     * Stored unscaled; read it through getLocationFrequency, which multiplies by 1000.
     */
    private int                         locationFrequency;

    public Boolean                      itemPriceWithButtonInItemCardAllowed;
    public Boolean                      splitSalesLinesEnabled;
    public Boolean                      doubleQuantitiesAllowed;
    public Boolean                      zeroUnitPriceAllowed; // Allows sending zero priced lines
    public Boolean                      allowPriceAdjustment;
    public Boolean                      directShipmentAllowed;

    public Boolean                      openItemDetailCardWithSalesUnitOfMeasure;
    public Boolean                      commisionDocumentPrintAllowed;
    public Boolean                      orderDailyPriorityAllowed;
    public Boolean                      showOrderProfitEnabled;
    @Deprecated
    public Boolean                      applySalesPersonFilterToCustomerList;

    public Boolean                      creditLimitCheckonSalesLine;
    public Boolean                      underCostReasonAllowed;

    public String                       applicationCurrency;

    public Boolean                      baseUnitOfMeasureSalesAllowed;
    public Boolean                      allowBuyingOutOfStockItems;
    public Boolean                      negativeQuantitiesAllowed;
    public Boolean                      opticonBarcodeReaderAllowed;
    public Boolean                      remoteNotificationsEnabled;
    public Boolean                      inventoryStatusIndicatorAllowed;
    public Boolean                      inventoryStatusTextAllowed;
    public Boolean                      inventoryStatusWithButtonInItemCardAllowed;
    public int                          inventoryStatusType;
    public int                          itemLastPriceType;
    /**
     * Defaults to 0, the same value as CustomerFilterTypes.NONE.
     */
    public int                          applySalesPersonFilterToCustomerType = 0;
    public Boolean                      ean128Enabled;
    public Boolean                      itemLastPriceEnabled;
    public Boolean                      requestedShipmentDateAllowed;
    public Boolean                      salesCreditMemoAllowed;
    public Boolean                      orderDigitalSignatureEnabled;
    public Boolean                      orderDocumentTypeSelectionEnabled;

    /**
     * Primitive, so it reads false when unset rather than null.
     */
    public boolean                      paymentsEnabled;
    public Boolean                      calculateDeposit;
    public int                          paymentDocumentPrintOutType;
    public Boolean                      closedInvoicesPrint;
    public Boolean                      closedInvoicesEmail;
    public Boolean                      closedInvoicesRead;

    public int                          appType;

    // Interface
    public Boolean                      showLastPricesOnItemCard;
    public Boolean                      showCostOnItemCard;
    public Boolean                      showHidePricesEnabled;
    public boolean                      showRoomEnabled;

    /**
     * Null counts as disabled; OrderLimitManager relies on this to decide whether to track a
     * minimum order.
     */
    public Boolean getMinimumOrderAmountEnabled() {
        return minimumOrderAmountEnabled == null ? false : minimumOrderAmountEnabled;
    }

    private Boolean minimumOrderAmountEnabled;

    /**
     * Integer codes for customer filtering: 0 none, 1 by sales person, 2 by sales area.
     */
    public class CustomerFilterTypes {
        public static final int NONE = 0;
        public static final int FOR_SALES_PERSON = 1;
        public static final int FOR_SALES_AREA = 2;
    }

    public String getApplicationCurrency() {
        return applicationCurrency == null ? "\u20ac" : applicationCurrency;
    }

    public Boolean getAllowBuyingOutOfStockItems() {
        // Returns the field as is, which may be null; unboxing a null result to boolean throws.
        return allowBuyingOutOfStockItems;
    }

    public Boolean getMerchandisingEnabled() {
        return merchandisingEnabled;
    }

    public Boolean getAllowPriceAdjustment() {
        // Unlike most flags here, a missing value means allowed.
        return allowPriceAdjustment == null ? true : allowPriceAdjustment;
    }

    public int getInventoryStatusType() {
        return inventoryStatusType;
    }

    public int getLocationFrequency() {
        // Example: a stored 30 returns 30000.
        return locationFrequency * 1000;
    }

    public Boolean getShowLastPriceOnItemCard() {
        return showLastPricesOnItemCard == null ? false : showLastPricesOnItemCard;
    }

    public Boolean getShowCostOnItemCard() {
        return showCostOnItemCard;
    }

    @Deprecated
    public Boolean getApplySalesPersonFilterToCustomerList() {
        return applySalesPersonFilterToCustomerList == null ? false : applySalesPersonFilterToCustomerList;
    }

    public Boolean getNegativeQuantitiesAllowed() {
        // Caches the false default in the field, so later reads see false instead of null.
        return negativeQuantitiesAllowed == null ? negativeQuantitiesAllowed = false : negativeQuantitiesAllowed;
    }

    public Boolean getShowOrderProfitEnabled() {
        return showOrderProfitEnabled == null ? false : showOrderProfitEnabled;
    }

    public Boolean getMailInvoiceEnabled() {
        return mailInvoiceEnabled == null ? mailInvoiceEnabled = false : mailInvoiceEnabled;
    }

    public boolean hasOfflineLastPriceType() {
        // True for type codes 1 and 3, that is, offline alone or offline together with online.
        return this.itemLastPriceType == ItemLastPriceType.Offline.getValue() ||
                this.itemLastPriceType == ItemLastPriceType.OfflineAndOnline.getValue();
    }

    public enum ItemLastPriceType {
        Disabled(0),
        Offline(1),
        Online(2),
        OfflineAndOnline(3);

        private int value;

        ItemLastPriceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Example: paymentDocumentPrintOutType 3 gives both entries and 0 gives an empty list. The
     * list ids "0" and "1" are positions, not the bit values.
     */
    public ArrayList<ListData> getPaymentDocumentPrintOutTypes() {
        ArrayList<ListData> listPrintOuts = new ArrayList<>();

        // Bit flags: 1 = PDF, 2 = Zebra
        if((paymentDocumentPrintOutType & 1) == 1) {
            listPrintOuts.add(new ListData("PDF", "0"));
        }

        if((paymentDocumentPrintOutType & 2) == 2) {
            listPrintOuts.add(new ListData("Zebra", "1"));
        }

        return listPrintOuts;
    }
}
