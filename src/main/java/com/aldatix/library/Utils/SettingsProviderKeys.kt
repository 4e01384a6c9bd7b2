/*
 * Holds the preference file name prefix and the key strings used with SettingsProvider.
 */
package com.aldatix.library.Utils

object SettingsProviderKeys {
    const val SETTINGS_KEY_PREFIX = "el_"
    const val kLastConnectedPrinterBTAddress = "_kLastConnectedPrinterBTAddress"
    const val kBarcodeScannerFlashStatus = "_kBarcodeScannerFlashStatus"
    const val kLastConnectedPrinterBTName = "_kLastConnectedPrinterBTName"
}
