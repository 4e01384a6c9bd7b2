/*
 * Application-wide bootstrap and shared accessors: onCreate stores the singleton, then sets up
 * crash reporting (release builds only), the libraries, Realm, the upload namespace, fonts and the
 * language and branch lists parsed from JSON string resources. Static helpers read preferences
 * through a SettingsProvider over the "myShared" store, so they work only after onCreate has set
 * mInstance. getRealmInstance swaps the stock default Realm for a per-user one chosen by the
 * stored "realmUserId", and returns null while no user is stored.
 */
package com.aldatix;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDex;

import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.aldatix.library.EdafLibrary;
import com.aldatix.library.Utils.SettingsProvider;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.ImageManager;
import com.aldatix.models.ListData;
import com.aldatix.shared.utils.Dataholder;
import com.aldatix.shared.utils.RealmConfigurations;
import com.aldatix.shared.utils.Utils;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.Nonnull;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class EdafApplication extends Application {

    public static final String TAG = "MyApplication";

    /**
     * Set in onCreate and null before it, so getInstance and every settings helper depend on
     * onCreate having run.
     */
    public static EdafApplication mInstance;


    //CROSS APP TOAST
    private Toast applicationToast = null;

    public Toast getApplicationToast() {
        return applicationToast;
    }

    public void setApplicationToast(Toast applicationToast) {
        this.applicationToast = applicationToast;
    }

    /**
     * @return settings provider
     */
    public static SettingsProvider getSettingProvider() {
        // A new provider is built on every call rather than cached.
        return new SettingsProvider(getInstance(), "", "myShared");
    }


    /**
     * @return DBRealm Object based on selected user
     */
    public static Realm getRealmInstance() {
        Realm _realm;
        try {
            _realm = Realm.getDefaultInstance();
            // A file named "default.realm" means no per-user configuration has been applied yet,
            // so that stock database is closed and deleted before switching.
            if (_realm.getConfiguration().getRealmFileName().contentEquals("default" + ".realm")) {
                try {
                    _realm.close();
                    Realm.deleteRealm(_realm.getConfiguration());

                } catch (Exception ex) {
                }
                // The id stored under "realmUserId" picks which per-user configuration becomes the
                // default.
                String lastSelectedUserId = getSettingProvider().getString("realmUserId", "");
                if (lastSelectedUserId.isEmpty()) {
                    //No user seleted;
                    return null;
                }
                // Changes the default configuration, so the following getDefaultInstance opens
                // that user's database.
                RealmConfigurations.configRealm(lastSelectedUserId);
                _realm = Realm.getDefaultInstance();

            }
        } catch (Throwable throwable) {
            // Any failure opening the default Realm falls back to the same per-user path, again
            // returning null when no user is stored.
            String lastSelectedUserId = getSettingProvider().getString("realmUserId", "");
            if (lastSelectedUserId.isEmpty()) {
                //No user seleted;
                return null;
            }
            RealmConfigurations.configRealm(lastSelectedUserId);
            _realm = Realm.getDefaultInstance();
        }


        return _realm;
    }

    public static void setSelectedLanguage(String selectedLanguage) {
        getSettingProvider().putString("selectedLanguage", selectedLanguage);
    }

    /**
     * @return String twoLetter language
     */
    public static String getSelectedLanguage() {
        return getSettingProvider().getString("selectedLanguage", "");
    }


    /**
     * @return Locale based on selected language object of current user.
     * aka (To get strings based on selected langauge)
     */
    @Nonnull
    public static synchronized Locale getCurrentLocale() {
        // Falls back to German ("de") when no language is stored; the value is lowercased, so a
        // stored "EN" gives the locale "en".
        return new Locale(getSettingProvider().getString("selectedLanguage", "de").toLowerCase());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the settings and Realm helpers reach the context through
        // getInstance.
        mInstance = this;
        // the fragments were written for the older order: the outgoing view is destroyed before the incoming is created
        FragmentManager.enableNewStateManager(false);

        if (!Utils.isDebug()) {
            Fabric.with(this, new Crashlytics());
        }

        EdafLibrary.initialize(this);
        // Realm must be initialised before any getRealmInstance call, including those made by
        // activities.
        Realm.init(this);
        ImageManager.checkAndInvalidateCache(this, false, null);
        UploadService.NAMESPACE = "com.aldatix.customer.NARMARKET";
        Dataholder.getInstance();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OxygenRegular.ttf")
                .setFontAttrId(R.attr.fontPath).build());
        // Fill languages array
        String[] languagesArrays = getResources().getStringArray(R.array.languages);
        String[] branchesArrays = getResources().getStringArray(R.array.branches);
        // Both lists live in static fields of Utils for use across screens.
        Utils.languagesArray = convertStringArrayToListArray(languagesArrays);
        Utils.branchaesArray = convertStringArrayToListArray(branchesArrays);


        VolleyLog.DEBUG = false;
        // Loads the built-in translations as a baseline; activities can later refill them from
        // Realm.
        AppLocalizations.getInstance().fillTranslationMapWithDefaults();
        // Fill translation Map based on default currentLocale
    }

    /**
     * Parses each string as a JSON object with "name" and "code"; for example
     * {"name":"English","code":"en"} gives a ListData with name "English" and code "en". Entries
     * that are not valid JSON or lack a key are logged and skipped, so the result can be shorter
     * than the input.
     */
    ArrayList<ListData> convertStringArrayToListArray(String[] strings) {
        ArrayList<ListData> data = new ArrayList<>();
        for (String string : strings) {
            ListData dt = new ListData();
            try {
                JSONObject jsonObject = new JSONObject(string);
                dt.name = jsonObject.getString("name");
                dt.code = jsonObject.getString("code");
                data.add(dt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * @return instance of current object
     */
    public static synchronized EdafApplication getInstance() {
        return mInstance;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate loads classes from them.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        // A failure while closing the default Realm is logged rather than stopping termination.
        try {
            Realm.getDefaultInstance().close();

        } catch (Throwable throwable) {
            Log.d("Application", "onTerminate: ", throwable);
        }
        Realm.getDefaultInstance().close();
        super.onTerminate();
    }

}
