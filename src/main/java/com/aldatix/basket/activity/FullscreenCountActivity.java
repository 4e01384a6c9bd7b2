/*
 * Shows four strings from the launching intent's extras txt1s to txt4s in four text views, and
 * turns hardware key input into barcode lookups. dispatchKeyEvent collects characters from key-up
 * events into the shared barCode buffer until Enter arrives. At Enter, a buffer of at least 8
 * characters goes to Barcode.showItemFromBarcode and anything shorter closes the screen. Barcodes
 * from onBarcodeResult take the same lookup path, while the Back key, the back button and
 * clickBack all close the activity.
 */
package com.aldatix.basket.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.aldatix.R;
import com.aldatix.base.BaseBarcodeActivity;
import com.aldatix.shared.utils.Barcode;

public class FullscreenCountActivity extends BaseBarcodeActivity {

    TextView txt1,txt2,txt3,txt4;
    /**
     * Holds the characters typed since the last Enter or Back; every Enter and Back branch resets
     * it to empty.
     */
    String barCode = "";

    @Override
    public void initializeUIElements() {
        txt1 = findViewById(R.id.txt1);
        txt2 = findViewById(R.id.txt2);
        txt3 = findViewById(R.id.txt3);
        txt4 = findViewById(R.id.txt4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_count);
        String txt1s = getIntent().getStringExtra("txt1s");
        String txt2s = getIntent().getStringExtra("txt2s");
        String txt3s = getIntent().getStringExtra("txt3s");
        String txt4s = getIntent().getStringExtra("txt4s");
        txt1.setText(txt1s);
        txt2.setText(txt2s);
        txt3.setText(txt3s);
        txt4.setText(txt4s);
    }

    @Override
    public void clickBack(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events with device id -1 take the default dispatch path; all other events are consumed
        // here and never reach super.
        if (!String.valueOf(event.getDeviceId()).equalsIgnoreCase("-1")) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    finish();
                    barCode = "";
                    return false;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (barCode.length() >= 8) { // Input of 8 or more characters is handled as a scanned barcode
                        Barcode.showItemFromBarcode(this, barCode);
                        barCode = "";
                        return false;
                    } else {
                        finish();
                        barCode = "";
                        return false;
                    }
                } else {
                    barCode += (char) event.getUnicodeChar();
                }

            }

            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onBarcodeResult(String barcode, boolean isCameraScan) {
        barCode = barcode;
        Barcode.showItemFromBarcode(this, barCode);
    }
}
