/*
 * Draws a yellow 2-pixel outlined rectangle while a touch is flagged, and nothing otherwise.
 * setHaveTouch stores the flag and rectangle that onDraw reads, but it does not request a redraw,
 * so the caller must invalidate the view for a change to appear.
 */
package com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DrawingView extends View {
    private Rect touchArea;
    private boolean haveTouch = false;
    private Paint mPaint = new Paint();

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setColor(Color.YELLOW);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2.0f);
        haveTouch = false;
    }

    public void setHaveTouch(boolean val, Rect rect) {
        haveTouch = val;
        touchArea = rect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (haveTouch) {
            // The rectangle's edges are used as given, in this view's own canvas coordinates.
            canvas.drawRect(touchArea.left, touchArea.top, touchArea.right, touchArea.bottom, mPaint);
        }
    }
}
