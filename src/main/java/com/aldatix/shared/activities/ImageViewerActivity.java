/*
 * Full-screen viewer that loads one image, named by the "itemVisualPath" intent extra, into a
 * zoomable TouchImageView and closes on the close button. ImageManager.loadImage delivers the
 * bitmap asynchronously to a Glide CustomTarget. The target sets the bitmap on the view, or swaps
 * in a placeholder drawable if the load fails.
 */
package com.aldatix.shared.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.aldatix.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.managers.ImageManager;
import com.aldatix.shared.views.TouchImageView;

public class ImageViewerActivity extends BaseActivity {
    private static final String TAG = "Touch";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);

        String imagePath = getIntent().getStringExtra("itemVisualPath");

        TouchImageView imageView = findViewById(R.id.imageView);


        // The target captures imageView from onCreate, so the result lands on this activity's view
        // whenever the load completes.
        ImageManager.loadImage(this, new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                imageView.setImageBitmap(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }


            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // After the base handler runs, a failed load shows the placeholder instead of
                // leaving the view empty.
                super.onLoadFailed(errorDrawable);

                imageView.setImageDrawable(getResources().getDrawable(R.drawable.image_placeholder));
            }
        }, imagePath);


        ImageView close = findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ends the activity and returns to the screen that opened it.
                finish();

            }
        });
    }
}
