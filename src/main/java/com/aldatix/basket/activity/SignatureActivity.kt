package com.aldatix.basket.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.shared.utils.Utils
import java.io.File
import java.io.FileOutputStream

// The customer signs the order with a finger; saved as <_FolderPath><headerId>.png, read by Utils.getSignature.
class SignatureActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun startFor(activity: Activity, headerId: String) {
            val showMe = Intent(activity, SignatureActivity::class.java)
            showMe.putExtra("headerId", headerId)
            activity.startActivityForResult(showMe, Utils.DRAW_SIGNATURE_INTENT)
        }
    }

    lateinit var signatureView: SignatureView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        signatureView = findViewById(R.id.signatureView)
        val clearButton: Button = findViewById(R.id.clearButton)
        val cancelButton: Button = findViewById(R.id.cancelButton)
        val saveButton: Button = findViewById(R.id.saveButton)
        clearButton.text = AppLocalizations.get("Clear")
        cancelButton.text = AppLocalizations.get("Cancel")
        saveButton.text = AppLocalizations.get("Save")

        clearButton.setOnClickListener { signatureView.clear() }
        cancelButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        saveButton.setOnClickListener {
            val file = File(Utils.getFolderPath() + intent.getStringExtra("headerId") + ".png")
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { signatureView.bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }
}

class SignatureView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val path = Path()
    private val paint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 6f
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            else -> return false
        }
        invalidate()
        return true
    }

    fun clear() {
        path.reset()
        invalidate()
    }

    fun bitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        draw(canvas)
        return bitmap
    }
}
