/*
 * Sends printString to a Bluetooth printer at address on whichever thread runs this Runnable,
 * posting progress, completion and error views to the activity's UI thread. The text is written as
 * UTF-8 bytes over an insecure connection, and the printer is saved as last used only after the
 * connection closes without error.
 */
package com.aldatix.payment.activity

import android.os.Looper
import com.zebra.sdk.comm.BluetoothConnectionInsecure
import kotlin.text.Charsets

internal class SendStringToPrinterTask(
    val activity: ZEBRAPrinterSelectionActivity,
    val address: String,
    val printString: String,
    val name: String
) : Runnable {
    override fun run() {
        var connection: BluetoothConnectionInsecure? = null
        try {
            activity.runOnUiThread(ShowPrintProgress(this))

            connection = BluetoothConnectionInsecure(address)

            // Prepares a Looper only when this thread lacks one; the thread's Looper is quit after
            // closing, and again on failure.
            if (Looper.myLooper() == null) {
                Looper.prepare()
            }

            connection.open()

            val bytes: ByteArray = printString.toByteArray(Charsets.UTF_8)

            connection.write(bytes)

            Thread.sleep(500)

            connection.close()

            Looper.myLooper()!!.quit()

            activity.setLastUsedPrinter(address, name)

            activity.runOnUiThread(HidePrintProgress(this))
        } catch (e: Exception) {
            // runCatching keeps a failing close from stopping the error report below.
            runCatching { connection?.close() }
            Looper.myLooper()?.quit()
            activity.runOnUiThread(ShowPrintError(this, e))
        }
    }
}
