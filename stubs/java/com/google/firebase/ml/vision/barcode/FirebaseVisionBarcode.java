// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode of Firebase ML Kit (firebase-ml-vision is
// not available here): a barcode found in an image, with its value and where it lies in the (upright) image.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

public class FirebaseVisionBarcode {
    public static final int FORMAT_ALL_FORMATS = 0xFFFF;
    private final String rawValue;
    private final Rect boundingBox;

    FirebaseVisionBarcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
