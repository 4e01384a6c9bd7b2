package com.aldatix.item;

import static com.aldatix.AppSession.honeywell;
import static com.aldatix.AppSession.idle;
import static com.aldatix.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldatix.AppSession;
import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.campaign.CampaignsFragment;
import com.aldatix.category.CategoriesFragment;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.item.fragment.ItemsFragment;
import com.aldatix.item.fragment.PurchasedItemsFragment;
import com.aldatix.item.fragment.SearchFragment;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.models.Item;
import com.aldatix.shared.activities.ImageViewerActivity;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.MenuItemView;
import com.aldatix.shared.views.TextEntryView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

// The catalogue jobs from their controls against the synced stub data, then the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void categoriesAndItemRows() throws Exception {
        MainActivity main = AppSession.mainScreenFor("C-1001");
        BasketManager.removeAllItemsFromBasket();
        var grid = shown(main, CategoriesFragment.class).listView;
        assertEquals(2, grid.getNumColumns());
        assertEquals("[Drinks, Sweets]", texts(grid, R.id.txtCategoryName));
        click(grid.getChildAt(0), R.id.btnShowSubCategories);
        shown(main, CategoriesFragment.class).listView.getChildAt(1).performClick(); // Water, Juices
        AdapterView<?> list = shown(main, ItemsFragment.class).listView;
        assertEquals(3, list.getFirstVisiblePosition()); // the Juices header
        assertEquals("Drinks > Juices", main.appBar.getAppBarTitleView().getText().toString());
        assertEquals("[Auf Lager, Begrenzt, Auf Lager, Unterwegs]", texts(list, R.id.txtInventoryQuantity)); // the seed's German
        assertEquals("[Angebot, , Angebot, Neu]", texts(list, R.id.txtNew));
        MenuItemView showPrices = main.findViewById(R.id.showPriceMenuItem); // the rows on screen follow the switch at once
        String price = text(list.getChildAt(1), R.id.txtPrice);
        showPrices.getSwitchView().setChecked(false);
        idle();
        assertEquals("--", text(list.getChildAt(1), R.id.txtPrice));
        showPrices.getSwitchView().setChecked(true);
        idle();
        assertEquals(price, text(list.getChildAt(1), R.id.txtPrice));

        View water = row(list, 1);
        assertEquals(Utils.getMoney(9.9) + " / " + Utils.getMoney(0.45), text(water, R.id.txtPrice));
        click(water, R.id.btnPlusToBasket);
        assertEquals("1", text(water, R.id.txtItemsCountInBasket));
        click(water, R.id.btnAddToBasket);
        assertEquals("[I-1001 2.0, I-9001 2.0]", lines()); // cases, with their crates
        click(water, R.id.removeItemButton);
        assertEquals("[I-1001 1.0, I-9001 1.0]", lines());
        click(water, R.id.panelItemClickArea);
        assertEquals("I-1001 null", opened(main));

        Utils.getAppSetting().underCostReasonAllowed = true; // below cost the plus asks for a reason
        EdafApplication.getRealmInstance().executeTransaction(r -> item("I-1002").realmSet$cost(1.0));
        click(row(list, 2), R.id.btnPlusToBasket);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.edtUndercostReason).setText("Clearance");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("Clearance", BasketManager.getSalesLines().get(2).underCostReason);
    }

    @Test
    public void favouritesFollowLikesAndPurchasedItemsWhatWasBought() throws Exception {
        MainActivity main = AppSession.mainScreenFor("C-1001");
        Activity selection = Robolectric.buildActivity(CustomerSelectionActivity.class, new Intent().putExtra("customerId", "C-1001")).setup().get();
        waitFor("the sold-to flags", selection::isFinishing);
        ItemDetailsActivity card = card("I-1003");
        click(card, R.id.imgIsLiked); // POST items/I-1003/likes
        waitFor("the like", () -> item("I-1003").realmGet$isLiked());
        click(main, R.id.favoritesMenuItem); // liked on the server and on the card
        assertEquals("[I-1001, I-2001, I-1003]", texts(shown(main, ItemsFragment.class).listView, R.id.txtItemId));
        click(card, R.id.imgIsLiked); // DELETE
        waitFor("the unlike", () -> !item("I-1003").realmGet$isLiked());
        click(main, R.id.purchasedItemsMenuItem);
        assertEquals("[I-1001, I-2001, I-1003]", texts(shown(main, PurchasedItemsFragment.class).listView, R.id.txtItemId));
    }

    @Test
    public void searchByNameNumberBarcodeAndDescription() throws Exception {
        MainActivity main = AppSession.mainScreenFor("C-1001");
        main.appBar.getSearchButton().performClick();
        View search = shown(main, SearchFragment.class).getView();
        assertEquals(View.GONE, main.appBar.getVisibility()); // search hides the app bar until it is left
        EditText field = search.findViewById(R.id.edtSearch);
        AdapterView<?> list = search.findViewById(R.id.gridView);
        field.setText("w");
        assertEquals("[]", texts(list, R.id.txtItemId)); // at least two characters
        String[] typed = {"wat", "I-20", "4001234500042", "still"};
        String[] found = {"[I-1001, I-1002]", "[I-2001, I-2002]", "[I-1003]", "[I-1001]"};
        for (int tab = 0; tab < 4; tab++) { // name, item no., barcode, description
            ((TabLayout) search.findViewById(R.id.idTabSearch)).getTabAt(tab).select();
            field.setText(typed[tab]);
            assertEquals(found[tab], texts(list, R.id.txtItemId));
        }
        click(search, R.id.btnClearText);
        assertEquals("[]", texts(list, R.id.txtItemId));
        main.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, main.appBar.getVisibility());
    }

    @Test
    public void scanWithAutoAddPutsTheItemInTheBasket() throws Exception {
        MainActivity main = AppSession.mainScreenFor("C-1001");
        BasketManager.removeAllItemsFromBasket();
        ((MenuItemView) main.findViewById(R.id.autoAddBasketMenuItem)).getSwitchView().setChecked(true);
        honeywell("4001234500028"); // a case: its card opens and one case goes into the basket
        assertEquals("I-1001 CASE", opened(main));
        assertEquals("[I-1001 1.0, I-9001 1.0]", lines());
        Utils.getAppSetting().baseUnitOfMeasureSalesAllowed = false;
        honeywell("4001234500011"); // a piece, which may not be sold: refused with its message
        assertTrue(ShadowToast.showedToast(AppLocalizations.get("CannotSellFromThisUnitOfMeasure")));
        assertEquals("[I-1001 1.0, I-9001 1.0]", lines());
    }

    @Test
    public void campaignsAndNewItemsInBothStyles() throws Exception {
        campaigns(AppSession.mainScreenFor("C-1001"), "LinearLayoutManager");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletCategoryGridAndCampaigns() throws Exception {
        MainActivity main = AppSession.mainScreenFor("C-1002");
        var grid = shown(main, CategoriesFragment.class).listView;
        assertEquals(3, grid.getNumColumns());
        click(grid.getChildAt(0), R.id.btnShowSubCategories); // a pushed screen has a back button, which pops it
        View back = shown(main, CategoriesFragment.class).getAppBar().getBackButton();
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals("[Drinks, Sweets]", texts(shown(main, CategoriesFragment.class).listView, R.id.txtCategoryName));
        assertEquals(View.GONE, back.getVisibility());
        campaigns(main, "GridLayoutManager");
    }

    private static void campaigns(MainActivity main, String listedLayout) {
        click(main, R.id.campaignsMenuItem);
        CampaignsFragment fragment = shown(main, CampaignsFragment.class);
        var recycler = fragment.recyclerView;
        assertTrue(recycler.getLayoutManager().canScrollHorizontally()); // paged
        assertEquals("Orange Juice 1 l", text(recycler.getChildAt(0), R.id.txtMainTitle));
        click(recycler.getChildAt(0), R.id.panelClickForAreaCategory);
        assertEquals("I-1003 PCS", opened(main));
        fragment.getAppBar().getStyleButton().performClick();
        assertEquals(listedLayout, recycler.getLayoutManager().getClass().getSimpleName());
        assertTrue(recycler.getLayoutManager().canScrollVertically());
        ((TabLayout) fragment.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        click(recycler.getChildAt(1), R.id.panelClickForAreaCategory);
        assertEquals("I-1004 PCS", opened(main));
    }

    @Test
    public void itemCardAddsUpdatesRemovesAndItsRules() throws Exception {
        AppSession.mainScreenFor("C-1001");
        BasketManager.removeAllItemsFromBasket();
        ItemDetailsActivity card = card("I-1001");
        TabLayout tabs = card.findViewById(R.id.tab_layout);
        assertEquals("Case of 24(24)\n" + Utils.getMoney(9.9), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        EditText count = card.findViewById(R.id.edtCount);
        count.setText("3");
        add(card);
        assertEquals("[I-1001 3.0, I-9001 3.0]", lines());

        count = card("I-1001").findViewById(R.id.edtCount);
        count.setText("5");
        ((ViewGroup) count.getParent()).getChildAt(1).performClick(); // the note button
        TextEntryView note = (TextEntryView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        note.editText.setText("Ring twice");
        note.positiveButton.performClick();
        assertEquals("[I-1001 5.0, I-9001 5.0]", lines());
        assertEquals("Ring twice", BasketManager.getSalesLines().first().note);

        click(card("I-1001"), R.id.btnDeleteFromBasket);
        assertTrue(ShadowToast.showedToast(AppLocalizations.get("ItemRemovedFromBasketMessage")));
        assertEquals("[]", lines());

        Utils.getAppSetting().allowBuyingOutOfStockItems = false;
        add(card("I-1004"));
        assertTrue(ShadowToast.showedToast(AppLocalizations.get("ItemIsOutOfStock")));

        Utils.getAppSetting().baseUnitOfMeasureSalesAllowed = false;
        card = card("I-1001");
        tabs = card.findViewById(R.id.tab_layout);
        tabs.getTabAt(0).select();
        add(card);
        assertTrue(ShadowToast.showedToast(AppLocalizations.get("CannotSellFromThisUnitOfMeasure")));
        tabs.getTabAt(1).select(); // case of 24 at 9.90; a piece at 0.45
        EditText base = card.findViewById(R.id.edtCustomPriceBase), unit = card.findViewById(R.id.edtSelectedUnitCustomPrice),
                percent = card.findViewById(R.id.edtPercentage);
        type(unit, "8.91");
        assertEquals(10, number(percent), 1e-9);
        type(base, "0.5");
        assertEquals(12, number(unit), 1e-9);
        type(percent, "10"); // off the piece price
        assertEquals(9.72, number(unit), 1e-9);
        add(card);
        assertEquals(9.72, BasketManager.getSalesLines().first().unitPrice, 1e-9);
        Utils.getAppSetting().allowPriceAdjustment = false;
        assertEquals(View.GONE, card("I-1001").findViewById(R.id.panelCustomPricePanel).getVisibility());
    }

    @Test
    public void itemCardPricesDepositAndImage() throws Exception {
        AppSession.mainScreenFor("C-1001");
        ItemDetailsActivity card = card("I-1001");
        ViewGroup last = card.findViewById(R.id.panelItemLastPrice);
        waitFor("the server's last prices", () -> last.getVisibility() == View.VISIBLE);
        assertEquals("[INV-24001 - 2024-04-10, CR-24001 - 2024-04-20]", texts(last, R.id.txtName));
        assertEquals("[10.0]", texts(card.findViewById(R.id.panelItemBuyMorePrice), R.id.txtQuantity));
        assertEquals("[Deposit Crate]", texts(card.findViewById(R.id.panelDeposit), R.id.txtName));

        Utils.getAppSetting().itemLastPriceType = 1; // last prices from the synced data
        card = card("I-2001");
        assertEquals("[INV-24002 - 2024-03-02]", texts(card.findViewById(R.id.panelItemLastPrice), R.id.txtName));
        click(card, R.id.imgVisual);
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ImageView image = viewer.findViewById(R.id.imageView);
        waitFor("the image", () -> image.getDrawable() != null);
        click(viewer, R.id.close);
        assertTrue(viewer.isFinishing());
    }

    private ActivityController<ItemDetailsActivity> open;

    // one at a time: an open card keeps a row from opening another (isActivityStateOpen)
    private ItemDetailsActivity card(String itemId) {
        close();
        return (open = Robolectric.buildActivity(ItemDetailsActivity.class, new Intent().putExtra("selectedItemId", itemId)).setup()).get();
    }

    @After
    public void close() {
        if (open != null) open.pause().stop().destroy();
        open = null;
    }

    private static void add(Activity card) {
        card.getWindow().getDecorView().findViewWithTag("AddToBasket").performClick();
    }

    private static void type(EditText field, String text) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.setText(text);
    }

    private static double number(EditText field) {
        return Double.parseDouble(field.getText().toString().replaceAll("[^0-9.-]", ""));
    }

    private static String opened(Activity from) {
        Intent card = shadowOf(from).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), card.getComponent().getClassName());
        return card.getStringExtra("selectedItemId") + " " + card.getStringExtra("unitOfMeasureCode");
    }

    private static Item item(String id) {
        return EdafApplication.getRealmInstance().where(Item.class).equalTo("id", id).findFirst();
    }

    private static String lines() {
        List<String> lines = new ArrayList<>();
        for (var line : BasketManager.getSalesLines()) lines.add(line.item.id + " " + line.quantity);
        return lines.toString();
    }

    private static void click(Object root, int id) {
        (root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id)).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    // in the rows a list's adapter makes, or in a card panel's rows
    private static String texts(ViewGroup parent, int id) {
        List<String> texts = new ArrayList<>();
        boolean list = parent instanceof AdapterView;
        for (int i = 0; i < (list ? ((AdapterView<?>) parent).getCount() : parent.getChildCount()); i++) {
            View row = list ? row((AdapterView<?>) parent, i) : parent.getChildAt(i);
            if (row.findViewById(id) != null) texts.add(text(row, id));
        }
        return texts.toString();
    }

    // in the activity or in the phone's holder
    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        idle();
        List<Fragment> all = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i)) && all.get(i).getView() != null) return type.cast(all.get(i));
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
