/*
 * Sets up Firebase and a process-wide SettingsProvider, then logs the device's build details.
 * getSettingsProvider returns null until initialize has run, so code that reads settings, such as
 * the barcode scanner's flash status, needs initialize to be called first.
 */
package com.aldatix.library;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.aldatix.library.Utils.SettingsProvider;
import com.google.firebase.FirebaseApp;

public class EdafLibrary {
	public static final String TAG = "EdafLibrary";
	/**
	 * Static, so every caller in the process shares one instance, and each call to initialize
	 * replaces it.
	 */
	private static SettingsProvider settingsProvider;

	/**
	 * Returns null until initialize has run.
	 */
	public static SettingsProvider getSettingsProvider() {
		return settingsProvider;
	}

	/**
	 * Initializes the library by settings up the {@link FirebaseApp} instance and
	 * {@link SettingsProvider}.
	 * 
	 * @param context {@link Context} to initialize with.
	 */
	public static void initialize(Context context) {
		// Initializing FIrebase
		FirebaseApp.initializeApp(context);

		// Creating a settings provider class instance to share settings between
		// sessions.
		settingsProvider = new SettingsProvider(context, context.getPackageName(), null);

		// Never reassigned, so the UNKNOWN line always logs this literal.
		String deviceRegion = "unknown";

		// Writes a single debug entry with each Build field on its own line, separated by the
		// platform line separator.
		Log.d(TAG, "initialize: " + System.lineSeparator() + "MANUFACTURER: " + Build.MANUFACTURER + System.lineSeparator()
				+ "MODEL: " + Build.MODEL + System.lineSeparator() + "BOARD: " + Build.BOARD + System.lineSeparator()
				+ "BOOTLOADER: " + Build.BOOTLOADER + System.lineSeparator() + "BRAND: " + Build.BRAND
				+ System.lineSeparator() + "DEVICE: " + Build.DEVICE + System.lineSeparator() + "DISPLAY: "
				+ Build.DISPLAY + System.lineSeparator() + "FINGERPRINT: " + Build.FINGERPRINT + System.lineSeparator()
				+ "HARDWARE: " + Build.HARDWARE + System.lineSeparator() + "HOST: " + Build.HOST
				+ System.lineSeparator() + "PRODUCT: " + Build.PRODUCT + System.lineSeparator() + "ID: " + Build.ID
				+ System.lineSeparator() + "TAGS: " + Build.TAGS + System.lineSeparator() + "TYPE: " + Build.TYPE
				+ System.lineSeparator() + "UNKNOWN: " + deviceRegion + System.lineSeparator() + "TIME: " + Build.TIME
				+ System.lineSeparator() + "USER: " + Build.USER + System.lineSeparator());
	}
}
