// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata of Firebase ML Kit
// (firebase-ml-vision is not available here): size, pixel format and rotation of a camera frame.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = 17;

    final int width;
    final int height;
    final int format;
    final int rotation; // quarter turns clockwise: 0..3 (ROTATION_0..ROTATION_270 of the real API)

    private FirebaseVisionImageMetadata(int width, int height, int format, int rotation) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.rotation = rotation;
    }

    public static class Builder {
        private int width;
        private int height;
        private int format = -1;
        private int rotation;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(width, height, format, rotation);
        }
    }
}
