package com.aldatix.shared.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static void log(Object message) {
        if (Utils.isDebug())
            Log.d(TAG, String.valueOf(message));
    }
}
