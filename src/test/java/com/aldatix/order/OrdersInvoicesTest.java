package com.aldatix.order;

import static com.aldatix.AppSession.dialogMessage;
import static com.aldatix.AppSession.idle;
import static com.aldatix.AppSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldatix.AppSession;
import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.base.BaseFragment;
import com.aldatix.basket.BasketFragment;
import com.aldatix.invoice.*;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.main.utils.PhoneUIHolderFragment;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.models.Customer;
import com.aldatix.models.Item;
import com.aldatix.models.PostedHeader;
import com.aldatix.shared.activities.PdfViewerActivity;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.HeaderFilterLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

// Sent and parked orders, order and invoice lines, invoices (mail, PDF) from their controls against the stub server.
@RunWith(RobolectricTestRunner.class)
public class OrdersInvoicesTest {
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    @Test
    public void sentOrdersOfTheCustomerPullToRefreshAndByDateThroughTheFilter() throws Exception {
        var main = AppSession.mainScreenFor("C-1001");
        menu(main, R.id.ordersMenuItem);
        var sent = shown(main, SentOrdersFragment.class, 0);
        RecyclerView list = sent.recyclerView;
        waitFor("the customer's orders", () -> rows(list) == 1);
        assertEquals(t("ActiveCustomer"), sent.listHeaderLayout.getTitleText());
        assertEquals("SO-24001", text(list, 0, R.id.orderNoView));

        ((SentOrdersAdapter) list.getAdapter()).setOrders(new ArrayList<>());
        pull(sent.swipeRefreshLayout);
        waitFor("the orders again", () -> rows(list) == 1);

        filterByDate(sent.listHeaderLayout, 3); // all customers' orders of 3 March 2025
        waitFor("that day's orders", () -> rows(list) == 1 && "SO-24002".equals(text(list, 0, R.id.orderNoView)));
        assertEquals(t("All") + " 03-03-2025", sent.listHeaderLayout.getTitleText());
        filterByDate(sent.listHeaderLayout, 2); // a day without orders
        assertEquals("0 SentOrders", message());
        assertEquals(0, rows(list));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void linesOfASentOrderAndOfAnInvoiceAndAServerFailureOnEachScreen() throws Exception {
        var main = AppSession.mainScreenFor("C-1001");
        menu(main, R.id.ordersMenuItem);
        RecyclerView orders = shown(main, SentOrdersFragment.class, 0).recyclerView;
        waitFor("the orders", () -> rows(orders) == 1);
        row(orders, 0).performClick();
        assertLines(main, 2); // a case of water and its crate deposit

        menu(main, R.id.invoicesMenuItem);
        RecyclerView invoices = invoices(main, 0);
        waitFor("the open invoices", () -> rows(invoices) == 2);
        tap(invoices, 1, R.id.infoLayout); // INV-24001
        var details = assertLines(main, 2);

        String token = Utils.getFromGlobals("accessToken", "");
        Utils.saveToGlobals("accessToken", "expired");
        String failure = "Your session has ended, please log in again.";
        pull(details.swipeRefreshLayout);
        assertEquals(failure, message());
        assertEquals(failure, details.messageTextView.getText().toString());
        menu(main, R.id.ordersMenuItem);
        assertEquals(failure, message());
        assertEquals(0, rows(shown(main, SentOrdersFragment.class, 0).recyclerView));
        menu(main, R.id.invoicesMenuItem);
        TextView message = shown(main, InvoicesFragment.class, 0).requireView().findViewById(R.id.messageTextView);
        waitFor("the error", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(failure, message.getText().toString());

        Utils.saveToGlobals("accessToken", token); // signed in again, the user leaves the app and comes back
        var instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnStart(main);
        waitFor("both invoice lists again", () -> rows(invoices(main, 0)) == 2 && rows(invoices(main, 1)) == 1);
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.VISIBLE, shown(main, InvoicesFragment.class, 0).requireView().findViewById(R.id.swipeRefreshLayout).getVisibility());
    }

    @Test
    public void parkedOrdersWithTotalsContinuedForTheSameCustomer() throws Exception {
        var main = AppSession.mainScreenFor("C-1001");
        park("C-1001", "I-1001", 3);
        menu(main, R.id.ordersMenuItem);
        ((PhoneUIHolderFragment) main.getSupportFragmentManager().findFragmentByTag(PhoneUIHolderFragment.Tag)).tabLayout.getTabAt(1).select();
        ListView list = parked(main);
        assertParked(main, 1);
        assertEquals(Utils.getMoney(34.2), text(list, 0, R.id.txtBottomNoTax)); // 3 x 9.90 + 3 x 1.50 deposit
        assertEquals(Utils.getMoney(40.698), text(list, 0, R.id.txtBottomTotal));

        tap(list, 0, R.id.changeParkStateButton);
        assertEquals(2, rows(shown(main, BasketFragment.class, 0).recyclerView));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void continuingAParkedOrderOfAnotherBlockedOrDeletedCustomer() throws Exception {
        var main = AppSession.mainScreenFor("C-1001");
        park("C-1002", "I-1002", 10);
        park("C-1003", "I-1003", 2);
        Utils.setCustomerIdToSP(customer("C-1001"));
        menu(main, R.id.ordersMenuItem);
        assertParked(main, 2);

        while (shadowOf(main).getNextStartedActivityForResult() != null) ; // drop earlier starts
        tap(parked(main), 1, R.id.changeParkStateButton); // blocked
        var confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t("CustomerIsBlockedToShipAreYouSure"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        var selection = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Utils.SELECT_CUSTOMER_RESULT_FOR_PARKED, selection.requestCode);
        var selector = Robolectric.buildActivity(CustomerSelectionActivity.class, selection.intent).setup().get();
        waitFor("the customer's prices", selector::isFinishing);
        shadowOf(main).receiveResult(selection.intent, shadowOf(selector).getResultCode(), null);
        assertEquals(1, rows(shown(main, BasketFragment.class, 0).recyclerView));

        menu(main, R.id.ordersMenuItem);
        assertParked(main, 1);
        EdafApplication.getRealmInstance().executeTransaction(r -> customer("C-1002").realmSet$isDeleted(true)); // as a sync would
        tap(parked(main), 0, R.id.changeParkStateButton);
        assertEquals(t("CustomerInactive"), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        menu(main, R.id.categoriesMenuItem);
        menu(main, R.id.ordersMenuItem);
        assertParked(main, 0);
    }

    @Test
    public void openAndClosedInvoicesWithTotalsRefreshAndTheirSharedPdf() throws Exception {
        var main = AppSession.mainScreenFor("C-1001");
        menu(main, R.id.invoicesMenuItem);
        var open = shown(main, InvoicesFragment.class, 0);
        RecyclerView list = invoices(main, 0), closed = invoices(main, 1);
        waitFor("both lists", () -> rows(list) == 2 && rows(closed) == 1);
        assertEquals(t("Total") + ": " + Utils.getMoney(39.51) + "\n" + t("RemainingAmount") + ": " + Utils.getMoney(39.51),
                ((HeaderFilterLayout) open.requireView().findViewById(R.id.listHeaderLayout)).getTitleText());

        ((InvoicesAdapter) list.getAdapter()).setInvoices(PostedHeader.parseAsList(JsonParser.parseString(
                "[{'id':'INV-0','type':1,'grossAmount':0,'remainingAmount':0}]").getAsJsonArray())); // an invoice of nothing
        assertEquals("INV-0", text(list, 0, R.id.documentNoView));
        pull(open.requireView().findViewById(R.id.swipeRefreshLayout));
        waitFor("the invoices again", () -> rows(list) == 2);

        tap(list, 1, R.id.downloadPdfButton);
        var viewer = Robolectric.buildActivity(PdfViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("the PDF", () -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.clickShare(null);
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("INV-24001", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", pdf.getScheme()); // through the app's FileProvider, from its private cache
        assertTrue(viewer.getCacheDir().list()[0].startsWith("C-1001-INV-24001-1"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/invoice.pdf")), viewer.getContentResolver().openInputStream(pdf).readAllBytes());

        tap(list, 0, R.id.downloadPdfButton); // CR-24001 (newest first) has no PDF
        var missing = Robolectric.buildActivity(PdfViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(t("CouldNotFindInvoice"), message());
        missing.dialogManager.btnOk.performClick();
        assertTrue(missing.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void mailingAnInvoiceWhereMailInvoicesAreEnabled() throws Exception {
        var intent = AppSession.signIn("team", "team123");
        Utils.setCustomerIdToSP(customer("C-1003")); // the main screen opens with it
        var main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        menu(main, R.id.invoicesMenuItem);
        RecyclerView open = invoices(main, 0), closed = invoices(main, 1);
        waitFor("the open invoice", () -> rows(open) == 1 && dialogMessage().isEmpty());
        assertEquals(0, rows(closed)); // an empty list
        assertEquals(View.GONE, row(open, 0).findViewById(R.id.downloadPdfButton).getVisibility());
        tap(open, 0, R.id.sendInvoiceMailButton);
        assertEquals("Invoice INV-24004 was sent to contact@bistrolyon.example.", message());
        assertTrue(AppSession.server.recorded("mails").contains("\"documentNo\":\"INV-24004\""));
    }

    /** Selects the customer as CustomerSelectionActivity does, puts an item in the basket and parks it. */
    private static void park(String customerId, String itemId, double quantity) throws Exception {
        var intent = new Intent().putExtra("customerId", customerId);
        var selector = Robolectric.buildActivity(CustomerSelectionActivity.class, intent).setup().get();
        waitFor("the customer's prices", selector::isFinishing);
        var item = EdafApplication.getRealmInstance().where(Item.class).equalTo("id", itemId).findFirst();
        BasketManager.increaseItem(item, quantity, item.getSalesUnitOfMeasure(), null, null);
        BasketManager.parkOrder();
    }

    private static Customer customer(String id) {
        return EdafApplication.getRealmInstance().where(Customer.class).equalTo("id", id).findFirst();
    }

    private static String message() throws Exception {
        waitFor("a message", () -> !dialogMessage().isEmpty());
        return dialogMessage();
    }

    private static String t(String key) {
        return AppLocalizations.get(key);
    }

    private static void menu(MainActivity main, int item) {
        main.findViewById(item).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends BaseFragment> T shown(MainActivity main, Class<T> type, int index) {
        idle();
        List<BaseFragment> all = new ArrayList<>(main.fragmentRouter.getFragments());
        if (!Utils.isTablet()) all.addAll(main.fragmentRouter.getPhoneUIHolderFragments());
        all.removeIf(f -> !type.isInstance(f) || f.getView() == null);
        return (T) all.get(index);
    }

    private static ListView parked(MainActivity main) {
        return shown(main, ParkedOrdersFragment.class, 0).listView;
    }

    private static void assertParked(MainActivity main, int count) {
        assertEquals(count + " " + t("ParkedOrders"), shown(main, ParkedOrdersFragment.class, 0).listHeaderLayout.getTitleText());
    }

    private static RecyclerView invoices(MainActivity main, int index) {
        return shown(main, InvoicesFragment.class, index).requireView().findViewById(R.id.recyclerView);
    }

    private static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static View row(ViewGroup list, int row) {
        int size = View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 1600, 1600);
        return list.getChildAt(row);
    }

    private static void tap(ViewGroup list, int row, int id) {
        row(list, row).findViewById(id).performClick();
    }

    private static String text(ViewGroup list, int row, int id) {
        return ((TextView) row(list, row).findViewById(id)).getText().toString();
    }

    /** Drags the list down and lets go; Robolectric draws no frames, so the spinner's animation is ended as its last frame would. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        row(swipe, 0);
        for (int y = 10; y <= 1210; y += 30)
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 10 ? MotionEvent.ACTION_DOWN : y == 1210 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        circle.setAccessible(true);
        end.setAccessible(true);
        end.invoke(circle.get(swipe));
    }

    /** The header's filter dialog: tab "All", a day of March 2025, OK. */
    private static void filterByDate(HeaderFilterLayout header, int day) {
        header.getActionButton().performClick();
        idle();
        var dialog = ShadowDialog.getLatestDialog();
        ((TabLayout) dialog.findViewById(R.id.tab_layout2)).getTabAt(1).select();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2025, 2, day);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    private static OrderDetailsFragment assertLines(MainActivity main, int count) throws Exception {
        var details = shown(main, OrderDetailsFragment.class, 0);
        waitFor("the lines", () -> rows(details.recyclerView) == count);
        assertEquals(count + " " + t("Items"), details.itemCountView.getText().toString());
        return details;
    }
}
