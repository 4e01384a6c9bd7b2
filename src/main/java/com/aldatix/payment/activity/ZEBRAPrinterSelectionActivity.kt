/*
 * Lets the user pick a Bluetooth Zebra printer and sends it the string passed in through the
 * intent. onCreate checks for Bluetooth support and builds the list. onResume then either shows
 * the saved last-used printer as the only, already selected row, or asks for Bluetooth to be
 * turned on, checks location permission and starts discovery. Discovery callbacks fill
 * adapterDataSet on the UI thread, and the mScanning setter spins or stops the rescan button. The
 * print button hands the selected row's address and name to SendStringToPrinterTask on a new
 * thread.
 */
package com.aldatix.payment.activity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.Dialog_Manager
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter
import com.google.android.material.button.MaterialButton
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth
import com.zebra.sdk.printer.discovery.DiscoveryHandler

import java.util.ArrayList

class ZEBRAPrinterSelectionActivity : BaseActivity() {

	//region Variables
	//Views
	private lateinit var recyclerView : RecyclerView
	private lateinit var printButton : MaterialButton
	private lateinit var txtTitle : TextView

	//ReScanButon
	private var reScanButton : AppCompatImageView? = null

	//adapter
	lateinit var recyclerViewSelectionAdapter : RecyclerViewSelectionAdapter
	/**
	 * The activity changes rows only by editing this list and then calling notifyDataSetChanged on
	 * the adapter that was built from it.
	 */
	val adapterDataSet : ArrayList<RecyclerViewSelectionAdapter.Section> = arrayListOf()

	private var mBluetoothAdapter : BluetoothAdapter? = null
	private val kRequestPermissionLocation : Int = 1055
	/**
	 * onActivityResult compares against this code so it can close the screen when the user
	 * declines to turn Bluetooth on.
	 */
	private val kEnableBluetoothRequest : Int = 1

	/**
	 * Guards scanForDevices against overlapping discoveries; the setter also drives the rescan
	 * button's spin animation.
	 */
	private var mScanning = false
		set(value) {
			// Stopping runs once at once and once posted to the UI thread, so the posted stop also
			// runs after any start that is still queued there.
			if (!value) {
				//stop animation
				stopScanningAnimation()

				//override animation stop
				this.runOnUiThread {
					stopScanningAnimation()
				}
			} else {
				this.runOnUiThread {
					startScanningAnimation()
				}
			}
			field = value
		}

	//string coming from intent
	private lateinit var stringToPrint: String

	companion object {
		/**
		 * Intent extra key under which callers pass the text to print.
		 */
		const val kStringToPrint = "STRING_TO_PRINT"
	}

	//endregion

	//region Activity Creation
	override fun onCreate(savedInstanceState : Bundle?){
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_zebra_printer_selection)

		// Rescan
		reScanButton = findViewById(R.id.btnReScanPrinters)
		reScanButton?.setOnClickListener {
			scanForDevices()
		}

		// Title
		txtTitle = findViewById(R.id.txtTitle)
		txtTitle.text = AppLocalizations.get("SelectPrinter")

		// On failure the method returns before mBluetoothAdapter is set, and onResume relies on
		// that null to skip all setup.
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            dialogManager.showErrorMessage(
	            AppLocalizations.get("AnErrorOccuredPleaseCheckBluetoothAndTryAgain"),
	            object : Dialog_Manager.MessageCompletions {
                override fun didCompletedPositive() {
                    finish()
                }
                override fun didCompletedNegative() = Unit
            })
            return
        }

		//get bluetooth adapter
		mBluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
		// Reached when the system reports no Bluetooth adapter; the same error dialog closes the
		// screen on confirm.
		if (mBluetoothAdapter == null){
            dialogManager.showErrorMessage(
	            AppLocalizations.get("AnErrorOccuredPleaseCheckBluetoothAndTryAgain"),
	            object : Dialog_Manager.MessageCompletions {
                override fun didCompletedPositive() {
                    finish()
                }
                override fun didCompletedNegative() = Unit
            })
            return
        }

		//get string to print from intent
		stringToPrint = intent.getStringExtra(kStringToPrint)

		//prepare UI
		prepareUI()

		//prepare RecyclerView
		prepareRecyclerView()
	}

	override fun onResume() {
		super.onResume()

		//bluetooth is unavailable, the screen was not prepared
		if (mBluetoothAdapter == null) {
			return
		}

		//get last connected device
		val lastUsedPrinterData = getLastUsedPrinterData()

		// With no saved printer, discovery starts only once Bluetooth is on and permission is
		// granted; otherwise it waits for a later onResume.
		if (lastUsedPrinterData == null) {
			if (!mBluetoothAdapter!!.isEnabled) {
				val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
				// The answer arrives in onActivityResult; if Bluetooth was enabled, returning here
				// resumes the activity and this method runs again.
				startActivityForResult(enableBtIntent, kEnableBluetoothRequest)
			} else {
				//check permission
				if (checkPermissions()) {
					//scan for devices
					scanForDevices()
				}
			}
		} else {
			//add selected last connected device to list
			adapterDataSet.clear()
			// The saved printer is shown alone and preselected, so no scan runs; the rescan button
			// replaces it with a fresh discovery.
			adapterDataSet.add(lastUsedPrinterData)
			recyclerViewSelectionAdapter.selectedRowData = lastUsedPrinterData
			recyclerViewSelectionAdapter.notifyDataSetChanged()
		}
	}
	//endregion

	//region Permission Management
	//region Permission Req & Handle
	private fun checkPermissions() : Boolean {

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Returns false so the caller does not scan yet; a denial is handled in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), kRequestPermissionLocation)
			return false
		}

		return true
	}

	override fun onRequestPermissionsResult(requestCode : Int, permissions : Array<out String>, grantResults : IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		// An empty result means the request was interrupted, and it is treated like a denial by
		// closing the screen.
		if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			finish()
		}
	}
	//endregion

	//region Enable bluetooth
	override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
		// Only a cancelled enable-Bluetooth request closes the screen; every other result goes to
		// the base class.
		if (requestCode == kEnableBluetoothRequest && resultCode == Activity.RESULT_CANCELED) {
			finish()
		} else {
			super.onActivityResult(requestCode, resultCode, data)
		}
	}
	//endregion
	//endregion

	//region Gateaways
	override fun clickBack(view : View) {
		finish()
	}
	//endregion

	//region UI Managament
	private fun prepareUI() {
		//recycler
		recyclerView = findViewById(R.id.recyclerView)

		//Button
		printButton  = findViewById(R.id.saveButton)
		printButton.text = AppLocalizations.get("Print")
		printButton.setAllCaps(false)

		printButton.setOnClickListener {
			//get selected data
			val selectedData = recyclerViewSelectionAdapter.selectedRowData
			// A null selection, or a row of another Section type, fails this check and shows the
			// error instead.
			if (selectedData is PrinterNameAndAddress) {
				//send print order
				sendStringToPrinter(selectedData.address, selectedData.name, stringToPrint)
			} else {
				//no printer is selected, show error message
				dialogManager.showErrorMessage(AppLocalizations.get("SelectPrinter"))
			}
		}
	}

	private fun prepareRecyclerView() {
		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerViewSelectionAdapter = RecyclerViewSelectionAdapter(adapterDataSet, null)
		recyclerView.adapter = recyclerViewSelectionAdapter
		recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
	}
	//endregion

	//region Bluetooth Management
	private fun scanForDevices() {
		// A second tap while discovery runs is ignored.
		if (mScanning) {
			return
		}

		//clear current devices
		adapterDataSet.clear()
		// Notifying right after the clear empties the visible list before new printers arrive.
		recyclerViewSelectionAdapter.notifyDataSetChanged()

		try {
			// Set before discovery starts so the spinner shows; the discovery callbacks or the
			// catch below reset it.
			mScanning = true

			//start discovering
			BluetoothDiscoverer.findPrinters(applicationContext, object : DiscoveryHandler {

				// the discovery reports on its own thread; the list and its adapter change on the UI thread
				override fun foundPrinter(discoveredPrinter : DiscoveredPrinter) = this@ZEBRAPrinterSelectionActivity.runOnUiThread {
					// Uses the Bluetooth friendly name when present, otherwise the address is used
					// as the row title.
					val friendlyName : String = (discoveredPrinter as? DiscoveredPrinterBluetooth)?.friendlyName ?: discoveredPrinter.address
					var isAdded = false

					//find if it is added before
					if (adapterDataSet.isNotEmpty()) {
						adapterDataSet.forEach {
							val data = it as? PrinterNameAndAddress
							if (data != null) {
								// Matching is by title only, so a printer reported again under the
								// same name adds no second row.
								if (data.title == friendlyName) {
									isAdded = true
								}
							}
						}
					}

					//if not added, add it
					if (!isAdded) {
						adapterDataSet.add(PrinterNameAndAddress(friendlyName, discoveredPrinter.address))
						recyclerViewSelectionAdapter.notifyDataSetChanged()
					}
				}

				// Resetting mScanning on the UI thread makes its setter stop the spinner there.
				override fun discoveryFinished() {
					this@ZEBRAPrinterSelectionActivity.runOnUiThread {
						mScanning = false
						recyclerViewSelectionAdapter.notifyDataSetChanged()
					}
				}

				override fun discoveryError(message : String) {
					this@ZEBRAPrinterSelectionActivity.runOnUiThread {
						mScanning = false
						this@ZEBRAPrinterSelectionActivity.dialogManager.showErrorMessage(AppLocalizations.get("AnErrorOccuredPleaseCheckBluetoothAndTryAgain"))
					}
				}

			})
		} catch (e : ConnectionException) {
			// Covers a failure raised while starting discovery, before any callback can reset the
			// flag.
			mScanning = false
			dialogManager.showErrorMessage(e.localizedMessage)
		}
	}

	private fun sendStringToPrinter(address: String, name: String, printString : String) {
		// Printing runs off the UI thread; the task receives this activity along with the address,
		// text and name.
		Thread(
			SendStringToPrinterTask(
				this, address, printString, name
			)
		).start()
	}
	//endregion

	//region Animaton Management
	private fun startScanningAnimation() {
		// Pivots at the icon's centre (0.5 of its own width and height) and makes one full turn
		// every 900 ms, repeating until clearAnimation.
		val animation = RotateAnimation(
			0f, 360f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f
		)
		animation.duration = 900
		animation.repeatCount = Animation.INFINITE
		reScanButton?.startAnimation(animation)
	}

	private fun stopScanningAnimation() {
		reScanButton?.clearAnimation()
	}
	//endregion

	//region Last Connected Device Saving&Getting
	internal fun setLastUsedPrinter(address: String, name: String) {
		// Writes the same two keys that getLastUsedPrinterData reads on the next onResume.
		EdafApplication.getSettingProvider().putString("_kLastConnectedPrinterBTName", name)
		EdafApplication.getSettingProvider().putString("_kLastConnectedPrinterBTAddress", address)
	}

	private fun getLastUsedPrinterData(): PrinterNameAndAddress? {
		val name = EdafApplication.getSettingProvider().getString("_kLastConnectedPrinterBTName")
		val address = EdafApplication.getSettingProvider().getString("_kLastConnectedPrinterBTAddress")

		// Both values must be non-empty; if either is missing, null is returned and onResume falls
		// back to scanning.
		if (!name.isNullOrEmpty() && !address.isNullOrEmpty()) {
			return PrinterNameAndAddress(name, address)
		} else {
			return null
		}
	}
	//endregion
}
