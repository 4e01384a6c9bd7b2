/*
 * Downloads server data into the local Realm store as a chain of network calls, then prunes and
 * rebuilds derived fields before closing with a result code. onCreate seeds the queue
 * objectsToBeUpdated with "check". synCheck replaces that queue with the table names the server
 * reports. startUpdateNext runs the handler for the head entry, and each handler removes the head
 * and calls startUpdateNext again once its data is stored. When the queue empties, sync markers
 * are saved and checkDelete finishes with RESULT_OK; a failure goes through syncError, whose
 * dialog button finishes with RESULT_CANCELED.
 */
package com.aldatix.main.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.models.AppSetting;
import com.aldatix.models.Campaign;
import com.aldatix.models.Category;
import com.aldatix.models.CrossReference;
import com.aldatix.models.Customer;
import com.aldatix.models.DepositReference;
import com.aldatix.models.Item;
import com.aldatix.models.LastPrice;
import com.aldatix.models.SalesHeader;
import com.aldatix.models.SalesLine;
import com.aldatix.models.Translation;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.models.UserWithoutAccount;
import com.aldatix.shared.utils.Logger;
import com.aldatix.shared.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchronizeActivity extends BaseActivity {

    /**
     * Shared error handler for every request. A 401 clears the stored access token before the
     * failure is reported. networkResponse can be null, for example on a timeout, so the status
     * check sits in its own try block; the sync error is still shown.
     */
    public Response.ErrorListener conErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            try {
                if (error.networkResponse.statusCode == 401) {
                    Utils.saveToGlobals("accessToken", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            syncError(AppLocalizations.get("NotConnectedToInternetError"));
        }
    };

    /**
     * Start time in Unix seconds, captured before any request is made. It is saved as lastSyncDate
     * only after the whole queue finishes, so records changed on the server while the sync runs
     * fall after the saved date and are fetched again next time.
     */
    long currDateLong;
    /**
     * Delta marker taken from sync storage. It is blanked in synCheck when the user or language
     * changed; syncInventory reads this field, while the other handlers re-read the stored value.
     */
    String lastSyncDate;
    TextView txtLoader;
    String selectedLanguage;
    /**
     * Queue of table names still to sync; the head is always the table currently in progress, and
     * handlers remove index 0 only after their data is stored.
     */
    private ArrayList<String> objectsToBeUpdated;
    /**
     * Last page count reported by a paged endpoint. It is shared by items, last prices and
     * customers and is used only for the progress percentage, so a new table's first page always
     * shows 0 whatever value is left over.
     */
    private int pageCount = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronizer);
        selectedLanguage = EdafApplication.getSelectedLanguage();

        txtLoader = findViewById(R.id.txtloading);
        // Locking the current orientation stops a rotation from recreating the activity, which
        // would start the whole queue again from "check".
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        objectsToBeUpdated = new ArrayList<>();
        currDateLong = System.currentTimeMillis() / 1000;
        Logger.log("Date" + currDateLong);
        // The queue starts with only "check", so the first dispatch fetches the real table list
        // from the server.
        objectsToBeUpdated.add("check");

        try {
            this.lastSyncDate = Utils.getSynValue("lastSyncDate", "");

        } catch (Exception e) {
            e.printStackTrace();
            // A failure reading sync storage shows a database error dialog and returns before any
            // request is made, so the activity stays open without syncing.
            dialogManager.showMessage("Database Hatası", "Database hatası, lütfen uygulamayı kaldırıp tekrar yükleyin");
           return;
        }

        startUpdateNext();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Dispatches the head of the queue. Paged tables start at page 1. Each handler is asynchronous
     * and calls back into this method when it is done, so at most one request is in flight at a
     * time.
     */
    private void startUpdateNext() {

        // An empty queue means every table finished. Date, language and user are stored together
        // so the next synCheck can tell whether a delta sync is still valid, then checkDelete
        // performs the final cleanup and closes the activity.
        if (objectsToBeUpdated.size() == 0) {
            Utils.saveSyncValue("lastSyncDate", String.valueOf(currDateLong));
            Utils.saveSyncValue("lastSyncLanguage", selectedLanguage);
            Utils.saveSyncValue("lastSyncUserId", Utils.getUser().id);
            checkDelete();
            return;
        }

        String tableName = objectsToBeUpdated.get(0);

        switch (tableName) {
            case "check":
                synCheck();
                break;
            case "lastPrices":
                syncLastPrices(1);
                break;
            case "items":
                syncItems(1);
                break;
            case "deletedItems":
                syncDeletedItems();
                break;
            case "customers":
                syncCustomers(1);
                break;
            case "crossReferences":
                syncCrossReferences();
                break;
            case "campaigns":
                syncCampaigns();
                break;
            case "categories":
                syncCategories();
                break;
            case "translations":
                syncTranslations();
                break;
            case "depositReferences":
                syncdepositReferences();
                break;
            case "inventory":
                syncInventory(1);
                break;
            case "userLikedItems":
                syncLikedItems();
                break;
            case "UsersWithoutAccount":
                syncUsersWithoutAccount();
                break;
            // Table names this code does not handle are dropped, and the queue moves on, so new
            // server-side tables do not stall the sync.
            default:
                objectsToBeUpdated.remove(0);
                startUpdateNext();
        }

    }

    /**
     * Asks the server which tables changed since the last sync and rebuilds the queue from the
     * answer. The queue is replaced rather than appended to, which also discards the "check" entry
     * that triggered this call.
     */
    public void synCheck() {
        objectsToBeUpdated = new ArrayList<>();
        txtLoader.setText(AppLocalizations.get("CheckingForUpdates"));

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {

                    if (checkResponse(response)) {

                        JSONArray items = response.getJSONArray("responseBody");
                        for (int i = 0; i < items.length(); i++) {
                            objectsToBeUpdated.add(items.getString(i));
                        }
                        // Multi-user accounts always refresh their user list, whether or not the
                        // server reported it, and it is queued after every server-listed table.
                        if (Utils.getUser().isMultiUserAccount) {
                            objectsToBeUpdated.add("UsersWithoutAccount");
                        }
                        Logger.log(objectsToBeUpdated);
                        startUpdateNext();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(AppLocalizations.get("NotConnectedToInternetError"));
                }
            }
        };

        String userId = Utils.getSynValue("lastSyncUserId", "null");
        String lastSyncLanguage = Utils.getSynValue("lastSyncLanguage", "null");

        // A different user or language than the last sync invalidates the delta. Blanking the
        // stored date makes the check and all later requests in this run ask for a full download;
        // the missing-value default "null" also forces this path on first run.
        if (!userId.equals(Utils.getUser().id) || !lastSyncLanguage.equals(selectedLanguage)) {
            Utils.saveSyncValue("lastSyncDate", "");
            this.lastSyncDate = "";
        }

        ConnectionManager.get("Sync/check?lastSyncDate=" + Utils.getSynValue("lastSyncDate", ""), listener, conErrorListener);
    }

    /**
     * Fetches items 100 per page, string values trimmed, and upserts each page into Realm. It
     * recurses with the server's page number plus one until hasNextPage is false. Deleted items
     * are excluded here and handled by syncDeletedItems.
     */
    private void syncItems(final int pageNumber) {

        // Guards the percentage division below against a zero page count reported by a previous
        // endpoint.
        if (pageCount == 0)
            pageCount = 1;

        // Example: page 3 of 10 gives (2 * 100) / 10 = 20 percent, so the figure shows pages
        // already completed, not the page being fetched.
        int percent = ((pageNumber - 1) * 100 / pageCount);
        StringBuilder builder = new StringBuilder(AppLocalizations.get("GettingItems")).append(" % ").append(percent);
        txtLoader.setText(builder);


        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        final JSONObject result = trimResponse(response).getJSONObject("responseBody");
                        Boolean hasNextPage = result.getBoolean("hasNextPage");
                        // The server's page count replaces the shared field, so the next page's
                        // percentage uses this table's real total.
                        pageCount = result.getInt("pageCount");
                        int pageNumber = result.getInt("pageNumber");
                        final JSONArray items = result.getJSONArray("items");

                        realm.executeTransaction(realm -> realm.createOrUpdateAllFromJson(Item.class, items));

                        if (hasNextPage) {
                            syncItems(pageNumber + 1);
                        } else {
                            objectsToBeUpdated.remove(0);
                            startUpdateNext();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        };

        ConnectionManager.get("items?pageNumber=" + String.valueOf(pageNumber) + "&pageSize=100&lastSyncDate=" + Utils.getSynValue("lastSyncDate", "") + "&excludeDeletedItems=true", listener, conErrorListener);


    }

    /**
     * Fetches last prices 3000 per page. Unlike the other handlers, a parsing or storage exception
     * here skips the table and continues the queue instead of aborting the sync.
     */
    private void syncLastPrices(final int pageNumber) {

        if (pageCount == 0)
            pageCount = 1;

        int percent = ((pageNumber - 1) * 100 / pageCount);
        StringBuilder builder = new StringBuilder(AppLocalizations.get("GettingLastPrices")).append(" % ").append(percent);
        txtLoader.setText(builder);


        Response.Listener<JSONObject> listener = response -> {
            try {
                if (checkResponse(response)) {
                    final JSONObject result = response.getJSONObject("responseBody");
                    Boolean hasNextPage = result.getBoolean("hasNextPage");
                    pageCount = result.getInt("pageCount");
                    int currentPageNumber = result.getInt("pageNumber");
                    final JSONArray items = result.getJSONArray("prices");

                    realm.executeTransaction(realm -> {
                        realm.createOrUpdateAllFromJson(LastPrice.class, items);
                    });

                    if (hasNextPage) {
                        syncLastPrices(currentPageNumber + 1);
                    } else {
                        objectsToBeUpdated.remove(0);
                        startUpdateNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                objectsToBeUpdated.remove(0);
                startUpdateNext();
            }
        };
        // When the app setting disables last prices, no request is made and the table is removed
        // from the queue at once.
        if (Utils.getAppSetting().itemLastPriceType != AppSetting.ItemLastPriceType.Disabled.getValue()) {
            ConnectionManager.get("items/lastprices?pageNumber=" + String.valueOf(pageNumber) + "&pageSize=3000"
                    + "&lastSyncDate=" + Utils.getSynValue("lastSyncDate", ""), listener, conErrorListener);
        } else {
            objectsToBeUpdated.remove(0);
            startUpdateNext();
        }

    }

    /**
     * Receives the ids of items deleted on the server and only flags matching local items as
     * deleted. The actual removal happens later in checkDelete, which deletes them together with
     * their dependent records. Unknown ids are ignored.
     */
    private void syncDeletedItems() {

        txtLoader.setText(AppLocalizations.get("GettingItems"));

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {

                    if (checkResponse(response)) {
                        final JSONArray items = response.getJSONArray("responseBody");

                        // One manual transaction covers the whole id list, so the flags are
                        // committed together.
                        realm.beginTransaction();

                        for (int i = 0; i < items.length(); i++) {
                            String id = items.getString(i);

                            Item item = realm.where(Item.class).equalTo("id", id).findFirst();
                            if (item != null) {
                                item.realmSet$isDeleted(true);
                                realm.copyToRealmOrUpdate(item);
                            }
                        }

                        realm.commitTransaction();

                        objectsToBeUpdated.remove(0);
                        startUpdateNext();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        };

        ConnectionManager.get("items/deleted?lastSyncDate=" + Utils.getSynValue("lastSyncDate", ""), listener, conErrorListener);

    }

    /**
     * Fetches customers 100 per page, string values trimmed, and upserts them one at a time. A
     * record that fails to parse or store is logged and skipped, so one bad customer does not
     * abort the page.
     */
    private void syncCustomers(final int pageNumber) {

        if (pageCount == 0)
            pageCount = 1;

        int percent = ((pageNumber - 1) * 100 / pageCount);
        txtLoader.setText(AppLocalizations.get("GettingCustomers") + " % " + percent);

        Response.Listener<JSONObject> listener = response -> {
            try {
                if (checkResponse(response)) {
                    final JSONObject result = trimResponse(response).getJSONObject("responseBody");
                    Boolean hasNextPage = result.getBoolean("hasNextPage");
                    // One is added to the reported page count, so the percentage never reaches 100
                    // while paging. Example: with 4 pages, page 4 shows (3 * 100) / 5 = 60
                    // percent.
                    pageCount = result.getInt("pageCount") + 1;
                    int currentPageNumber = result.getInt("pageNumber");
                    final JSONArray customers = result.getJSONArray("customers");

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {


                            for (int i = 0; i < customers.length(); i++) {
                                JSONObject jObject = null;
                                try {
                                    jObject = (JSONObject) customers.get(i);

                                    // Null WhatsApp fields are replaced by empty strings before
                                    // the JSON is mapped into Customer.
                                    if (jObject.isNull("whatsappNumberCode"))
                                        jObject.put("whatsappNumberCode", "");

                                    if (jObject.isNull("whatsappNumber"))
                                        jObject.put("whatsappNumber", "");

                                    realm.createOrUpdateObjectFromJson(Customer.class, jObject);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });


                    if (hasNextPage) {
                        syncCustomers(currentPageNumber + 1);
                    } else {
                        objectsToBeUpdated.remove(0);
                        startUpdateNext();
                    }

                } else {
                    String message = response.getString("message");
                    dialogManager.showErrorMessage(message);

                }
            } catch (Exception e) {
                e.printStackTrace();
                syncError(null);
            }
        };

        ConnectionManager.get("customers?pageNumber=" + String.valueOf(pageNumber) + "&pageSize=100&lastSyncDate=" + Utils.getSynValue("lastSyncDate", ""), listener, conErrorListener);

    }

    /**
     * Trims every string value in place, recursing into nested objects and into arrays of objects,
     * and returns the same instance. An array holding non-objects throws at its first element. The
     * empty catch swallows that, so the remaining elements of that array are left as they are,
     * while the other keys are still processed.
     */
    @Nonnull
    private JSONObject trimResponse(@Nonnull JSONObject response) {
        Iterator<String> iter = response.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = response.get(key);
                if (value instanceof String) {
                    response.put(key, ((String) value).trim());
                } else if (value instanceof JSONObject) {
                    trimResponse((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        trimResponse(((JSONArray) value).getJSONObject(i));
                    }
                }
            } catch (Exception e) {
            }
        }
        Logger.log(response);
        return response;
    }

    /**
     * Page count for inventory only, kept apart from pageCount. It has no zero guard, so the
     * server is expected to report at least one page.
     */
    private int pageCountInventory = 100;

    /**
     * Updates stock status and quantity on items already stored locally, 50 per page. Inventory
     * rows for unknown item ids are ignored. Inventory never creates items, so it only takes
     * effect for items already present in Realm.
     */
    private void syncInventory(final int pageNumber) {
        int percent = ((pageNumber - 1) * 100 / pageCountInventory);
        txtLoader.setText(AppLocalizations.get("GettingInventory") + " % " + percent);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {

                        final JSONObject result = response.getJSONObject("responseBody");
                        Boolean hasNextPage = result.getBoolean("hasNextPage");
                        pageCountInventory = result.getInt("pageCount");
                        int currentPageNumber = result.getInt("pageNumber");
                        final JSONArray items = result.getJSONArray("items");

                        realm.beginTransaction();

                        for (int i = 0, size = items.length(); i < size; i++) {
                            JSONObject itemObj = (JSONObject) items.get(i);
                            Item itemFromDb = realm.where(Item.class).equalTo("id", itemObj.getString("id")).findFirst();
                            if (itemFromDb != null) {
                                itemFromDb.realmSet$inventoryStatus(itemObj.getInt("inventoryStatus"));
                                itemFromDb.realmSet$inventoryQuantity(itemObj.getInt("inventoryQuantity"));
                                realm.copyToRealmOrUpdate(itemFromDb);

                            }
                        }

                        realm.commitTransaction();

                        // start update next
                        if (hasNextPage) {
                            syncInventory(currentPageNumber + 1);
                        } else {
                            objectsToBeUpdated.remove(0);
                            startUpdateNext();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        };

        // Uses the lastSyncDate field rather than re-reading sync storage; synCheck keeps the two
        // equal when it resets the date.
        ConnectionManager.get("items/inventory?pageNumber=" + String.valueOf(pageNumber) + "&pageSize=50&lastSyncDate=" + lastSyncDate, listener, conErrorListener);


    }

    /**
     * Replaces all cross references with the full server list, deleting and inserting in a single
     * transaction. A row is kept only if its barcode is non-empty and its item exists locally and
     * is not flagged deleted, so item and deleted-item syncs should precede this table to resolve
     * references.
     */
    private void syncCrossReferences() {

        txtLoader.setText(AppLocalizations.get("GettingItemCrossReferences"));

        ConnectionManager.get("crossreferences", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        final JSONArray items = response.getJSONArray("responseBody");

                        realm.beginTransaction();
                        realm.where(CrossReference.class).findAll().deleteAllFromRealm();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject jObject = items.getJSONObject(i);
                            String barcode = jObject.getString("barcode");
                            String unitOfMeasureCode = jObject.getString("unitOfMeasureCode");
                            String itemId = jObject.getString("itemId");

                            Item item = realm.where(Item.class).equalTo("id", itemId).equalTo("isDeleted", false).findFirst();
                            if (!barcode.equals("") && item != null && unitOfMeasureCode != null) {
                                CrossReference ref = new CrossReference(item, unitOfMeasureCode);
                                ref.realmSet$barcode(barcode);
                                realm.insertOrUpdate(ref);
                            }
                        }
                        realm.commitTransaction();
                        objectsToBeUpdated.remove(0);
                        startUpdateNext();

                    }
                } catch (Exception ignore) {
                    syncError(null);
                }
            }
        }, conErrorListener);


    }

    /**
     * Fetches the ids of liked items and rewrites the isLiked flag on every local item from that
     * list.
     */
    private void syncLikedItems() {

        txtLoader.setText(AppLocalizations.get("Loading"));


        ConnectionManager.get("items/likes", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        final JSONArray likedItems = response.getJSONArray("responseBody");
                        String[] likedItemsIDs = null;
                        if (likedItems != null) {
                            likedItemsIDs = new String[likedItems.length()];
                            for (int i = 0; i < likedItems.length(); ++i) {
                                likedItemsIDs[i] = likedItems.getString(i);
                            }
                            controlAndSetItemIsLikedFlags(likedItemsIDs);
                        } else {
                            objectsToBeUpdated.remove(0);
                            startUpdateNext();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(e.getLocalizedMessage());
                }
            }
        }, conErrorListener);
    }

    /**
     * Full replace of campaigns. The old rows are deleted and committed in one transaction, then
     * the new rows are inserted in a second one, so a failure between the two leaves the table
     * empty until the next sync.
     */
    private void syncCampaigns() {

        txtLoader.setText(AppLocalizations.get("GettingCampaigns"));

        ConnectionManager.get("campaigns", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        realm.beginTransaction();
                        realm.where(Campaign.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        final JSONArray items = response.getJSONArray("responseBody");

                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.createOrUpdateAllFromJson(Campaign.class, items);
                            }
                        });
                        objectsToBeUpdated.remove(0);
                        startUpdateNext();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }


            }
        }, conErrorListener);


    }

    /**
     * Full replace of categories for this app code and the selected language, using the same
     * two-transaction delete-then-insert pattern as campaigns.
     */
    private void syncCategories() {

        txtLoader.setText(AppLocalizations.get("GettingCategories"));


        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {

                        realm.beginTransaction();
                        realm.where(Category.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        final JSONArray items = response.getJSONArray("responseBody");

                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.createOrUpdateAllFromJson(Category.class, items);
                            }
                        });


                        objectsToBeUpdated.remove(0);
                        startUpdateNext();
                    }
                } catch (Exception e) {
                    syncError(null);
                }
            }
        };

        ConnectionManager.get("categories?appCode=" + Utils.getAppCode() + "&language=" + selectedLanguage, listener, conErrorListener);

    }

    /**
     * Upserts translations without deleting old ones, so rows the server no longer sends remain.
     * checkDelete later reloads the localization map from Realm.
     */
    private void syncTranslations() {

        txtLoader.setText(AppLocalizations.get("GettingTranslations"));

        ConnectionManager.get("translations", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        final JSONArray items = response.getJSONArray("responseBody");

                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.createOrUpdateAllFromJson(Translation.class, items);
                            }
                        });

                        objectsToBeUpdated.remove(0);
                        startUpdateNext();


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        }, conErrorListener);


    }

    /**
     * Full replace of deposit references. Old rows are deleted first, then each server row gets
     * its own transaction and is stored only when its deposit item, item and unit of measure all
     * exist locally; rows with any missing link are dropped.
     */
    private void syncdepositReferences() {

        txtLoader.setText(AppLocalizations.get("GettingItemDepositReferences"));

        ConnectionManager.get("depositreferences", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        final JSONArray items = response.getJSONArray("responseBody");


                        realm.beginTransaction();
                        realm.where(DepositReference.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject jObject = items.getJSONObject(i);
                            Item depositItem = realm.where(Item.class).equalTo("id", jObject.getString("depositItemId")).findFirst();
                            Item item = realm.where(Item.class).equalTo("id", jObject.getString("itemId")).findFirst();
                            UnitOfMeasure unitOfMeasure = realm.where(UnitOfMeasure.class).equalTo("id", jObject.getString("unitOfMeasureId")).findFirst();

                            if (depositItem != null) {
                                if (item != null) {
                                    if (unitOfMeasure != null) {
                                        realm.beginTransaction();
                                        DepositReference depositReference = new DepositReference();
                                        depositReference.realmSet$UnitOfMeasure(unitOfMeasure);
                                        depositReference.realmSet$item(item);
                                        depositReference.realmSet$deopositItem(depositItem);
                                        depositReference.realmSet$id(jObject.getString("id"));
                                        depositReference.realmSet$unitOfMeasureCode(jObject.getString("unitOfMeasureCode"));
                                        depositReference.realmSet$itemId(jObject.getString("itemId"));
                                        depositReference.realmSet$depositItemId(jObject.getString("depositItemId"));
                                        depositReference.realmSet$unitOfMeasureId(jObject.getString("unitOfMeasureId"));
                                        depositReference.realmSet$depositQuantity(jObject.getInt("depositQuantity"));
                                        depositReference.realmSet$quantity(jObject.getInt("quantity"));

                                        realm.copyToRealmOrUpdate(depositReference);
                                        realm.commitTransaction();
                                    }
                                }
                            }
                        }

                        objectsToBeUpdated.remove(0);
                        startUpdateNext();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        }, conErrorListener);
    }

    /**
     * Replaces the stored multi-user list with the server's list in one transaction, parsing the
     * whole array through UserWithoutAccount.parseFromJson.
     */
    private void syncUsersWithoutAccount() {

        txtLoader.setText(AppLocalizations.get(""));

        ConnectionManager.get("Account/multiUsers", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (checkResponse(response)) {
                        final JSONArray multiUsers = response.getJSONArray("responseBody");

                        realm.beginTransaction();
                        realm.where(UserWithoutAccount.class).findAll().deleteAllFromRealm();
                        realm.copyToRealmOrUpdate(UserWithoutAccount.parseFromJson(multiUsers.toString()));
                        realm.commitTransaction();

                        objectsToBeUpdated.remove(0);
                        startUpdateNext();


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    syncError(null);
                }
            }
        }, conErrorListener);


    }

    /**
     * Final pass after all tables are stored, run in one transaction. It drops units without a
     * code, deletes deleted or unresolvable items with their dependents, recomputes per-item flags
     * and search text, removes empty sales headers, updates category visibility and fills missing
     * customer search text. It then reloads translations and closes the activity with RESULT_OK.
     */
    void checkDelete() {

        realm.beginTransaction();

        RealmResults<Item> items = realm.where(Item.class).findAll();

        RealmResults<UnitOfMeasure> units = realm.where(UnitOfMeasure.class).findAll();
        for (UnitOfMeasure obj : units) {
            if (obj.realmGet$code() == null) {
                obj.deleteFromRealm();
            } else if (obj.realmGet$code().isEmpty()) {
                obj.deleteFromRealm();
            }
        }

        for (Item obj : items) {
            // Items flagged by syncDeletedItems, or with an empty base unit code, are removed
            // along with their sales lines and cross references.
            if (obj.realmGet$isDeleted() || obj.realmGet$baseUnitOfMeasure().isEmpty()) {
                deleteItem(obj);
            } else {
                obj.realmSet$soldToCustomer(false);
                // For a customer login, soldToCustomer becomes true when a last price exists for
                // that customer and item; for a sales person it stays false.
                if (!Utils.isSalesPerson()) {
                    LastPrice lastPrice = realm.where(LastPrice.class)
                            .equalTo("customerId", Utils.getCustomer().realmGet$id())
                            .equalTo("itemId", obj.realmGet$id())
                            .findFirst();

                    if (lastPrice != null) {
                        obj.realmSet$soldToCustomer(true);
                    }
                }
                obj.realmSet$objSalesunitOfMeasure(obj.getSalesUnitOfMeasureForUpdate());
                obj.realmSet$objBaseUnitOfMeasure(obj.getBaseUnitOfMeasureForUpdate());
                // An item whose sales or base unit object cannot be resolved is deleted rather
                // than kept with a missing unit.
                if (obj.realmGet$objSalesunitOfMeasure() == null || obj.realmGet$objBaseUnitOfMeasure() == null) {
                    deleteItem(obj);
                } else {
                    obj.setSearch();
                    realm.copyToRealmOrUpdate(obj);
                }
            }
        }
        // Runs after the item loop because deleteItem removes sales lines, and Realm drops deleted
        // objects from their lists, which can leave a header with no lines.
        RealmResults<SalesHeader> orderHeaders = realm.where(SalesHeader.class).findAll();
        for (SalesHeader obj : orderHeaders) {
            if (obj.realmGet$lines().size() <= 0) {
                obj.deleteFromRealm();
            }
        }
        RealmResults<Category> categories = realm.where(Category.class).findAll();
        // A category with no items and no subcategories is hidden, and one with items is shown;
        // one with only subcategories keeps its previous flag.
        for (Category obj : categories) {
            if (obj.getItems(realm).size() == 0) {
                if (obj.getSubCategorySize(realm) == 0) {
                    obj.realmSet$isHidden(true);
                }
            } else {
                obj.realmSet$isHidden(false);
            }
        }

        List<Customer> cutomers = Customer.getCustomers(realm);
        for (Customer customer : cutomers) {
            // Search text is built only where it is missing, and a failure for one customer is
            // logged without stopping the loop or the transaction.
            if (customer.realmGet$search() == null) {
                try {
                    customer.setSearch();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }

        realm.commitTransaction();

        // Called after the commit, so the localization map is rebuilt from the translations just
        // stored.
        AppLocalizations.fillTranslationMapFromRealm(realm);

        setResult(Activity.RESULT_OK);
        finish();

    }

    /**
     * Must run inside an open transaction. It deletes the sales lines and cross references
     * pointing at the item and, for deposit items, the sales lines of every linked deposit item,
     * then deletes the item itself.
     */
    private void deleteItem(Item item) {
        RealmResults<SalesLine> refs = realm.where(SalesLine.class)
                .equalTo("item.id", item.realmGet$id())
                .findAll();
        refs.deleteAllFromRealm();

        realm.where(CrossReference.class)
                .equalTo("itemId", item.realmGet$id())
                .findAll().deleteAllFromRealm();

        if (item.realmGet$hasDeposit() != null && item.realmGet$hasDeposit()) {
            RealmResults<DepositReference> depositReferences = realm.where(DepositReference.class).equalTo("item.id", item.realmGet$id()).findAll();
            for (int i = 0; i < depositReferences.size(); i++) {
                Item itemForDelRef = depositReferences.get(i).realmGet$deopositItem();
                realm.where(SalesLine.class)
                        .equalTo("item.id", itemForDelRef.realmGet$id())
                        .findAll().deleteAllFromRealm();
            }
        }
        item.deleteFromRealm();

    }

    /**
     * Shows the error, using the general message for null, and rebinds the dialog's OK button so
     * that dismissing it cancels the sync with RESULT_CANCELED and closes the activity.
     */
    void syncError(String error) {
        if (error == null)
            error = Utils.GENERAL_ERROR_MESSAGE;

        dialogManager.showErrorMessage(error);
        dialogManager.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogManager.hide();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public Boolean checkResponse(JSONObject response) {
        try {
            Boolean result = response.getBoolean("success");
            if (!result) {
                syncError(response.getString("message"));
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            syncError(null);
            return false;
        }
    }

    /**
     * Clears isLiked on every item, then sets it on the given ids, in one transaction, so items
     * unliked on the server lose the flag; ids with no local item are ignored. It then advances
     * the queue.
     */
    private void controlAndSetItemIsLikedFlags(String[] itemIDs) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(Item.class).findAll().setBoolean("isLiked", false);
                realm.where(Item.class).in("id", itemIDs).findAll().setBoolean("isLiked", true);
            }
        });
        objectsToBeUpdated.remove(0);
        startUpdateNext();
    }

    /**
     * Back is ignored so the user cannot leave mid-queue; the activity closes only through
     * checkDelete or the error dialog.
     */
    @Override
    public void onBackPressed() {
        return;
    }
}
