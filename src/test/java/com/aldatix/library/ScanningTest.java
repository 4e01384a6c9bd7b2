package com.aldatix.library;

import static com.aldatix.AppSession.honeywell;
import static com.aldatix.AppSession.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.aldatix.AppSession;
import com.aldatix.EdafApplication;
import com.aldatix.models.Customer;
import com.aldatix.base.BaseFragment;
import com.aldatix.basket.BasketFragment;
import com.aldatix.item.activity.ItemDetailsActivity;
import com.aldatix.library.BarcodeScanner.BarcodeScannerActivity;
import com.aldatix.library.BarcodeScanner.BarcodeScannerFragment;
import com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common.CameraSourcePreview;
import com.aldatix.main.activity.CustomerSelectionActivity;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.shared.dialogs.BarcodeScannerDialog;
import com.aldatix.shared.utils.Utils;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    @Before
    public void camera() {
        addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void cameraScanFillsCustomerSearchAndFlashToggles() throws Exception {
        ActivityController<MainActivity> main = mainScreen();
        main.pause();
        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class).setup().get();
        EditText search = selection.findViewById(com.aldatix.R.id.edtSearch);
        ((ViewGroup) search.getParent()).getChildAt(2).performClick();  // the camera button (onClick readBarcode)
        ShadowActivity.IntentForResult scan = shadowOf(selection).getNextStartedActivityForResult();
        assertEquals(Utils.REQUEST_CODE_FOR_CAMERA_BARCODE_SCANNER, scan.requestCode);

        ShadowCamera.clearCameraInfo();  // no camera: the scanner says so and returns nothing
        BarcodeScannerActivity failed = Robolectric.buildActivity(BarcodeScannerActivity.class, scan.intent).setup().get();
        startPreview(failed.findViewById(R.id.preview));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Could not find requested camera.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        addBackCamera();

        Camera probe = Camera.open(0);  // this camera has a torch, and lists its largest preview size first
        shadowOf(probe.getParameters()).setSupportedFlashModes("off", "torch");
        shadowOf(probe.getParameters()).initSupportedPreviewSizes();
        for (int[] size : new int[][]{{4032, 3024}, {1920, 1080}, {640, 480}})
            shadowOf(probe.getParameters()).addSupportedPreviewSize(size[0], size[1]);
        probe.release();
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan.intent).setup().get();
        Camera camera = startPreview(scanner.findViewById(R.id.preview));
        assertEquals(1920, camera.getParameters().getPreviewSize().width);  // no larger than full HD
        View flash = scanner.findViewById(R.id.flashToggleView);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());

        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);  // nothing in view
        idle();
        assertFalse(scanner.isFinishing());
        FirebaseVisionBarcodeDetector.presentBarcode("400123450001");
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(selection).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("0400123450001", search.getText().toString());
    }

    @Test
    public void showroomDialogHandsCameraCodeToBasket() throws Exception {
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity main = controller.get();
        BarcodeScannerDialog dialog = showroomDialog(main);
        BasketFragment basket = basket(main);
        assertNotNull(dialog);
        Fragment camera = dialog.getChildFragmentManager().findFragmentByTag("BarcodeScannerFragment");
        assertTrue(camera instanceof BarcodeScannerFragment);
        Camera device = startPreview(camera.requireView().findViewById(R.id.preview));
        FirebaseVisionBarcodeDetector.presentBarcode("SHOWROOM-7");
        shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle();
        assertTrue(BasketManager.getSalesHeader().showroomOrder);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(BarcodeScannerDialog.TAG));
        assertTrue(basket.showroomButton.getText().toString().endsWith("✓"));
    }

    @Test
    public void showroomDialogOnScannerDeviceTakesHoneywellCode() throws Exception {
        ShadowBuild.setModel("CT60");
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity main = controller.get();
        BarcodeScannerDialog dialog = showroomDialog(main);
        BasketFragment basket = basket(main);
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(com.aldatix.R.id.toggleSwitchContainer).getVisibility());
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(com.aldatix.R.id.scannerDescriptionContainer).getVisibility());
        assertNull(dialog.getChildFragmentManager().findFragmentByTag("BarcodeScannerFragment"));
        honeywell("SHOWROOM-8");
        assertTrue(BasketManager.getSalesHeader().showroomOrder);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(BarcodeScannerDialog.TAG));

        ShadowBuild.setModel("CN51 NCU");  // internal scanner only: no source switch
        basket.showroomButton.performClick();
        idle();
        dialog = (BarcodeScannerDialog) main.getSupportFragmentManager().findFragmentByTag(BarcodeScannerDialog.TAG);
        assertEquals(View.GONE, dialog.requireView().findViewById(com.aldatix.R.id.toggleSwitchContainer).getVisibility());
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(com.aldatix.R.id.scannerDescriptionContainer).getVisibility());
    }

    @Test
    public void hardwareScansReachMainItemCardAndCustomerSearch() throws Exception {
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity main = controller.get();
        honeywell(" 4001234500011 ");
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals("I-1001", card.getStringExtra("selectedItemId"));

        main.appBar.getSearchButton().performClick();
        idle();
        keys(main, "4001234500035");
        assertEquals("I-1002", shadowOf(main).getNextStartedActivity().getStringExtra("selectedItemId"));

        controller.pause();
        ActivityController<ItemDetailsActivity> itemCard = Robolectric.buildActivity(ItemDetailsActivity.class, card).setup();
        keys(itemCard.get(), "4001234500042");  // another item's code: its card replaces this one
        assertTrue(itemCard.get().isFinishing());
        Intent next = shadowOf(itemCard.get()).getNextStartedActivity();
        assertEquals("I-1003", next.getStringExtra("selectedItemId"));
        itemCard.pause().stop().destroy();
        itemCard = Robolectric.buildActivity(ItemDetailsActivity.class, next).setup();
        keys(itemCard.get(), "3");  // a short code is a quantity: the card puts the item in the basket
        assertTrue(itemCard.get().isFinishing());
        assertEquals("I-1003", BasketManager.getSalesHeader().realmGet$lines().first().realmGet$item().realmGet$id());
        itemCard.pause();

        CustomerSelectionActivity selection = Robolectric.buildActivity(CustomerSelectionActivity.class).setup().get();
        Intent cipherLab = new Intent("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP").putExtra("Decoder_Data", "C-1002");
        RuntimeEnvironment.getApplication().sendBroadcast(cipherLab);
        idle();
        assertEquals("C-1002", ((EditText) selection.findViewById(com.aldatix.R.id.edtSearch)).getText().toString());
        assertEquals(1, ((GridView) selection.findViewById(com.aldatix.R.id.listView)).getAdapter().getCount());
    }

    private static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Signs in and opens the main screen for C-1001 (as AppSession.mainScreen does), keeping its controller. */
    private static ActivityController<MainActivity> mainScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppSession.signIn("demo", "demo123")).setup();
        ShadowActivity.IntentForResult selection = shadowOf(main.get()).getNextStartedActivityForResult();
        Utils.setCustomerIdToSP(EdafApplication.getRealmInstance().where(Customer.class).equalTo("id", "C-1001").findFirst());
        shadowOf(main.get()).receiveResult(selection.intent, Activity.RESULT_OK, null);
        idle();
        return main;
    }

    /** The basket, with showroom orders enabled, and the scanner dialog its showroom button opens. */
    private static BarcodeScannerDialog showroomDialog(MainActivity main) {
        Utils.getAppSetting().showRoomEnabled = true;
        main.findViewById(com.aldatix.R.id.basketMenuItem).performClick();
        idle();
        basket(main).showroomButton.performClick();
        idle();
        return (BarcodeScannerDialog) main.getSupportFragmentManager().findFragmentByTag(BarcodeScannerDialog.TAG);
    }

    private static BasketFragment basket(MainActivity main) {
        for (BaseFragment f : Utils.isTablet() ? main.fragmentRouter.getFragments() : main.fragmentRouter.getPhoneUIHolderFragments())
            if (f instanceof BasketFragment) return (BasketFragment) f;
        throw new AssertionError("no basket shown");
    }

    /** Types the code and Enter as a keyboard-wedge scanner (an input device of its own) does. */
    private static void keys(Activity activity, String code) {
        long now = SystemClock.uptimeMillis();
        for (char c : (code + "\n").toCharArray()) {
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(now, now, action, key, 0, 0, 5, 0));
        }
        idle();
    }

    /** The preview's surface comes up: the camera opens and starts its preview. */
    private static Camera startPreview(CameraSourcePreview preview) throws Exception {
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        idle();
        java.lang.reflect.Field f = CameraSourcePreview.class.getDeclaredField("cameraSource"); f.setAccessible(true);
        Object source = f.get(preview);
        java.lang.reflect.Field c = source.getClass().getDeclaredField("camera"); c.setAccessible(true);
        return (Camera) c.get(source);
    }
}
