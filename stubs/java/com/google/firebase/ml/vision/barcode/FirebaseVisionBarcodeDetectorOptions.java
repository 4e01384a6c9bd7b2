// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions of Firebase ML Kit
// (firebase-ml-vision is not available here).
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcodeDetectorOptions {
    private final int barcodeFormats;

    private FirebaseVisionBarcodeDetectorOptions(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    public static class Builder {
        private int barcodeFormats = FirebaseVisionBarcode.FORMAT_ALL_FORMATS;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            barcodeFormats = format;
            for (int more : moreFormats) {
                barcodeFormats |= more;
            }
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(barcodeFormats);
        }
    }
}
