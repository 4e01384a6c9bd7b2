package com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common;

/** Describes a camera preview frame: its size and how far (in degrees, clockwise) it must turn to be upright. */
public class FrameMetadata {
    private final int width;
    private final int height;
    private final int rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }
}
