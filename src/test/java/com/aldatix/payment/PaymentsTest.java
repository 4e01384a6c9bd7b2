package com.aldatix.payment;

import static com.aldatix.AppSession.dialogMessage;
import static com.aldatix.AppSession.idle;
import static com.aldatix.AppSession.waitFor;
import static com.aldatix.managers.AppLocalizations.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.AppSession;
import com.aldatix.R;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.payment.activity.ZEBRAPrinterSelectionActivity;
import com.aldatix.payment.fragment.CompletedPaymentFragment;
import com.aldatix.payment.fragment.CompletedPaymentsFragment;
import com.aldatix.payment.fragment.CreatePaymentFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land", shadows = {PaymentsTest.LoadingWebView.class, PaymentsTest.PrintService.class})
public class PaymentsTest {

    static final List<String> printed = new ArrayList<>();
    static final String ZQ520 = "00:22:58:0A:11:BB";

    @Test
    public void sendingAPaymentPrintsItsHtmlReceiptAndTheHistoryShowsIt() throws Exception {
        MainActivity main = payments("demo", "demo123", "C-1002");
        CreatePaymentFragment create = main.fragmentRouter.findFragmentByTag(CreatePaymentFragment.Tag);
        BigDecimal remaining = create.getHeaders().get(0).getRemainingAmount();
        enter(create, "INV-24003", "12,50");
        assertEquals("1 " + get("Invoices"), text(create.totalInvoicesCountView));
        assertEquals(get("Total") + " € 12.5", text(create.totalAmountView));

        int sent = payments().size();
        send(create);
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(2, types.getAdapter().getCount());
        shadowOf(types).performItemClick(0); // PDF
        waitFor("the payment", () -> payments().size() == sent + 1);
        JsonObject payment = payments().get(sent).getAsJsonObject();
        assertEquals("C-1002 [{\"documentType\":1,\"documentNo\":\"INV-24003\",\"amount\":12.5}]",
                payment.get("customerId").getAsString() + " " + payment.get("paymentLines"));
        String id = payment.get("id").getAsString();
        waitFor("the receipt printed", () -> printed.contains("Payment Document"));
        assertTrue(printed.get(0).startsWith("<html>") && printed.get(0).contains("Payment receipt " + id));
        waitFor("the invoices again", () -> !create.getHeaders().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, remaining.subtract(new BigDecimal("12.50")).compareTo(create.getHeaders().get(0).getRemainingAmount()));
        assertEquals("0 " + get("Invoices"), text(create.totalInvoicesCountView));

        CompletedPaymentsFragment history = main.fragmentRouter.findFragmentByTag(CompletedPaymentsFragment.Tag);
        filter(history, null);
        waitFor("the history", () -> history.adapter.getItemCount() == 2);
        View newest = history.paymentsRecyclerView.getChildAt(0);
        assertEquals(id, text(newest, R.id.titleTextView));
        assertEquals("€ 12.5", text(newest, R.id.subtitleTextView));
    }

    @Test
    public void amountsBeyondTheRemainingAndANegativeTotalAreRefused() throws Exception {
        CreatePaymentFragment create = payments("demo", "demo123", "C-1001").fragmentRouter.findFragmentByTag(CreatePaymentFragment.Tag);
        enter(create, "INV-24001", "50");
        assertEquals(get("AmountCannotBeGreaterThanRemainingAmount"), dialogMessage());
        enter(create, "CR-24001", "4.76"); // a credit memo takes only negative amounts
        assertEquals(get("AmountCannotBeGreaterThanRemainingAmount"), dialogMessage());
        assertEquals("0 " + get("Invoices"), text(create.totalInvoicesCountView));

        enter(create, "CR-24001", "-4.76");
        assertEquals(get("Total") + " € -4.76", text(create.totalAmountView));
        int sent = payments().size();
        create.sendButton.performClick();
        assertEquals(get("TotalAmountCanNotBeNegative"), dialogMessage());
        idle();
        assertEquals(sent, payments().size());
    }

    @Test
    public void aPaymentOfADayShowsItsLinesAndIsReprintedOnAPairedZebra() throws Exception {
        MainActivity main = payments("demo", "demo123", "C-1001");
        CompletedPaymentsFragment history = main.fragmentRouter.findFragmentByTag(CompletedPaymentsFragment.Tag);
        filter(history, new int[]{2024, 3, 30});
        waitFor("the day's payments", () -> history.listHeaderLayout.getTitleText().endsWith("30-04-2024") && history.adapter.getItemCount() == 1);
        history.paymentsRecyclerView.getChildAt(0).performClick(); // 702, of another customer
        idle();
        CompletedPaymentFragment details = main.fragmentRouter.findFragmentByTag(CompletedPaymentFragment.Tag);
        assertEquals("30-04-2024 16:20 / 702", text(details.listHeaderLayout.getTitleTextView()));
        View line = details.paymentsRecyclerView.getChildAt(0);
        assertEquals("INV-24003 € 30", text(line, R.id.documentNoView) + " " + text(line, R.id.amountView));

        details.listHeaderLayout.getActionButton().performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(1); // Zebra
        Intent print = zebraScreen(main);

        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter bluetooth = main.getSystemService(BluetoothManager.class).getAdapter();
        var off = zebra(print);
        Intent enable = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(off).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(off.isFinishing());

        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(ZQ520);
        shadowOf(printer).setName("ZQ520");
        shadowOf(bluetooth).setBondedDevices(Set.of(printer));
        var zebra = zebra(print);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(zebra).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, zebra.recyclerViewSelectionAdapter.getItemCount());
        shadowOf(zebra.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        zebra.findViewById(R.id.btnReScanPrinters).performClick();
        RecyclerView printers = zebra.findViewById(R.id.recyclerView);
        idle();
        assertEquals("ZQ520", text(printers.getChildAt(0), R.id.titleView));
        zebra.findViewById(R.id.saveButton).performClick();
        assertEquals(get("SelectPrinter"), dialogMessage());
        printers.getChildAt(0).performClick();
        zebra.findViewById(R.id.saveButton).performClick();
        waitFor("the print", () -> log().contains("closed connection to " + ZQ520) && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(log().contains("bytes to " + ZQ520 + ":\n^XA^CI28") && log().contains("^FDPayment receipt 702^FS"));
        assertEquals("", dialogMessage());

        var again = zebra(print).recyclerViewSelectionAdapter; // the last printer is remembered
        assertEquals("ZQ520", again.getSelectedRowData().getTitle());
        assertEquals(1, again.getItemCount());
    }

    @Test
    public void withZebraTheOnlyPrintOutTheReceiptGoesToTheZebraScreen() throws Exception {
        MainActivity main = payments("team", "team123", "C-1003");
        CreatePaymentFragment create = main.fragmentRouter.findFragmentByTag(CreatePaymentFragment.Tag);
        enter(create, "INV-24004", "20");
        int sent = payments().size();
        send(create);
        Intent print = zebraScreen(main);
        String id = payments().get(sent).getAsJsonObject().get("id").getAsString();
        assertTrue(print.getStringExtra(ZEBRAPrinterSelectionActivity.kStringToPrint).contains("^FDPayment receipt " + id + "^FS"));
        assertFalse(printed.contains("Payment Document"));
    }

    /** Signs in, selects the customer and opens the payments menu. */
    private static MainActivity payments(String user, String password, String customerId) throws Exception {
        printed.clear();
        MainActivity main = AppSession.mainScreen(user, password, customerId);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the customer selection's
        main.findViewById(R.id.paymentsMenuItem).performClick();
        idle();
        CreatePaymentFragment create = main.fragmentRouter.findFragmentByTag(CreatePaymentFragment.Tag);
        waitFor("the open invoices", () -> create.adapter.getItemCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** Presses send and confirms. */
    private static void send(CreatePaymentFragment create) {
        create.sendButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types an amount into the invoice's row, then done. */
    private static void enter(CreatePaymentFragment create, String invoice, String amount) {
        RecyclerView list = create.paymentsRecyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!invoice.equals(text(list.getChildAt(i), R.id.documentNoView))) continue;
            EditText edit = list.getChildAt(i).findViewById(R.id.paymentAmountEditText);
            edit.setText(amount);
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        idle();
    }

    /** The history's filter: the active customer (null), or all customers on {year, month, day}. */
    private static void filter(CompletedPaymentsFragment history, int[] date) {
        history.listHeaderLayout.getActionButton().performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TabLayout) dialog.findViewById(R.id.tab_layout2)).getTabAt(date == null ? 0 : 1).select();
        if (date != null) ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(date[0], date[1], date[2]);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    private static Intent zebraScreen(MainActivity main) throws InterruptedException {
        waitFor("the Zebra screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent print = shadowOf(main).getNextStartedActivity();
        assertEquals(ZEBRAPrinterSelectionActivity.class.getName(), print.getComponent().getClassName());
        return print;
    }

    private static ZEBRAPrinterSelectionActivity zebra(Intent print) {
        return Robolectric.buildActivity(ZEBRAPrinterSelectionActivity.class, print).setup().get();
    }

    private static JsonArray payments() {
        return JsonParser.parseString(AppSession.server.recorded("payments")).getAsJsonArray();
    }

    private static String log() {
        return ShadowLog.getLogsForTag("ZebraStandIn").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** The host's WebView loads nothing: this one finishes loading, as a device's does. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            printed.add(data);
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /** The host has no print service: this one takes the job. */
    @Implements(PrintManager.class)
    public static class PrintService {
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            printed.add(printJobName);
            return null;
        }

        @Implementation
        protected List<PrintJob> getPrintJobs() {
            return new ArrayList<>();
        }
    }
}
