package com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A view over the camera preview that outlines the barcodes found in the last frame. */
public class GraphicOverlay extends View {
    private final Paint paint = new Paint();
    private final List<RectF> boxes = new ArrayList<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    /** Shows these boxes (in this view's coordinates) instead of the previous ones. */
    public void setBoxes(List<RectF> newBoxes) {
        boxes.clear();
        boxes.addAll(newBoxes);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (RectF box : boxes) {
            canvas.drawRect(box, paint);
        }
    }
}
