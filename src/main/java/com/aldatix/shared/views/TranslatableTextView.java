package com.aldatix.shared.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldatix.managers.AppLocalizations;

/**
 * TextView whose text is the translation of its tag (a translation key), set when inflated and on request.
 */
public class TranslatableTextView extends AppCompatTextView {

    public TranslatableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTranslationFromTag();
    }

    public void setTranslationFromTag() {
        if (getTag() != null && !isInEditMode()) {
            setText(AppLocalizations.get(String.valueOf(getTag())));
        }
    }
}
