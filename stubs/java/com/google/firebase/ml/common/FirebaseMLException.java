// Stand-in for com.google.firebase.ml.common.FirebaseMLException of Firebase ML Kit (firebase-ml-vision is not
// available here).
package com.google.firebase.ml.common;

public class FirebaseMLException extends Exception {
    public static final int FAILED_PRECONDITION = 9;
    private final int code;

    public FirebaseMLException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
