package com.aldatix.library.BarcodeScanner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.BarcodeScanningProcessor;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.CameraSource;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.CameraSourcePreview;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.FrameMetadata;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.GraphicOverlay;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.OverlayTintView;
import com.aldatix.library.EdafLibrary;
import com.aldatix.library.R;
import com.aldatix.library.Utils.PermissionsHelper;
import com.aldatix.library.Utils.SettingsProviderKeys;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

import java.io.IOException;
import java.util.List;

/**
 * The camera barcode scanner of {@link BarcodeScannerActivity} as a fragment to embed: it reports what it reads, and
 * why it cannot read, to its {@link Delegate}.
 */
public class BarcodeScannerFragment extends Fragment implements CameraSourcePreview.PreviewCallbacks {
	public static final String TAG = "BarcodeScannerFragment";

	public interface Delegate {
		void didErrorReceived(boolean shouldFinish, String error);

		void didBarcodeReceived(String barcode);
	}

	/** Argument key: if true, scanning goes on after a barcode is read (a code is reported once while held). */
	private static final String ARG_CONTINUOUS = "continuousScanning";
	/** Argument key: if true, the last flash status is kept; if false the flash starts off. */
	private static final String ARG_KEEP_FLASH_STATUS = "keepLatestFlashStatus";

	public Delegate delegate;

	private CameraSource cameraSource;
	private BarcodeScanningProcessor barcodeScanningProcessor;
	private CameraSourcePreview preview;
	private GraphicOverlay graphicOverlay;
	private OverlayTintView tintView;
	private AppCompatImageView flashToggleView;
	private MediaPlayer mediaPlayer;
	private boolean isFlashOn = false;
	private boolean canRead = true;
	private String lastBarcode;

	public static BarcodeScannerFragment instance(boolean continuousScanning, boolean keepLatestFlashStatus) {
		Bundle arguments = new Bundle();
		arguments.putBoolean(ARG_CONTINUOUS, continuousScanning);
		arguments.putBoolean(ARG_KEEP_FLASH_STATUS, keepLatestFlashStatus);
		BarcodeScannerFragment fragment = new BarcodeScannerFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_barcode_scanner, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (requireArguments().getBoolean(ARG_KEEP_FLASH_STATUS, false)) {
			isFlashOn = EdafLibrary.getSettingsProvider().getBoolean(SettingsProviderKeys.kBarcodeScannerFlashStatus, false);
		} else {
			EdafLibrary.getSettingsProvider().putBoolean(SettingsProviderKeys.kBarcodeScannerFlashStatus, false);
		}

		graphicOverlay = view.findViewById(R.id.graphicOverlay);
		preview = view.findViewById(R.id.preview);
		preview.setCallbacks(this);
		flashToggleView = view.findViewById(R.id.flashToggleView);
		tintView = view.findViewById(R.id.overlayTintView);
		mediaPlayer = new MediaPlayer();

		if (PermissionsHelper.isPermissionGranted(requireContext(), Manifest.permission.CAMERA)) {
			createCameraSource();
		} else {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, PermissionsHelper.PERMISSION_REQUESTS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			createCameraSource();
		} else if (delegate != null) {
			delegate.didErrorReceived(true, "To scan barcode with camera, permission is needed.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		startCameraSource();
	}

	@Override
	public void onPause() {
		super.onPause();
		preview.stop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cameraSource != null) {
			cameraSource.release();
			cameraSource = null;
		}
		mediaPlayer.release();
	}

	/** Creates the Firebase barcode detector and the camera source that feeds it. */
	private void createCameraSource() {
		FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
				.setBarcodeFormats(FirebaseVisionBarcode.FORMAT_ALL_FORMATS)
				.build();
		FirebaseVisionBarcodeDetector barcodeDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);

		cameraSource = new CameraSource(requireActivity(), graphicOverlay);
		cameraSource.setDelegate(() -> {
			barcodeScanningProcessor.setDimensions(tintView.getFrame().getX(), tintView.getFrame().getY(),
					tintView.getFrame().getWidth(), tintView.getFrame().getHeight(), preview.getWidth(),
					preview.getHeight());
			configureCameraParameters();
		});
		cameraSource.setFacing(CameraSource.CAMERA_FACING_BACK);
		barcodeScanningProcessor = new BarcodeScanningProcessor(barcodeDetector);
		barcodeScanningProcessor.setBarcodeResultListener(getBarcodeResultListener());
		cameraSource.setMachineLearningFrameProcessor(barcodeScanningProcessor);

		if (isResumed()) {
			startCameraSource();
		}
	}

	private void startCameraSource() {
		if (cameraSource == null) {
			return;
		}
		try {
			preview.start(cameraSource, graphicOverlay);
		} catch (IOException e) {
			Log.d(TAG, "Unable to start camera source.", e);
			cameraSource.release();
			cameraSource = null;
			onFailureStartingCamera(e);
		}
	}

	/** Shows the flash toggle when the camera has a flash, and switches the flash as toggled. */
	private void configureCameraParameters() {
		if (cameraSource.getFlashMode() == null) {
			flashToggleView.setVisibility(View.GONE);
		}
		flashToggleView.setOnClickListener(v -> {
			isFlashOn = !isFlashOn;
			EdafLibrary.getSettingsProvider().putBoolean(SettingsProviderKeys.kBarcodeScannerFlashStatus, isFlashOn);
			controlFlash();
		});
		controlFlash();
	}

	@SuppressWarnings("deprecation")
	private void controlFlash() {
		flashToggleView.setImageResource(isFlashOn ? R.drawable.ic_flash_on_black_24dp : R.drawable.ic_flash_off_black_24dp);
		cameraSource.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
	}

	private BarcodeScanningProcessor.BarcodeResultListener getBarcodeResultListener() {
		return new BarcodeScanningProcessor.BarcodeResultListener() {
			@Override
			public void onSuccess(@Nullable Bitmap originalCameraImage, @NonNull List<FirebaseVisionBarcode> barcodes,
					@Nullable FrameMetadata frameMetadata, @Nullable GraphicOverlay overlay) {
				if (!barcodes.isEmpty() && canRead && barcodes.get(0).getRawValue() != null) {
					String barcode = barcodes.get(0).getRawValue();
					// Pads 12-digit codes with a leading zero
					if (barcode.length() == 12) {
						barcode = "0" + barcode;
					}
					if (!barcode.equals(lastBarcode)) {
						lastBarcode = barcode;
						canRead = requireArguments().getBoolean(ARG_CONTINUOUS, false);
						playBeep();
						if (delegate != null) {
							delegate.didBarcodeReceived(barcode);
						}
					}
				} else if (barcodes.isEmpty()) {
					lastBarcode = null;  // nothing in view: the next code held is read again
				}
				if (cameraSource != null) {
					cameraSource.isRunning = false;
				}
			}

			@Override
			public void onFailure(@NonNull Exception e) {
				if (delegate != null) {
					delegate.didErrorReceived(true, messageOf(e));
				}
			}
		};
	}

	private void playBeep() {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			AssetFileDescriptor descriptor = requireContext().getAssets().openFd("beep.mp3");
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.setLooping(false);
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailureStartingCamera(Throwable throwable) {
		if (delegate != null) {
			delegate.didErrorReceived(true, messageOf(throwable));
		}
	}

	private static String messageOf(Throwable throwable) {
		return throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage() : throwable.toString();
	}
}
