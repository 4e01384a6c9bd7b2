/*
 * Claims two kinds of barcode scanner at once and sends every decoded value to the single
 * Callback. claimScanners does two things: it registers a HoneywellBroadcastReceiver and sends a
 * claim intent to the data-collection service, and it sets up the CipherLab ReaderManager along
 * with a CipherLabReceiver for its broadcasts. releaseScanners undoes both. Decodes arrive three
 * ways: as broadcasts to either receiver, or through onDecodeComplete. The third path only opens
 * after the reader service reports it is connected and this helper is set as the reader callback.
 * Each path cleans the text differently before calling onReceiveBarcode.
 */
package com.aldatix.shared.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException

import com.cipherlab.barcode.ReaderManager
import com.cipherlab.barcode.decoder.KeyboardEmulationType
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration
import com.cipherlab.barcodebase.ReaderCallback

class ScannerDevicesHelper(context: Context) : ContextWrapper(context), ReaderCallback {
    var callback: Callback? = null
    /*
    *  Honeywell
    * */
    val TAG = "BarcodeScannerDriver"
    protected val ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA"
    protected val ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER"
    protected val ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"
    protected val EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER"
    protected val EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE"
    protected val EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES"
    var honeywellReceiver: HoneywellBroadcastReceiver? = null

    /*
    *  Cipher Lab
    * */
    private var mReaderManager: ReaderManager? = null
    private var mReaderCallback: ReaderCallback? = null
    private var cipherLabReceiver: CipherLabReceiver? = null

    interface Callback {
        fun onReceiveBarcode(data: String)
    }

    fun claimScanners() {
        setupHoneywellScanner()
        registerCipherLabDevice()
    }

    fun releaseScanners() {
        releaseHoneywellScanner()
        releaseCipherLabDevice()
    }

    private fun releaseHoneywellScanner() {
        // Unregistering happens only when a receiver exists, so a release without a prior claim
        // does not throw. The release intent is sent in either case.
        if (honeywellReceiver != null) {
            unregisterReceiver(honeywellReceiver)
        }
        honeywellReceiver = null
        // Release the scanner claim
        val intent = Intent(ACTION_RELEASE_SCANNER)
        intent.setPackage("com.intermec.datacollectionservice")
        sendBroadcast(intent)
    }

    private fun setupHoneywellScanner() {
        // The receiver is registered before the claim goes out, so data sent right after the claim
        // already has a receiver.
        honeywellReceiver = HoneywellBroadcastReceiver()
        registerReceiver(honeywellReceiver, IntentFilter(ACTION_BARCODE_DATA))
        val properties = Bundle()
        // These properties ask the service to deliver decodes as intents carrying
        // ACTION_BARCODE_DATA. That matches the only action the receiver's filter above accepts.
        properties.putBoolean("DPR_DATA_INTENT", true)
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA)

        val intent =
            Intent(ACTION_CLAIM_SCANNER).setPackage("com.intermec.datacollectionservice")
                .putExtra(EXTRA_SCANNER, "dcs.scanner.imager").putExtra(EXTRA_PROFILE, "DEFAULT")
                .putExtra(EXTRA_PROPERTIES, properties)
        sendBroadcast(intent)
    }

    private fun getCipherLabReaderManager(): ReaderManager? {
        mReaderManager = ReaderManager.InitInstance(this)
        // Stores this helper as mReaderCallback. The SERVICE_CONNECTED branch later hands it to
        // SetReaderCallback.
        mReaderCallback = this
        return mReaderManager
    }

    private fun registerCipherLabDevice() {
        cipherLabReceiver = CipherLabReceiver()
        // mReaderManager must be set before the receiver is registered, because the
        // SERVICE_CONNECTED branch dereferences it with !!.
        mReaderManager = getCipherLabReaderManager()
        val filter = IntentFilter()
        filter.addAction("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA")
        filter.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")
        filter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")
        registerReceiver(cipherLabReceiver, filter)
    }

    private fun releaseCipherLabDevice() {
        if (cipherLabReceiver != null) {
            unregisterReceiver(cipherLabReceiver)
        }
        cipherLabReceiver = null
        // The manager field is not cleared here, so a later claim replaces it through
        // InitInstance.
        mReaderManager?.Release()
    }

    inner class CipherLabReceiver :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) {
                return
            }
            else if (intent.action!!.contentEquals("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA")) {
                // Both data actions read the same Decoder_Data extra and forward it as is, with no
                // trimming.
                val data = intent.getStringExtra("Decoder_Data")
                callback?.onReceiveBarcode(data)
            } else if (intent.action!!.contentEquals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")) {
                val data = intent.getStringExtra("Decoder_Data")
                callback?.onReceiveBarcode(data)
            } else if (intent.action!!.contentEquals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")) {
                // Switch the reader output to key events and route decodes to this helper
                val outputConfiguration = ReaderOutputConfiguration()
                // The current output settings are read first, so only keyboard emulation changes
                // and every other setting is written back unchanged.
                mReaderManager!!.Get_ReaderOutputConfiguration(outputConfiguration)
                outputConfiguration.enableKeyboardEmulation = KeyboardEmulationType.KeyEvent
                mReaderManager!!.Set_ReaderOutputConfiguration(outputConfiguration)
                mReaderManager!!.SetReaderCallback(mReaderCallback)
            }
        }
    }

    inner class HoneywellBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (null == intent) {
                return
            }

            val action = intent.action

            if (ACTION_BARCODE_DATA == action) {
                // A missing version extra defaults to 0, so such intents are dropped. Only version
                // 1 and above are read.
                val version = intent.getIntExtra("version", 0)
                if (version >= 1) {
                    var barcode = intent.getStringExtra("data")
                    // Trimming drops leading and trailing characters at or below a space,
                    // including CR and LF. Then every inner space is removed, so " AB 12" followed
                    // by CR LF becomes "AB12".
                    barcode = barcode!!.trim { it <= ' ' }
                    barcode = barcode.replace(" ", "")
                    callback?.onReceiveBarcode(barcode)
                }
            }
        }
    }

    @Throws(RemoteException::class)
    override fun onDecodeComplete(s: String) {
        // Removes every line feed, so a decode of 123 followed by a newline reaches the callback
        // as 123. Carriage returns and all other characters are kept.
        callback?.onReceiveBarcode(s.replace("\n", ""))
    }

    override fun asBinder(): IBinder {
        return mReaderCallback as IBinder
    }
}
