package com.aldatix.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.models.Customer;
import com.aldatix.models.Item;
import com.aldatix.models.LastPrice;
import com.aldatix.models.SalesHeader;
import com.aldatix.models.SalesLine;
import com.aldatix.models.UnitOfMeasure;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmModel;

// The rules the managers/utilities carry that jobs rest on
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Realm realm;

    @Before
    public void setUp() {
        Utils.setAppSetting(null); // static caches outlive the Robolectric application
        Utils.user = null;
        RealmConfigurations.configRealm("u1");
        realm = Realm.getDefaultInstance();
    }

    private <E extends RealmModel> void insert(Class<E> clazz, String json) throws Exception {
        JSONArray array = new JSONArray(json);
        realm.executeTransaction(r -> r.createOrUpdateAllFromJson(clazz, array));
    }

    private static String price(String id, double price, int type, String code) {
        return "{'id':'" + id + "','price':" + price + ",'type':" + type + ",'code':'" + code + "','minimumQuantity':0}";
    }

    private double uomPrice(String id) {
        return realm.where(UnitOfMeasure.class).equalTo("id", id).findFirst().realmGet$price();
    }

    private boolean hidden(String id) {
        return realm.where(Item.class).equalTo("id", id).findFirst().getHidden();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkCustomerPricesRepricesByPriceGroup() throws Exception {
        Utils.saveToGlobals("appSetting", "{'itemLastPriceType':0}");
        insert(Item.class, "[{'id':'I-1','isHidden':false,'itemUnitOfMeasures':["
                + "{'id':'U-1-PCS','code':'PCS','price':10.0,'prices':[" + price("P1", 10, 3, "") + "," + price("P2", 8, 2, "RETAIL") + "," + price("P3", 7, 2, "HOTEL") + "]},"
                + "{'id':'U-1-CASE','code':'CASE','price':100.0,'prices':[" + price("P4", 100, 3, "") + "]}]},"
                + "{'id':'I-2','isHidden':false,'itemUnitOfMeasures':["
                + "{'id':'U-2-PCS','code':'PCS','price':5.0,'prices':[" + price("P5", 5, 3, "") + "," + price("P6", 4, 2, "HOTEL") + "]}]},"
                + "{'id':'I-9','isHidden':false,'itemUnitOfMeasures':["
                + "{'id':'U-9-PCS','code':'PCS','price':1.0,'prices':[" + price("P7", 1, 3, "") + "]}]}]");
        insert(Customer.class, "[{'id':'C-R','priceGroup':'RETAIL','showOnlyPriceGroupItems':false},"
                + "{'id':'C-H','priceGroup':'HOTEL','showOnlyPriceGroupItems':true}]");
        // C-H's parked order: I-1 with its deposit line I-9 (parentLineNo; both lack a HOTEL price), and I-2
        insert(SalesHeader.class, "[{'id':'O-1','customerId':'C-H','lines':["
                + "{'id':'L1','lineNo':10000,'parentLineNo':0,'item':{'id':'I-1'}},"
                + "{'id':'L2','lineNo':20000,'parentLineNo':10000,'item':{'id':'I-9'}},"
                + "{'id':'L3','lineNo':30000,'parentLineNo':0,'item':{'id':'I-2'}}]}]");
        List<String> done = new ArrayList<>();

        // only-price-group customer: group prices replace, an item lacking one is hidden and leaves the customer's orders
        new Utils().checkCustomerPrices(realm, Customer.getCustomer(realm, "C-H"), () -> done.add("C-H"));
        idle();
        assertEquals(4.0, uomPrice("U-2-PCS"), 0);
        assertFalse(hidden("I-2"));
        assertTrue(hidden("I-1")); // its CASE has no HOTEL price
        List<String> lines = new ArrayList<>();
        for (SalesLine line : realm.where(SalesHeader.class).equalTo("id", "O-1").findFirst().getLines())
            lines.add(line.realmGet$id());
        assertEquals("[L3]", lines.toString());

        // other customers: the group price replaces the base price, without one the base stays; hidden items come back
        new Utils().checkCustomerPrices(realm, Customer.getCustomer(realm, "C-R"), () -> done.add("C-R"));
        idle();
        assertEquals(8.0, uomPrice("U-1-PCS"), 0);
        assertEquals(100.0, uomPrice("U-1-CASE"), 0);
        assertEquals(5.0, uomPrice("U-2-PCS"), 0);
        assertFalse(hidden("I-1"));
        assertEquals("[C-H, C-R]", done.toString());
    }

    @Test
    public void soldToCustomerFlagFollowsTheCustomersLastPrices() throws Exception {
        insert(Item.class, "[{'id':'I-1'},{'id':'I-2'}]");
        insert(LastPrice.class, "[{'id':'LP-1','customerId':'C-A','itemId':'I-1','price':1.0,'type':1},"
                + "{'id':'LP-2','customerId':'C-B','itemId':'I-2','price':2.0,'type':1}]");

        realm.executeTransaction(r -> KotlinUtils.controlAndSetItemSoldToCustomerFlag(r, r.where(Item.class).findAll(), "C-A"));
        assertTrue(realm.where(Item.class).equalTo("id", "I-1").findFirst().getSoldToCustomer());
        assertFalse(realm.where(Item.class).equalTo("id", "I-2").findFirst().getSoldToCustomer());

        // another customer: the flags of the previous one are cleared
        realm.executeTransaction(r -> KotlinUtils.controlAndSetItemSoldToCustomerFlag(r, r.where(Item.class).findAll(), "C-B"));
        assertFalse(realm.where(Item.class).equalTo("id", "I-1").findFirst().getSoldToCustomer());
        assertTrue(realm.where(Item.class).equalTo("id", "I-2").findFirst().getSoldToCustomer());
    }

    @Test
    public void barcodeOpensTheItemOfItsCrossReferenceOrToasts() throws Exception {
        insert(Item.class, "[{'id':'I-1','isHidden':false},{'id':'I-2','isHidden':true}]");
        insert(com.aldatix.models.CrossReference.class,
                "[{'id':'X-1','barcode':'4001','itemId':'I-1','item':{'id':'I-1'},'unitOfMeasureCode':'CASE'},"
                        + "{'id':'X-2','barcode':'4002','itemId':'I-2','item':{'id':'I-2'},'unitOfMeasureCode':'PCS'}]");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.user = new com.aldatix.models.User(); // signed in, auto-add off

        Barcode.showItemFromBarcode(activity, "4001");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("I-1", intent.getStringExtra("selectedItemId"));
        assertEquals("CASE", intent.getStringExtra("unitOfMeasureCode"));
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // from the application context (ItemDetailsActivity's camera result) it needs a new task
        Application application = RuntimeEnvironment.getApplication();
        Barcode.showItemFromBarcode(application, "4001");
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(application).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // a hidden item's barcode matches nothing
        Barcode.showItemFromBarcode(activity, "4002");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("CouldNotFindItemWithBarcode: 4002", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedCustomerNeedsConfirmation() throws Exception {
        insert(Customer.class, "[{'id':'C-0','blockStatus':0},{'id':'C-1','blockStatus':1},{'id':'C-2','blockStatus':2}]");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        DialogInterface.OnClickListener cancel = (dialog, which) -> calls.add("cancel");

        KotlinUtils.controlSelectedCustomer(activity, realm, "C-0", (dialog, which) -> calls.add("C-0"), cancel);
        assertEquals("[C-0]", calls.toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        KotlinUtils.controlSelectedCustomer(activity, realm, "C-1", (dialog, which) -> calls.add("C-1"), cancel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CustomerIsBlockedToShipAreYouSure", shadowOf(dialog).getMessage().toString());
        assertEquals("[C-0]", calls.toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[C-0, C-1]", calls.toString());

        KotlinUtils.controlSelectedCustomer(activity, realm, "C-2", (d, which) -> calls.add("C-2"), cancel);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CustomerIsBlockedToInvoiceAreYouSure", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[C-0, C-1, cancel]", calls.toString());
    }

    @Test
    public void dayMonthHourMinuteTellsAfternoonFromMorning() {
        java.util.Calendar afternoon = java.util.Calendar.getInstance();
        afternoon.set(2025, 2, 3, 15, 30);
        assertTrue(WHFormatter.dateToString(afternoon.getTime(), WHFormatter.WHDateFormatTypes.DAY_MONTH_SHORT_STRING_HOUR_MINUTE).endsWith(" 15:30"));
    }
}
