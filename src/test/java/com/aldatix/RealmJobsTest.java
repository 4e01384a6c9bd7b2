package com.aldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldatix.campaign.NewItemsAdapter;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCompletion;
import com.aldatix.models.Category;
import com.aldatix.models.CrossReference;
import com.aldatix.models.Customer;
import com.aldatix.models.Item;
import com.aldatix.models.Prices;
import com.aldatix.models.SalesLine;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.RealmConfigurations;
import com.aldatix.shared.utils.Utils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

// The jobs that rest on the Realm rules: sync's JSON import, customer selection and the item
// queries of the screens, and a basket change that BasketManager cancels.
@RunWith(RobolectricTestRunner.class)
public class RealmJobsTest {

    // Shapes as the sync endpoints send them (reference/api.md §5): units and prices nested, ids globally unique
    private static final String ITEMS = """
            [{"id":"I-1","subCategoryId":"CAT-W","name":"Mineralwasser Café","description":"Still, PET","baseUnitOfMeasure":"PCS",
              "salesunitOfMeasure":"CASE","isHidden":false,"hasDeposit":false,"isDeposit":false,"inventoryQuantity":480,
              "vatPercentage":19,"isDeleted":false,"isCampaign":"false","sortOrder":2,"isNew":true,
              "itemUnitOfMeasures":[
               {"id":"U-1-PCS","code":"PCS","name":"Piece","quantityPer":1,"prices":[{"id":"P-1-PCS-3","price":0.45,"type":3,"code":""},
                {"id":"P-1-PCS-2","price":0.42,"type":2,"code":"RETAIL"},{"id":"P-1-PCS-1","price":0.40,"type":1,"code":"C-1"}]},
               {"id":"U-1-CASE","code":"CASE","name":"Case of 24","quantityPer":24,"prices":[{"id":"P-1-CASE-3","price":9.9,"type":3,"code":""},
                {"id":"P-1-CASE-2","price":9.2,"type":2,"code":"HOTEL"}]}],
              "itemVisuals":[{"type":1,"url":"water-case.png","isMain":false},{"type":1,"url":"water.png","isMain":true}]},
             {"id":"I-2","subCategoryId":"CAT-W","name":"Orange Juice","baseUnitOfMeasure":"BTL","salesunitOfMeasure":"BTL",
              "isHidden":false,"hasDeposit":false,"isDeposit":false,"inventoryQuantity":100,"vatPercentage":19,"isDeleted":false,
              "isCampaign":"false","sortOrder":1,"isNew":true,
              "itemUnitOfMeasures":[{"id":"U-2-BTL","code":"BTL","name":"Bottle","quantityPer":1,"prices":[
               {"id":"P-2-BTL-3","price":1.5,"type":3,"code":""},{"id":"P-2-BTL-2","price":1.3,"type":2,"code":"HOTEL"}]}]},
             {"id":"I-3","subCategoryId":"CAT-L","name":"Lemonade","baseUnitOfMeasure":"BTL","salesunitOfMeasure":"BTL",
              "isHidden":false,"hasDeposit":false,"isDeposit":false,"isDeleted":true,"isNew":false,
              "itemUnitOfMeasures":[{"id":"U-3-BTL","code":"BTL","name":"Bottle","quantityPer":1,"prices":[
               {"id":"P-3-BTL-2","price":1.0,"type":2,"code":"HOTEL"}]}]}]""";

    private static final String CUSTOMERS = """
            [{"id":"C-1","name":"Café Sonnenschein","priceGroup":"RETAIL","creditLimitLCY":100,"balance":40,"isEuCustomer":false,
              "showOnlyPriceGroupItems":false,"isDeleted":false},
             {"id":"C-2","name":"Hotel Alpenblick","priceGroup":"HOTEL","creditLimitLCY":0,"balance":0,"isEuCustomer":false,
              "showOnlyPriceGroupItems":true,"isDeleted":false}]""";

    private Realm realm;

    @Before
    public void signInAndSync() throws Exception {
        // Session as LoginActivity stores it; the static caches of Utils and BasketManager outlive one test
        Utils.user = null;
        Utils.setAppSetting(null);
        BasketManager.invalidateCurrentHeader();
        Utils.saveToGlobals("user", "{\"id\":\"u1\",\"isPriceAllowed\":true}");
        Utils.saveToGlobals("appSetting", "{\"appType\":1,\"itemLastPriceType\":0,\"splitSalesLinesEnabled\":false,"
                + "\"allowBuyingOutOfStockItems\":true,\"baseUnitOfMeasureSalesAllowed\":true,\"negativeQuantitiesAllowed\":false,"
                + "\"zeroUnitPriceAllowed\":false,\"underCostReasonAllowed\":false,\"creditLimitCheckonSalesLine\":true}");
        Utils.saveToGlobals("realmUserId", "u1");
        RealmConfigurations.configRealm("u1");
        realm = EdafApplication.getRealmInstance();

        // SynchronizeActivity.syncItems / syncCustomers / syncCategories
        importItems(new JSONArray(ITEMS));
        JSONArray customers = new JSONArray(CUSTOMERS);
        realm.executeTransaction(r -> {
            for (int i = 0; i < customers.length(); i++)
                r.createOrUpdateObjectFromJson(Customer.class, customers.optJSONObject(i));
        });
        JSONArray categories = new JSONArray("[{\"id\":\"CAT-D\",\"name\":\"Drinks\",\"subCategories\":"
                + "[{\"id\":\"CAT-W\",\"name\":\"Water & Juice\"},{\"id\":\"CAT-L\",\"name\":\"Lemonades\"}]}]");
        realm.executeTransaction(r -> r.createOrUpdateAllFromJson(Category.class, categories));
    }

    private void importItems(JSONArray page) {
        realm.executeTransaction(r -> r.createOrUpdateAllFromJson(Item.class, page));
    }

    // CustomerSelectionActivity.setCustomerAndGoToMain: store the customer, then set every unit's price for it
    private void selectCustomer(String id) {
        BasketManager.invalidateCurrentHeader();
        Customer customer = realm.where(Customer.class).equalTo("id", id).findFirst();
        Utils.setCustomerIdToSP(customer);
        boolean[] done = {false};
        new Utils().checkCustomerPrices(realm, customer, () -> done[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
    }

    private static List<String> ids(List<Item> items) {
        List<String> ids = new ArrayList<>();
        for (Item item : items)
            ids.add(item.realmGet$id());
        return ids;
    }

    @Test
    public void syncImportStoresItemsWithUnitsAndPricesAndUpdatesByPrimaryKey() throws Exception {
        selectCustomer("C-1");
        Item water = Item.getItemQuery(realm, "I-1", false).findFirst();
        UnitOfMeasure pcs = water.getBaseUnitOfMeasure(), cases = water.getSalesUnitOfMeasure();
        assertEquals("Piece", pcs.realmGet$name());
        assertEquals(24.0, cases.realmGet$quantityPer(), 0);
        assertEquals("water.png", water.getVisual());
        assertEquals(3, pcs.getPrices().size());
        // lowest of the customer's own, its price group's and the general price; another group's price is not his
        assertEquals(0.40, pcs.realmGet$price(), 1e-9);
        assertEquals(9.9, cases.realmGet$price(), 1e-9);

        // A later page: keys it lacks keep their stored values, nested units and prices are updated by their ids
        importItems(new JSONArray("[{\"id\":\"I-1\",\"name\":\"Mineralwasser 1 l\",\"itemUnitOfMeasures\":["
                + "{\"id\":\"U-1-PCS\",\"prices\":[{\"id\":\"P-1-PCS-3\",\"price\":0.5}]},{\"id\":\"U-1-CASE\"}],"
                + "\"itemVisuals\":[{\"type\":1,\"url\":\"water-new.png\",\"isMain\":true}]}]"));
        selectCustomer("C-1");
        water = Item.getItemQuery(realm, "I-1", false).findFirst();
        assertEquals("Mineralwasser 1 l", water.realmGet$name());
        assertEquals("water-new.png", water.getVisual());
        assertEquals("Still, PET", water.realmGet$description());
        assertEquals(19.0, water.realmGet$vatPercentage(), 0);
        assertEquals("Piece", water.getBaseUnitOfMeasure().realmGet$name());
        assertEquals(0.5, water.getBaseUnitOfMeasure().realmGet$price(), 1e-9);
        assertEquals(9.9, water.getSalesUnitOfMeasure().realmGet$price(), 1e-9);
        assertEquals(3, Item.getItemsQuery(realm, true).count());
        assertEquals(4, realm.where(UnitOfMeasure.class).count());
        assertEquals(8, realm.where(Prices.class).count());
        assertEquals(3, realm.where(Prices.class).equalTo("id", "P-1-PCS-3").findFirst().realmGet$type());
    }

    @Test
    public void screensQueryOnlyTheItemsTheSelectedCustomerMaySee() {
        // SynchronizeActivity.checkDelete sets the search text, syncCrossReferences stores the barcodes
        realm.executeTransaction(r -> {
            for (Item item : r.where(Item.class).findAll())
                item.setSearch();
            for (String[] barcode : new String[][]{{"I-1", "CASE", "4001"}, {"I-2", "BTL", "4002"}}) {
                CrossReference reference = new CrossReference(Item.getItemQuery(r, barcode[0], true).findFirst(), barcode[1]);
                reference.realmSet$barcode(barcode[2]);
                r.insertOrUpdate(reference);
            }
        });
        Category waterAndJuice = realm.where(Category.class).equalTo("id", "CAT-W").findFirst();

        selectCustomer("C-1");
        // SearchFragment: visible, not deleted items; words of the normalized name, or the item number
        RealmResults<Item> searchable = Item.getItemsQuery(realm, false).equalTo("isDeleted", false).findAll();
        assertEquals(List.of("I-1"), ids(searchable.where().contains("search", Utils.getNormalizedString("CAFÉ"), Case.INSENSITIVE)
                .findAll().sort("name", Sort.ASCENDING)));
        assertEquals(List.of("I-1", "I-2"), ids(searchable.where().beginsWith("id", "I-").findAll().sort("id")));
        assertEquals(List.of("I-2", "I-1"), ids(waterAndJuice.getItems(realm)));
        assertEquals(2, new NewItemsAdapter(realm, true).getItemCount());
        assertEquals(1, CrossReference.getReferencesFromBarcode(realm, "4001").size());

        // A customer who sees only his price group's items: water has no HOTEL price for pieces, so every screen hides it
        selectCustomer("C-2");
        searchable = Item.getItemsQuery(realm, false).equalTo("isDeleted", false).findAll();
        assertEquals(List.of("I-2"), ids(searchable));
        assertEquals(3, Item.getItemsQuery(realm, true).count());
        assertNull(Item.getItemQuery(realm, "I-1", false).findFirst());
        assertEquals(List.of("I-2"), ids(waterAndJuice.getItems(realm)));
        assertEquals(1, new NewItemsAdapter(realm, true).getItemCount());
        assertEquals(0, CrossReference.getReferencesFromBarcode(realm, "4001").size());
        assertEquals(1, CrossReference.getReferencesFromBarcode(realm, "4002").size());
        assertEquals(1.3, Item.getItemQuery(realm, "I-2", false).findFirst().getSalesUnitOfMeasure().realmGet$price(), 1e-9);
    }

    @Test
    public void basketChangeOverTheCreditLimitIsCancelled() {
        selectCustomer("C-1"); // credit limit 100, balance 40: 60 left
        Item water = Item.getItemQuery(realm, "I-1", false).findFirst();
        Item juice = Item.getItemQuery(realm, "I-2", false).findFirst();
        UnitOfMeasure cases = water.getSalesUnitOfMeasure(), bottle = juice.getSalesUnitOfMeasure();
        List<String> failures = new ArrayList<>();
        BasketManagerCompletion completion = new BasketManagerCompletion() {
            @Override
            public void onSuccess(String success) {
            }

            @Override
            public void onFailure(BasketManager.Error failure) {
                failures.add(failure.getErrorMessage());
            }
        };

        BasketManager.increaseItem(water, 4.0, cases, null, completion); // 4 x 9.90 + 19 % = 47.124
        assertTrue(failures.isEmpty());
        BasketManager.increaseItem(water, 2.0, cases, null, completion); // 6 cases: 70.686
        BasketManager.increaseItem(juice, 20.0, bottle, null, completion); // a new line: 47.124 + 35.70
        assertEquals(List.of(AppLocalizations.get("InsufficientBalance"), AppLocalizations.get("InsufficientBalance")), failures);

        BasketManager.invalidateCurrentHeader(); // read the basket back from the database
        assertEquals(1, BasketManager.getItemCountInBasket());
        assertEquals(4.0, BasketManager.getBasketQuantityOfItem(water, cases), 0);
        assertNull(BasketManager.getBasketLineOfItem(juice, bottle));
        assertEquals(39.6, BasketManager.getSalesHeader().realmGet$amount(), 1e-9);
        assertEquals(47.124, BasketManager.getSalesHeader().realmGet$grossAmount(), 1e-9);
        assertEquals(1, realm.where(SalesLine.class).count());
    }
}
