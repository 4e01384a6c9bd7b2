package com.aldatix.library.BarcodeScanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;

import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.BarcodeScanningProcessor;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.CameraSource;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.CameraSourcePreview;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.FrameMetadata;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.GraphicOverlay;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.OverlayTintView;
import com.aldatix.library.EdafLibrary;
import com.aldatix.library.R;
import com.aldatix.library.Utils.PermissionsHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

import java.io.IOException;
import java.util.List;

/**
 * Returns the scanned text to the caller as the "barcode" extra with RESULT_OK. Scanning stops
 * after the first accepted code.
 */
public class BarcodeScannerActivity extends AppCompatActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback, CameraSourcePreview.PreviewCallbacks {
	public static final String TAG = "BarcodeScannerActivity";
	private CameraSource mCameraSource = null;
	AppCompatImageView flashToggleView;
	boolean isFlashOn = false;
	BarcodeScanningProcessor barcodeScanningProcessor;
	OverlayTintView tintView;
	CameraSourcePreview preview;
	boolean canRead = true;
	private MediaPlayer mediaPlayer;
	GraphicOverlay graphicOverlay;

	/***
	 * Extra key. Should be boolean tag.
	 * <p>
	 * <strong>NOTE: </strong> If is true, the last known flash status will be kept
	 * for next scan. If is false, flash status will be foced to be off for next
	 * time.
	 */
	private static final String EK_InheritFlashStatus = "keepLatestFlashStatus";

	/*** Settings Key for barcode camera's flash status. */
	private static final String SK_BarcodeScannerFlashStatus = "_kBarcodeScannerFlashStatus";

	/**
	 * Shortcut method to start BarcodeScannerActivity with a request code and a
	 * boolean that decides whether the last flash status is kept.
	 * 
	 * @param activity                 Calling activity.
	 * @param requestCode              Request code for {@link Activity#startActivityForResult(Intent, int)}.
	 * @param keepLatestFlashStatus Shortcut boolean for extra tag that will be
	 *                                 attached and keeps last flash status.
	 */
	public static void startFor(Activity activity, int requestCode, boolean keepLatestFlashStatus) {
		// The caller receives the result in onActivityResult under the same requestCode.
		Intent intent = new Intent(activity, BarcodeScannerActivity.class);
		intent.putExtra(EK_InheritFlashStatus, keepLatestFlashStatus);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// If last request's result is not empty and request result is equal to
		// PERMISSION_GRANTED
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			createCameraSource();
		} else {
			new AlertDialog.Builder(this).setTitle("Error")
					.setMessage("To scan barcode with camera, permission is needed.")
					.setPositiveButton("Ok", (d, w) -> checkPermissionsToStartCamera())
					.setNegativeButton("Cancel", (d, w) -> finish()).show();
		}
	}

	private void checkPermissionsToStartCamera() {
		// If permission is granted
		if (PermissionsHelper.isPermissionGranted(this, Manifest.permission.CAMERA)) {
			createCameraSource();
		} else {
			// If not, ask for it.
			PermissionsHelper.askPermissionsFor(this, Manifest.permission.CAMERA);
		}
	}

	// Enables full screen or no status bar mode
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags are set before super.onCreate and setContentView, so the first layout is
		// already full screen.
		if (getWindow() != null) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			Log.e(TAG, "Barcode scanner could not go into fullscreen mode!");
		}
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		setContentView(R.layout.activity_barcode_scanner);

		// Check if caller request for flash status to keep instead of auto turn off the
		// flash.
		boolean inheritFlashStatus = getIntent().getBooleanExtra(EK_InheritFlashStatus, false);

		// When the flash state is not inherited, the stored value is reset to false. A later scan
		// that inherits it therefore also starts with the flash off.
		if (inheritFlashStatus) {
			isFlashOn = EdafLibrary.getSettingsProvider().getBoolean(SK_BarcodeScannerFlashStatus, false);
		} else {
			// forces the flash status to be turned off
			EdafLibrary.getSettingsProvider().putBoolean(SK_BarcodeScannerFlashStatus, false);
		}

		// Initializes the views
		graphicOverlay = findViewById(R.id.graphicOverlay);
		preview = findViewById(R.id.preview);
		preview.setCallbacks(this);
		flashToggleView = findViewById(R.id.flashToggleView);
		tintView = findViewById(R.id.overlayTintView);
		mediaPlayer = new MediaPlayer();

		// The camera source is created here only if permission is already granted. Otherwise it is
		// created from onRequestPermissionsResult.
		checkPermissionsToStartCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the camera source may not exist yet. startCameraSource then only
		// logs, and createCameraSource starts it later.
		if (preview != null) {
			startCameraSource();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (preview != null) {
			preview.stop();
		}
	}

	/** Sets up the flash toggle visibility and click event. */
	private void configureCameraParameters() {
		// A null flash mode means the camera has no flash, so the toggle is hidden. The listener
		// is still attached.
		if (mCameraSource.getFlashMode() == null) {
			flashToggleView.setVisibility(View.GONE);
		}
		// Event for toggling the flash.
		flashToggleView.setOnClickListener(view -> {
			isFlashOn = !isFlashOn;
			EdafLibrary.getSettingsProvider().putBoolean(SK_BarcodeScannerFlashStatus, isFlashOn);
			controlFlash();
		});
		// Applies the stored or inherited isFlashOn as soon as the camera is configured.
		controlFlash();
	}

	/** Modifies the camera source flash based on isFlashOn boolean. */
	@SuppressWarnings("deprecation")
	private void controlFlash() {
		// Toggle flash icon
		flashToggleView
				.setImageResource(isFlashOn ? R.drawable.ic_flash_on_black_24dp : R.drawable.ic_flash_off_black_24dp);
		// Turns on / off the flash
		mCameraSource.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCameraSource != null) {
			mCameraSource.release();
		}
		// mediaPlayer is always created in onCreate, so it is never null here.
		mediaPlayer.release();
	}

	/** Gets callback to get when a barcode is detected. */
	public BarcodeScanningProcessor.BarcodeResultListener getBarcodeResultListener() {

		return new BarcodeScanningProcessor.BarcodeResultListener() {
			@Override
			public void onSuccess(@Nullable Bitmap bitmap, @NonNull List<FirebaseVisionBarcode> barcodeList,
					@Nullable FrameMetadata frameMetadata, @Nullable final GraphicOverlay overlay) {
				Log.d(TAG, "onCreate: frame " + tintView.getFrame().getX() + " - " + tintView.getFrame().getY() + " - "
						+ tintView.getFrame().getWidth() + " - " + tintView.getFrame().getHeight());
				Log.d(TAG,
						"onCreate: tint " + tintView.getX() + " - " + tintView.getY() + " - " + tintView.getWidth()
								+ " - " + tintView.getHeight());
				Log.d(TAG, "onCreate: grap " + overlay.getX() + " - " + overlay.getY() + " - " + overlay.getWidth()
						+ " - " + overlay.getHeight());

				Log.d(TAG, "onCreate: preview" + preview.getX() + " - " + preview.getY() + " - " + preview.getWidth()
						+ " - " + preview.getHeight());

				// Only the first detected barcode is used. canRead blocks frames that arrive
				// before finish() from sending a second result.
				if (barcodeList.isEmpty() || !canRead || barcodeList.get(0).getRawValue() == null) {
					// Ignore wrong barcodes
				} else {
					// We got a barcode.
					String barcode = barcodeList.get(0).getRawValue();
					// Pads 12-digit codes with a leading zero
					if (barcode.length() == 12) {
						// Any 12-character value gets a leading zero, e.g. "036000291452" becomes
						// "0036000291452". Other lengths are returned unchanged.
						barcode = "0" + barcode;
					}
					// canRead is cleared before the beep and finish() so the remaining frames in
					// flight are ignored.
					canRead = false;
					playBeep();
					Intent intent = new Intent();
					intent.putExtra("barcode", barcode);
					setResult(RESULT_OK, intent);
					finish();
				}
				// This runs after every frame, whether or not a barcode was accepted.
				mCameraSource.isRunning = false;
			}

			@Override
			public void onFailure(@NonNull Exception e) {
				Intent intent = new Intent();
				// The exception travels in the result Intent as a Serializable extra under
				// "exception".
				intent.putExtra("exception", e);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		};
	}

	/**
	 * Creates the Firebase barcode scanner and sets up the GraphicOverlay and all
	 * the callback for the scanner actions.
	 */
	@SuppressWarnings("deprecation")
	private void createCameraSource() {
		// Create barcode detector Firebase object
		FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
				.setBarcodeFormats(FirebaseVisionBarcode.FORMAT_ALL_FORMATS)
				.build();

		FirebaseVisionBarcodeDetector barcodeDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);

		// Will used to detect origin orientation and size.
		mCameraSource = new CameraSource(this, graphicOverlay);
		// The delegate uses barcodeScanningProcessor, which is assigned below. It must be assigned
		// before startCameraSource runs at the end of this method.
		mCameraSource.setDelegate(() -> {
			barcodeScanningProcessor.setDimensions(tintView.getFrame().getX(), tintView.getFrame().getY(),
					tintView.getFrame().getWidth(), tintView.getFrame().getHeight(), preview.getWidth(),
					preview.getHeight());
			configureCameraParameters();
		});

		mCameraSource.setFacing(com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.CameraSource.CAMERA_FACING_BACK);
		// FrameProcessor for ML.
		barcodeScanningProcessor = new BarcodeScanningProcessor(barcodeDetector);
		barcodeScanningProcessor.setBarcodeResultListener(getBarcodeResultListener());
		mCameraSource.setMachineLearningFrameProcessor(barcodeScanningProcessor);

		// Starting here covers the case where onResume ran before the source existed.
		startCameraSource();
	}

	public void playBeep() {
		try {
			// A player that is still playing is released and replaced, so setDataSource is called
			// on a fresh instance.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
			}

			AssetFileDescriptor descriptor = getAssets().openFd("beep.mp3");
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			// The descriptor can be closed once setDataSource has returned.
			descriptor.close();

			mediaPlayer.prepare();
			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.setLooping(false);
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts or restarts the camera source, if it exists. If the camera source
	 * doesn't exist yet (e.g., because onResume was called before the camera
	 * source was created), this will be called again when the camera source is
	 * created.
	 */
	@SuppressLint("SwitchIntDef")
	@SuppressWarnings("deprecation")
	private void startCameraSource() {
		if (preview == null) {
			Toast.makeText(this, "Camera surface could not be created.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// check that the device has play services available.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
		Log.d(TAG, "startCameraSource: " + code);
		// Without Play Services a resolution dialog is shown if one exists (request code 1001).
		// The camera start is still attempted afterwards.
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 1001);
			if (dlg != null) {
				dlg.show();
			}
		}

		// mCameraSource is null until permission is granted, so nothing starts before that.
		if (mCameraSource != null && preview != null && graphicOverlay != null) {
			try {
				Log.d(TAG, "startCameraSource: ");
				preview.start(mCameraSource, graphicOverlay);
			} catch (IOException e) {
				Log.d(TAG, "Unable to start camera source.", e);
				if (mCameraSource != null && mCameraSource.getFlashMode() != null) {
					mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				// After a failed start the source is released and nulled. Later resumes only log
				// "not started" until createCameraSource runs again.
				mCameraSource.release();
				mCameraSource = null;
			}
		} else {
			Log.d(TAG, "startCameraSource: not started");
		}
	}

	/**
	 * Finishes with RESULT_CANCELED only after the user dismisses the error dialog.
	 */
	@Override
	public void onFailureStartingCamera(Throwable throwable) {
		new AlertDialog.Builder(this).setMessage(throwable.getLocalizedMessage()).setPositiveButton("Ok", (d, w) -> {
			setResult(RESULT_CANCELED);
			finish();
		}).show();
	}
}
