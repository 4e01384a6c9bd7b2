/*
 * Shows one item from the local Realm database, picked by the "selectedItemId" intent extra, and
 * lets the user put it in the basket in one of its units of measure. onCreate fills the header
 * views and builds one tab per unit. The tab listener then calls selectUnitOfMeasure, which resets
 * the quantity field, the custom price fields and the deposit rows for that unit. For salespeople
 * allowed to adjust prices, three linked fields (base-unit price, selected-unit price, discount
 * percentage) recompute one another, and touch flags decide which field drives the others. Short
 * barcode scans come back to this screen as ADDTOBASKET or TAB broadcasts, which the receiver
 * registered in onCreate handles. addItemToBasket parses the quantity, checks the price against
 * cost and passes the line to BasketManager.
 */
package com.aldatix.item.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.base.BaseBarcodeActivity;
import com.aldatix.basket.activity.FullscreenCountActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCompletion;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.DepositReference;
import com.aldatix.models.Item;
import com.aldatix.models.LastPrice;
import com.aldatix.models.Prices;
import com.aldatix.models.SalesLine;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.activities.ImageViewerActivity;
import com.aldatix.shared.utils.Barcode;
import com.aldatix.shared.utils.KeyboardUtil;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.TextEntryView;
import com.aldatix.shared.views.mEditTextItemDetail;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemDetailsActivity extends BaseBarcodeActivity {

    /**
     * Deposit rows for the selected unit; checkForDeposit removes every child after the first and
     * rebuilds them on each unit change.
     */
    private LinearLayout panelDepositItems;
    /**
     * Rows of earlier prices for this customer; rows are only appended, never cleared.
     */
    private LinearLayout panelItemLastPrice;
    /**
     * Rows of minimum-quantity prices for all units of the item, filled once from onCreate.
     */
    private LinearLayout panelItemBuyMorePrice;
    private AppCompatImageView itemIsLikeView;
    private mEditTextItemDetail edtBasketCount;
    private ImageView btnDeleteFromBasket;

    private TabLayout tabLayout;
    private EditText edtCustomPriceBaseUnitOfMeasure;
    private EditText edtCustomPriceSelectedUnitOfMeasure;
    private TextView txtCustomPriceBase;
    private TextView txtSelectedUnitCustomPrice;
    private EditText edtPercantagePrice;
    /**
     * At most one of these three flags is true, set by addTouchListenerForEditText when the user
     * touches a price field. All start false, so setText calls made before any touch are ignored
     * by setCustomPriceForUnits. Afterwards only the touched field drives a recomputation, and the
     * setText calls it makes on the other two fields reach their watchers with a non-matching flag
     * and do nothing, which stops the watchers from feeding each other.
     */
    private Boolean isSelectedUnitPriceChanging = false;
    private Boolean isBasePriceChanging = false;
    private Boolean isPercentageChanging = false;
    /**
     * Read from the "fromCamera" intent extra; false when the extra is absent.
     */
    private boolean fromCamera = false;

    /**
     * Price of one selected unit that is sent to the basket and to the under-cost check.
     * selectUnitOfMeasure resets it to the unit's list price, and only the custom price fields
     * change it, so it stays at list price when the price panel is hidden.
     */
    private double customPriceForSelectedUnit;

    private Item item;

    /**
     * Set by the tab listener (including the automatic selection of the first added tab) and by
     * the matching-code branch of the tab loop in onCreate; later code expects it non-null.
     */
    private UnitOfMeasure selectedUnitOfMeasure;

    /**
     * Static, so it is shared by all instances and readable from other classes; true from onCreate
     * and onResume until onDestroy.
     */
    public static Boolean isActivityStateOpen = false;

    /**
     * Quantity passed in the "count" intent extra, possibly null or empty; used to prefill the
     * count field when the item is not yet in the basket.
     */
    String count = "";

    /**
     * Each tab carries its UnitOfMeasure as its tag, so selecting a tab switches the unit and
     * refreshes the quantity, prices and deposits. Reselecting or leaving a tab does nothing.
     */
    final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            selectedUnitOfMeasure = (UnitOfMeasure) tab.getTag();
            selectUnitOfMeasure();
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Builds the screen in a fixed order: view lookups first, because selecting a tab already uses
     * the count field, price fields and deposit panel. The tab listener is added before any tab,
     * the item is loaded, tabs are built, then the price panel, last prices and buy-more prices
     * are set up. Any exception in setup prints the trace and closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_item_details);
            dialogManager = new Dialog_Manager(this);
            isActivityStateOpen = true;
            panelDepositItems = findViewById(R.id.panelDeposit);
            panelItemLastPrice = findViewById(R.id.panelItemLastPrice);
            panelItemBuyMorePrice = findViewById(R.id.panelItemBuyMorePrice);

            View imgWasSold = findViewById(R.id.imgWasSold);
            AppCompatImageView imgVisual = findViewById(R.id.imgVisual);
            TextView txtMainTitle = findViewById(R.id.txtMainTitle);
            TextView txtDescription = findViewById(R.id.txtDescription);
            TextView txtItemId = findViewById(R.id.txtItemId);
            TextView txtTax = findViewById(R.id.txtTax);
            TextView txtInventoryQuantity = findViewById(R.id.txtInventoryQuantity);

            txtCustomPriceBase = findViewById(R.id.txtCustomPriceBase);
            txtSelectedUnitCustomPrice = findViewById(R.id.txtSelectedUnitCustomPrice);
            edtCustomPriceBaseUnitOfMeasure = findViewById(R.id.edtCustomPriceBase);
            edtCustomPriceSelectedUnitOfMeasure = findViewById(R.id.edtSelectedUnitCustomPrice);
            edtPercantagePrice = findViewById(R.id.edtPercentage);

            itemIsLikeView = findViewById(R.id.imgIsLiked);
            btnDeleteFromBasket = findViewById(R.id.btnDeleteFromBasket);
            edtBasketCount = findViewById(R.id.edtCount);
            tabLayout = findViewById(R.id.tab_layout);
            // Touching any of these fields shows the keyboard after a delay, and focusing them
            // selects their whole text.
            setOnTouchListener(edtBasketCount);
            setOnTouchListener(edtPercantagePrice);
            setOnTouchListener(edtCustomPriceBaseUnitOfMeasure);
            setOnTouchListener(edtCustomPriceSelectedUnitOfMeasure);

            // Added before the tabs are created: TabLayout selects the first tab it is given, and
            // that selection must reach the listener to set selectedUnitOfMeasure.
            tabLayout.addOnTabSelectedListener(tabSelectedListener);

            fromCamera = getIntent().getBooleanExtra("fromCamera", false);


            View btnBack = findViewById(R.id.btnBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickBack(v);
                    }
                });
            }

            // A missing extra or unknown id leaves item null; the screen closes and returns at
            // once so nothing below touches a null item.
            String selectedItemId = getIntent().getStringExtra("selectedItemId");
            count = getIntent().getStringExtra("count");

            item = realm.where(Item.class)
                    .equalTo("id", selectedItemId)
                    .findFirst();
            if (item == null) {
                finish();
                return;
            }

            // The heart icon shows the liked flag as stored locally; clickChangeItemLike flips it.
            itemIsLikeView.setImageDrawable(getResources().getDrawable(item.realmGet$isLiked() ? R.drawable.ic_favorite : R.drawable.ic_favorite_border));

            RealmList<UnitOfMeasure> unitOfMeasures = item.realmGet$itemUnitOfMeasures();
            String selectedUnitOfMeasureCode = null;
            System.out.println(item.realmGet$description());
            // When this setting is true the intent's "unitOfMeasureCode" is ignored and the item's
            // sales unit is preselected. Otherwise the intent's code wins, with the sales unit as
            // fallback. Example: setting false, extra "BOX" selects the BOX tab; setting true or
            // no extra selects the sales unit's tab.
            Boolean openItemDetailCardWithSalesUnitOfMeasure = Utils.getAppSetting().openItemDetailCardWithSalesUnitOfMeasure;
            try {
                selectedUnitOfMeasureCode = !openItemDetailCardWithSalesUnitOfMeasure ? getIntent().getStringExtra("unitOfMeasureCode") : null;
                selectedUnitOfMeasureCode = selectedUnitOfMeasureCode == null ? item.realmGet$objSalesunitOfMeasure().realmGet$code() : selectedUnitOfMeasureCode;
            } catch (Exception ex) {
                finish();
            }
            KeyboardUtil.setInputTypeForAmount(edtBasketCount);
            // The description view is hidden for both a null and an empty description.
            if (item.realmGet$description() != null) {
                if (item.realmGet$description().isEmpty()) {
                    txtDescription.setVisibility(View.GONE);
                } else {
                    txtDescription.setText(item.realmGet$description());
                }
            } else {
                txtDescription.setVisibility(View.GONE);
            }
            txtMainTitle.setText(item.realmGet$name());
            txtMainTitle.setTag(item);
            txtItemId.setText(item.realmGet$id());
            txtTax.setText(item.getVatPercentageStr());
            txtInventoryQuantity.setText(item.getInventoryTxt());
            txtInventoryQuantity.setBackgroundResource(item.getInventoryStatusColor());
            ImageManager.loadImage(imgVisual, item.getVisual());
            // One tab per unit. Units other than the base unit show name, quantityPer in
            // parentheses and price on two lines; the base unit shows only name and price. A unit
            // with quantityPer 12 therefore reads as its name followed by the formatted 12 in
            // brackets. The first addTab fires the listener for that unit. If another unit matches
            // the wanted code, its select() fires the listener again, so selectUnitOfMeasure can
            // run twice.
            for (UnitOfMeasure unitOfMeasure : unitOfMeasures) {
                TabLayout.Tab tab = tabLayout.newTab();
                if (!unitOfMeasure.realmGet$code().equals(item.realmGet$objBaseUnitOfMeasure().realmGet$code())) {
                    tab.setText(unitOfMeasure.realmGet$name() + "(" + Utils.getDoubleToShow(unitOfMeasure.realmGet$quantityPer()) + ")" + "\n" + Utils.getMoney(unitOfMeasure.realmGet$price()));
                } else {
                    tab.setText(unitOfMeasure.realmGet$name() + "\n" + Utils.getMoney(unitOfMeasure.realmGet$price()));
                }
                tab.setTag(unitOfMeasure);
                tabLayout.addTab(tab);
                if (unitOfMeasure.realmGet$code().equals(selectedUnitOfMeasureCode)) {
                    selectedUnitOfMeasure = unitOfMeasure;
                    tab.select();
                }
            }

            // The marker is visible only when the item was sold to the current customer before.
            imgWasSold.setVisibility(View.INVISIBLE);
            if (item.getSoldToCustomer())
                imgWasSold.setVisibility(View.VISIBLE);

            // Must follow the tab loop because it reads selectedUnitOfMeasure.
            arrangeForSalesperson();

            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            ArrangeLastPrices();
            ArrangeBuyMorePrices();

            // The keyboard's Done action adds the typed quantity to the basket. Returning false
            // leaves the action unconsumed, so the editor's default handling also runs.
            edtBasketCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        clickChangBasketCount(v);
                    }
                    return false;
                }
            });


            // These actions arrive from onBarcodeResult via an application-wide broadcast.
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering them, and onDestroy
            // unregisters the receiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction("ADDTOBASKET");
            filter.addAction("FINISH_ACTIVITY");
            filter.addAction("TAB");
            filter.addAction("ENTER");
            ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            try {
                // Runs after the tabs, so it overrides the count that selectUnitOfMeasure wrote
                // into the field. A parse error is swallowed and leaves that earlier value in
                // place.
                if (!(count == null || count.equals(""))) {

                    // Only for items flagged for kilogram quantities from GS1-128 EAN barcodes and
                    // counts of four or more characters. Example: "1250" is parsed as 1250 and
                    // shown as 1.25, "1.5" is shown as 1.5, and "500" (three characters) is shown
                    // verbatim.
                    if ((count.length() >= 4) && item.realmGet$qtyInKgFrom128Ean()) {
                        if (!count.contains(".")) {
                            // Whole-number barcode quantity is in grams; show it in kilograms
                            edtBasketCount.setText(Utils.getDoubleToShow(Integer.parseInt(count) / 1000.0));
                        } else
                            edtBasketCount.setText(Utils.getDoubleToShow(Double.parseDouble(count)));
                    } else {
                        // Other items, or short counts, show the extra exactly as passed.
                        edtBasketCount.setText(count);
                    }
                }
            } catch (Exception e) {

            }
            // Asks for the soft keyboard on the count field so the quantity can be typed at once.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtBasketCount, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * The custom price panel appears only when the user is a salesperson and the app setting
     * allows price adjustment; otherwise it is hidden and its fields are never wired. The watchers
     * are attached before the fields are filled, but no flag is set yet, so the initial texts
     * trigger no recomputation.
     */
    private void arrangeForSalesperson() {

        View panelCustomPricePanel = findViewById(R.id.panelCustomPricePanel);

        if (Utils.isSalesPerson() && Utils.getAppSetting().getAllowPriceAdjustment()) {
            txtCustomPriceBase.setText(item.realmGet$objBaseUnitOfMeasure().realmGet$name());
            txtSelectedUnitCustomPrice.setText(selectedUnitOfMeasure.realmGet$name());

            addTextChangeWatcher(edtCustomPriceBaseUnitOfMeasure);
            addTextChangeWatcher(edtCustomPriceSelectedUnitOfMeasure);
            addTextChangeWatcher(edtPercantagePrice);

            // A view holds a single touch listener, so these replace the keyboard listeners set in
            // onCreate for the same three fields; their select-all-on-focus setting still applies.
            addTouchListenerForEditText(edtCustomPriceBaseUnitOfMeasure);
            addTouchListenerForEditText(edtCustomPriceSelectedUnitOfMeasure);
            addTouchListenerForEditText(edtPercantagePrice);

            edtCustomPriceBaseUnitOfMeasure.setText(Utils.getMoneyForEditText(item.realmGet$objBaseUnitOfMeasure().realmGet$price()));
            edtCustomPriceSelectedUnitOfMeasure.setText(Utils.getMoneyForEditText(selectedUnitOfMeasure.realmGet$price()));
            edtPercantagePrice.setText("0");
        } else {
            panelCustomPricePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the other two price fields from the one the user is editing, selected by the
     * flags and the view id. Commas become dots, empty text counts as 0, and unparsable text is
     * ignored. The price for the basket is always expressed per selected unit.
     */
    void setCustomPriceForUnits(CharSequence s, int changedViewId) {
        String strVal = String.valueOf(s).trim();
        strVal = strVal.replace(",", ".");
        if (strVal.equals("")) {
            strVal = "0";
        }

        double val;
        try {
            val = Double.parseDouble(strVal);
        } catch (Exception e) {
            return;
        }

        // Base price edited: selected price is base × quantityPer, and the percentage is the
        // discount from the selected unit's list price. Example: quantityPer 6, base 2.00 gives
        // 12.00; with a list price of 15.00 the discount is (15 − 12) × 100 / 15 = 20.
        if (isBasePriceChanging && !isSelectedUnitPriceChanging && !isPercentageChanging && changedViewId == R.id.edtCustomPriceBase) {
            customPriceForSelectedUnit = val * selectedUnitOfMeasure.realmGet$quantityPer();
            edtCustomPriceSelectedUnitOfMeasure.setText(Utils.getMoneyForEditText(customPriceForSelectedUnit));

            double percentage = ((selectedUnitOfMeasure.realmGet$price() - customPriceForSelectedUnit) * 100) / selectedUnitOfMeasure.realmGet$price();
            edtPercantagePrice.setText(Utils.getDoubleToShow(percentage));
        } else if (isSelectedUnitPriceChanging && !isBasePriceChanging && !isPercentageChanging && changedViewId == R.id.edtSelectedUnitCustomPrice) {
            customPriceForSelectedUnit = val;
            edtCustomPriceBaseUnitOfMeasure.setText(Utils.getMoneyForEditText(val / selectedUnitOfMeasure.realmGet$quantityPer()));

            double percentage = ((selectedUnitOfMeasure.realmGet$price() - customPriceForSelectedUnit) * 100) / selectedUnitOfMeasure.realmGet$price();
            edtPercantagePrice.setText(Utils.getDoubleToShow(percentage));
        } else if (!isSelectedUnitPriceChanging && !isBasePriceChanging && isPercentageChanging && changedViewId == R.id.edtPercentage) {
            customPriceForSelectedUnit = (item.realmGet$objBaseUnitOfMeasure().realmGet$price() * (100 - val) / 100) * selectedUnitOfMeasure.realmGet$quantityPer();
            edtCustomPriceBaseUnitOfMeasure.setText(Utils.getMoneyForEditText(customPriceForSelectedUnit / selectedUnitOfMeasure.realmGet$quantityPer()));
            edtCustomPriceSelectedUnitOfMeasure.setText(Utils.getMoneyForEditText(customPriceForSelectedUnit));
        }

    }

    /**
     * Records which price field the user touched so that setCustomPriceForUnits treats only that
     * field's changes as input. Returning false lets the touch continue to normal focus and cursor
     * handling.
     */
    void addTouchListenerForEditText(final EditText editText) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (editText == edtCustomPriceSelectedUnitOfMeasure) {
                    isBasePriceChanging = false;
                    isPercentageChanging = false;
                    isSelectedUnitPriceChanging = true;
                } else if (editText == edtCustomPriceBaseUnitOfMeasure) {
                    isBasePriceChanging = true;
                    isPercentageChanging = false;
                    isSelectedUnitPriceChanging = false;
                } else if (editText == edtPercantagePrice) {
                    isPercentageChanging = true;
                    isBasePriceChanging = false;
                    isSelectedUnitPriceChanging = false;
                }
                return false;
            }
        });
    }


    /**
     * Every text change, including setText calls made in code, is routed with the field's id to
     * setCustomPriceForUnits, where the flags filter out changes the user did not make.
     */
    void addTextChangeWatcher(final EditText edt) {
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setCustomPriceForUnits(s, edt.getId());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Resets the screen for a newly selected unit. If the item is already in the basket in this
     * unit and sales lines are not split, the existing quantity and the delete button are shown.
     * With split lines the field starts at 1 and delete stays hidden. If the item is not in the
     * basket, the field shows 1, or the "count" extra when one was given.
     */
    public void selectUnitOfMeasure() {
        double basketCount = BasketManager.getBasketQuantityOfItem(item, selectedUnitOfMeasure);
        if (basketCount != 0) {
            if (!Utils.getAppSetting().splitSalesLinesEnabled) {
                btnDeleteFromBasket.setVisibility(View.VISIBLE);
                edtBasketCount.setText(Utils.getDoubleToShow(basketCount));
            } else {
                btnDeleteFromBasket.setVisibility(View.GONE);
                edtBasketCount.setText("1");
            }
        } else {
            btnDeleteFromBasket.setVisibility(View.GONE);
            edtBasketCount.setText("1");
            if (count != null)
                if (!count.equals("")) {
                    edtBasketCount.setText(Utils.getDoubleToShow(Double.parseDouble(count)));
                }
        }


        // Prices go back to the unit's list price and the percentage to 0. These setText calls
        // pass through the watchers. If the percentage field was the last one touched, writing "0"
        // recomputes customPriceForSelectedUnit as base list price × quantityPer.
        txtSelectedUnitCustomPrice.setText(selectedUnitOfMeasure.realmGet$name());
        customPriceForSelectedUnit = selectedUnitOfMeasure.realmGet$price();
        edtCustomPriceBaseUnitOfMeasure.setText(Utils.getMoneyForEditText(customPriceForSelectedUnit / selectedUnitOfMeasure.realmGet$quantityPer()));
        edtCustomPriceSelectedUnitOfMeasure.setText(Utils.getMoneyForEditText(customPriceForSelectedUnit));
        // Selecting the whole count means the next typed or scanned digits replace it.
        edtBasketCount.selectAll();
        edtPercantagePrice.setText("0");

        checkForDeposit();
    }

    /**
     * Lists deposit items tied to the selected unit. The panel is hidden first and becomes visible
     * only if at least one DepositReference for this item has the same unit code. Each row shows
     * the deposit quantity, the deposit item's name and its sales-unit price.
     */
    public void checkForDeposit() {
        panelDepositItems.setVisibility(View.GONE);

        if (item.realmGet$hasDeposit()) {
            RealmResults<DepositReference> deposits = realm.where(DepositReference.class)
                    .equalTo("itemId", item.realmGet$id())
                    .findAll();

            // Counts down from the last child to index 1 so removals do not shift the remaining
            // indices; the first child is kept.
            for (int i = panelDepositItems.getChildCount() - 1; i > 0; i--) {
                panelDepositItems.removeViewAt(i);
            }

            for (int i = 0; i < deposits.size(); i++) {
                if (selectedUnitOfMeasure.realmGet$code().equals(deposits.get(i).realmGet$unitOfMeasureCode())) {
                    DepositReference depositReference = deposits.get(i);
                    Item depositItem = depositReference.realmGet$deopositItem();
                    View view = LayoutInflater.from(ItemDetailsActivity.this).inflate(R.layout.listitem_item_detail_extra_lists, null);
                    TextView txtquantity = view.findViewById(R.id.txtQuantity);
                    TextView txtName = view.findViewById(R.id.txtName);
                    TextView txtDescription = view.findViewById(R.id.txtDescription);
                    txtquantity.setText(String.valueOf(depositReference.realmGet$quantity()));
                    txtName.setText(depositItem.realmGet$name());
                    txtDescription.setText(Utils.getMoney(depositItem.getSalesUnitOfMeasure().realmGet$price()));

                    panelDepositItems.setVisibility(View.VISIBLE);

                    panelDepositItems.addView(view);
                }
            }
        } else {
            panelDepositItems.setVisibility(View.GONE);
        }
    }


    /**
     * The keyboard is shown with a delay on every touch; returning false leaves focus and cursor
     * handling to the field.
     */
    void setOnTouchListener(final EditText edt) {
        edt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtil.showDelayedKeyboard(v.getContext(), edt);
                return false;
            }
        });
        edt.setSelectAllOnFocus(true);
    }

    /**
     * Adds the typed quantity in the selected unit at customPriceForSelectedUnit. Empty or
     * unparsable text does nothing. The under-cost check gets the price per base unit: 12.00 for a
     * unit with quantityPer 6 is checked as 2.00. An under-cost price opens the reason dialog with
     * the quantity and note instead of adding directly.
     */
    private void addItemToBasket(View v, String note) {
        KeyboardUtil.hideKeyboard(this, edtBasketCount);
        String strVal = String.valueOf(edtBasketCount.getText()).trim();

        if (strVal.equals("")) {
            return;
        }
        // Selling in the base unit is refused only when the item has more than one unit and the
        // setting disallows base-unit sales; single-unit items are never blocked here.
        if (tabLayout.getTabCount() > 1 && selectedUnitOfMeasure.realmGet$code().equals(item.realmGet$objBaseUnitOfMeasure().realmGet$code()) && !Utils.getAppSetting().baseUnitOfMeasureSalesAllowed) {
            Dialog_Manager.showToast(AppLocalizations.get("CannotSellFromThisUnitOfMeasure"));
            return;
        }
        strVal = strVal.replace(",", ".");
        final double quantity;
        try {
            quantity = Double.parseDouble(strVal);
        } catch (Exception ex) {
            return;
        }

        if (item.isUnderCost(customPriceForSelectedUnit / selectedUnitOfMeasure.realmGet$quantityPer(), selectedUnitOfMeasure)) {
            showUnderCostReasonDialog(null, item, selectedUnitOfMeasure, quantity, customPriceForSelectedUnit, true, note);
        } else {
            // On success the screen closes; on tablets whose user enables the quantity panel, a
            // fullscreen summary is opened first. On failure the error is toasted and the screen
            // stays open for a retry.
            BasketManager.setItem(item, quantity, selectedUnitOfMeasure, customPriceForSelectedUnit, "", note, new BasketManagerCompletion() {
                @Override
                public void onSuccess(String message) {
                    if (Utils.isTablet() && Utils.getUser().getShowQuantitPanel()) {
                        // First line shows quantity and unit name. The bracketed part shows
                        // quantityPer times the base unit's name and is left empty when the
                        // selected unit is the base unit.
                        String txt1s = Utils.getDoubleToShow(quantity) + " " + selectedUnitOfMeasure.realmGet$name();
                        String txt4s = " (" + selectedUnitOfMeasure.realmGet$quantityPer() + " x " + item.realmGet$objBaseUnitOfMeasure().realmGet$name() + ")";
                        if (selectedUnitOfMeasure.realmGet$code().equals(item.realmGet$objBaseUnitOfMeasure().realmGet$code())) {
                            txt4s = "";
                        }
                        Intent intent = new Intent(ItemDetailsActivity.this, FullscreenCountActivity.class);
                        intent.putExtra("txt1s", txt1s);
                        intent.putExtra("txt2s", item.realmGet$name());
                        intent.putExtra("txt4s", txt4s);
                        intent.putExtra("txt3s", BasketManager.getTotalQuantityOfBasket() + "  " + AppLocalizations.get("Piece"));
                        startActivity(intent);
                    }
                    finish();
                }

                @Override
                public void onFailure(BasketManager.Error error) {
                    Dialog_Manager.showToast(error.getErrorMessage());
                }
            });
        }
    }

    /**
     * Shared entry for the Done key and the ADDTOBASKET broadcast; adds without a note.
     */
    public void clickChangBasketCount(View v) {
        addItemToBasket(v, "");
    }

    /**
     * Does nothing when the item has no visual; focus is cleared before the viewer opens.
     */
    public void clickZoomImage(View v) {
        if (item.getVisual() == null)
            return;
        Intent i = new Intent(this, ImageViewerActivity.class);
        i.putExtra("itemVisualPath", item.getVisual());
        edtBasketCount.clearFocus();
        startActivity(i);
    }

    @Override
    public void clickBack(View v) {
        edtBasketCount.clearFocus();
        super.onBackPressed();
    }

    /**
     * Removes this item's basket line for the selected unit. On success it toasts and closes; on
     * failure nothing visible happens and the screen stays open.
     */
    public void clickDeleteFromBasket(View v) {
        BasketManager.deleteLine(BasketManager.getBasketLineOfItem(item, selectedUnitOfMeasure), new BasketManagerCompletion() {
            @Override
            public void onSuccess(String message) {
                Dialog_Manager.showToast(AppLocalizations.get("ItemRemovedFromBasketMessage"));
                finish();
            }

            @Override
            public void onFailure(BasketManager.Error error) {

            }
        });
    }


    /**
     * The panel stays hidden unless the setting enables last prices. Type 1 reads LastPrice rows
     * already stored locally. Types 2 and 3 fetch them for the current customer and item from the
     * server first. Any other type shows nothing.
     */
    void ArrangeLastPrices() {

        panelItemLastPrice.setVisibility(View.GONE);

        if (!Utils.getAppSetting().getShowLastPriceOnItemCard()) {
            return;
        }

        switch (Utils.getAppSetting().itemLastPriceType) {
            case 1:
                setLastPricesToView();
                break;
            case 2:
            case 3:
                ConnectionManager.get("customers/" + Utils.getCustomer().realmGet$id() + "/lastprices/" + item.realmGet$id(),
                        lastPriceResponseListener,
                        conErrorListener);
                break;
            default:
                break;
        }
    }

    /**
     * Upserts the server's last prices into Realm inside a transaction and then shows them from
     * the database, so the view always reads stored rows. An empty array leaves the panel hidden.
     * Any exception hides the panel and shows the general error.
     */
    Response.Listener lastPriceResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                if (checkResponse(response)) {
                    final JSONArray responseBody = response.getJSONArray("responseBody");
                    if (responseBody.length() > 0) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.createOrUpdateAllFromJson(LastPrice.class, responseBody);
                            }
                        });
                        setLastPricesToView();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                panelItemLastPrice.setVisibility(View.GONE);
                dialogManager.showErrorMessage(Utils.GENERAL_ERROR_MESSAGE);
            }
        }
    };

    /**
     * One row per LastPrice for this item and customer: quantity with unit code, document number
     * with the first ten characters of the stored date, and the price. The panel becomes visible
     * once a row is added. A date shorter than ten characters throws
     * StringIndexOutOfBoundsException.
     */
    private void setLastPricesToView() {
        LayoutInflater inflater = LayoutInflater.from(ItemDetailsActivity.this);

        RealmResults<LastPrice> lastPrices = realm.where(LastPrice.class)
                .equalTo("itemId", item.realmGet$id())
                .equalTo("customerId", Utils.getCustomer().realmGet$id())
                .findAll();
        LastPrice lastPrice;
        View view;
        TextView txtquantity;
        TextView txtName;
        TextView txtDescription;
        for (int i = 0; i < lastPrices.size(); i++) {
            lastPrice = lastPrices.get(i);

            view = inflater.inflate(R.layout.listitem_item_detail_extra_lists, null);
            txtquantity = view.findViewById(R.id.txtQuantity);
            txtName = view.findViewById(R.id.txtName);
            txtDescription = view.findViewById(R.id.txtDescription);
            txtquantity.setText(lastPrice.realmGet$quantity() + " " + lastPrice.realmGet$unitCode());
            txtName.setText(lastPrice.realmGet$documentNo() + " - " + lastPrice.realmGet$date().substring(0, 10));
            txtDescription.setText(lastPrice.getPrice());

            panelItemLastPrice.setVisibility(View.VISIBLE);
            panelItemLastPrice.addView(view);
        }
    }

    /**
     * Clears the static open flag and drops references to the item and unit.
     */
    @Override
    protected void onDestroy() {
        isActivityStateOpen = false;
        super.onDestroy();

        if (dialogManager != null)
            dialogManager.hide();

        count = null;
        selectedUnitOfMeasure = null;
        item = null;
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, as when onCreate closed early, so the call is guarded.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both calls only request a collection; the runtime may ignore them.
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Marks the screen open again when it returns to the foreground.
     */
    @Override
    protected void onResume() {
        isActivityStateOpen = true;
        super.onResume();
    }

    /**
     * Scans of eight or more characters are treated as item barcodes and switch to that item,
     * either immediately or after confirmation, depending on the user's setting. Shorter input
     * stays on this screen and is sent as a broadcast to the receiver: input containing a tab
     * becomes TAB, anything else becomes ADDTOBASKET with the text as "count" (for example "5").
     */
    @Override
    protected void onBarcodeResult(final String barcodeStr, boolean isCameraScan) {

        if (barcodeStr.length() >= 8) {
            if (Utils.getUser().getAutoSwitchItemViews()) {
                // finish() only schedules the close, so the next item's screen is still started
                // from here.
                finish();
                Barcode.showItemFromBarcode(ItemDetailsActivity.this, barcodeStr);
            } else {

                new AlertDialog.Builder(this)
                        .setMessage(AppLocalizations.get("AreYouSureToSwitchBetweenItems"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                Barcode.showItemFromBarcode(getApplicationContext(), barcodeStr);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setCancelable(true).show();
            }
        } else {
            String action;
            Intent intent = new Intent();
            if (barcodeStr.contains("\t")) {
                action = "TAB";
            } else {
                intent.putExtra("count", barcodeStr);
                action = "ADDTOBASKET";
            }
            intent.setAction(action);
            EdafApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Handles the actions sent by onBarcodeResult; an intent without an action closes the screen.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                action = "FINISH_ACTIVITY";
            }
            if (action.equals("FINISH_ACTIVITY")) {
                finish();
            }
            // For kilogram-EAN items a numeric count is written into the field verbatim (no gram
            // conversion, unlike onCreate). For every other case, including a non-numeric or
            // missing count, the item is still added with whatever the field already holds.
            if (action.equals("ADDTOBASKET")) {
                String count = intent.getStringExtra("count");
                try {
                    // Only used to check that the scanned count is numeric
                    Double.parseDouble(count);
                    if (item.realmGet$qtyInKgFrom128Ean()) {
                        edtBasketCount.setText(count);
                    }
                    clickChangBasketCount(new View(ItemDetailsActivity.this));
                } catch (Exception ex) {
                    clickChangBasketCount(new View(ItemDetailsActivity.this));
                }
            }
            if (action.equals("TAB")) {
                // Move to the previous unit tab, wrapping around to the last one
                int newIndex = tabLayout.getSelectedTabPosition() - 1;
                if (newIndex < 0) {
                    newIndex = tabLayout.getTabCount() - 1;
                }
                // Focus goes back to the count field with its text selected, so the next scan or
                // keystroke replaces it. Example: with the first of three tabs selected, newIndex
                // −1 wraps to 2.
                Objects.requireNonNull(tabLayout.getTabAt(newIndex)).select();
                edtBasketCount.requestFocus();
                tabLayout.clearFocus();
                edtBasketCount.selectAll();
            }
        }
    };

    /**
     * Opens the note dialog. Without split sales lines it is prefilled with the note of the
     * existing top-level line (parentLineNo 0) for this item and unit; with split lines it starts
     * empty. Confirming adds the item with the entered note.
     */
    public void clickShowSalesLineNotes(View v) {

        String lineNote = null;
        if (!Utils.getAppSetting().splitSalesLinesEnabled) {
            SalesLine salesLine = BasketManager.getSalesHeader().realmGet$lines()
                    .where()
                    .equalTo("parentLineNo", 0)
                    .equalTo("item.id", item.realmGet$id())
                    .equalTo("unitOfMeasure.id", selectedUnitOfMeasure.realmGet$id())
                    .findFirst();
            if (salesLine != null)
                lineNote = salesLine.realmGet$note();
        }

        dialogManager.showSalesLineNote(lineNote, AppLocalizations.get("AddToBasket"), null, new TextEntryView.IPositiveButton() {
            @Override
            public void onClickPositiveButton(MaterialButton v, String returnValue) {
                addItemToBasket(v, returnValue);
            }
        });
    }

    /**
     * Flips the icon at once from the stored flag, before the server answers; the stored flag
     * changes only after a successful response.
     */
    public void clickChangeItemLike(View v) {
        final AppCompatImageView imgIsLiked = (AppCompatImageView) v;
        imgIsLiked.setImageDrawable(imgIsLiked.getResources().getDrawable(item.realmGet$isLiked() ? R.drawable.ic_favorite_border : R.drawable.ic_favorite));
        changeItemIsLiked(imgIsLiked, item.realmGet$id(), item.realmGet$isLiked());
    }

    /**
     * Sends DELETE when the item is currently liked and POST otherwise. On success the item is
     * reloaded by id and its flag set to the opposite of isLiked within a transaction. On error
     * the icon is set back to the state matching isLiked.
     */
    private void changeItemIsLiked(final AppCompatImageView imageView, final String itemId, final boolean isLiked) {
        String apiUrl = "items/" + itemId + "/likes";
        Response.Listener likedItemResponseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                realm.beginTransaction();
                Item item = realm.where(Item.class)
                        .equalTo("id", itemId)
                        .findFirst();
                if (item != null) {
                    item.realmSet$isLiked(!isLiked);
                    realm.copyToRealmOrUpdate(item);
                }
                realm.commitTransaction();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (imageView != null) {
                    imageView.setImageDrawable(imageView.getResources().getDrawable(isLiked ? R.drawable.ic_favorite : R.drawable.ic_favorite_border));
                }
            }
        };
        if (isLiked) {
            ConnectionManager.delete(apiUrl, null, likedItemResponseListener, errorListener);
        } else {
            ConnectionManager.post(apiUrl, null, likedItemResponseListener, errorListener);
        }
    }

    /**
     * Lists minimum-quantity prices across all units of the item, not only the selected one. A
     * price applies when it is type 1 with the current customer's id as code, type 2 with the
     * customer's price group as code, or type 3 for everyone. Each row shows minimum quantity,
     * unit code and price, and the panel turns visible after the first unit that has any.
     */
    void ArrangeBuyMorePrices() {

        panelItemBuyMorePrice.setVisibility(View.GONE);

        if (item.realmGet$itemUnitOfMeasures() == null)
            return;

        if (item.realmGet$itemUnitOfMeasures().size() <= 0)
            return;

        for (UnitOfMeasure unitOfMeasure : item.realmGet$itemUnitOfMeasures()) {
            RealmResults<Prices> pricesRealmResults = unitOfMeasure.realmGet$minimumQuantityPrices().where()
                    .beginGroup().equalTo("type", 1).and().equalTo("code", Utils.getCustomer().realmGet$id()).endGroup()
                    .or().beginGroup().equalTo("type", 2).and().equalTo("code", Utils.getCustomer().realmGet$priceGroup()).endGroup()
                    .or().equalTo("type", 3).findAll();


            if (pricesRealmResults == null) {
                continue;
            }

            if (pricesRealmResults.size() <= 0) {
                continue;
            }

            for (Prices prices : pricesRealmResults) {
                View view = LayoutInflater.from(ItemDetailsActivity.this).inflate(R.layout.listitem_item_detail_extra_lists, null);
                TextView txtquantity = view.findViewById(R.id.txtQuantity);
                TextView txtName = view.findViewById(R.id.txtName);
                TextView txtDescription = view.findViewById(R.id.txtDescription);
                txtquantity.setText(String.valueOf(prices.realmGet$minimumQuantity()));
                txtName.setText(unitOfMeasure.realmGet$code());
                txtDescription.setText(String.valueOf(prices.getPrice()));

                panelItemBuyMorePrice.addView(view);
            }

            panelItemBuyMorePrice.setVisibility(View.VISIBLE);
        }
    }
}
