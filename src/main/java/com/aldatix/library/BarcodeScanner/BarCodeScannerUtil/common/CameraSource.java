package com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.firebase.ml.common.FirebaseMLException;

import java.io.IOException;
import java.util.List;

/**
 * Drives the device camera (android.hardware.Camera): shows its preview on a surface and hands the preview frames,
 * one at a time, to the machine learning frame processor.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    public static final String TAG = "CameraSource";
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    /** Told on the main thread each time the camera has started its preview. */
    public interface Delegate {
        void onCameraStarted();
    }

    /** True while a frame is with the processor; frames that arrive meanwhile are skipped. The result listener clears it. */
    public boolean isRunning = false;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private Camera camera;
    private int facing = CAMERA_FACING_BACK;
    private Camera.Size previewSize;
    private int rotation;
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private VisionImageProcessor frameProcessor;
    private Delegate delegate;

    public CameraSource(Activity activity, GraphicOverlay overlay) {
        this.activity = activity;
        this.graphicOverlay = overlay;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
        frameProcessor = processor;
    }

    /** Opens the camera and starts its preview on the given surface. */
    synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            // How far the frames must turn to be upright for the display's current rotation.
            int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (info.orientation + degrees) % 360;
                camera.setDisplayOrientation((360 - rotation) % 360);
            } else {
                rotation = (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(rotation);
            }
            parameters.setRotation(rotation);
            camera.setParameters(parameters);
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            release(false);
            throw new IOException("Could not start the camera.", e);
        }
        if (delegate != null) {
            delegate.onCameraStarted();
        }
    }

    /** Stops the preview and frees the camera; {@link #start} may open it again. */
    public synchronized void stop() {
        release(false);
    }

    /** Stops the camera and the frame processor for good. */
    public void release() {
        release(true);
    }

    private synchronized void release(boolean stopProcessor) {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        isRunning = false;
        if (stopProcessor && frameProcessor != null) {
            frameProcessor.stop();
            frameProcessor = null;
        }
    }

    /** The camera's flash mode, or null when the camera is closed or has no flash. */
    public synchronized String getFlashMode() {
        return camera == null ? null : camera.getParameters().getFlashMode();
    }

    public synchronized void setFlashMode(String mode) {
        flashMode = mode;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    /** Width of the upright preview image, or 0 before the camera starts. */
    int getUprightPreviewWidth() {
        return previewSize == null ? 0 : (rotation % 180 == 0 ? previewSize.width : previewSize.height);
    }

    /** Height of the upright preview image, or 0 before the camera starts. */
    int getUprightPreviewHeight() {
        return previewSize == null ? 0 : (rotation % 180 == 0 ? previewSize.height : previewSize.width);
    }

    private void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (isRunning || frameProcessor == null || frameProcessor.isProcessing() || previewSize == null) {
            return;
        }
        isRunning = true;
        try {
            frameProcessor.process(data, new FrameMetadata(previewSize.width, previewSize.height, rotation),
                    graphicOverlay);
        } catch (FirebaseMLException e) {
            Log.e(TAG, "Frame could not be processed.", e);
            isRunning = false;
        }
    }

    /** The largest supported preview size that is no larger than full HD. */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            boolean fits = size.width <= 1920 && size.height <= 1080;
            boolean bestFits = best.width <= 1920 && best.height <= 1080;
            if (fits && (!bestFits || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }
}
