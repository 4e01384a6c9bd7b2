package com.aldatix.shared.utils;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {

    private static final long KEYBOARD_DELAY_MS = 100;

    public static void showDelayedKeyboard(final Context context, final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, KEYBOARD_DELAY_MS);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // numbers only; decimals when the settings allow double quantities
    public static void setInputTypeForAmount(EditText editText) {
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (Boolean.TRUE.equals(Utils.getAppSetting().doubleQuantitiesAllowed))
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        editText.setInputType(inputType);
    }
}
