/*
 * Shows one basket sales line and lets the user change its quantity and note, and its unit price
 * if they are a salesperson allowed to adjust prices; the result is saved through BasketManager.
 * start packs the item and line ids into the intent, and onCreate loads both Realm objects by
 * those ids and fills the views. clickChangBasketCount parses the quantity and writes it together
 * with customPriceForSelectedUnit, which starts at the line's unit price and is rewritten by
 * setCustomPriceForUnits whenever one of the three linked price fields is edited. A price below
 * item cost can divert the save into an under-cost reason dialog.
 */
package com.aldatix.basket.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.aldatix.R;
import com.aldatix.base.BaseBarcodeActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCompletion;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.Item;
import com.aldatix.models.SalesLine;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.Barcode;
import com.aldatix.shared.utils.KeyboardUtil;
import com.aldatix.shared.utils.MultiTextWatcher;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.EdafEditText;
import com.aldatix.shared.views.TextEntryView;
import com.aldatix.shared.views.TranslatableTextView;
import com.google.android.material.button.MaterialButton;

public class SalesLineDetailActivity extends BaseBarcodeActivity {

    SalesLine salesLine;
    Item item;
    EdafEditText edtBasketCount;
    ImageView btnDeleteFromBasket;
    UnitOfMeasure selectedUnitOfMeasure;
    EditText edtCustomPriceBaseUnitOfMeasure;
    EditText edtCustomPriceSelectedUnitOfMeasure;
    EditText edtPercantagePrice;
    MultiTextWatcher priceChangeWatcher = new MultiTextWatcher();
    TextView txtCustomPriceBase, txtSelectedUnitCustomPrice;
    /**
     * Price for one selected unit of measure that is sent to BasketManager on save; the three
     * price fields are kept consistent with it.
     */
    double customPriceForSelectedUnit;
    TranslatableTextView salesLineNoteTextView;

    /**
     * The extra keys here must match the ones read back in onCreate, and the line must have an
     * item, since its id is read unconditionally.
     */
    public static void start(Context context, SalesLine salesLine) {
        Intent intent = new Intent(context, SalesLineDetailActivity.class);
        intent.putExtra("selectedItemId", salesLine.realmGet$item().realmGet$id());
        intent.putExtra("salesLineId", salesLine.realmGet$id());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesline_details);

        String selectedItemId = getIntent().getStringExtra("selectedItemId");
        String salesLineId = getIntent().getStringExtra("salesLineId");

        // Both lookups must find a row: the salesLine result is dereferenced at once and item
        // right after, so a missing id fails here.
        item = realm.where(Item.class).equalTo("id", selectedItemId).findFirst();
        salesLine = realm.where(SalesLine.class).equalTo("id", salesLineId).findFirst();
        selectedUnitOfMeasure = salesLine.realmGet$unitOfMeasure();
        customPriceForSelectedUnit = salesLine.realmGet$unitPrice();

        AppCompatImageView imgVisual = findViewById(R.id.imgVisual);
        TextView txtMainTitle = findViewById(R.id.txtMainTitle);
        TextView txtItemId = findViewById(R.id.txtItemId);
        ImageView btnShowItemDetail = findViewById(R.id.btnShowItemDetail);
        btnShowItemDetail.setTag(item.realmGet$id());

        TextView txtMeasurementDescription = findViewById(R.id.txtMeasurementDescription);

        TextView vatAmountView = findViewById(R.id.vatAmountView);
        TextView vatPercentageView = findViewById(R.id.vatPercentageView);
        TextView quantityAndPriceView = findViewById(R.id.quantityAndPriceView);
        TextView txtPriceResult = findViewById(R.id.txtPriceResult);
        vatAmountView.setText(salesLine.getVatAmountText());
        vatPercentageView.setText(salesLine.getTaxStr());
        quantityAndPriceView.setText(salesLine.getCalcutationStr());
        txtPriceResult.setText(salesLine.getGrossAmountText());

        txtCustomPriceBase = findViewById(R.id.txtCustomPriceBase);
        txtSelectedUnitCustomPrice = findViewById(R.id.txtSelectedUnitCustomPrice);
        edtCustomPriceBaseUnitOfMeasure = findViewById(R.id.edtCustomPriceBase);
        edtCustomPriceSelectedUnitOfMeasure = findViewById(R.id.edtSelectedUnitCustomPrice);
        edtPercantagePrice = findViewById(R.id.edtPercentage);
        salesLineNoteTextView = findViewById(R.id.salesLineNoteTextView);

        btnDeleteFromBasket = findViewById(R.id.btnDeleteFromBasket);
        edtBasketCount = findViewById(R.id.edtCount);

        txtMainTitle.setText(item.realmGet$name());
        txtItemId.setText(item.realmGet$id());
        txtMeasurementDescription.setText(selectedUnitOfMeasure.realmGet$name());

        ImageManager.loadImage(imgVisual,item.getVisual());

        KeyboardUtil.setInputTypeForAmount(edtBasketCount);
        edtBasketCount.setText(Utils.getDoubleToShow(salesLine.realmGet$quantity()));

        // Runs before the price fields are filled below, so the list prices it writes are replaced
        // by the line's actual price; the watcher it registers reacts only when the changed field
        // has focus.
        arrangeForSalesperson();

        // Example: an actual price of 12 for a unit with quantityPer 6 shows 2 per base unit and
        // 12 for the selected unit; with a list price of 15 the percentage is (15 - 12) * 100 / 15
        // = 20, a positive value meaning a discount below list.
        edtCustomPriceBaseUnitOfMeasure.setText(Utils.getMoneyForEditText(salesLine.getActualPrice() / selectedUnitOfMeasure.realmGet$quantityPer()));
        edtCustomPriceSelectedUnitOfMeasure.setText(Utils.getMoneyForEditText(salesLine.getActualPrice()));
        double priceDiffBetween = ((selectedUnitOfMeasure.realmGet$price() - salesLine.getActualPrice()) * 100) / selectedUnitOfMeasure.realmGet$price();
        edtPercantagePrice.setText(Utils.getDoubleToShow(priceDiffBetween));

        // Saving in the note dialog stores the text via BasketManager.setNote and then restyles
        // the label from the stored note rather than from the typed text.
        salesLineNoteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogManager.showSalesLineNote(SalesLineDetailActivity.this.salesLine.realmGet$note(), null, null, new TextEntryView.IPositiveButton() {
                    @Override
                    public void onClickPositiveButton(MaterialButton saveButton, String comment) {
                        BasketManager.setNote(comment, SalesLineDetailActivity.this.salesLine);

                        if (SalesLineDetailActivity.this.salesLine.realmGet$note() != null && !SalesLineDetailActivity.this.salesLine.realmGet$note().isEmpty()) {
                            salesLineNoteTextView.setText(SalesLineDetailActivity.this.salesLine.realmGet$note());
                            salesLineNoteTextView.setTextColor(Color.BLACK);
                            salesLineNoteTextView.setTypeface(Typeface.DEFAULT);
                        } else {
                            salesLineNoteTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                            salesLineNoteTextView.setTextColor(getResources().getColor(R.color.colorDark));
                            salesLineNoteTextView.setTranslationFromTag();
                        }
                    }
                });
            }
        });


        // A non-empty note is shown in plain black; otherwise the label falls back to italic dark
        // text taken from its tag translation, the same rule onResume applies.
        if (salesLineNoteTextView != null) {
            if (salesLine.realmGet$note() != null && !salesLine.realmGet$note().isEmpty()) {
                salesLineNoteTextView.setText(salesLine.realmGet$note());
                salesLineNoteTextView.setTextColor(Color.BLACK);
                salesLineNoteTextView.setTypeface(Typeface.DEFAULT);
            } else {
                salesLineNoteTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                salesLineNoteTextView.setTextColor(getResources().getColor(R.color.colorDark));
                salesLineNoteTextView.setTranslationFromTag();
            }
        }

        edtBasketCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard saves the same way as the confirm action;
                // returning false leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clickChangBasketCount(view);
                }
                return false;
            }
        });

        View btnBack = findViewById(R.id.btnBack);;
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickBack(v);
                }
            });
        }
    }

    /**
     * Shows the custom price panel only to salespeople when the app setting allows price
     * adjustment; otherwise the panel is hidden and no watcher is registered, so
     * customPriceForSelectedUnit keeps the line's unit price.
     */
    private void arrangeForSalesperson() {
        View viewCustomPricePanel = findViewById(R.id.panelCustomPricePanel);
        if (Utils.isSalesPerson() && Utils.getAppSetting().getAllowPriceAdjustment()) {
            txtCustomPriceBase.setText(item.realmGet$objBaseUnitOfMeasure().realmGet$name());
            txtSelectedUnitCustomPrice.setText(selectedUnitOfMeasure.realmGet$name());

            // One watcher serves all three fields and passes along the edited field, so
            // setCustomPriceForUnits can tell which one changed.
            priceChangeWatcher.setCallback((tw, s) -> setCustomPriceForUnits(s, tw));
            priceChangeWatcher.registerEditText(edtCustomPriceBaseUnitOfMeasure);
            priceChangeWatcher.registerEditText(edtCustomPriceSelectedUnitOfMeasure);
            priceChangeWatcher.registerEditText(edtPercantagePrice);

            edtCustomPriceBaseUnitOfMeasure.setText(String.valueOf(item.realmGet$objBaseUnitOfMeasure().realmGet$price()));
            edtCustomPriceSelectedUnitOfMeasure.setText(String.valueOf(selectedUnitOfMeasure.realmGet$price()));
        } else {
            viewCustomPricePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes customPriceForSelectedUnit and the two other price fields from the one field the
     * user is editing. Commas become dots, blank input counts as 0, and unparsable input is
     * ignored. The isFocused checks stop the setText calls below, which fire the same watcher,
     * from recursing into each other.
     */
    void setCustomPriceForUnits(CharSequence s, EditText etPriceView) {
        String strPrice = String.valueOf(s).trim().replace(",", ".");
        if (strPrice.equals("")) {
            strPrice = "0";
        }
        double newPrice;
        try {
            newPrice = Double.parseDouble(strPrice);
        } catch (Exception e) {
            return;
        }

        if (etPriceView.getId() == R.id.edtCustomPriceBase && etPriceView.isFocused()) {
            // Example: 2.5 per base unit with quantityPer 6 gives 15 for the selected unit; a list
            // price of 20 then shows a percentage of (20 - 15) * 100 / 20 = 25.
            customPriceForSelectedUnit = newPrice * selectedUnitOfMeasure.realmGet$quantityPer();
            edtCustomPriceSelectedUnitOfMeasure.setText(Utils.getMoneyForEditText(customPriceForSelectedUnit));

            double priceDiffBetween = ((selectedUnitOfMeasure.realmGet$price() - customPriceForSelectedUnit) * 100) / selectedUnitOfMeasure.realmGet$price();
            edtPercantagePrice.setText(Utils.getDoubleToShow(priceDiffBetween));
        } else if (etPriceView.getId() == R.id.edtSelectedUnitCustomPrice && etPriceView.isFocused()) {
            customPriceForSelectedUnit = newPrice;
            edtCustomPriceBaseUnitOfMeasure.setText(Utils.getMoneyForEditText(newPrice / selectedUnitOfMeasure.realmGet$quantityPer()));

            double priceDiffBetween = ((selectedUnitOfMeasure.realmGet$price() - customPriceForSelectedUnit) * 100) / selectedUnitOfMeasure.realmGet$price();
            edtPercantagePrice.setText(Utils.getDoubleToShow(priceDiffBetween));
        } else if (etPriceView.getId() == R.id.edtPercentage && etPriceView.isFocused()) {
            // The percentage is a discount off the base unit's list price, scaled up to the
            // selected unit: a base list price of 3 with 20 entered gives 3 * 80 / 100 = 2.4,
            // times quantityPer 6 = 14.4.
            customPriceForSelectedUnit = ((item.realmGet$objBaseUnitOfMeasure().realmGet$price() * (100 - newPrice)) / 100) * selectedUnitOfMeasure.realmGet$quantityPer();
            edtCustomPriceBaseUnitOfMeasure.setText(Utils.getMoneyForEditText(customPriceForSelectedUnit / selectedUnitOfMeasure.realmGet$quantityPer()));
            edtCustomPriceSelectedUnitOfMeasure.setText(Utils.getMoneyForEditText(customPriceForSelectedUnit));
        }
    }

    /**
     * Saves the entered quantity with the current custom price. Blank or unparsable input does
     * nothing, and a comma is accepted as the decimal separator.
     */
    public void clickChangBasketCount(View view) {
        String strCount = String.valueOf(edtBasketCount.getText()).trim();
        if (strCount.equals("")) {
            return;
        }
        double count;
        try {
            strCount = strCount.replace(",", ".");
            count = Double.parseDouble(strCount);
        } catch (Exception e) {
            return;
        }

        // Shows the under-cost reason dialog instead of saving when all of these hold: no reason
        // is recorded yet (a non-null empty string), the setting allows reasons, the user is a
        // salesperson, and the price per base unit is positive but under a positive item cost. For
        // example, 12 with quantityPer 6 gives 2, which is below a cost of 2.5.
        if (salesLine.realmGet$underCostReason() != null && salesLine.realmGet$underCostReason().equals("") && Utils.getAppSetting().underCostReasonAllowed && ((customPriceForSelectedUnit / selectedUnitOfMeasure.realmGet$quantityPer()) < salesLine.realmGet$item().realmGet$cost()) && Utils.isSalesPerson() && salesLine.realmGet$item().realmGet$cost() > 0 && customPriceForSelectedUnit / selectedUnitOfMeasure.realmGet$quantityPer() > 0) {
            showUnderCostReasonDialog(salesLine, item, selectedUnitOfMeasure, count, customPriceForSelectedUnit, true, null);
            return;
        }

        // The screen closes only after a successful save; a failure shows the error message and
        // leaves the user's input in place.
        BasketManagerCompletion callback = new BasketManagerCompletion() {
            @Override
            public void onSuccess(String result) {
                finish();
            }

            @Override
            public void onFailure(BasketManager.Error error) {
                Dialog_Manager.showToast(error.getErrorMessage());
            }
        };

        // With split sales lines enabled the change targets this exact line; otherwise it is
        // applied through the item and the selected unit of measure.
        if (Utils.getAppSetting().splitSalesLinesEnabled) {
            BasketManager.setLine(salesLine, count, selectedUnitOfMeasure, customPriceForSelectedUnit, "", callback);
        } else {
            BasketManager.setItem(item, count, selectedUnitOfMeasure, customPriceForSelectedUnit, "", null, callback);
        }
    }

    @Override
    public void clickBack(View view) {
        edtBasketCount.clearFocus();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides any dialog still open when the activity is destroyed.
        if (dialogManager != null)
            dialogManager.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (salesLineNoteTextView != null) {
            // Confirms the Realm object is still managed and valid before reading the note,
            // because reading a deleted or closed Realm object throws; otherwise the placeholder
            // style is shown.
            if (salesLine != null && salesLine.isManaged() && salesLine.isValid() && salesLine.realmGet$note() != null && !salesLine.realmGet$note().isEmpty()) {
                salesLineNoteTextView.setText(salesLine.realmGet$note());
                salesLineNoteTextView.setTextColor(Color.BLACK);
                salesLineNoteTextView.setTypeface(Typeface.DEFAULT);
            } else {
                salesLineNoteTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                salesLineNoteTextView.setTextColor(getResources().getColor(R.color.colorDark));
                salesLineNoteTextView.setTranslationFromTag();
            }
        }
    }

    @Override
    protected void onBarcodeResult(String barcode, boolean isCameraScan) {
        // Any scan while this screen is open shows that barcode's item through the shared Barcode
        // helper.
        Barcode.showItemFromBarcode(this, barcode);
    }
}
