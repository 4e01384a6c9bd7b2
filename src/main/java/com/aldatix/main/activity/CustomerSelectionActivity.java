/*
 * Screen where the user picks the customer to work with, by searching a Realm customer list or
 * scanning a barcode. Callers start it for a result, and it finishes with RESULT_OK once a
 * customer is stored through Utils.setCustomerIdToSP and its prices are checked. When a
 * "customerId" extra is passed, that customer is applied straight away and the list is never
 * shown. Otherwise onCreate loads the customers, narrows them by the app setting's sales-person or
 * sales-area filter, and every change to the search field runs performSearch. performSearch copies
 * matches into searchResults and pushes them to the adapter.
 */
package com.aldatix.main.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.aldatix.R;
import com.aldatix.base.BaseBarcodeActivity;
import com.aldatix.library.BarcodeScanner.BarcodeScannerActivity;
import com.aldatix.main.adapter.CustomersAdapter;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.AppSetting;
import com.aldatix.models.Customer;
import com.aldatix.shared.utils.KeyboardUtil;
import com.aldatix.shared.utils.KotlinUtils;
import com.aldatix.shared.utils.Utils;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class CustomerSelectionActivity extends BaseBarcodeActivity implements CustomersAdapter.Delegate {


    public static final String TAG = "ActivitySelectCustomer";
    /**
     * Holds the list currently given to the adapter; setSearchResults replaces its contents
     * instead of swapping the instance, so the adapter and this field share one list.
     */
    public static final String INTENT_FILTER_CUSTOMER_SELECTED = "intent_filter_customer_selected";

    GridView listView;
    CustomersAdapter adapterCustomers;

    TextView txtTitle;
    EditText edtSearch;
    View btnClearText;
    Boolean isFirstTouch;
    FrameLayout listViewContainer;
    RealmResults<Customer> customers;
    List<Customer> searchResults = new ArrayList<>();

    /**
     * A non-null id makes onCreate apply that customer immediately. The result arrives under
     * Utils.SELECT_CUSTOMER_RESULT.
     */
    public static void startForCustomerSelection(Activity activity, String customerIdCanBeZero) {
        Intent intent = new Intent(activity, CustomerSelectionActivity.class);

        if (customerIdCanBeZero != null)
            intent.putExtra("customerId", customerIdCanBeZero);

        activity.startActivityForResult(intent, Utils.SELECT_CUSTOMER_RESULT);
    }

    /**
     * Same as startForCustomerSelection, but the result arrives under
     * Utils.SELECT_CUSTOMER_RESULT_FOR_PARKED, so the caller can tell the two flows apart.
     */
    public static void startForContinueOrder(Activity activity, String customerIdCanBeZero) {
        Intent intent = new Intent(activity, CustomerSelectionActivity.class);

        if (customerIdCanBeZero != null)
            intent.putExtra("customerId", customerIdCanBeZero);

        activity.startActivityForResult(intent, Utils.SELECT_CUSTOMER_RESULT_FOR_PARKED);
    }

    public void setSearchResults(List<Customer> customers) {
        searchResults.clear();
        searchResults.addAll(customers);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A sales person starts with no customer: the current basket header is invalidated and the
        // stored customer is cleared before a new one can be chosen.
        if (Utils.isSalesPerson()) {
            BasketManager.invalidateCurrentHeader();
            Utils.setCustomerIdToSP(null);
        }

        String customerId = getIntent().getStringExtra("customerId");
        // Returns before setContentView, so no views or adapter exist on this path; only
        // setCustomerAndGoToMain runs.
        if (customerId != null) {
            setCustomerAndGoToMain(customerId);
            return;
        }

        setContentView(R.layout.activity_customer_selection);
        listView = findViewById(R.id.listView);
        edtSearch = findViewById(R.id.edtSearch);
        btnClearText = findViewById(R.id.btnClearText);
        btnClearText.setOnClickListener((v) -> {
            edtSearch.setText("");
            performSearch("");
        });

        adapterCustomers = new CustomersAdapter(this);
        adapterCustomers.setDelegate(this);
        listView.setAdapter(adapterCustomers);
        edtSearch.addTextChangedListener(searchEditTextWatcher);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtil.hideKeyboard(v.getContext(), edtSearch);
                    // performSearch normalizes its argument again, so the normalized text passed
                    // here is normalized twice.
                    performSearch(Utils.getNormalizedString(edtSearch.getText().toString()));
                    return true;
                }
                return false;
            }
        });

        txtTitle = findViewById(R.id.txtMainTitle);
        if (Utils.isTablet())
            listView.setNumColumns(2);
        isFirstTouch = true;
        listViewContainer = findViewById(R.id.swipeContainer);

        customers = Customer.getCustomers(realm);

        // Setting values other than the two cases below leave the full customer list unfiltered.
        switch (Utils.getAppSetting().applySalesPersonFilterToCustomerType) {
            case AppSetting.CustomerFilterTypes.FOR_SALES_PERSON:
                // SP_CODE == THIS SP_CODE or "" or null
                customers = customers.where().beginGroup()
                        .equalTo("salesPersonCode", Utils.getUser().code)
                        .or().isEmpty("salesPersonCode")
                        .or().isNull("salesPersonCode")
                        .endGroup()
                        .findAll();
                break;
            case AppSetting.CustomerFilterTypes.FOR_SALES_AREA:
                // SALES_AREA_CODE must be one of this SP's sales area codes
                List<String> salesAreaCodes = Utils.getUser().salesAreaCodes;

                // A user with no sales area codes gets the unfiltered list instead of an empty
                // one.
                if (salesAreaCodes.size() > 0)
                    customers = customers.where()
                            .in("salesAreaCode", salesAreaCodes.toArray(new String[0]))
                            .findAll();
                break;
        }

        // Runs an empty search once so the title and list match the initial state.
        performSearch("");
    }

    public void readBarcode(View view) {
        BarcodeScannerActivity.startFor(this, Utils.REQUEST_CODE_FOR_CAMERA_BARCODE_SCANNER, false);
    }

    /**
     * Each space-separated word longer than one character narrows the results to customers whose
     * "search" field contains it, ignoring case. For "ab c de", "c" is skipped and a customer must
     * contain both "ab" and "de". Starting from customers.where().findAll() keeps the active sales
     * filter.
     */
    private RealmResults<Customer> fillCustomersArray(String string) {
        RealmResults<Customer> filteredData = customers.where().findAll();
        final String[] words = string.split(" ");

        for (String word : words)
            if (word.length() > 1)
                filteredData = filteredData.where()
                        .contains("search", word, Case.INSENSITIVE)
                        .findAll();

        return filteredData;
    }

    TextWatcher searchEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            performSearch(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Text of three characters or more after normalization is matched word by word. Shorter text
     * shows either every filtered customer or none, depending on the user's
     * getShowCustomersAtSearch. For example, "ab" lists all customers for a user with that flag
     * set and nothing for one without it.
     */
    public void performSearch(String search) {
        search = Utils.getNormalizedString(search);

        if (search.length() > 0) btnClearText.setVisibility(View.VISIBLE);
        else btnClearText.setVisibility(View.GONE);
        if (search.length() > 2) {
            setSearchResults(fillCustomersArray(search));
        } else {
            if (Utils.getUser().getShowCustomersAtSearch()) {
                setSearchResults(customers);
            } else {
                setSearchResults(new ArrayList<>());
            }
        }

        adapterCustomers.setData(searchResults);
        String title = searchResults.size() + " " + AppLocalizations.get("Customers");

        if (searchResults.size() > 0) {
            listViewContainer.setVisibility(View.VISIBLE);
        } else {
            title = "0 " + AppLocalizations.get("Customers");
            listViewContainer.setVisibility(View.GONE);
        }

        txtTitle.setText(title);
    }

    /**
     * On a missing id the activity finishes without setting a result, so the caller receives
     * RESULT_CANCELED. Otherwise RESULT_OK is set and the activity finishes only after
     * checkCustomerPrices calls back.
     */
    private void setCustomerAndGoToMain(String customerIdCanBeZero) {

        dialogManager.showProgress("");

        Customer customer = realm.where(Customer.class)
                .equalTo("id", customerIdCanBeZero)
                .findFirst();

        if (customer == null) {
            dialogManager.hide();
            finish();
            return;
        }


        // The customer is stored before the price check, so it is already the current customer
        // while prices are checked.
        Utils.setCustomerIdToSP(customer);
        new Utils().checkCustomerPrices(realm, customer, () -> {
            Log.d(TAG, "onPostExecute: " + customer.realmGet$id());
            setResult(Activity.RESULT_OK);
            finish();
        });
    }

    public void clickCall(View view) {
        String number = String.valueOf(((TextView) view).getText());
        if (number.equals("")) {
            dialogManager.showErrorMessage(AppLocalizations.get("PhoneNumberIsNotValid"));
            return;
        }
        // The intent is kept in a field so that onRequestPermissionsResult can place the call once
        // the permission dialog closes.
        phoneCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is used here, but onRequestPermissionsResult does not check the code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 2);
            return;
        }

        startActivity(phoneCallIntent);
    }

    Intent phoneCallIntent;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Tries to place the stored call after any permission result; an exception from
            // startActivity is ignored.
            startActivity(phoneCallIntent);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onBarcodeResult(String barcode, boolean isCameraScan) {
        // Setting the text also fires searchEditTextWatcher, so the scanned code is searched in
        // the same way as typed text.
        edtSearch.setText(barcode);
        performSearch(barcode);
    }

    /**
     * The back press is not passed on, so this screen cannot be left with back; the user must
     * choose a customer.
     */
    @Override
    public void onBackPressed() {
        Dialog_Manager.showToast(AppLocalizations.get("FunctionIsNotAvailableOnDevice"));
    }

    @Override
    public void onCustomerSelected(String customerId) {
        KeyboardUtil.hideKeyboard(this, edtSearch);
        // The customer is stored and the screen closed only when the lambda passed here is
        // invoked; the null argument supplies no second listener.
        KotlinUtils.controlSelectedCustomer(
                this,
                realm,
                customerId,
                (dialog, which) -> {
                    setCustomerAndGoToMain(customerId);
                },
                null
        );
    }


}
