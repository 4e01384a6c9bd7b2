/*
 * Presents a full-screen dialog for reading a barcode, either with a child camera-scanner fragment
 * or with the device's internal scanner. After the view exists, prepare picks the sources the
 * device model allows and calls changeSource. A switch and two icons flip between sources, and
 * changeSource adds or removes the camera fragment under a fixed tag. onAttachFragment makes the
 * dialog that fragment's delegate. Barcodes are passed on to callback and leave the dialog open,
 * while errors show a toast and close it.
 */
package com.aldatix.shared.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.library.BarcodeScanner.BarcodeScannerFragment
import com.aldatix.library.Device.DeviceSupport
import com.aldatix.library.Device.Models
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.Dialog_Manager

class BarcodeScannerDialog : DialogFragment(), BarcodeScannerFragment.Delegate {

    /**
     * The selected language code picks the usage hint. Any code not listed falls back to the
     * German text.
     */
    private fun getLocalizedUsageInfo(): String {
        return when(EdafApplication.getSelectedLanguage()) {
            "TR" -> {
                "QR taraması yapmak için cihazın dahili tarayıcısını kullanın."
            }
            "FRA" -> {
                "Pour numériser un code QR, utilisez le scanner interne du périphérique."
            }
            "I" -> {
                "Per scansionare il codice QR, utilizzare lo scanner interno del dispositivo."
            }
            "ENG" -> {
                "To scan QR, use device internal scanner."
            }
            else -> {
                "Verwenden Sie zum Scannen von QR-Code den geräteinternen Scanner."
            }
        }
    }

    interface Callback {
        fun didReadBarcodeFromDialog(data: String)
    }

    /**
     * Set by present before the dialog is shown and read when a barcode arrives. Volatile makes a
     * write from one thread visible to reads on another.
     */
    @Volatile
    var callback: Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_fragment_barcode_scanner, container, false)
    }

    /**
     * The views exist by now, so listeners can be wired before prepare picks the first source. The
     * icons only set the switch, and the switch listener does the actual change. Setting a switch
     * to the state it already has fires no listener.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (requireView().findViewById(R.id.internalScannerDescription) as AppCompatTextView).text = getLocalizedUsageInfo()
        (requireView().findViewById(R.id.dialogInformation) as AppCompatTextView).text = AppLocalizations.get("PleaseScanTheShowroomBarcode")
        (requireView().findViewById(R.id.sourceSwitch) as Switch).setOnCheckedChangeListener { compoundButton, on ->
            changeSource(on)
        }

        (requireView().findViewById(R.id.cameraToggle) as AppCompatImageView).setOnClickListener {
            (requireView().findViewById(R.id.sourceSwitch) as Switch).isChecked = true
        }

        (requireView().findViewById(R.id.scannerToggle) as AppCompatImageView).setOnClickListener {
            (requireView().findViewById(R.id.sourceSwitch) as Switch).isChecked = false
        }

        prepare()
    }

    private fun prepare() {
        var canUseCamera = false
        var canUseInternalScanner = false

        // CT60 and RK25 offer both sources, CN51 only the internal scanner, and every other model
        // only the camera.
        when (DeviceSupport.getModel()) {
            Models.CT60,
            Models.RK25 -> {
                canUseCamera = true
                canUseInternalScanner = true
            }
            Models.CN51 -> {
                canUseInternalScanner = true
            }
            else -> {
                canUseCamera = true
            }
        }

        if (canUseCamera && canUseInternalScanner) {
            requireView().findViewById<LinearLayout>(R.id.toggleSwitchContainer).visibility = View.VISIBLE
            // With both sources available, the switch is shown and the internal scanner is the
            // starting source.
            changeSource(false)
        } else {
            if (canUseCamera || canUseInternalScanner) {
                requireView().findViewById<LinearLayout>(R.id.toggleSwitchContainer).visibility = View.GONE
            }

            // Camera-only models start the camera, and CN51 starts on the internal scanner
            // description.
            changeSource(canUseInternalScanner == false)
        }
    }

    private fun changeSource(useCamera: Boolean) {
        if (useCamera) {
            requireView().findViewById<LinearLayout>(R.id.scannerDescriptionContainer).visibility = View.GONE

            val scannerFragment = BarcodeScannerFragment.instance(true, false)
            // replace drops whatever is in fragmentContainer, so switching to the camera
            // repeatedly leaves only one scanner fragment under this tag.
            childFragmentManager.beginTransaction().replace(R.id.fragmentContainer, scannerFragment, "BarcodeScannerFragment").commit()
        } else {
            // The lookup by the same tag finds the camera fragment to remove. If none was ever
            // added, only the description is shown.
            val existingFragment = childFragmentManager.findFragmentByTag("BarcodeScannerFragment")
            if (existingFragment != null) {
                childFragmentManager.beginTransaction().remove(existingFragment).commit()
            }

            requireView().findViewById<LinearLayout>(R.id.scannerDescriptionContainer).visibility = View.VISIBLE
        }
    }

    /**
     * The dialog is dismissed whatever shouldFinish says.
     */
    override fun didErrorReceived(shouldFinish: Boolean, error: String) {
        Dialog_Manager.showToast(error)
        dismiss()
    }

    override fun didBarcodeReceived(barcode: String) {
        println("didBarcodeReceived " + barcode)
        // The dialog is not dismissed here, so closing it after a read is left to the callback.
        this.callback?.didReadBarcodeFromDialog(barcode)
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)

        // The delegate is set on attach, so it also covers scanner fragments that the child
        // manager recreates.
        if (childFragment is BarcodeScannerFragment) {
            childFragment.delegate = this
        }
    }

    companion object {
        const val TAG = "BarcodeScannerDialog"

        @JvmStatic
        fun present(fragmentManager: FragmentManager, callback: Callback?) {
            val barcodeScannerDialog = BarcodeScannerDialog()
            barcodeScannerDialog.callback = callback
            barcodeScannerDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
            barcodeScannerDialog.show(fragmentManager, BarcodeScannerDialog.TAG)
        }
    }
}
