/*
 * Static helpers shared across the app. They read and write key/value settings through the
 * application's setting provider, cache the user and app setting parsed from JSON stored there,
 * format money and quantities, look up the selected customer and sync values in Realm, and
 * recompute item prices when a customer is chosen. The number formatters, decimal separator and
 * tablet column count are set only in the constructor, so an instance must be created before
 * getMoney, getMoneyForEditText or getDoubleToShow run. Each helper that opens a Realm closes it
 * before returning, and customer price updates run in async Realm transactions that finish through
 * the caller's success callback.
 */
package com.aldatix.shared.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.AppSetting;
import com.aldatix.models.Customer;
import com.aldatix.models.Item;
import com.aldatix.models.ListData;
import com.aldatix.models.Prices;
import com.aldatix.models.SalesHeader;
import com.aldatix.models.SalesLine;
import com.aldatix.models.SyncStatues;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.models.User;
import com.google.gson.Gson;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Column count for the category grid: 2 by default, raised to 3 by the constructor on tablets.
     */
    public static int columnCountCatgory = 2;
    public static final String TAG = "Utils";
    public static ArrayList<Dialog_Manager> dialogs = new ArrayList<Dialog_Manager>();
    public static final int REQUEST_CODE_FOR_USER_CODE_SELECTION = 9;
    public static final int REQUEST_CODE_FOR_SHIPMENT_ADDRESS_SELECTION = 8;
    public static final int SELECT_CUSTOMER_RESULT = 2;
    public static final int SELECT_CUSTOMER_RESULT_FOR_PARKED = 6;
    public static SimpleDateFormat orderDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm" ,Locale.getDefault());
    public static SimpleDateFormat sendFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());

    public static ArrayList<ListData> languagesArray = new ArrayList<>();
    public static ArrayList<ListData> branchaesArray = new ArrayList<>();

    /**
     * getSignature joins this path directly with the file name, so the stored value needs its own
     * trailing separator.
     */
    public static void setFolderPath(String path) {
        EdafApplication.getSettingProvider().putString("_FolderPath", path);
    }

    public static String getFolderPath() {
        return EdafApplication.getSettingProvider().getString("_FolderPath", "");
    }

    /**
     * Read from a string resource; isSalesPerson treats the value "1" as the sales-person build.
     */
    public static String getAppType() {
        return EdafApplication.getInstance().getResources().getString(R.string.APPTYPE);
    }

    public static void setAppCode(String appCode) {
        EdafApplication.getSettingProvider().putString("_AppCode", appCode);
    }

    public static String getAppCode() {
        return EdafApplication.getSettingProvider().getString("_AppCode", "");
    }

    public static final int DRAW_SIGNATURE_INTENT = 3;
    public static final int START_SYNC_AFTER_LOGIN_RESULT = 4;
    public static final int START_SYNC_MAIN_ACTIVITY_RESULT = 5;
    public static final String READ_BARCODE_FROM_AOUT = "READ_BARCODE_FROM_OUT";
    public static final int REQUEST_CODE_FOR_CAMERA_BARCODE_SCANNER = 10;
    public static final int REQUEST_CODE_CBS_ITEM_DETAIL = 11;
    public static final int REQUEST_CODE_CBS_SHOWROOM = 12;
    public static String GENERAL_ERROR_MESSAGE = "Error Accurred,Please Try Again Later.";

    private static AppSetting appSetting;

    /**
     * Lazy cache: the first call parses the JSON stored under "appSetting", and later calls return
     * that object until setAppSetting replaces it. If nothing is stored, Gson returns null for the
     * empty string, so the cache stays null and every call reads the setting again.
     */
    public static AppSetting getAppSetting() {
        if (appSetting != null)
            return appSetting;
        else {
            String appSettingString = getFromGlobals("appSetting", "");
            appSetting = new Gson().fromJson(appSettingString, AppSetting.class);
            return appSetting;
        }
    }

    public static void setAppSetting(AppSetting appSetting) {
        Utils.appSetting = appSetting;
    }

    /**
     * NFD splits an accented letter into its base letter plus combining marks, and the regex then
     * drops all non-ASCII characters, so "Café" becomes "Cafe". Characters with no ASCII base are
     * removed entirely, and null or empty input gives "".
     */
    public static String getNormalizedString(String string) {
        if (string == null || string.isEmpty())
            return "";
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    public static Boolean isDebug() {
        return false;
    }

    public static boolean isTablet() {
        return EdafApplication.getInstance().getResources().getBoolean(R.bool.isTablet);
    }

    public static Boolean isSalesPerson() {
        return getAppType().contentEquals("1");
    }

    private static NumberFormat localFormat;
    private static NumberFormat localFormatWithoutSymbol;
    private static char localDecimalSeperator;

    /**
     * Each new instance rebuilds the shared static formatters. The currency symbol is the app
     * setting's currency plus a space, and "€ " is used if the setting is missing or throws.
     */
    public Utils() {
        localFormat = NumberFormat.getCurrencyInstance();
        // Prices show two to three decimals: 1.5 is shown as 1.50, and 2.125 keeps all three
        // digits.
        localFormat.setMaximumFractionDigits(3);
        localFormat.setMinimumFractionDigits(2);
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        try {
            symbols.setCurrencySymbol(Utils.getAppSetting().getApplicationCurrency() + " ");
        } catch (Exception e) {
            symbols.setCurrencySymbol("€ ");
        }
        ((DecimalFormat) localFormat).setDecimalFormatSymbols(symbols);
        // Kept for getDoubleToShow, which swaps '.' for this separator.
        localDecimalSeperator = symbols.getDecimalSeparator();
        localFormatWithoutSymbol = NumberFormat.getCurrencyInstance();

        localFormatWithoutSymbol.setMaximumFractionDigits(3);
        localFormatWithoutSymbol.setMinimumFractionDigits(2);
        // The symbol is cleared only after localFormat has received the symbols, so the plain
        // formatter prints the same digits with no currency.
        symbols.setCurrencySymbol("");
        ((DecimalFormat) localFormatWithoutSymbol).setDecimalFormatSymbols(symbols);


        if(isTablet()){
            columnCountCatgory = 3;
        }
    }

    /**
     * Relies on getUser returning a user. When prices are hidden, the output is the currency code
     * followed by " --" in place of the amount.
     */
    public static String getMoney(double price) {
        if (getUser().getShowPrices()) {
            return localFormat.format(price);
        } else {
            return Utils.getAppSetting().applicationCurrency + " --";
        }
    }

    /**
     * Both isPriceAllowed and getShowPrice must be true. Otherwise the field gets "0" rather than
     * a formatted amount.
     */
    public static String getMoneyForEditText(double price) {
        if (getUser().isPriceAllowed && getUser().getShowPrice()) {
            return localFormatWithoutSymbol.format(price);
        } else {
            return "0";
        }
    }


    /**
     * Whole values print with no decimals, so 3.0 gives "3". Other values use Double.toString, so
     * 2.5 gives "2.5", and then '.' is replaced with the locale separator, which gives "2,5" where
     * the separator is a comma.
     */
    public static String getDoubleToShow(double quantity) {
        long temp = (long) quantity;
        // The long cast truncates toward zero, so the two are equal only when quantity has no
        // fractional part.
        if (quantity == temp) {
            return String.format(Locale.getDefault(), "%d", temp).replace(".", String.valueOf(localDecimalSeperator));
        }
        return String.format(Locale.getDefault(), "%s", quantity).replace(".", String.valueOf(localDecimalSeperator));
    }


    /**
     * The overloads read or write typed values in the application's setting provider, under the
     * given key.
     */
    public static String getFromGlobals(String key, String defaultValue) {
        return EdafApplication.getSettingProvider().getString(key, defaultValue);
    }

    public static int getFromGlobals(String key, int defaultValue) {
        return EdafApplication.getSettingProvider().getInt(key, defaultValue);
    }

    public static void saveToGlobals(String key, String value) {
        EdafApplication.getSettingProvider().putString(key, value);
    }

    public static void saveToGlobals(String key, int value) {
        EdafApplication.getSettingProvider().putInt(key, value);
    }

    //*********************************************** User ****************************************************************************/
    public static User user;

    /**
     * Cached user: it is parsed lazily from the JSON under "user". A parse error is printed, and
     * the method then returns null.
     */
    public static User getUser() {
        if (user != null)
            return user;
        try {
            if (user == null) {
                String userStr = getFromGlobals("user", "");
                user = new Gson().fromJson(userStr, User.class);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return user;
    }

    /**
     * Replaces the cached user and persists the raw JSON, so getUser rebuilds the same user after
     * the cache is lost.
     */
    public static User parseAndSetUserFromJson(String jsonUser) {
        user = new Gson().fromJson(jsonUser, User.class);
        saveToGlobals("user", String.valueOf(jsonUser));
        return user;
    }

    //********************************************* Customer *********************************************************************************/

    private static final String customerIDKey = "customer";

    public static String getCustomerIdFromSP() {
        return getFromGlobals(customerIDKey, "");
    }

    // stores the selected customer's id
    public static void setCustomerIdToSP(Customer customer) {
        // A null customer stores a null id, which clears the selection.
        String id = customer != null ? customer.getId() : null;
        saveToGlobals(Utils.customerIDKey, id);
    }

    // returns null if no customer id is stored,
    // else the stored Customer from Realm
    public static Customer getCustomer() {
        // Returns null when no Realm instance is available.
        final Realm realm = EdafApplication.getRealmInstance();
        if (realm == null)
            return null;
        String customerid = getCustomerIdFromSP();
        // An empty stored id means no customer is selected. The Realm is still closed on this
        // path.
        if (customerid.isEmpty()) {
            realm.close();
            return null;
        }
        Customer customer = Customer.getCustomer(realm, customerid);
        realm.close();
        return customer;
    }

    //************************************************* Sync statues *******************************************************/

    public static String getSynValue(String key, String defaultValue) {
        final Realm realm = EdafApplication.getRealmInstance();
        SyncStatues syncStatues = realm.where(SyncStatues.class).equalTo("id", key).findFirst();
        // Realm object fields must be read while the Realm is open, so the value is copied out
        // first.
        String value = syncStatues != null ? syncStatues.value : defaultValue; // read before the Realm closes
        realm.close();
        return value;
    }

    /**
     * Returns the path of "<folder><name>.png" when that file exists, and null otherwise.
     */
    public static String getSignature(String signatreName)
    {
        String sigantureFilePath=null;
        String filename=getFolderPath()+signatreName+".png";
        File f = new File(filename);
        if(f.exists())
            sigantureFilePath=filename;
        return sigantureFilePath;

    }

    public static void saveSyncValue(String key, String value) {
        final Realm realm = EdafApplication.getRealmInstance();
        realm.beginTransaction();
        SyncStatues syncStatues = new SyncStatues();
        syncStatues.setId(key);
        syncStatues.setValue(value);
        // Upsert: a row with the same id is overwritten, so each key holds one current value.
        realm.copyToRealmOrUpdate(syncStatues);
        realm.commitTransaction();
        realm.close();
    }


    /**
     * Keeps the part before 'T' of a "yyyy-MM-ddTHH:mm:ss" string and reformats it as "dd MM
     * yyyy". If the string has no 'T', substring(0, -1) throws outside the try block. If parsing
     * fails, the raw date part is returned.
     */
    public static String getDateForInvoce(String dateAfterSync)
    {
        int index=dateAfterSync.indexOf("T");
        String date2=  dateAfterSync.substring(0, index);
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
            final Date date = sdf.parse(date2);
            final SimpleDateFormat sdf2=new SimpleDateFormat("dd MM yyyy",Locale.getDefault());
            date2=  sdf2.format(date);
        } catch (Exception ignore) {
        }
        return date2;


    }

    // hides items without a price for the customer's price group and removes their lines from the customer's orders
    private void setCustomerPricesForOnlyPriceGroupItems(Realm realm, String customerId, Realm.Transaction.OnSuccess success) {
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm transactionRealm) {
                // The customer is looked up again inside the transaction, because an async
                // transaction runs on another thread with its own Realm. A missing customer ends
                // the transaction without any changes.
                Customer customer = transactionRealm.where(Customer.class).equalTo("id", customerId).findFirst();
                if (customer == null)
                    return;
                RealmResults<Item> items = transactionRealm.where(Item.class).findAll();
                for (Item item : items) {
                    // Each item starts visible and becomes hidden if any of its units lacks a
                    // type-2 price for the customer's price group. Units that do have such a price
                    // take it as their price.
                    item.setHidden(false);
                    for (UnitOfMeasure unitOfMeasure : item.getItemUnitOfMeasures()) {
                        Prices prices = unitOfMeasure.getPrices().where().equalTo("type", 2)
                                .equalTo("code",customer.getPriceGroup()).findFirst();
                        if (prices != null)
                            unitOfMeasure.setPrice(prices.realmGet$price());
                        else
                            item.setHidden(true);
                    }

                }
                // Sets the sold-to-customer flag across all items, using the same transaction
                // Realm.
                KotlinUtils.controlAndSetItemSoldToCustomerFlag(transactionRealm, items,customerId);
                RealmResults<SalesHeader> results= transactionRealm.where(SalesHeader.class)
                        .equalTo("customerId",customer.getId()).findAll();
                for (SalesHeader salesHeader:results){
                    // A snapshot keeps the indices stable while lines are deleted; iterating the
                    // live list would skip entries as it shrinks.
                    OrderedRealmCollection<SalesLine> lines=salesHeader.getLines().createSnapshot();
                    for (int i=0;i<lines.size();i++){
                        SalesLine salesLine=lines.get(i);
                        if (!salesLine.isValid()) continue; // deleted above with its parent line
                        Item item=salesLine.getItem();
                        if (item.getHidden()) {
                            // Child lines whose parentLineNo matches this line are deleted before
                            // the line itself.
                            salesHeader.getLines().where().equalTo("parentLineNo", salesLine.getLineNo()).findAll().deleteAllFromRealm();
                            salesLine.deleteFromRealm();
                        }
                    }

                }

            }
        }, success);

    }

    private void setCustomerPrices(Realm realm, String customerId, Realm.Transaction.OnSuccess success) {
        // The lookup runs on the caller's Realm, and only the price-group string is passed into
        // the async transaction. If the customer is missing, the method returns without starting
        // the transaction, so success is never called.
        Customer customer = realm.where(Customer.class).equalTo("id", customerId).findFirst();
        if (customer == null)
            return;
        final String priceGroupId = customer.getPriceGroup();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm transactionRealm) {
                RealmResults<Item> items = transactionRealm.where(Item.class).findAll();
                for (Item item : items) {
                    // Unhides every item, because this path does not filter by price group.
                    item.setHidden(false);
                    for (UnitOfMeasure unitOfMeasure : item.getItemUnitOfMeasures()) {
                        // Per-unit pricing for the customer and price group is left to
                        // UnitOfMeasure.
                        unitOfMeasure.setPricesAfterCustomerChanged(customerId, priceGroupId);
                    }
                }
                // The sold-to-customer flag is updated only when the app setting enables an
                // offline last-price type.
                if (Utils.getAppSetting().hasOfflineLastPriceType())
                    KotlinUtils.controlAndSetItemSoldToCustomerFlag(transactionRealm, items,customerId);
            }
        }, success);
    }

    /**
     * Picks the filtering path when the customer sees only price-group items, and the general
     * pricing path otherwise. Either way, success runs only after the async transaction commits.
     */
    public void checkCustomerPrices(Realm realm, Customer selectedCustomer, Realm.Transaction.OnSuccess success) {
        String customerId = selectedCustomer.getId();

        if (selectedCustomer.getShowOnlyPriceGroupItems()) {
            setCustomerPricesForOnlyPriceGroupItems(realm, customerId, success);
        } else {
            setCustomerPrices(realm, customerId, success);
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so 10 dp on a 480 dpi screen gives 10 × 480 / 160 = 30 px.
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 30 px on a 480 dpi screen gives 30 / (480 / 160) = 10 dp.
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }


}
