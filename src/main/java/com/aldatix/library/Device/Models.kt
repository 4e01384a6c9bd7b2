/*
 * Names the recognised scanner device models. Any code can read these values, but only this object
 * can set them.
 */
package com.aldatix.library.Device

object Models {
    var Others: String = "Others"
        private set
    var CN51: String = "CN51"
        private set
    var CT60: String = "CT60"
        private set
    var RK25: String = "RK25"
        private set
}
