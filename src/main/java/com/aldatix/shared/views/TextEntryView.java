package com.aldatix.shared.views;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.aldatix.R;
import com.google.android.material.button.MaterialButton;

/**
 * Text entry (a sales line note) with a negative and a positive button, shown by Dialog_Manager.showSalesLineNote.
 */
public class TextEntryView extends LinearLayout {

    public interface IPositiveButton {
        void onClickPositiveButton(MaterialButton button, String text);
    }

    public interface INegativeButton {
        void onClickNegativeButton(MaterialButton button);
    }

    public final EditText editText;
    public final MaterialButton negativeButton;
    public final MaterialButton positiveButton;

    public TextEntryView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setMinLines(3);
        editText.setGravity(Gravity.TOP | Gravity.START);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        negativeButton = new MaterialButton(context, null, R.attr.borderlessButtonStyle);
        positiveButton = new MaterialButton(context);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
