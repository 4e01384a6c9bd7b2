package com.aldatix.managers;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.shared.views.TextEntryView;

/**
 * The one dialog of an activity: messages, errors, progress and custom views (showing one hides the previous).
 */
public class Dialog_Manager {

    public interface MessageCompletions {
        void didCompletedPositive();

        void didCompletedNegative();
    }

    private final Activity activity;
    private Dialog dialog;
    public Button btnOk;

    public Dialog_Manager(Activity activity) {
        this.activity = activity;
    }

    public static void showToast(String message) {
        EdafApplication application = EdafApplication.getInstance();
        if (application.getApplicationToast() != null) {
            application.getApplicationToast().cancel();
        }
        application.setApplicationToast(Toast.makeText(application, message, Toast.LENGTH_LONG));
        application.getApplicationToast().show();
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show(View content) {
        hide();
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void showMessage(String title, String message) {
        showMessageBox(title, message, null);
    }

    public void showErrorMessage(String message) {
        showErrorMessage(message, null);
    }

    public void showErrorMessage(String message, MessageCompletions completions) {
        showMessageBox(AppLocalizations.get("Error"), message == null || message.isEmpty() ? AppLocalizations.get("GeneralError") : message, completions);
    }

    private void showMessageBox(String title, String message, MessageCompletions completions) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialogbox_message, null);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(title);
        ((TextView) view.findViewById(R.id.txtMessage)).setText(message);
        btnOk = view.findViewById(R.id.btnOk);
        btnOk.setText(AppLocalizations.get("OK"));
        btnOk.setOnClickListener(v -> {
            hide();
            if (completions != null) {
                completions.didCompletedPositive();
            }
        });
        show(view);
        if (dialog != null && completions != null) {
            dialog.setOnCancelListener(d -> completions.didCompletedNegative());
        }
    }

    public void showProgress() {
        showProgress("");
    }

    /**
     * @param message a translation key (or text) shown under the spinner; empty for none
     */
    public void showProgress(String message) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialogbox_message, null);
        view.findViewById(R.id.txtTitle).setVisibility(View.GONE);
        view.findViewById(R.id.btnOk).setVisibility(View.GONE);
        view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        txtMessage.setText(AppLocalizations.get(message));
        txtMessage.setVisibility(txtMessage.length() == 0 ? View.GONE : View.VISIBLE);
        show(view);
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }

    public void showSalesLineNote(String note, String positiveButtonTitle, TextEntryView.INegativeButton negativeButton, TextEntryView.IPositiveButton positiveButton) {
        TextEntryView view = new TextEntryView(activity);
        view.editText.setText(note);
        view.positiveButton.setText(positiveButtonTitle != null ? positiveButtonTitle : AppLocalizations.get("Save"));
        view.negativeButton.setText(AppLocalizations.get("Cancel"));
        view.positiveButton.setOnClickListener(v -> {
            hide();
            if (positiveButton != null) {
                positiveButton.onClickPositiveButton(view.positiveButton, String.valueOf(view.editText.getText()).trim());
            }
        });
        view.negativeButton.setOnClickListener(v -> {
            hide();
            if (negativeButton != null) {
                negativeButton.onClickNegativeButton(view.negativeButton);
            }
        });
        show(view);
    }
}
