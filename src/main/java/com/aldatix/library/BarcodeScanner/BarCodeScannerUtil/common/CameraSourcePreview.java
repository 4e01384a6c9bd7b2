package com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview: holds the surface the {@link CameraSource} draws on, starts the camera once that surface
 * exists, and fills this view with the preview (centred, cropped, aspect ratio kept).
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    public interface PreviewCallbacks {
        void onFailureStartingCamera(Throwable throwable);
    }

    private final SurfaceView surfaceView;
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;
    private PreviewCallbacks callbacks;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void setCallbacks(PreviewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Starts the camera on this preview now, or as soon as the preview's surface exists. */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            startRequested = false;
            cameraSource.start(surfaceView.getHolder());
            requestLayout();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
                if (callbacks != null) {
                    callbacks.onFailureStartingCamera(e);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int imageWidth = cameraSource == null ? 0 : cameraSource.getUprightPreviewWidth();
        int imageHeight = cameraSource == null ? 0 : cameraSource.getUprightPreviewHeight();
        if (imageWidth == 0 || imageHeight == 0) {
            surfaceView.layout(0, 0, width, height);
            return;
        }
        float scale = Math.max((float) width / imageWidth, (float) height / imageHeight);
        int childWidth = Math.round(imageWidth * scale);
        int childHeight = Math.round(imageHeight * scale);
        int x = (width - childWidth) / 2;
        int y = (height - childHeight) / 2;
        surfaceView.layout(x, y, x + childWidth, y + childHeight);
    }
}
