// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImage of Firebase ML Kit (firebase-ml-vision is
// not available here): a camera frame (NV21 bytes) with its metadata.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImage {
    private final byte[] data;
    private final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        if (metadata.format != FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21) {
            throw new IllegalArgumentException("Only NV21 frames are supported, not format " + metadata.format);
        }
        return new FirebaseVisionImage(data, metadata);
    }

    /** (Stand-in only, for its detector.) Width of the upright image (the frame turned by its rotation). */
    public int uprightWidth() {
        return metadata.rotation % 2 == 0 ? metadata.width : metadata.height;
    }

    /** (Stand-in only, for its detector.) Height of the upright image (the frame turned by its rotation). */
    public int uprightHeight() {
        return metadata.rotation % 2 == 0 ? metadata.height : metadata.width;
    }
}
