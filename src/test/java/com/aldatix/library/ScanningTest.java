package com.aldatix.library;

import static com.aldatix.AppSession.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.aldatix.AppSession;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.library.BarcodeScanner.BarcodeScannerActivity;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.CameraSourcePreview;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    @Test
    public void cameraScanFillsCustomerSearch() throws Exception {
        ShadowLog.stream = System.out;
        AppSession.mainScreenFor("C-1001");
        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class).setup().get();
        selection.readBarcode(null);
        ShadowActivity.IntentForResult scan = shadowOf(selection).getNextStartedActivityForResult();
        assertEquals(10, scan.requestCode);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan.intent).setup().get();
        CameraSourcePreview preview = scanner.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        idle();
        Camera camera = ShadowCamera.getLastOpenedCamera();
        FirebaseVisionBarcodeDetector.presentBarcode("400123450001");
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle();
        assertTrue(scanner.isFinishing());
        System.out.println("result " + shadowOf(scanner).getResultCode() + " " + shadowOf(scanner).getResultIntent());
        shadowOf(selection).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("0400123450001", ((EditText) selection.findViewById(com.aldatix.R.id.edtSearch)).getText().toString());
    }
}
