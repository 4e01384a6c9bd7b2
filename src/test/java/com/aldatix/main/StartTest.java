package com.aldatix.main;

import static com.aldatix.AppSession.dialogMessage;
import static com.aldatix.AppSession.idle;
import static com.aldatix.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import com.aldatix.AppSession;
import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.base.BaseFragment;
import com.aldatix.main.activity.ContactUsActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.LoginActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.main.activity.SynchronizeActivity;
import com.aldatix.models.Customer;
import com.aldatix.models.Item;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.MenuItemView;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenSyncsAndOpensMain() throws Exception {
        LoginActivity login = AppSession.login("", "");
        assertEquals(AppLocalizations.get("UserNameCannotBeEmpty"), dialogMessage());
        login = AppSession.login("demo", "");
        assertEquals(AppLocalizations.get("PasswordCannotBeEmpty"), dialogMessage());
        AppSession.login("demo", "wrong");
        waitFor("the server's answer", () -> dialogMessage().contains("password"));
        assertEquals("", Utils.getFromGlobals("accessToken", ""));

        Intent main = AppSession.signIn("demo", "demo123");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(Utils.getFromGlobals("accessToken", "").isEmpty());
        assertEquals("USR-1", Utils.getUser().id);
        Realm realm = EdafApplication.getRealmInstance();
        assertEquals("USR-1.realm", realm.getConfiguration().getRealmFileName());
        assertEquals(3, realm.where(Customer.class).count());
        assertTrue(realm.where(Item.class).count() > 5);

        LoginActivity again = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // a customer id without a record: the selection ends instead of waiting forever
        Intent unknown = new Intent().putExtra("customerId", "C-9999");
        assertTrue(org.robolectric.Robolectric.buildActivity(CustomerSelectionActivity.class, unknown).setup().get().isFinishing());
    }

    @Test
    public void contactUsShowsAnErrorWhenAGatewayAnswersWithItsOwnPage() throws Exception {
        AppSession.signIn("demo", "demo123");
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", x -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes();
            x.sendResponseHeaders(502, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        gateway.start();
        String api = System.getProperty("edaf.baseUrl");
        System.setProperty("edaf.baseUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/api/");
        try {
            ContactUsActivity contact = org.robolectric.Robolectric.buildActivity(ContactUsActivity.class).setup().get();
            for (int id : new int[]{R.id.nameEditText, R.id.subjectEditText, R.id.messageEditText})
                ((EditText) contact.findViewById(id)).setText("Order question");
            ((EditText) contact.findViewById(R.id.emailEditText)).setText("anna@example.com");
            contact.findViewById(R.id.sendToServerButton).performClick();
            waitFor("the error", () -> Utils.GENERAL_ERROR_MESSAGE.equals(dialogMessage()));
        } finally {
            System.setProperty("edaf.baseUrl", api);
            gateway.stop(0);
        }
    }

    @Test
    public void phoneMenuEntriesReachTheirScreens() throws Exception {
        MainActivity main = AppSession.mainScreenFor("C-1001");
        assertEquals("Café Sonnenschein", main.appBar.getCustomerNameTextView().getText().toString());
        assertScreens(main, R.id.campaignsMenuItem, "CampaignsFragment");
        assertScreens(main, R.id.categoriesMenuItem, "CategoriesFragment");
        assertScreens(main, R.id.basketMenuItem, "BasketFragment");
        assertScreens(main, R.id.ordersMenuItem, "ParkedOrdersFragment", "SentOrdersFragment");
        assertScreens(main, R.id.invoicesMenuItem, "InvoicesFragment", "InvoicesFragment");
        assertScreens(main, R.id.paymentsMenuItem, "CompletedPaymentsFragment", "CreatePaymentFragment");
        assertScreens(main, R.id.favoritesMenuItem, "ItemsFragment");
        assertScreens(main, R.id.purchasedItemsMenuItem, "PurchasedItemsFragment");
        otherEntries(main);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletMenuEntriesReachTheirScreens() throws Exception {
        MainActivity main = AppSession.mainScreenFor("C-1002");
        assertScreens(main, R.id.campaignsMenuItem, "BasketFragment", "CampaignsFragment");
        assertScreens(main, R.id.categoriesMenuItem, "BasketFragment", "CategoriesFragment");
        assertScreens(main, R.id.ordersMenuItem, "ParkedOrdersFragment", "SentOrdersFragment");
        assertScreens(main, R.id.invoicesMenuItem, "InvoicesFragment", "InvoicesFragment");
        assertScreens(main, R.id.paymentsMenuItem, "CompletedPaymentsFragment", "CreatePaymentFragment");
        assertScreens(main, R.id.favoritesMenuItem, "BasketFragment", "ItemsFragment");
        assertScreens(main, R.id.purchasedItemsMenuItem, "BasketFragment", "PurchasedItemsFragment");
        otherEntries(main);
    }

    private static void assertScreens(MainActivity main, int menuItem, String... expected) {
        main.findViewById(menuItem).performClick();
        idle();
        List<String> shown = new ArrayList<>();
        List<BaseFragment> fragments = Utils.isTablet() ? main.fragmentRouter.getFragments() : main.fragmentRouter.getPhoneUIHolderFragments();
        for (BaseFragment fragment : fragments) {
            assertTrue(fragment.getClass().getSimpleName() + " has a view", fragment.getView() != null);
            shown.add(fragment.getClass().getSimpleName());
        }
        java.util.Collections.sort(shown);
        assertEquals(List.of(expected), shown);
    }

    /** Customer selection, refresh, contact, privacy, update, the switches and logout. */
    private static void otherEntries(MainActivity main) throws Exception {
        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.customerSelectionMenuItem).performClick();
        ShadowActivity.IntentForResult selection = shadow.getNextStartedActivityForResult();
        assertEquals(CustomerSelectionActivity.class.getName(), selection.intent.getComponent().getClassName());
        assertEquals(Utils.SELECT_CUSTOMER_RESULT, selection.requestCode);
        Utils.setCustomerIdToSP(EdafApplication.getRealmInstance().where(Customer.class).equalTo("id", "C-1003").findFirst());
        shadow.receiveResult(selection.intent, android.app.Activity.RESULT_OK, null);
        idle();
        assertEquals("Bistro Lyon", main.appBar.getCustomerNameTextView().getText().toString());

        main.findViewById(R.id.refreshMenuItem).performClick();
        ShadowActivity.IntentForResult refresh = shadow.getNextStartedActivityForResult();
        assertEquals(SynchronizeActivity.class.getName(), refresh.intent.getComponent().getClassName());
        assertEquals(Utils.START_SYNC_MAIN_ACTIVITY_RESULT, refresh.requestCode);
        main.findViewById(R.id.contactUsMenuItem).performClick();
        assertEquals(ContactUsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.privacyMenuItem).performClick();
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        main.findViewById(R.id.updateMenuItem).performClick();
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());

        boolean balance = Utils.getUser().getShowBalance();
        ((MenuItemView) main.findViewById(R.id.showBalanceMenuItem)).getSwitchView().toggle();
        Utils.user = null;
        assertEquals(!balance, Utils.getUser().getShowBalance());
        boolean price = Utils.getUser().getShowPrice();
        ((MenuItemView) main.findViewById(R.id.showPriceMenuItem)).getSwitchView().toggle();
        assertEquals(!price, Utils.getUser().getShowPrice());

        main.findViewById(R.id.downloadImagesMenuItem).performClick();
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor("the image download", () -> !progress.isShowing());
        assertEquals("", dialogMessage());

        main.findViewById(R.id.logoutMenuItem).performClick();
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Utils.getFromGlobals("accessToken", ""));
        assertNull(Utils.getUser());
    }
}
