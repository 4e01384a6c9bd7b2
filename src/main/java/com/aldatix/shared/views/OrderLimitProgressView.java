/*
 * Progress bar for an order limit, inflated from view_order_limit_progress. The filled part is set
 * by the indicator view's LinearLayout weight inside the background view. setProgress clamps the
 * fraction and applies it as that weight, either at once or through an ObjectAnimator driving the
 * inner weight wrapper. setProgressToCompleted recolours the maximum-value label and, on
 * completion, pops it in with a scale animation.
 */
package com.aldatix.shared.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldatix.R;

public class OrderLimitProgressView extends RelativeLayout {

    public TextView maximumValueLabel;
    public LinearLayout progressBackgroundView;
    public RelativeLayout progressIndicatorView;

    /**
     * Last clamped value given to setProgress, between 0.0001 and 1.0.
     */
    public float progress;

    public TextView currentValueLabel;

    public OrderLimitProgressView(Context context) {
        super(context);
        init(context);
    }

    public OrderLimitProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private ViewWeightAnimationWrapper animationWrapper;

    private void init(Context context) {
        inflate(context, R.layout.view_order_limit_progress, this);

        maximumValueLabel = findViewById(R.id.maximumValueLabel);
        progressBackgroundView = findViewById(R.id.progressBackgroundView);
        progressIndicatorView = findViewById(R.id.progressIndicatorView);
        currentValueLabel = findViewById(R.id.currentValueLabel);

        // Throws IllegalArgumentException during construction if the inflated indicator is not a
        // child of a LinearLayout.
        animationWrapper = new ViewWeightAnimationWrapper(progressIndicatorView);

        setClipChildren(true);
        progressBackgroundView.setClipChildren(true);
    }

    public void setProgress(double progress, boolean animated) {
        // Clamps to 0.0001..1.0: 1.5 gives 1.0, -0.2 gives 0.0001, 0.35 stays 0.35.
        this.progress = (float) Math.min(Math.max(progress, 0.0001), 1.0);

        if (progress >= 1.0) {
            progress = 1.0;
        }

        if (animated) {
            // Animates from the indicator's current weight to the new one over 600 ms; the
            // "weight" property resolves to the wrapper's getWeight and setWeight, and each frame
            // requests a new layout.
            ObjectAnimator anim = ObjectAnimator.ofFloat(animationWrapper,
                    "weight", animationWrapper.getWeight(), this.progress);
            anim.setDuration(600);
            anim.start();
        } else {
            ((LinearLayout.LayoutParams) progressIndicatorView.getLayoutParams()).weight = this.progress;
            // Changing the weight has no visible effect until the parent lays out again.
            progressIndicatorView.getParent().requestLayout();
        }
    }

    public void setProgressToCompleted(boolean isCompleted) {
        if (isCompleted) {
            maximumValueLabel.setTextColor(Color.GREEN);

            // Both scale animations start together from zero, so the label grows back to full size
            // over 600 ms.
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this.maximumValueLabel,
                    "scaleX", 0.0f, 1.0f);
            scaleXAnim.setDuration(600);
            scaleXAnim.start();

            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this.maximumValueLabel,
                    "scaleY", 0.0f, 1.0f);
            scaleYAnim.setDuration(600);
            scaleYAnim.start();
        } else {
            // Only the colour resets here; the scale stays where the last animation ended.
            maximumValueLabel.setTextColor(Color.WHITE);
        }
    }

    /**
     * Exposes a LinearLayout child's weight as a float property so ObjectAnimator can animate it;
     * setWeight asks the parent for a layout so each new value shows.
     */
    private class ViewWeightAnimationWrapper {

        private View view;

        public ViewWeightAnimationWrapper(View view) {
            if (!(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                throw new IllegalArgumentException("The view should have LinearLayout as parent");
            }
            this.view = view ;
        }

        public void setWeight(float weight) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
            view.getParent().requestLayout();
        }

        public float getWeight() {
            return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
        }
    }

}
