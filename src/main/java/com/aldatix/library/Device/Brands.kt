/*
 * Holds the device brand names as compile-time string constants.
 */
package com.aldatix.library.Device

object Brands {
    const val CipherLab = "CipherLab"
    const val Honeywell = "Honeywell"
    const val Others: String = "Others"
    const val Intermec = "Intermec"
}
