package com.aldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.aldatix.main.activity.LoginActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.main.activity.SynchronizeActivity;
import com.aldatix.models.Customer;
import com.aldatix.shared.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.server.SalesApiServer;

/** Test helper: the stub server, and the program's own start (login, sync, customer selection) driven as a user would. */
public final class AppSession {

    public static SalesApiServer server;
    private static MainActivity lastMainScreen;

    private AppSession() {
    }

    /** Starts the stub sales API once on a free loopback port and points the app at it. */
    public static synchronized SalesApiServer server() throws Exception {
        if (server == null) {
            server = new SalesApiServer(Paths.get("stubs/data"));
            int port = server.start(0);
            System.setProperty("edaf.baseUrl", "http://127.0.0.1:" + port + "/api/");
        }
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (where Volley answers) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            Thread.sleep(10);
        }
    }

    /** A Honeywell scanner's broadcast of a scanned code. */
    public static void honeywell(String code) {
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1).putExtra("data", code));
        idle();
    }

    /** The message of the Dialog_Manager dialog on screen, or "". */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = dialog.findViewById(R.id.txtMessage);
        return message == null ? "" : String.valueOf(message.getText());
    }

    /** Opens the launcher, types the user name and password and presses login. */
    public static LoginActivity login(String userName, String password) throws Exception {
        server();
        // a new process: no answer to an earlier test's request, no singleton left from its application
        java.lang.reflect.Field queue = com.aldatix.managers.ConnectionManager.class.getDeclaredField("queue$delegate");
        queue.setAccessible(true);
        kotlin.Lazy<?> lazyQueue = (kotlin.Lazy<?>) queue.get(null);
        if (lazyQueue.isInitialized()) ((com.android.volley.RequestQueue) lazyQueue.getValue()).cancelAll(request -> true);
        Utils.user = null;
        Utils.setAppSetting(null);
        java.lang.reflect.Field orderLimitManager = com.aldatix.managers.OrderLimitManager.class.getDeclaredField("manager");
        orderLimitManager.setAccessible(true);
        orderLimitManager.set(null, null);
        com.aldatix.item.activity.ItemDetailsActivity.isActivityStateOpen = false;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(userName);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Signs in, runs the sync the login starts and returns the intent of the main screen that follows. */
    public static Intent signIn(String userName, String password) throws Exception {
        LoginActivity login = login(userName, password);
        ShadowActivity shadowLogin = shadowOf(login);
        waitFor("the sync after login", () -> shadowLogin.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult sync = shadowLogin.getNextStartedActivityForResult();
        assertEquals(Utils.START_SYNC_AFTER_LOGIN_RESULT, sync.requestCode);
        ActivityController<SynchronizeActivity> synchronizer = Robolectric.buildActivity(SynchronizeActivity.class, sync.intent).setup();
        waitFor("the sync to finish", () -> synchronizer.get().isFinishing());
        shadowLogin.receiveResult(sync.intent, shadowOf(synchronizer.get()).getResultCode(), null);
        return shadowLogin.getNextStartedActivity();
    }

    /** Signs in as the demo user, opens the main screen and selects the customer with this id. */
    public static MainActivity mainScreenFor(String customerId) throws Exception {
        return mainScreen("demo", "demo123", customerId);
    }

    /** Signs in, opens the main screen and selects the customer with this id (null: the first in the list). */
    public static MainActivity mainScreen(String userName, String password, String customerId) throws Exception {
        Intent main = signIn(userName, password);
        if (lastMainScreen != null) lastMainScreen.finish();
        MainActivity activity = lastMainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ShadowActivity.IntentForResult selection = shadowOf(activity).getNextStartedActivityForResult();
        Utils.setCustomerIdToSP(customerId == null ? Customer.getCustomers(EdafApplication.getRealmInstance()).first()
                : EdafApplication.getRealmInstance().where(Customer.class).equalTo("id", customerId).findFirst());
        shadowOf(activity).receiveResult(selection.intent, Activity.RESULT_OK, null);
        idle();
        return activity;
    }
}
