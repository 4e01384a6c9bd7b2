// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector of Firebase ML Kit
// (firebase-ml-vision is not available here). It cannot read codes from pixels: it finds nothing in a frame by itself.
// A run or test hands it a code with presentBarcode(value), as if the code were held in the middle of the camera's
// view; the next frame then reports it.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FirebaseVisionBarcodeDetector implements Closeable {
    private static final AtomicReference<String> presentedBarcode = new AtomicReference<>();
    private final FirebaseVisionBarcodeDetectorOptions options;
    private boolean closed;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    /** Holds a code with this value in front of the camera: the next frame a detector looks at reports it. */
    public static void presentBarcode(String rawValue) {
        presentedBarcode.set(rawValue);
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        if (closed) {
            return Tasks.forException(new FirebaseMLException("This detector is already closed!",
                    FirebaseMLException.FAILED_PRECONDITION));
        }
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        String rawValue = presentedBarcode.getAndSet(null);
        if (rawValue != null) {
            int width = image.uprightWidth();
            int height = image.uprightHeight();
            barcodes.add(new FirebaseVisionBarcode(rawValue,
                    new Rect(width / 4, height * 3 / 8, width * 3 / 4, height * 5 / 8)));
        }
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
