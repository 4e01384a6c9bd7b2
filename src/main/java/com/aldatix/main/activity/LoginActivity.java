package com.aldatix.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.aldatix.EdafApplication;
import com.aldatix.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.models.BaseResponse;
import com.aldatix.models.ListData;
import com.aldatix.models.User;
import com.aldatix.shared.utils.RealmConfigurations;
import com.aldatix.shared.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    EditText etUsername;
    EditText etPassword;
    Spinner spLanguage;
    Spinner spBranch;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.getUser() != null && !Utils.getFromGlobals("accessToken", "").isEmpty()
                && !Utils.getFromGlobals("realmUserId", "").isEmpty()) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        spLanguage = findViewById(R.id.spLanguage);
        spBranch = findViewById(R.id.spBranch);
        btnLogin = findViewById(R.id.btnLogin);

        spLanguage.setAdapter(namesAdapter(Utils.languagesArray));
        spBranch.setAdapter(namesAdapter(Utils.branchaesArray));
        for (int i = 0; i < Utils.languagesArray.size(); i++) {
            if (Utils.languagesArray.get(i).code.equals(EdafApplication.getSelectedLanguage())) {
                spLanguage.setSelection(i);
            }
        }
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // show the login in the chosen language
                EdafApplication.setSelectedLanguage(Utils.languagesArray.get(position).code);
                AppLocalizations.getInstance().fillTranslationMapWithDefaults();
                translateTexts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        translateTexts();
        btnLogin.setOnClickListener(v -> login());
    }

    private ArrayAdapter<String> namesAdapter(List<ListData> data) {
        List<String> names = new ArrayList<>();
        for (ListData listData : data) {
            names.add(listData.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void translateTexts() {
        etUsername.setHint(AppLocalizations.get("Username"));
        etPassword.setHint(AppLocalizations.get("Password"));
        btnLogin.setText(AppLocalizations.get("Login"));
    }

    private void login() {
        String userName = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (userName.isEmpty()) {
            dialogManager.showErrorMessage(AppLocalizations.get("UserNameCannotBeEmpty"));
            return;
        }
        if (password.isEmpty()) {
            dialogManager.showErrorMessage(AppLocalizations.get("PasswordCannotBeEmpty"));
            return;
        }
        String languageCode = Utils.languagesArray.isEmpty() ? "" : Utils.languagesArray.get(spLanguage.getSelectedItemPosition()).code;
        String branchCode = Utils.branchaesArray.isEmpty() ? "" : Utils.branchaesArray.get(spBranch.getSelectedItemPosition()).code;

        JSONObject body = new JSONObject();
        try {
            body.put("userName", userName);
            body.put("password", password);
            body.put("language", languageCode);
            body.put("appCode", branchCode);
        } catch (Exception e) {
            return;
        }

        dialogManager.showProgress("");
        ConnectionManager.post("login", body, response -> {
            dialogManager.hide();
            if (!checkResponse(response)) {
                return;
            }
            try {
                JSONObject responseBody = response.getJSONObject("responseBody");
                saveSession(responseBody, languageCode, branchCode);
            } catch (Exception e) {
                e.printStackTrace();
                dialogManager.showErrorMessage(Utils.GENERAL_ERROR_MESSAGE);
                return;
            }
            startSyncheck(Utils.START_SYNC_AFTER_LOGIN_RESULT);
        }, error -> {
            dialogManager.hide();
            dialogManager.showErrorMessage(BaseResponse.parseFrom(error).getUserMessage());
        });
    }

    private void saveSession(JSONObject responseBody, String languageCode, String branchCode) throws Exception {
        User user = Utils.parseAndSetUserFromJson(responseBody.getJSONObject("user").toString());
        Utils.saveToGlobals("appSetting", responseBody.getJSONObject("appSetting").toString());
        Utils.setAppSetting(null); // read again from the stored json
        Utils.saveToGlobals("accessToken", responseBody.getString("accessToken"));
        Utils.saveToGlobals("realmUserId", user.id);
        RealmConfigurations.configRealm(user.id);
        Utils.setAppCode(branchCode);
        EdafApplication.setSelectedLanguage(languageCode);
        Utils.setFolderPath(getFilesDir().getAbsolutePath() + "/");
    }

    /**
     * Forgets the signed-in user (logout, or a first sync that failed).
     */
    public static void clearSession() {
        for (String key : new String[]{"user", "appSetting", "accessToken", "realmUserId", "_AppCode", "_FolderPath"}) {
            Utils.saveToGlobals(key, "");
        }
        Utils.setCustomerIdToSP(null);
        Utils.user = null;
        Utils.setAppSetting(null);
        BasketManager.invalidateCurrentHeader();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utils.START_SYNC_AFTER_LOGIN_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                openMain();
            } else {
                clearSession();
            }
        }
    }
}
