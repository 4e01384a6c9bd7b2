package com.aldatix.library.BarcodeScanner.BarCodeScannerUtil;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.FrameMetadata;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.GraphicOverlay;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.VisionImageProcessor;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Finds barcodes in camera frames with the Firebase detector and reports those that lie inside the scan frame. */
public class BarcodeScanningProcessor implements VisionImageProcessor {
    private static final String TAG = "BarcodeScanningProcessor";

    public interface BarcodeResultListener {
        void onSuccess(@Nullable Bitmap originalCameraImage, @NonNull List<FirebaseVisionBarcode> barcodes,
                @Nullable FrameMetadata frameMetadata, @Nullable GraphicOverlay graphicOverlay);

        void onFailure(@NonNull Exception e);
    }

    private final FirebaseVisionBarcodeDetector detector;
    private BarcodeResultListener barcodeResultListener;
    private RectF scanFrame;
    private int previewWidth;
    private int previewHeight;
    private boolean processing = false;

    public BarcodeScanningProcessor(FirebaseVisionBarcodeDetector detector) {
        this.detector = detector;
    }

    public void setBarcodeResultListener(BarcodeResultListener listener) {
        this.barcodeResultListener = listener;
    }

    /**
     * Restricts detection to the scan frame (in the preview's coordinates) of a preview of the given size. Until this
     * is called, every barcode in the frame is reported.
     */
    public void setDimensions(float frameX, float frameY, int frameWidth, int frameHeight, int previewWidth,
            int previewHeight) {
        this.scanFrame = new RectF(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @Override
    public void process(byte[] data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
        processing = true;
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setWidth(frameMetadata.getWidth())
                .setHeight(frameMetadata.getHeight())
                .setRotation(frameMetadata.getRotation() / 90)
                .build();
        // Size of the upright image, in which the detector places the barcodes.
        boolean turned = frameMetadata.getRotation() % 180 != 0;
        final int imageWidth = turned ? frameMetadata.getHeight() : frameMetadata.getWidth();
        final int imageHeight = turned ? frameMetadata.getWidth() : frameMetadata.getHeight();
        detector.detectInImage(FirebaseVisionImage.fromByteArray(data, metadata))
                .addOnSuccessListener(barcodes -> {
                    processing = false;
                    List<FirebaseVisionBarcode> inFrame = new ArrayList<>();
                    List<RectF> boxes = new ArrayList<>();
                    for (FirebaseVisionBarcode barcode : barcodes) {
                        RectF box = toPreview(barcode.getBoundingBox(), imageWidth, imageHeight);
                        if (scanFrame == null || scanFrame.contains(box.centerX(), box.centerY())) {
                            inFrame.add(barcode);
                            boxes.add(box);
                        }
                    }
                    if (graphicOverlay != null) {
                        graphicOverlay.setBoxes(boxes);
                    }
                    if (barcodeResultListener != null) {
                        barcodeResultListener.onSuccess(null, inFrame, frameMetadata, graphicOverlay);
                    }
                })
                .addOnFailureListener(e -> {
                    processing = false;
                    if (barcodeResultListener != null) {
                        barcodeResultListener.onFailure(e);
                    }
                });
    }

    /** Maps a box of the upright image into the preview, which shows the image centred and cropped to fill it. */
    private RectF toPreview(Rect box, int imageWidth, int imageHeight) {
        if (previewWidth == 0 || previewHeight == 0) {
            return new RectF(box);
        }
        float scale = Math.max((float) previewWidth / imageWidth, (float) previewHeight / imageHeight);
        float x = (previewWidth - imageWidth * scale) / 2;
        float y = (previewHeight - imageHeight * scale) / 2;
        return new RectF(box.left * scale + x, box.top * scale + y, box.right * scale + x, box.bottom * scale + y);
    }

    @Override
    public void stop() {
        try {
            detector.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not close the barcode detector.", e);
        }
    }

    @Override
    public boolean isProcessing() {
        return processing;
    }
}
