package com.aldatix.basket;

import static com.aldatix.AppSession.dialogMessage;
import static com.aldatix.AppSession.idle;
import static com.aldatix.AppSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.print.*;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.AppSession;
import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.base.BaseFragment;
import com.aldatix.basket.activity.*;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.OrderLimitManager;
import com.aldatix.models.AppSetting;
import com.aldatix.models.DepositReference;
import com.aldatix.models.Item;
import com.aldatix.models.SalesHeader;
import com.aldatix.order.ParkedOrdersFragment;
import com.aldatix.shared.dialogs.BarcodeScannerDialog;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.OrderLimitProgressView;
import com.aldatix.shared.views.TextEntryView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import io.realm.Realm;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

// The basket's jobs from its controls, against the stub server: lines and totals, the line screen, note, delete, comment,
// send (ship-to, sub-user, signature), the minimum amount refusal, park and continue, empty, merge, options, print, showroom.
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    /** Signs in and picks the customer through CustomerSelectionActivity, which sets the customer's prices. */
    private static MainActivity mainScreen(String user, String password, String customerId) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppSession.signIn(user, password)).setup().get();
        choose(main, customerId);
        return main;
    }

    /** Answers the customer selection the main screen started. */
    private static void choose(MainActivity main, String customerId) throws Exception {
        ShadowActivity.IntentForResult selection = shadowOf(main).getNextStartedActivityForResult();
        CustomerSelectionActivity chooser = Robolectric.buildActivity(CustomerSelectionActivity.class,
                new Intent(selection.intent).putExtra("customerId", customerId)).setup().get();
        waitFor("the customer's prices", chooser::isFinishing);
        shadowOf(main).receiveResult(selection.intent, Activity.RESULT_OK, null);
        idle();
        while (shadowOf(main).getNextStartedActivity() != null || shadowOf(main).getNextStartedActivityForResult() != null) ;
    }

    private static BasketFragment basket(MainActivity main) {
        for (BaseFragment f : Utils.isTablet() ? main.fragmentRouter.getFragments() : main.fragmentRouter.getPhoneUIHolderFragments())
            if (f instanceof BasketFragment) return (BasketFragment) f;
        throw new AssertionError("no basket on screen");
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
    private static Item item(String id) {
        return EdafApplication.getRealmInstance().where(Item.class).equalTo("id", id).findFirst();
    }
    private static SalesHeader header(String id) {
        return EdafApplication.getRealmInstance().where(SalesHeader.class).equalTo("id", id).findFirst();
    }

    /** Answers the selection screen started for a result, tapping a row (-1: the preselected one). */
    private static void answer(MainActivity main, int requestCode, Class<? extends Activity> screen, int row) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        Activity selection = Robolectric.buildActivity(screen, started.intent).setup().get();
        if (row >= 0) row(selection.findViewById(R.id.recyclerView), row).performClick();
        selection.findViewById(R.id.saveButton).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        idle();
    }

    /** The customer draws a stroke on the signature screen, then saves or cancels it. */
    private static void sign(MainActivity main, boolean save) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Utils.DRAW_SIGNATURE_INTENT, started.requestCode);
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            pad.signatureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20 + 40 * action, 30, 0));
        pad.findViewById(save ? R.id.saveButton : R.id.cancelButton).performClick();
        assertTrue(pad.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        idle();
    }

    private static JsonObject sendAndGetOrder(String id) throws Exception {
        waitFor("the server's answer", () -> dialogMessage().startsWith("SO-"));
        for (var order : JsonParser.parseString(AppSession.server.recorded("orders")).getAsJsonArray())
            if (order.getAsJsonObject().get("id").getAsString().equals(id)) return order.getAsJsonObject();
        throw new AssertionError("the server holds no order " + id);
    }

    @Test
    public void addChangeNoteDeleteAndSendOnPhone() throws Exception {
        MainActivity main = mainScreen("demo", "demo123", "C-1001"); // minimum order amount 50
        Utils.getAppSetting().orderDigitalSignatureEnabled = false; // sent as it is, unsigned
        main.findViewById(R.id.basketMenuItem).performClick();
        idle();
        BasketFragment basket = basket(main);
        basket.sendOrderButton.performClick();
        assertEquals(AppLocalizations.get("OrderCannotHaveNegativeAmount"), dialogMessage());

        Item water = item("I-1001"), juice = item("I-1003");
        BasketManager.increaseItem(water, 1.0, water.getSalesUnitOfMeasure(), null, null); // a case, with its deposit crate
        BasketManager.increaseItem(juice, 2.0, juice.getSalesUnitOfMeasure(), null, null);
        idle();
        assertEquals(View.GONE, basket.messageTextView.getVisibility());
        assertEquals("Deposit Crate", text(row(basket.recyclerView, 1), R.id.itemNameView));
        assertEquals("3 " + AppLocalizations.get("Items") + "|3 " + AppLocalizations.get("Piece"), basket.listHeaderLayout.getTitleTextView()
                .getText() + "|" + basket.listHeaderLayout.getSubtitleTextView().getText());
        assertTrue(basket.grossAmountView.getText().toString().endsWith(Utils.getMoney(17.136))); // 9.90 + 1.50 + 2 x 1.50 + VAT
        assertEquals(View.VISIBLE, basket.profitView.getVisibility());
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        OrderLimitProgressView progress = (OrderLimitProgressView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(Utils.getMoney(14.4), progress.currentValueLabel.getText().toString());

        String ordersBefore = AppSession.server.recorded("orders");
        basket.sendOrderButton.performClick(); // below the minimum: refused, nothing asked or sent, the basket stays
        assertEquals(AppLocalizations.get("OrderCannotHasLessThanMinimumAmount") + " " + Utils.getMoney(50), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(ordersBefore, AppSession.server.recorded("orders"));
        assertEquals(3, basket.getAdapter().getItemCount());

        row(basket.recyclerView, 0).performClick();
        SalesLineDetailActivity lineScreen = Robolectric.buildActivity(SalesLineDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Utils.getMoneyForEditText(9.9 / 24), ((EditText) lineScreen.findViewById(R.id.edtCustomPriceBase)).getText().toString()); // a piece of the case
        EditText price = lineScreen.findViewById(R.id.edtSelectedUnitCustomPrice);
        price.requestFocus();
        price.setText("9.5");
        ((EditText) lineScreen.findViewById(R.id.edtCount)).setText("5");
        lineScreen.clickChangBasketCount(null);
        idle();
        assertTrue(lineScreen.isFinishing());
        assertEquals(5.0, BasketManager.getSalesLines().get(1).realmGet$quantity(), 0); // the crates follow
        assertTrue(basket.amountView.getText().toString().endsWith(Utils.getMoney(5 * 9.5 + 5 * 1.5 + 2 * 1.5)));
        lineScreen.findViewById(R.id.btnShowItemDetail).performClick();
        assertEquals("I-1001", shadowOf(lineScreen).getNextStartedActivity().getStringExtra("selectedItemId")); // the item card

        row(basket.recyclerView, 0).findViewById(R.id.notesView).performClick();
        TextEntryView note = (TextEntryView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        note.editText.setText("top shelf");
        note.positiveButton.performClick();
        idle();
        assertEquals("top shelf", text(row(basket.recyclerView, 0), R.id.notesView));
        row(basket.recyclerView, 2).findViewById(R.id.removeItemButton).performClick();
        idle();
        assertEquals(2, basket.getAdapter().getItemCount());
        basket.commentEditText.setText("ring twice");

        String id = BasketManager.getSalesHeader().realmGet$id();
        basket.sendOrderButton.performClick();
        answer(main, Utils.REQUEST_CODE_FOR_SHIPMENT_ADDRESS_SELECTION, ShipmentAddressSelectionActivity.class, 3); // header, main address, header, LAGER
        JsonObject order = sendAndGetOrder(id);
        assertEquals(dialogMessage(), order.get("description").getAsString());
        assertEquals(0, basket.getAdapter().getItemCount());
        assertEquals(SalesHeader.Status.RequestSent.getValue(), header(id).realmGet$status());
        assertEquals("LAGER|ring twice|2", order.get("shipToAddressCode").getAsString() + "|" + order.get("comment").getAsString()
                + "|" + order.getAsJsonArray("salesLines").size());
        JsonObject line = order.getAsJsonArray("salesLines").get(0).getAsJsonObject();
        assertEquals("9.5|top shelf", line.get("unitPrice").getAsDouble() + "|" + line.get("note").getAsString());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletCountScreenAndMultiUserSendWithSignature() throws Exception {
        MainActivity main = mainScreen("team", "team123", "C-1002");
        BasketFragment basket = basket(main); // beside the categories
        var card = Robolectric.buildActivity(ItemDetailsActivity.class,
                new Intent(main, ItemDetailsActivity.class).putExtra("selectedItemId", "I-1001")).setup();
        ItemDetailsActivity details = card.get();
        ((EditText) details.findViewById(R.id.edtCount)).setText("10");
        details.clickChangBasketCount(null);
        idle();
        assertTrue(details.isFinishing());
        card.pause().stop().destroy(); // finished: gone, as the system does
        FullscreenCountActivity count = Robolectric.buildActivity(FullscreenCountActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        View counted = count.getWindow().getDecorView();
        assertEquals("10 Case of 24|Mineral Water 0.5 l|10  " + AppLocalizations.get("Piece"),
                text(counted, R.id.txt1) + "|" + text(counted, R.id.txt2) + "|" + text(counted, R.id.txt3));
        count.clickBack(null);
        assertTrue(count.isFinishing());
        assertEquals(2, basket.getAdapter().getItemCount());

        String id = BasketManager.getSalesHeader().realmGet$id(), ordersBefore = AppSession.server.recorded("orders");
        for (boolean save : new boolean[]{false, true}) { // signatures on in the seed: cancelled, nothing is sent
            assertEquals(ordersBefore, AppSession.server.recorded("orders"));
            basket.sendOrderButton.performClick();
            answer(main, Utils.REQUEST_CODE_FOR_SHIPMENT_ADDRESS_SELECTION, ShipmentAddressSelectionActivity.class, -1); // the customer's own address
            answer(main, Utils.REQUEST_CODE_FOR_USER_CODE_SELECTION, UserCodeSelectionActivity.class, 2); // header, Luca Moretti, Claire Dubois
            sign(main, save);
        }
        JsonObject order = sendAndGetOrder(id);
        assertEquals("MU-2|USR-2|", order.get("multiUserId").getAsString() + "|" + order.get("userId").getAsString()
                + "|" + order.get("shipToAddressCode").getAsString());
        assertTrue(AppSession.server.recorded("uploads").contains(id + ".png"));
        assertEquals(0, basket.getAdapter().getItemCount());
    }

    @Test
    public void parkContinueAndEmpty() throws Exception {
        MainActivity main = mainScreen("demo", "demo123", "C-1001");
        main.findViewById(R.id.basketMenuItem).performClick();
        idle();
        BasketFragment basket = basket(main);
        Item juice = item("I-1003");
        BasketManager.increaseItem(juice, 3.0, juice.getSalesUnitOfMeasure(), null, null);
        idle();
        String id = BasketManager.getSalesHeader().realmGet$id();
        basket.parkOrderButton.performClick();
        answer(main, Utils.REQUEST_CODE_FOR_SHIPMENT_ADDRESS_SELECTION, ShipmentAddressSelectionActivity.class, 3);
        assertEquals(0, basket.getAdapter().getItemCount());
        assertEquals(SalesHeader.Status.Parked.getValue(), header(id).realmGet$status());
        assertEquals("LAGER", header(id).realmGet$shipToAddressCode());

        main.findViewById(R.id.ordersMenuItem).performClick();
        idle();
        ParkedOrdersFragment parked = (ParkedOrdersFragment) main.fragmentRouter.getPhoneUIHolderFragments().get(1);
        parked.listView.getAdapter().getView(0, null, parked.listView).findViewById(R.id.changeParkStateButton).performClick();
        idle();
        basket = basket(main);
        assertEquals(id, BasketManager.getSalesHeader().realmGet$id());
        assertEquals("Orange Juice 1 l", text(row(basket.recyclerView, 0), R.id.itemNameView));

        basket.emptyBasketButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, basket.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, basket.messageTextView.getVisibility());
        assertNull(header(id));
    }

    @Test
    public void aLineOverTheCreditLimitIsRefusedOnTheCard() throws Exception {
        mainScreen("demo", "demo123", "C-1001"); // credit limit 5000
        Utils.getAppSetting().creditLimitCheckonSalesLine = true;
        String before = BasketManager.getSalesLines().size() + "|" + BasketManager.getTotalQuantityOfBasket();
        ItemDetailsActivity card = Robolectric.buildActivity(ItemDetailsActivity.class,
                new Intent().putExtra("selectedItemId", "I-1001")).setup().get();
        ((EditText) card.findViewById(R.id.edtCount)).setText("1000"); // cases at 9.90
        card.clickChangBasketCount(null);
        idle();
        assertFalse(card.isFinishing());
        assertTrue(ShadowToast.showedToast(AppLocalizations.get("InsufficientBalance")));
        assertEquals(before, BasketManager.getSalesLines().size() + "|" + BasketManager.getTotalQuantityOfBasket());
    }

    @Test
    public void theOrderLimitFollowsTheNextCustomer() throws Exception {
        MainActivity main = mainScreen("demo", "demo123", "C-1001"); // minimum order amount 50
        Item juice = item("I-1003");
        BasketManager.increaseItem(juice, 1.0, juice.getSalesUnitOfMeasure(), null, null);
        idle();
        main.findViewById(R.id.customerSelectionMenuItem).performClick();
        choose(main, "C-1003"); // minimum order amount 100
        BasketManager.increaseItem(juice, 1.0, juice.getSalesUnitOfMeasure(), null, null);
        idle();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        OrderLimitProgressView progress = (OrderLimitProgressView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(AppLocalizations.get("MinimumOrderValue") + " " + Utils.getMoney(100), progress.maximumValueLabel.getText().toString());
        assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(BasketManager.getUpdateBasketIntent()).stream()
                .filter(receiver -> receiver instanceof OrderLimitManager).count()); // each basket update reaches it once
    }

    @Test
    public void mergingKeepsEachDepositItemOfALine() throws Exception {
        MainActivity main = mainScreen("demo", "demo123", "C-1001");
        main.findViewById(R.id.basketMenuItem).performClick();
        idle();
        Utils.getAppSetting().splitSalesLinesEnabled = true;
        Realm realm = EdafApplication.getRealmInstance();
        realm.beginTransaction(); // sparkling water by the piece: a bottle deposit each (seed) and a crate per 6
        realm.createOrUpdateAllFromJson(DepositReference.class, new JSONArray("[{id: 'DR-9', itemId: 'I-1002', unitOfMeasureId: 'U-1002-PCS', "
                + "unitOfMeasureCode: 'PCS', depositItemId: 'I-9001', depositQuantity: 1, quantity: 6}]"));
        realm.commitTransaction();
        Item sparkling = item("I-1002");
        BasketManager.increaseItem(sparkling, 6.0, sparkling.getSalesUnitOfMeasure(), null, null);
        BasketManager.increaseItem(sparkling, 6.0, sparkling.getSalesUnitOfMeasure(), null, null); // split: a second line, bottles, a crate
        idle();
        basket(main).mergeLinesButton.performClick();
        idle();
        StringBuilder lines = new StringBuilder();
        for (var line : BasketManager.getSalesLines()) lines.append(line.realmGet$item().realmGet$name()).append(" ").append(line.realmGet$quantity()).append("|");
        assertEquals("Sparkling Water 1 l 12.0|Deposit Bottle 12.0|Deposit Crate 2.0|", lines.toString());
    }

    /** WebViews finish loading their page (posted, as a browser does); keeps the last one to read what it loaded. */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        static ShadowLoadingWebView last;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = this;
        }
    }

    /** The device's print service, which the host lacks: takes the job. */
    @Implements(PrintManager.class)
    public static class ShadowPrintService {
        static String printed;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed = name;
            return null;
        }

        @Implementation
        protected List<PrintJob> getPrintJobs() {
            return new ArrayList<>();
        }
    }

    @Test
    @Config(shadows = {ShadowLoadingWebView.class, ShadowPrintService.class})
    public void orderOptionsMergePrintAndShowroom() throws Exception {
        MainActivity main = mainScreen("demo", "demo123", "C-1001");
        main.findViewById(R.id.basketMenuItem).performClick();
        idle();
        BasketFragment basket = basket(main);
        assertEquals(View.VISIBLE, basket.requestedShipmentDateButton.getVisibility()); // allowed in the seed
        assertEquals(View.GONE, basket.documentTypeButton.getVisibility()); // not allowed in the seed
        assertEquals(View.GONE, basket.mergeLinesButton.getVisibility());
        AppSetting setting = Utils.getAppSetting();
        setting.orderDocumentTypeSelectionEnabled = setting.salesCreditMemoAllowed = setting.splitSalesLinesEnabled = true;
        setting.showRoomEnabled = true;
        setting.orderDigitalSignatureEnabled = false;

        Item water = item("I-1001");
        BasketManager.increaseItem(water, 3.0, water.getSalesUnitOfMeasure(), null, null);
        BasketManager.increaseItem(water, 3.0, water.getSalesUnitOfMeasure(), null, null); // split: a second line and crates
        idle();
        assertEquals(4, basket.getAdapter().getItemCount());
        basket.mergeLinesButton.performClick();
        idle();
        assertEquals(2, basket.getAdapter().getItemCount());
        assertEquals(6.0, BasketManager.getSalesLines().get(0).realmGet$quantity(), 0);
        assertEquals(6.0, BasketManager.getSalesLines().get(1).realmGet$quantity(), 0); // its crates

        basket.documentTypeButton.performClick();
        ShadowAlertDialog types = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, types.getItems().length); // order, invoice, credit memo
        types.clickOnItem(2);
        basket.requestedShipmentDateButton.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        basket.dailyPrioritySwitch.performClick();
        basket.directShipmentSwitch.performClick();
        basket.showroomButton.performClick();
        idle();
        ((BarcodeScannerDialog) main.getSupportFragmentManager().findFragmentByTag(BarcodeScannerDialog.TAG)).didBarcodeReceived("SR-1");
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(BarcodeScannerDialog.TAG));
        assertEquals(AppLocalizations.get("CreditMemo"), basket.documentTypeButton.getText().toString());

        basket.listHeaderLayout.getActionButton().performClick(); // print
        String html = ShadowLoadingWebView.last.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<td>Mineral Water 0.5 l</td>") && !html.contains("#ITEMS#"));
        assertTrue(html.contains("<td>" + Utils.getMoney(59.4) + "</td>") && html.contains(">" + Utils.getMoney(68.4) + "<")); // line, net
        Dialog printing = ShadowDialog.getLatestDialog();
        assertTrue(printing.isShowing());
        idle(); // the page loads: the print job starts and the progress closes
        assertEquals("Payment Document", ShadowPrintService.printed);
        assertFalse(printing.isShowing());

        String id = BasketManager.getSalesHeader().realmGet$id();
        basket.sendOrderButton.performClick();
        answer(main, Utils.REQUEST_CODE_FOR_SHIPMENT_ADDRESS_SELECTION, ShipmentAddressSelectionActivity.class, -1);
        JsonObject order = sendAndGetOrder(id);
        for (String[] field : new String[][]{{"type", "3"}, {"requestedShipmentDate", "2031-01-15"}, {"dailyPriority", "1"},
                {"directShipment", "true"}, {"showRoomOrder", "1"}})
            assertEquals(field[0], field[1], order.get(field[0]).getAsString());
        assertEquals(2, order.getAsJsonArray("salesLines").size());
    }
}
