/*
 * Base for the app's screens: onCreate applies the stored locale, opens the per-user Realm unless
 * a subclass clears initializeRealm first, reloads translations after recreation, creates the
 * shared Dialog_Manager and locks phones to portrait; onDestroy closes that Realm and hides any
 * dialog. setContentView calls the initializeUIElements hook so subclasses bind views right after
 * inflation. Shared helpers check JSON responses, handle Volley errors, collect an under-cost
 * reason before updating the basket, and open item details from a view's tag.
 */
package com.aldatix.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.main.activity.SynchronizeActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.BasketManagerCompletion;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.Item;
import com.aldatix.models.SalesLine;
import com.aldatix.models.UnitOfMeasure;
import com.aldatix.shared.utils.Utils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String CONNECTION_ERROR = "CONNECTION_ERROR";
    public Dialog_Manager dialogManager;
    protected Realm realm;

    /**
     * Subclasses must change this before super.onCreate runs, because the Realm is opened there.
     */
    protected boolean initializeRealm = true;
    protected Utils utils = new Utils();

    public void hideDialog(View view) {
        dialogManager.hide();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after inflation, so overrides can already find views by id.
        initializeUIElements();
    }

    public void initializeUIElements() {
        // to be overridden by subclasses
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the new screen's resources and formatting use the chosen
        // language.
        Locale.setDefault(EdafApplication.getCurrentLocale());
        if (initializeRealm) {
            // Can be null when no user is stored, so subclasses that use realm need a selected
            // user.
            realm = EdafApplication.getRealmInstance();
        }
        // A non-null bundle means the activity is being recreated, so translations are reloaded
        // from the user's Realm.
        if (savedInstanceState != null) {
            AppLocalizations.fillTranslationMapFromRealm(realm);
        }
        super.onCreate(savedInstanceState);


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }


        dialogManager = new Dialog_Manager(this);


        // Tablets follow the user's rotation, while phones stay in portrait.
        if (Utils.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


    }

    /**
     * Hides any open dialog first; the sync screen's result comes back through onActivityResult
     * with this requestCode.
     */
    public void startSyncheck(int requestCode) {
        dialogManager.hide();
        Intent intent = new Intent(this, SynchronizeActivity.class);
        startActivityForResult(intent, requestCode);
    }


    /**
     * Returns true only when "success" is true; otherwise shows the server's "message", or the
     * general error text when that message is empty, and returns false. A response missing
     * "success", or failing without a "message", is logged and returns false with no dialog.
     */
    public Boolean checkResponse(JSONObject response) {
        try {
            Boolean success = response.getBoolean("success");

            if (success) {
                return true;
            }
            String message = response.getString("message");
            if (message.equals("")) {
                message = Utils.GENERAL_ERROR_MESSAGE;
            }
            dialogManager.showErrorMessage(message);
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (realm != null) {
            realm.close();
        }

        if (dialogManager != null) {
            dialogManager.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void clickBack(View view) {
        finish();
    }

    public Response.ErrorListener conErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            try {
                // networkResponse is null for errors without an HTTP reply, and the catch below
                // absorbs that case.
                int errorCode = error.networkResponse.statusCode;
                // A 401 reply clears the stored access token.
                if (errorCode == 401) {
                    Utils.saveToGlobals("accessToken", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shown for every error, including HTTP errors that did reach the server.
            dialogManager.showErrorMessage(AppLocalizations.get("NotConnectedToInternetError"));

        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Asks for a reason when selling below cost, then writes the amount, unit and price to the
     * basket along with that reason. When closeActivityAfterBasketUpdate is set, the screen
     * finishes once the basket update succeeds.
     */
    public void showUnderCostReasonDialog(SalesLine _line, Item _item, final UnitOfMeasure _unit, final double _amount, final double _basicPrice, final boolean closeActivityAfterBasketUpdate, final String priceComments) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialogbox_undercost_reason, null);
        final EditText edtReason = view.findViewById(R.id.edtUndercostReason);
        Button btnOk = view.findViewById(R.id.btnOk);
        AppLocalizations.setFromTag(view.findViewById(R.id.btnOk));
        AppLocalizations.setFromTag(view.findViewById(R.id.btnCancel));

        LinearLayout panelUnderCostReasons = view.findViewById(R.id.panelUnderCostReasons);
        panelUnderCostReasons.removeAllViews();
        final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
        final SalesLine selectedLine = _line;

        // Checks ten localized keys, UnderCostReason1 to UnderCostReason10; blank ones are not
        // shown, although their checkboxes still join the list.
        for (int index = 0; index < 10; index++) {
            View listItem = LayoutInflater.from(this).inflate(R.layout.listitem_undercost_reason, null);
            TextView txt = listItem.findViewById(R.id.txt);
            final CheckBox chk = listItem.findViewById(R.id.chk);
            checkBoxes.add(chk);
            String key = "UnderCostReason" + (index + 1);
            final String text = AppLocalizations.get(key).trim();
            if (!text.equals("")) {
                txt.setText(text);
                panelUnderCostReasons.addView(listItem);
                // Tapping a reason makes its checkbox the only checked one and copies the text
                // into the editable field, with the cursor at its end.
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Deselect all and select only this one
                        for (CheckBox _chk : checkBoxes) {
                            _chk.setChecked(false);
                        }
                        chk.setChecked(true);
                        edtReason.setText(text);
                        edtReason.setSelection(edtReason.getText().length());
                    }
                });
            }
        }

        //Process reason
        btnOk.setOnClickListener(v -> {
            final String reason = String.valueOf(edtReason.getText()).trim();
            // An empty reason marks the field and keeps the dialog open.
            if (reason.equals("")) {
                edtReason.setError("*");
                return;
            }
            BasketManagerCompletion completion = new BasketManagerCompletion() {
                @Override
                public void onSuccess(String basketWarning) {
                    dialogManager.hide();
                    if (closeActivityAfterBasketUpdate) {
                        finish();
                    }
                }

                @Override
                public void onFailure(BasketManager.Error error) {
                    // On failure the dialog stays open so the user can try again.
                    Dialog_Manager.showToast(error.getErrorMessage());
                }
            };
            //Update basket with the reason
            if (!Utils.getAppSetting().splitSalesLinesEnabled || selectedLine == null) {
                BasketManager.setItem(_item, _amount, _unit, _basicPrice, reason, priceComments, completion);
            } else {
                BasketManager.setLine(_line, _amount, _unit, _basicPrice, reason, completion);
            }
        });
        dialogManager.show(view);
    }


    /**
     * The clicked view's tag holds the item id; the details screen opens only if that item exists
     * in the Realm and the screen is not already open.
     */
    public void clickDisplayItemDetails(View view) {
        Intent i = new Intent(this, ItemDetailsActivity.class);
        i.putExtra("selectedItemId", String.valueOf(view.getTag()));
        Item item = realm.where(Item.class).equalTo("id", String.valueOf(view.getTag())).findFirst();
        if (item != null) {
            if (!ItemDetailsActivity.isActivityStateOpen) {
                startActivity(i);
            }
        }
    }

    /**
     * Lets a layout hide any clicked view, removing it from the layout as well.
     */
    public void clickHideThis(View view) {
        view.setVisibility(View.GONE);
    }
}
