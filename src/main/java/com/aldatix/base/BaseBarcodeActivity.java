package com.aldatix.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.cipherlab.barcodebase.ReaderCallback;
import com.aldatix.shared.dialogs.BarcodeScannerDialog;
import com.aldatix.shared.utils.Utils;

/**
 * Collects barcodes from four sources and hands each one to onBarcodeResult: a camera scan result,
 * Honeywell broadcasts, CipherLab broadcasts or callbacks, and keyboard-wedge key events.
 * Receivers are registered in onResume and released in onPause, so they are only active while the
 * screen is in front.
 */
public abstract class BaseBarcodeActivity extends BaseActivity implements ReaderCallback {

    /**
     * This intent is used to claim the barcode scanner
     */
    protected static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";

    /**
     * This intent is used to release the barcode scanner claimed Needs to
     * release the scanner if unregistering the broadcast receiver
     */
    protected static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";

    /**
     * This is the extra used for claiming the scanner Determines which
     * scanner to claim
     */
    protected static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";

    /**
     * This is the extra used for claiming the scanner Determines which
     * profile to use
     */
    protected static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";

    /**
     * Extra holding additional properties for the claimed scanner
     */
    protected static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

    /**
     * Action under which the decoded barcode data is broadcast
     */
    protected static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";

    /**
     * Called with each decoded barcode
     *
     * @param barcode  The decoded barcode
     * @param override true when the barcode comes from the scanner activity result
     */
    protected abstract void onBarcodeResult(String barcode, boolean isCameraScan);


    public void presentBarcodeScannerForShowroom(BarcodeScannerDialog.Callback callback) {
        BarcodeScannerDialog.present(getSupportFragmentManager(), callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only camera scans set isCameraScan to true. An OK result without a "barcode" extra is
        // ignored.
        if (requestCode == Utils.REQUEST_CODE_FOR_CAMERA_BARCODE_SCANNER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    String barcodeResult = data.getStringExtra("barcode");
                    if (barcodeResult != null) {
                        onBarcodeResult(barcodeResult, true);
                    }
                }
            }
        }
    }


    /**
     * This broadcast will receive the decoded barcode when the
     * ACTION_BARCODE_DATA intent is triggered
     */
    public BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int version = intent.getIntExtra("version", 0);
            // Payloads with a missing or zero "version" extra are ignored. Accepted data has all
            // spaces removed.
            if (ACTION_BARCODE_DATA.equals(action) && version >= 1) {
                String data = intent.getStringExtra("data").trim();
                data = data.replace(" ", "");
                onBarcodeResult(data, false);
            }
        }
    };

    protected String barCode = "";

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Device id -1 is the virtual keyboard, so on-screen typing passes through untouched. For
        // other devices, digits and Enter are consumed on both down and up, so focused views never
        // receive them.
        if (!String.valueOf(event.getDeviceId()).equalsIgnoreCase("-1") && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9))) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    barCode = barCode.trim();
                    barCode = barCode.replace(" ", "");
                    onBarcodeResult(barCode, false);
                    barCode = "";
                }
            } else {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Digits build up on key release. Enter then sends the buffer, e.g. releasing
                    // 4, 2, Enter sends "42", and the buffer is cleared for the next scan.
                    barCode += (char) event.getUnicodeChar();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register the broadcast receiver ciplerlab
        registerCipherLabDevice();

        // Register the broadcast receiver honeywell
        registerReceiver(barcodeDataReceiver, new IntentFilter(
                ACTION_BARCODE_DATA));
        // The claim follows registration, so the first scan after claiming already has a receiver.
        claimScanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the broadcast receiver
        try {
            // unregisterReceiver throws if the receiver is not registered; that is swallowed here
            // so the scanner release below still runs.
            unregisterReceiver(barcodeDataReceiver);
        } catch (Exception e) {

        }
        releaseScanner();
        releaseCipherLabDevice();
    }


    /**
     * Claim the barcode scanner
     * <p>
     * This is good practice to implement, claiming the scanner Otherwise
     * the application might not support external scanner properly, and end
     * up having multiple applications fighting for the scanner
     */
    private void claimScanner() {
        // Honeywell
        Bundle properties = new Bundle();
        // These properties tell the data collection service to deliver scans as
        // ACTION_BARCODE_DATA broadcasts.
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        // The package is set explicitly, so only the data collection service receives the claim.
        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER).setPackage("com.intermec.datacollectionservice")
                .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
                .putExtra(EXTRA_PROFILE, "DEFAULT")
                .putExtra(EXTRA_PROPERTIES, properties));

    }

    /**
     * Release the barcode scanner
     */
    private void releaseScanner() {
        sendBroadcast(new Intent(ACTION_RELEASE_SCANNER).setPackage("com.intermec.datacollectionservice"));
    }


    private ReaderManager mReaderManager;
    private ReaderCallback mReaderCallback;

    public ReaderManager getCipherLabReaderManager() {
        // Fetches the reader instance again on every call and makes this activity the decode
        // callback.
        mReaderManager = ReaderManager.InitInstance(getApplicationContext());
        mReaderCallback = this;
        return mReaderManager;
    }

    private void releaseCipherLabDevice() {
        unregisterReceiver(cipherLabReceiver);
        if (mReaderManager != null) {
            mReaderManager.Release();
        }
    }


    /**
     * Register to receive the decoded result from the CipherLab barcode
     * scanner
     */
    private void registerCipherLabDevice() {
        mReaderManager = getCipherLabReaderManager();
        // Declare the actions to register for
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA");
        intentFilter.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP");
        intentFilter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED");

        registerReceiver(cipherLabReceiver, intentFilter);
    }

    /**
     * This broadcast will receive the decoded barcode when the
     * SOFTTRIGGER_DATA or PASS_DATA_2_APP intent is broadcasted
     */
    private final BroadcastReceiver cipherLabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }

            if (intent.getAction().contentEquals("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA")) {
                String data = intent.getStringExtra("Decoder_Data");
                onBarcodeResult(data, false);

            } else if (intent.getAction().contentEquals(
                    "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")) {
                String data = intent.getStringExtra("Decoder_Data");
                onBarcodeResult(data, false);
            } else if (intent.getAction().contentEquals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")) {
                // The reader output is only configured once the service reports it is connected.
                // Output is switched to key events, and this activity is then registered as the
                // decode callback.
                ReaderOutputConfiguration oc = new ReaderOutputConfiguration();
                mReaderManager.Get_ReaderOutputConfiguration(oc);
                oc.enableKeyboardEmulation = KeyboardEmulationType.KeyEvent;
                mReaderManager.Set_ReaderOutputConfiguration(oc);
                mReaderManager.SetReaderCallback(mReaderCallback);
            }
        }
    };

    /**
     * Receives the decoded barcode from the CipherLab reader callback
     */
    @Override
    public void onDecodeComplete(String decoderData) throws RemoteException {
        // Called outside the UI thread, so newlines are stripped here and delivery is posted to
        // the UI thread.
        final String data = decoderData.replace("\n", "");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onBarcodeResult(data, false);

            }
        });
    }

    @Override
    public IBinder asBinder() {
        return (IBinder) mReaderCallback;
    }

}
