package com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common;

import com.google.firebase.ml.common.FirebaseMLException;

/** An interface to process the images with different vision detectors and custom image models. */
public interface VisionImageProcessor {

  /** Processes the images with the underlying machine learning models. */
  void process(byte[] data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws FirebaseMLException;

  /** Stops the underlying machine learning model and release resources. */
  void stop();

  boolean isProcessing();
}
