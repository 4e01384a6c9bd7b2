// Stand-in for com.cipherlab.barcode.ReaderManager of the CipherLab barcode reader SDK (not available here).
// There is no CipherLab reader service on this host: the manager keeps the reader's output configuration and
// callback; decoded data reaches the app through the com.cipherlab.barcodebaseapi.* broadcasts it listens to.
package com.cipherlab.barcode;

import android.content.Context;

import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.cipherlab.barcodebase.ReaderCallback;

public class ReaderManager {
    private static ReaderManager instance;
    private final ReaderOutputConfiguration outputConfiguration = new ReaderOutputConfiguration();
    private ReaderCallback readerCallback;

    private ReaderManager() {
    }

    public static synchronized ReaderManager InitInstance(Context context) {
        if (instance == null) {
            instance = new ReaderManager();
        }
        return instance;
    }

    public void Release() {
        synchronized (ReaderManager.class) {
            readerCallback = null;
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void Get_ReaderOutputConfiguration(ReaderOutputConfiguration configuration) {
        configuration.enableKeyboardEmulation = outputConfiguration.enableKeyboardEmulation;
    }

    public void Set_ReaderOutputConfiguration(ReaderOutputConfiguration configuration) {
        outputConfiguration.enableKeyboardEmulation = configuration.enableKeyboardEmulation;
    }

    public void SetReaderCallback(ReaderCallback callback) {
        readerCallback = callback;
    }
}
