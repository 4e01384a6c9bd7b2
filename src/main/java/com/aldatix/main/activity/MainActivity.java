package com.aldatix.main.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aldatix.R;
import com.aldatix.base.BaseBarcodeActivity;
import com.aldatix.base.BaseFragment;
import com.aldatix.main.utils.FragmentRouter;
import com.aldatix.main.utils.MainMenuOrganizer;
import com.aldatix.main.utils.PhoneUIHolderFragment;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.ImageManager;
import com.aldatix.managers.OrderLimitManager;
import com.aldatix.models.Customer;
import com.aldatix.shared.dialogs.BarcodeScannerDialog;
import com.aldatix.shared.utils.Barcode;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.EdafAppBar;
import com.aldatix.shared.views.MenuItemView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class MainActivity extends BaseBarcodeActivity implements PhoneUIHolderFragment.FetcherCallback,
        MainMenuOrganizer.Delegate, FragmentRouter.Callback, BaseFragment.InteractionCallback {

    public FragmentRouter fragmentRouter;
    public EdafAppBar appBar;
    public EdafAppBar leftFrameBar;
    public EdafAppBar rightFrameBar;
    DrawerLayout drawerLayout;
    MainMenuOrganizer mainMenuOrganizer;

    private final BroadcastReceiver basketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAppBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawerLayout);
        appBar = findViewById(R.id.appBar);
        leftFrameBar = findViewById(R.id.leftFrameBar);
        rightFrameBar = findViewById(R.id.rightFrameBar);

        appBar.prepareUIForActivity(Utils.isTablet());
        if (leftFrameBar != null) leftFrameBar.prepareUIForFragment();
        if (rightFrameBar != null) rightFrameBar.prepareUIForFragment();
        appBar.getMenuButton().setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        appBar.getSearchButton().setOnClickListener(v -> fragmentRouter.presentSearch());
        appBar.getBasketLayout().setOnClickListener(v -> fragmentRouter.presentBasket(true));

        fragmentRouter = new FragmentRouter(this);
        fragmentRouter.setCallback(this);
        mainMenuOrganizer = new MainMenuOrganizer(this);
        mainMenuOrganizer.setDelegate(this);
        mainMenuOrganizer.prepareMenu();
        registerReceiver(basketReceiver, new IntentFilter(BasketManager.getUpdateBasketIntent().getAction()));

        if (Utils.getCustomer() == null) {
            CustomerSelectionActivity.startForCustomerSelection(this, null);
        } else {
            onCustomerSelected();
            fragmentRouter.presentCategories();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(basketReceiver);
        super.onDestroy();
    }

    /**
     * The app bar, the basket and the order limit follow the selected customer.
     */
    private void onCustomerSelected() {
        OrderLimitManager.getInstance(this).prepareForCustomer();
        sendBroadcast(new Intent(CustomerSelectionActivity.INTENT_FILTER_CUSTOMER_SELECTED));
        updateAppBar();
        reloadFragments();
    }

    /**
     * Screens shown reload their data (prices, basket) through their basket-update hook: on a phone, those in the
     * holder and those pushed over it.
     */
    private void reloadFragments() {
        List<BaseFragment> fragments = new ArrayList<>(fragmentRouter.getFragments());
        if (!Utils.isTablet()) fragments.addAll(fragmentRouter.getPhoneUIHolderFragments());
        for (BaseFragment fragment : fragments) {
            if (fragment.getView() != null) {
                fragment.onReceivedBasketUpdated();
            }
        }
    }

    private void updateAppBar() {
        Customer customer = Utils.getCustomer();
        appBar.getCustomerNameTextView().setText(customer != null ? customer.realmGet$name() : "");
        int count = customer != null ? BasketManager.getParentLinesSize() : 0;
        appBar.getBasketBadgeView().setText(String.valueOf(count));
        appBar.getBasketBadgeView().setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public static void addedToBasketAnimation(Context context, ImageView imageView, String text) {
        if (!(context instanceof MainActivity) || imageView.getWidth() == 0 || imageView.getHeight() == 0) {
            return;
        }
        // a snapshot of the item image flies from the row to the basket of the app bar
        ViewGroup decorView = (ViewGroup) ((MainActivity) context).getWindow().getDecorView();
        int[] from = new int[2];
        int[] to = new int[2];
        imageView.getLocationInWindow(from);
        ((MainActivity) context).appBar.getBasketLayout().getLocationInWindow(to);
        Bitmap snapshot = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        imageView.draw(new Canvas(snapshot));
        ImageView flying = new ImageView(context);
        flying.setImageBitmap(snapshot);
        decorView.addView(flying, new ViewGroup.LayoutParams(imageView.getWidth(), imageView.getHeight()));
        flying.setX(from[0]);
        flying.setY(from[1]);
        flying.animate().x(to[0]).y(to[1]).scaleX(0.1f).scaleY(0.1f).setDuration(500)
                .withEndAction(() -> decorView.removeView(flying)).start();
    }

    @Override
    protected void onBarcodeResult(String barcode, boolean isCameraScan) {
        // while the showroom dialog asks for the device's internal scanner, the scan is its answer
        if (getSupportFragmentManager().findFragmentByTag(BarcodeScannerDialog.TAG) instanceof BarcodeScannerDialog) {
            ((BarcodeScannerDialog) getSupportFragmentManager().findFragmentByTag(BarcodeScannerDialog.TAG)).didBarcodeReceived(barcode);
            return;
        }
        Barcode.showItemFromBarcode(this, barcode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Utils.SELECT_CUSTOMER_RESULT:
                    onCustomerSelected();
                    fragmentRouter.presentCategories();
                    break;
                case Utils.SELECT_CUSTOMER_RESULT_FOR_PARKED:
                    onCustomerSelected();
                    fragmentRouter.presentBasket(false);
                    break;
                case Utils.START_SYNC_MAIN_ACTIVITY_RESULT:
                    recreate(); // new data and translations on every screen
                    return;
            }
        }
        dispatchActivityResult(requestCode, resultCode, data);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseFragment fragment : fragmentRouter.getFragments()) {
            fragment.onInterceptActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else if (!fragmentRouter.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /* PhoneUIHolderFragment.FetcherCallback, FragmentRouter.Callback, BaseFragment.InteractionCallback */

    @NonNull
    @Override
    public List<BaseFragment> fetchFragmentsToBePresented() {
        return fragmentRouter.getPhoneUIHolderFragments();
    }

    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onFragmentViewCreated(@NonNull BaseFragment fragment) {
    }

    @Override
    public void onFragmentActivityCreated(@NonNull BaseFragment fragment) {
        updateAppBar();
    }

    @Override
    public void onFragmentDestroyView() {
    }

    /* MainMenuOrganizer.Delegate */

    @Override
    public void onClickMenuItemCustomerSelection(@NonNull MenuItemView menuItem) {
        closeDrawer();
        CustomerSelectionActivity.startForCustomerSelection(this, null);
    }

    @Override
    public void onClickMenuItemRefresh(@NonNull MenuItemView menuItem) {
        closeDrawer();
        startSyncheck(Utils.START_SYNC_MAIN_ACTIVITY_RESULT);
    }

    @Override
    public void onClickMenuItemUpdate(@NonNull MenuItemView menuItem) {
        openPage("https://play.google.com/store/apps/details?id=" + getPackageName());
    }

    @Override
    public void onClickMenuItemDownloadImages(@NonNull MenuItemView menuItem) {
        closeDrawer();
        dialogManager.showProgress("");
        ImageManager.downloadAllImages(this, realm, failed -> {
            dialogManager.hide();
            if (failed > 0) {
                dialogManager.showErrorMessage(Utils.GENERAL_ERROR_MESSAGE);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onClickMenuItemPrivacy(@NonNull MenuItemView menuItem) {
        openPage(ConnectionManager.getBaseUrl() + "privacy");
    }

    private void openPage(String url) {
        closeDrawer();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onClickMenuItemContactUs(@NonNull MenuItemView menuItem) {
        closeDrawer();
        ContactUsActivity.start(this);
    }

    @Override
    public void onClickMenuItemLogout(@NonNull MenuItemView menuItem) {
        LoginActivity.clearSession();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onSwitchChangedShowPrice(boolean isChecked) {
        reloadFragments();
    }
}
