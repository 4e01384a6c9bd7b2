// Stand-in for com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration of the CipherLab barcode reader SDK
// (not available here).
package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.KeyboardEmulationType;

public class ReaderOutputConfiguration {
    public KeyboardEmulationType enableKeyboardEmulation;
}
