package com.aldatix;

import static org.junit.Assert.assertEquals;

import com.aldatix.managers.AppLocalizations;
import com.aldatix.models.ListData;
import com.aldatix.shared.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EdafApplicationTest {

    @Test
    public void startParsesLanguagesAndBranchesAndTranslatesBySelectedLanguage() {
        ArrayList<String> codes = new ArrayList<>();
        for (ListData language : Utils.languagesArray) codes.add(language.code);
        java.util.Collections.sort(codes);
        assertEquals("[DEU, ENG, FRA, I, TR]", codes.toString());
        assertEquals(1, Utils.branchaesArray.size());

        EdafApplication.setSelectedLanguage("DEU");
        AppLocalizations.getInstance().fillTranslationMapWithDefaults();
        assertEquals("Anmeldung", AppLocalizations.get("Login"));
        EdafApplication.setSelectedLanguage("TR");
        AppLocalizations.getInstance().fillTranslationMapWithDefaults();
        assertEquals("Giris", AppLocalizations.get("Login"));
    }
}
