// Stand-in for com.cipherlab.barcodebase.ReaderCallback of the CipherLab barcode reader SDK (not available here).
package com.cipherlab.barcodebase;

import android.os.IInterface;
import android.os.RemoteException;

public interface ReaderCallback extends IInterface {
    void onDecodeComplete(String data) throws RemoteException;
}
