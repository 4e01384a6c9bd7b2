/*
 * Multi-line comment field, filled at construction with the current sales header's comment, that
 * also treats digit and Enter keys from devices whose id is not -1 as a barcode scan. On each
 * Enter release it looks up the collected digits in the CrossReference table of the Realm store. A
 * match opens the item details screen for that item and unit of measure; no match shows a
 * localised not-found toast. The keyboard is hidden whenever the view or its window stops being
 * visible.
 */
package com.aldatix.shared.views;

import android.content.Context;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatEditText;

import com.aldatix.EdafApplication;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.models.CrossReference;
import com.aldatix.shared.utils.KeyboardUtil;

import io.realm.Realm;

public class EditComment extends AppCompatEditText {

    /**
     * Digits buffered between Enter releases; reset after every lookup, whether an item was found
     * or not.
     */
    String barCode = "";

    public EditComment(Context context) {
        super(context);
        config(context);
    }

    public EditComment(Context context, AttributeSet attrs) {
        super(context, attrs);
        config(context);
    }

    public EditComment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        config(context);
    }

    void config(Context context) {
        this.setScroller(new Scroller(context));
        // Caps the visible height at eight lines; the scroller and ScrollingMovementMethod let
        // longer comments scroll inside the field.
        this.setMaxLines(8);
        this.setVerticalScrollBarEnabled(true);
        this.setMovementMethod(new ScrollingMovementMethod());

        // Any exception while reading the comment leaves the field empty instead of propagating
        // out of the constructor.
        try {
            setText(BasketManager.getSalesHeader().realmGet$comment());
        } catch (Exception e) {
            setText("");
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            hide();
        }
    }

    public void hide() {
        if (!isInEditMode()) {
            KeyboardUtil.hideKeyboard(getContext(), this);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Covers the view or an ancestor being hidden, while onWindowVisibilityChanged covers the
        // whole window; both only hide the keyboard and never show it.
        if (visibility != VISIBLE) {
            hide();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        //Barcode
        if (!String.valueOf(event.getDeviceId()).equalsIgnoreCase("-1") && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9))) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Realm realm = EdafApplication.getRealmInstance();

                    // findFirst returns null when no row has this barcode, including the empty
                    // barcode from an Enter with no digits before it.
                    CrossReference crossReference = realm.where(CrossReference.class)
                            .equalTo("barcode", barCode)
                            .findFirst();

                    if (crossReference != null) {
                        Intent intent = new Intent(getContext(), ItemDetailsActivity.class);
                        intent.putExtra("selectedItemId", crossReference.realmGet$itemId());
                        intent.putExtra("unitOfMeasureCode", crossReference.realmGet$unitOfMeasureCode());
                        getContext().startActivity(intent);
                    } else {
                        Dialog_Manager.showToast(AppLocalizations.get("CouldNotFindItemWithBarcode") + ": " + barCode);
                    }
                    // The item id and unit code are already copied into the intent, since Realm
                    // objects cannot be read after their instance is closed.
                    realm.close();
                    barCode = "";
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                barCode += (char) event.getUnicodeChar();
            }
            // Digit and Enter presses from such a device are consumed on both down and up, so they
            // never enter the comment text.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
