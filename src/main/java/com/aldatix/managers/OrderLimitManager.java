/*
 * Shows a floating progress bar that tracks the basket amount against the selected customer's
 * minimum order amount. prepareForCustomer registers this object for basket-update and
 * customer-selected broadcasts only while the feature is on and the limit is above zero. onReceive
 * then calls showStatus or syncCompleted. showStatus animates from lastProgress to the new ratio
 * and schedules hideStatus after 2000 ms. refCount, capped at 2, keeps the bar up for an extra
 * delay after rapid updates.
 */
package com.aldatix.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.aldatix.models.Customer;
import com.aldatix.shared.utils.Utils;
import com.aldatix.shared.views.OrderLimitProgressView;

public class OrderLimitManager extends BroadcastReceiver {

    Context         sharedContext;
    float           lastProgress;
    double          orderLimit;
    int refCount;

    OrderLimitProgressView  progressView;

    private static OrderLimitManager manager;
    private BroadcastReceiver basketEventReceiver;
    private Handler handler = new Handler();
    private Runnable delayedHideStatusRunnable = new Runnable() {
        @Override
        public void run() {
            hideStatus();
        }
    };

    public static OrderLimitManager getInstance(Context context) {
        // A new manager is created when none exists or when its stored Activity is finishing, so a
        // closing screen's view and receiver are not reused.
        if(manager == null || manager.sharedContext instanceof Activity && ((Activity) manager.sharedContext).isFinishing()) {
            manager = new OrderLimitManager();
        }

        // Only the first context given to an instance is kept; later calls with another context
        // leave it unchanged.
        if(manager.sharedContext == null) {
            manager.sharedContext = context;
        }

        return manager;
    }

    /**
     * Does nothing when there is no context or no current customer, so the previous limit and
     * registration stay as they were.
     */
    public void prepareForCustomer() {
        if(sharedContext != null) {
            Customer customer = Utils.getCustomer();

            if(customer != null) {
                if (Utils.getAppSetting().getMinimumOrderAmountEnabled() && customer.getMinimumOrderAmount() > 0) {
                    // Registers at most once; basketEventReceiver doubles as the marker for
                    // whether this object is currently registered.
                    if(basketEventReceiver == null) {
                        basketEventReceiver = this;

                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BasketManager.getUpdateBasketIntent().getAction());
                        filter.addAction("intent_filter_customer_selected");
                        sharedContext.registerReceiver(basketEventReceiver, filter);
                    }

                    manager.orderLimit = Utils.getCustomer().getMinimumOrderAmount();
                } else {
                    // Turning the feature off, or a limit of zero or less, unregisters and sets
                    // the limit to 0.
                    if(basketEventReceiver != null) {
                        sharedContext.unregisterReceiver(basketEventReceiver);
                        basketEventReceiver = null;
                    }

                    manager.orderLimit = 0.0;
                }
            }
        }
    }

    private double getBasketAmount() {
        return BasketManager.getSalesHeader().amount;
    }

    /**
     * Example: limit 200 and basket 150 give new_progress 0.75, so the bar is reset to
     * lastProgress without animation and then animated to 0.75.
     */
    public void showStatus() {
        prepareProgressView();

        double amount           = getBasketAmount();
        double new_progress     = amount / orderLimit;
        boolean animateToNewVal = true;

        // The full redraw is skipped only when the bar is already complete and the new ratio is
        // still at least 1; then only the label and completed state are refreshed.
        if(progressView.progress < 1.0f || new_progress < 1) {
            progressView.currentValueLabel.setText(Utils.getMoney(amount));

            progressView.setProgress(lastProgress, false);
            // Each update adds one pending hide step, capped at 2.
            refCount = Math.min(2, ++refCount);
            progressView.setProgress(new_progress, animateToNewVal);

            // Removing the pending hide first restarts the 2-second timer instead of stacking
            // several hides.
            handler.removeCallbacks(delayedHideStatusRunnable);
            handler.postDelayed(delayedHideStatusRunnable, 2000);

            // Remembered as the start point of the next animation.
            lastProgress = (float)new_progress;

            if(new_progress >= 1.0) {
                progressView.setProgressToCompleted(true);
            } else {
                progressView.setProgressToCompleted(false);
            }

            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setProgressToCompleted(true);

            refCount = Math.min(2, ++refCount);

            progressView.currentValueLabel.setText(Utils.getMoney(amount));
        }
    }

    public void hideStatus() {
        // With more than one pending step, one is consumed and the hide is pushed back another 2
        // seconds instead of hiding now.
        if(refCount <= 1) {
            progressView.setVisibility(View.GONE);
        } else {
            refCount--;
            handler.removeCallbacks(delayedHideStatusRunnable);
            handler.postDelayed(delayedHideStatusRunnable, 2000);
        }
    }

    /**
     * Clamps the start point to at most 1.0, e.g. basket 300 with limit 200 gives 1.0, so the next
     * animation starts from a full bar.
     */
    private void syncCompleted() {
        lastProgress = (float)Math.min(getBasketAmount() / orderLimit, 1.0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction() != null) {
            if(intent.getAction().contentEquals(BasketManager.getUpdateBasketIntent().getAction())) {
                showStatus();
            } else if (intent.getAction().contentEquals("intent_filter_customer_selected")) {
                syncCompleted();
            }
        }
    }

    /**
     * The view is built once and needs sharedContext to be an Activity, because of the cast to
     * reach its window's decor view.
     */
    private void prepareProgressView() {
        if(progressView == null) {
            progressView = new OrderLimitProgressView(sharedContext);
            
            progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Zeroing refCount makes hideStatus hide at once, whatever updates are
                    // pending.
                    refCount = 0;
                    hideStatus();
                }
            });

            // Add progressView to the activity decorView
            ViewGroup parentView = (ViewGroup)((Activity)sharedContext).getWindow().getDecorView();
            // Added hidden; showStatus makes it visible.
            progressView.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams layoutParams
                    = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            progressView.setLayoutParams(layoutParams);

            parentView.addView(progressView);
        }

        // Refreshed on every call because orderLimit can change when the customer changes.
        progressView.maximumValueLabel
            .setText(String.format("%s %s", AppLocalizations.get("MinimumOrderValue"), Utils.getMoney(orderLimit)));
    }
}
