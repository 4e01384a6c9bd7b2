/*
 * Shows a contact form with name, email, subject and message fields and sends it to the server. A
 * button tap runs sendToServer. That method validates the fields, builds a JSON body with the form
 * values plus language, app code and client type, and posts it to the "contact" endpoint through
 * ConnectionManager. On success the form is cleared and the server's "message" text is shown as a
 * toast. On failure the "Message" field of the error body is shown in an error dialog.
 */
package com.aldatix.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.Dialog_Manager;
import com.aldatix.shared.utils.KeyboardUtil;
import com.aldatix.shared.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity {

    AppCompatEditText nameEditText;
    AppCompatEditText emailEditText;
    AppCompatEditText subjectEditText;
    AppCompatEditText messageEditText;

    LinearLayout sendToServerButton;

    AppCompatTextView messageTextView;

    public static void start(Context context) {
        Intent intent = new Intent(context, ContactUsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        prepareUI();
    }

    private void prepareUI() {
        nameEditText = findViewById(R.id.nameEditText);
        emailEditText = findViewById(R.id.emailEditText);
        subjectEditText = findViewById(R.id.subjectEditText);
        messageEditText = findViewById(R.id.messageEditText);
        sendToServerButton = findViewById(R.id.sendToServerButton);
        messageTextView = findViewById(R.id.messageTextView);


        // The hints and label come from AppLocalizations, so they follow the app's selected
        // language rather than static layout strings.
        nameEditText.setHint(AppLocalizations.get("Name"));
        emailEditText.setHint(AppLocalizations.get("EmailAddress"));
        subjectEditText.setHint(AppLocalizations.get("Subject"));
        messageTextView.setText(AppLocalizations.get("Message"));

        sendToServerButton.setOnClickListener((v)->{
            sendToServer();
        });

    }

    private void sendToServer() {
        KeyboardUtil.hideKeyboard(this, nameEditText);
        // The first failing rule stops the send, so the user sees one error at a time.
        String errorMessage = validateData();
        if (errorMessage != null) {
            dialogManager.showErrorMessage(errorMessage);
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", nameEditText.getText().toString());
            jsonObject.put("subject", subjectEditText.getText().toString());
            jsonObject.put("message", messageEditText.getText().toString());
            jsonObject.put("email", emailEditText.getText().toString());
            jsonObject.put("language", EdafApplication.getSelectedLanguage());
            jsonObject.put("appCode", Utils.getAppCode());
            jsonObject.put("clientType", "Android");

        } catch (Exception e) {
            return;
        }

        ConnectionManager.post("contact", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                dialogManager.hide();
                // All four fields are cleared only on success, so a failed send keeps the user's
                // text for another try.
                nameEditText.setText("");
                subjectEditText.setText("");
                messageEditText.setText("");
                emailEditText.setText("");
                // show success and show text from server..
                String message = null;
                try {
                    // If the response has no "message" key, the exception is printed and message
                    // stays null before it is passed to the toast.
                    message = object.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Dialog_Manager.showToast(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // no response body on timeouts and connection failures
                if (volleyError.networkResponse == null) {
                    dialogManager.hide();
                    return;
                }
                // The body bytes are decoded with the platform default charset.
                String responseBody = new String(volleyError.networkResponse.data);
                Log.d("TAG", "onErrorResponse: "+responseBody);
                String message = Utils.GENERAL_ERROR_MESSAGE;
                try {
                    JsonObject json = new Gson().fromJson(responseBody, JsonObject.class);
                    // The error body uses a capitalised "Message" key, unlike the lowercase
                    // "message" read on success.
                    message = json.get("Message").getAsString();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                dialogManager.hide();
                dialogManager.showErrorMessage(message);
            }
        });
    }

    /**
     * Returns a localized error text for the first rule that fails, or null when all fields are
     * valid. The empty checks trim whitespace, so a name of "   " fails with NameCanNotBeEmpty.
     */
    private String validateData() {


        if(nameEditText.getText().toString().trim().length() <= 0) {
            return AppLocalizations.get("NameCanNotBeEmpty");
        }

        if(emailEditText.getText().toString().trim().length() <= 0) {
            return AppLocalizations.get("EmailAddressCanNotBeEmpty");
        }

        if(subjectEditText.getText().toString().trim().length() <= 0) {
            return AppLocalizations.get("SubjectCanNotBeEmpty");
        }

        if(messageEditText.getText().toString().trim().length() <= 0) {
            return AppLocalizations.get("MessageCanNotBeEmpty");
        }

        if (!Patterns.EMAIL_ADDRESS
                .matcher(emailEditText.getText().toString())
                .matches()) {
            return AppLocalizations.get("EmailAddressIsInWrongFormat");
        }

        return  null;
    }

    @Override
    public void clickBack(View view) {
        finish();
    }

}
