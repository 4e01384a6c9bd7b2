/*
 * Text field that takes its hint and text from translation tags, given as XML attributes or
 * through the setters, and that can catch barcode scans. While catching key events is on, it
 * intercepts digit and Enter keys from any device whose id is not -1. Digits are buffered in
 * barCode on key release. Each Enter release hands the buffer to the listener and to
 * Barcode.showItemFromBarcode, then clears it. Becoming visible in a window focuses the field,
 * selects its text and asks for the soft keyboard; becoming hidden dismisses the keyboard.
 */
package com.aldatix.shared.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.aldatix.R;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.shared.utils.Barcode;
import com.aldatix.shared.utils.KeyboardUtil;

/**
 * EDAF EditText
 */
public class EdafEditText extends AppCompatEditText {
    /**
     * Defaults to true; when false every key event goes straight to the standard handling and no
     * barcode is collected.
     */
    private boolean mCatchKeyEvents = true;

    private String mHintTranslationTag;
    private String mTextTranslationTag;

    public interface Listener {
        void onBarcodeScannerEvent(String barcode);
    }

    private Listener listener;
    /**
     * Digits collected since the last Enter release; kept across events so that a scan arriving as
     * separate key presses builds one string.
     */
    String barCode = "";

    public EdafEditText(Context context) {

        super(context);
        init(null);
    }

    public EdafEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EdafEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // With attrs null, as from the one-argument constructor, the default values passed below
        // apply.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.EdafEditText);

        // Indices into R.styleable.EdafEditText
        mCatchKeyEvents = attributes.getBoolean(R.styleable.EdafEditText_catchKeyEvents, true);

        setHintTranslationTag(attributes.getString(R.styleable.EdafEditText_hintTranslationTag));

        setTextTranslationTag(attributes.getString(R.styleable.EdafEditText_textTranslationTag));

        attributes.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == VISIBLE) {
            // show() calls requestFocus and then selectAll, so the first typed key replaces the
            // whole content.
            show();
        } else {
            hide();
        }
    }

    public void show() {
        requestFocus();
        selectAll();

        if (!isInEditMode()) {
            KeyboardUtil.showDelayedKeyboard(getContext(), this);
        }
    }

    public void hide() {
        if (!isInEditMode()) {
            KeyboardUtil.hideKeyboard(getContext(), this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!mCatchKeyEvents) {
            return super.dispatchKeyEvent(event);
        }

        //Barcode
        if (!String.valueOf(event.getDeviceId()).equalsIgnoreCase("-1") && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9))) {
            // Both down and up events of these keys are consumed by the return below, so neither
            // digits nor Enter from such a device reach the text, but only releases change
            // barCode. Example: releases of 4, 2 and Enter deliver "42" and reset barCode to
            // empty; an Enter with no digits before it delivers an empty string.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (this.listener != null) {
                        this.listener.onBarcodeScannerEvent(barCode);
                    }
                    // Runs whether or not a listener is set, so a listener adds to this lookup
                    // rather than replacing it.
                    Barcode.showItemFromBarcode(getContext(), barCode);
                    barCode = "";
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // For KEYCODE_0 to KEYCODE_9 the Unicode character is the matching digit, '0' to
                // '9'.
                barCode = barCode + (char) event.getUnicodeChar();
            }
            return true;
        }
        // Events from device id -1, and any key other than digits and Enter, fall through to
        // normal editing.
        return super.dispatchKeyEvent(event);
    }

    public boolean shouldCatchKeyEvents() {
        return mCatchKeyEvents;
    }

    public void setShouldCatchKeyEvents(boolean value) {
        mCatchKeyEvents = value;
    }

    public Listener getListener() {
        return this.listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getHintTranslationTag() {
        return mHintTranslationTag;
    }

    public void setHintTranslationTag(String translationTag) {
        mHintTranslationTag = translationTag;

        if (translationTag != null) {
            // A null tag stores null but leaves the current hint unchanged.
            setHint(AppLocalizations.get(translationTag));
        }
    }

    public String getTextTranslationTag() {
        return mTextTranslationTag;
    }

    public void setTextTranslationTag(String translationTag) {
        mTextTranslationTag = translationTag;

        if (translationTag != null) {
            // Replaces any text already in the field with the localised string.
            setText(AppLocalizations.get(translationTag));
        }
    }
}
