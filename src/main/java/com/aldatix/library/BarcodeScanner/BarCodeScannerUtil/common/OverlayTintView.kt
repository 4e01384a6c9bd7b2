/*
 * Inflates the barcode overlay layout into this ConstraintLayout and keeps references to the four
 * tint views around the scan area and the frame view between them. Only frame is public, and all
 * five references are set once, in the constructor.
 */
package com.aldatix.library.BarcodeScanner.BarCodeScannerUtil.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.aldatix.library.R

// Overlay Barkod alanı
class OverlayTintView : ConstraintLayout {
    private val overlayTop: View
    private val overlayBottom: View
    private val overlayStart: View
    private val overlayEnd: View
    val frame: View

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // The views must be inflated and attached to this layout first, because the findViewById
        // lookups below search this view's own children.
        inflate(context, R.layout.view_barcode_overlay, this)

        overlayTop = findViewById(R.id.overlayTop)
        overlayBottom = findViewById(R.id.overlayBottom)
        overlayStart = findViewById(R.id.overlayStart)
        overlayEnd = findViewById(R.id.overlayEnd)
        frame = findViewById(R.id.frame)
    }
}
