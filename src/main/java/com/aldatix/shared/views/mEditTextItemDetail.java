package com.aldatix.shared.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The count field of the item card: the same field as EdafEditText (count field of the sales line card).
 */
public class mEditTextItemDetail extends EdafEditText {

    public mEditTextItemDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
