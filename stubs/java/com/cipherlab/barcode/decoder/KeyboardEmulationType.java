// Stand-in for com.cipherlab.barcode.decoder.KeyboardEmulationType of the CipherLab barcode reader SDK (not available here).
package com.cipherlab.barcode.decoder;

public enum KeyboardEmulationType {
    KeyEvent
}
