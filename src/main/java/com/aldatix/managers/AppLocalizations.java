/*
 * Holds one process-wide map from text keys to display strings for the selected language and looks
 * strings up by key. The map is created and filled with built-in strings when getInstance first
 * builds the singleton. fillTranslationMapFromRealm then adds or overwrites entries from every
 * Translation row in a given Realm, choosing the column for the selected language. get, setFromTag
 * and fillTranslationMapFromRealm use the map statically, so getInstance must have run before any
 * of them, because until then translationMap is null. Lookups fall back to the key itself, so a
 * key without an entry shows as its own text rather than failing.
 */
package com.aldatix.managers;

import android.widget.Button;

import com.aldatix.EdafApplication;
import com.aldatix.models.Translation;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

public class AppLocalizations {

    /**
     * The single instance; its job is to run the constructor that builds translationMap, since
     * every lookup goes through static methods.
     */
    private static AppLocalizations mInstance= null;
    /**
     * Static so the static get and setFromTag can read it; one map is shared by every caller, and
     * its keys are case-sensitive tags such as "Login".
     */
    private static Map<String, String> translationMap = null;

    /**
     * Private so the map is created only through getInstance; each run of this constructor would
     * replace translationMap with a fresh map and drop any entries added from Realm before.
     */
    private AppLocalizations(){
        translationMap = new HashMap<>();

        fillTranslationMapWithDefaults();
    }

    /**
     * Checks for an instance first without locking and again inside the class lock, so two threads
     * arriving together on the first call build only one instance and fill the map once.
     */
    public static AppLocalizations getInstance(){
        if(mInstance == null)
        {
            synchronized(AppLocalizations.class) {
                if (mInstance == null) {
                    mInstance = new AppLocalizations();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns an empty string for a null tag, the mapped string when the key is present, and
     * otherwise the tag itself. For example, with "FRA" selected, get("OK") gives "Bien", while
     * get("SomeNewKey") gives "SomeNewKey". Because containsKey is checked rather than the value,
     * a key stored with a null value yields null, not the tag.
     */
    public static String get(String tag){

        if(tag == null) return "";

        return translationMap.containsKey(tag) ? translationMap.get(tag) : tag;
    }

    /**
     * Uses the button's tag as the key; String.valueOf turns a missing tag into the text "null",
     * which is then looked up like any other key, so such a button shows "null" unless that key
     * exists.
     */
    public static void setFromTag(Button button){
        button.setText(get(String.valueOf(button.getTag())));
    }

    /**
     * Puts the built-in strings for the language code from EdafApplication into the shared map.
     * Each of the five known cases puts the same keys, so any of them yields a full set. It never
     * clears the map, so calling it again after the language changes overwrites those keys while
     * any other entries, such as ones from Realm, stay.
     */
    public void fillTranslationMapWithDefaults(){

        // A switch on a String matches with equals, so the code must match exactly, including
        // case; "tr" would match no case and fall to default.
        switch (EdafApplication.getSelectedLanguage()){
            // Values under the "TR" code; any Realm row with the same key replaces them once
            // fillTranslationMapFromRealm runs after construction.
            case "TR":
                translationMap.put("EmailAddress", "Email adresi");
                translationMap.put("Password", "Sifre");
                translationMap.put("Username", "Kullanıcı Adı");
                translationMap.put("Login", "Giris");
                translationMap.put("ForgotPassword", "Sifremi unuttum?");
                translationMap.put("UserNameCannotBeEmpty", "Kullanici adi bos olamaz");
                translationMap.put("PasswordCannotBeEmpty", "Sifre bos olamaz");
                translationMap.put("RememberUserNameAndPass", "Kullanici adi ve sifremi hatirla");
                translationMap.put("NewPasswordsDoesNotMatch", "Yeni sifreler birbiriyle eslesmiyor.");
                translationMap.put("PasswordOld", "Sifre (Su anki)");
                translationMap.put("PasswordNew", "Sifre (Yeni)");
                translationMap.put("PasswordAgain", "Sifre (Tekrar)");
                translationMap.put("Cancel", "Vazgeç");
                translationMap.put("OK", "Tamam");
                translationMap.put("Error", "Hata");
                translationMap.put("GeneralError", "Bir hata olustu lütfen daha sonra tekrar deneyiniz");
                translationMap.put("GettingItems", "Ürün bilgileri aliniyor");
                translationMap.put("GettingCampaigns", "Kampanya bilgileri aliniyor");
                translationMap.put("NotConnectedToInternetError", "Internet baglantisi yok");
                translationMap.put("GettingItemCrossReferences", "Barkodlar aliniyor");
                translationMap.put("GettingOpenInvoices", "Açik hesap bilgileri aliniyor");
                translationMap.put("OrderSent", "Siparisiniz gönderildi");
                translationMap.put("GettingCategories", "Kategoriler aliniyor.");
                translationMap.put("CheckingForUpdates", "Güncellemeler kontrol ediliyor.");
                translationMap.put("GettingTranslations", "Çeviriler aliniyor.");
                translationMap.put("SessionEndedPleaseLogin", "Oturumunuz sona ermistir, lütfen tekrar giris yapiniz.");
                translationMap.put("Logout", "Çikis");
                translationMap.put("GettingInventory", "Stoklar Aliniyor");
                translationMap.put("Location", "Lokasyon");
                translationMap.put("GettingCustomers", "Müsteriler Aliniyor");
                translationMap.put("GettingItemDepositReferences", "Depositolar Aliniyor");
                translationMap.put("GettingLastPrices", "Son Fiyatlar Aliniyor");
                translationMap.put("ChangePasswordInfo", "Sifrenizin degistirilmesi gerekiyor. Lütfen yeni sifrenizi asagidaki iki alana girin.");
                
                translationMap.put("ShowCustomersListWhenSearch", "Müşteri Aramazken Listeyi Göster");
                translationMap.put("DescriptionCustomersListWhenSearch", "text");

                break;

            // Values under the "ENG" code; like every case here, they are only defaults that Realm
            // rows with matching keys overwrite.
            case "ENG":
                translationMap.put("EmailAddress", "Email Address");
                translationMap.put("Username", "User Name");
                translationMap.put("Password", "Password");
                translationMap.put("Login", "Login");
                translationMap.put("ForgotPassword", "Forgot your Password?");
                translationMap.put("UserNameCannotBeEmpty", "Username cannot be empty");
                translationMap.put("PasswordCannotBeEmpty", "Password cannot be empty");
                translationMap.put("RememberUserNameAndPass", "Remember Username and Pasword");
                translationMap.put("NewPasswordsDoesNotMatch", "New passwords does not match");
                translationMap.put("PasswordOld", "Password (Current)");
                translationMap.put("PasswordNew", "Password (New)");
                translationMap.put("PasswordAgain", "Password (Again)");
                translationMap.put("Cancel", "Cancel");
                translationMap.put("OK", "OK");
                translationMap.put("Error", "Error");
                translationMap.put("GeneralError", "An Error Occurred Please Try Again Later");
                translationMap.put("GettingItems", "Getting items");
                translationMap.put("GettingCampaigns", "Getting Campaigns");
                translationMap.put("NotConnectedToInternetError", "Not Connected to internet");
                translationMap.put("GettingItemCrossReferences", "Getting item Cross References");
                translationMap.put("GettingOpenInvoices", "Getting open Invoices");
                translationMap.put("OrderSent", "Your order has been sent");
                translationMap.put("GettingCategories", "Getting Categories");
                translationMap.put("CheckingForUpdates", "Checking For Updates");
                translationMap.put("GettingTranslations", "Getting Translations");
                translationMap.put("SessionEndedPleaseLogin", "Your session has expired, please login again");
                translationMap.put("Logout", "Logout");
                translationMap.put("GettingInventory", "Getting Inventory");
                translationMap.put("Location", "Location");
                translationMap.put("GettingCustomers", "Customers loading");
                translationMap.put("GettingItemDepositReferences", "Getting ItemDeposit References");
                translationMap.put("GettingLastPrices", "Getting Last Prices");
                translationMap.put("ChangePasswordInfo", "You password needs to be changed. Please enter your new password to two fields below.");

                translationMap.put("ShowCustomersListWhenSearch", "Show Customer List Before Type");
                translationMap.put("DescriptionCustomersListWhenSearch", "text");

                break;

            // Values under the "DEU" code; keys whose value equals the key itself display the same
            // as keys with no entry at all.
            case "DEU":
                translationMap.put("EmailAddress", "E-Mail-Adresse");
                translationMap.put("Username", "Benutzername");
                translationMap.put("Password", "Passwort");
                translationMap.put("Login", "Anmeldung");
                translationMap.put("ForgotPassword", "Passwort vergessen?");
                translationMap.put("UserNameCannotBeEmpty", "Bitte geben Sie Benutzername ein");
                translationMap.put("PasswordCannotBeEmpty", "Bitte geben Sie Password ein");
                translationMap.put("RememberUserNameAndPass", "Benutzername und Password speichern");
                translationMap.put("NewPasswordsDoesNotMatch", "Neue Passwörter müssen übereinstimmen");
                translationMap.put("PasswordOld", "Passwort (aktuell)");
                translationMap.put("PasswordNew", "Passwort (Neu)");
                translationMap.put("PasswordAgain", "Passwort (Wiederholen)");
                translationMap.put("Cancel", "Abbrechen");
                translationMap.put("OK", "OK");
                translationMap.put("Error", "Fehler");
                translationMap.put("GeneralError", "Ein Fehler ist \u00a0aufgetreten, bitte versuchen Sie es später noch mal");
                translationMap.put("GettingItems", "Artikelinformationen werden geladen");
                translationMap.put("GettingCampaigns", "Kampagnen werden geladen");
                translationMap.put("NotConnectedToInternetError", "Kein Internetverbindung");
                translationMap.put("GettingItemCrossReferences", "Barcodes werden geladen");
                translationMap.put("GettingOpenInvoices", "Offene Postendaten werden geladen");
                translationMap.put("OrderSent", "Ihr Auftrag wurder erfolgreich gesendet");
                translationMap.put("GettingCategories", "Kategorien werden geladen");
                translationMap.put("CheckingForUpdates", "Nach Updates suchen");
                translationMap.put("GettingTranslations", "Übersetzungen werden geladen");
                translationMap.put("SessionEndedPleaseLogin", "Ihre Sitzung ist abgelaufen, bitte melden Sie sich erneut an.");
                translationMap.put("Logout", "Abmelden");
                translationMap.put("GettingInventory", "Getting Inventory");
                translationMap.put("Location", "Ort.");
                translationMap.put("GettingCustomers", "Kundendaten werden geladen");
                translationMap.put("GettingItemDepositReferences", "Einzahlungen erhalten");
                translationMap.put("GettingLastPrices", "Getting Last Prices");
                translationMap.put("ChangePasswordInfo", "Ihr Passwort muss geändert werden. Bitte geben Sie Ihr neues Passwort in zwei Felder ein.");

                translationMap.put("ShowCustomersListWhenSearch", "ShowCustomersListWhenSearch");
                translationMap.put("DescriptionCustomersListWhenSearch", "DescriptionCustomersListWhenSearch");

                break;

            // Values under the "FRA" code; some of these strings are the same as the "ENG" ones,
            // so Realm rows are what replace them with other text.
            case "FRA":
                translationMap.put("EmailAddress", "Adresse eMail");
                translationMap.put("Username", "Nom d'utilisateur");
                translationMap.put("Password", "Mot de passe");
                translationMap.put("Login", "Login");
                translationMap.put("ForgotPassword", "Mot de passe oublié??");
                translationMap.put("UserNameCannotBeEmpty", "Username cannot be empty");
                translationMap.put("PasswordCannotBeEmpty", "Password cannot be empty");
                translationMap.put("RememberUserNameAndPass", "Se souvenir du nom d'utilisateur et du mot de passe");
                translationMap.put("NewPasswordsDoesNotMatch", "New passwords does not match");
                translationMap.put("PasswordOld", "Mot de passe (Courant)");
                translationMap.put("PasswordNew", "Mot de passe (Nouveau)");
                translationMap.put("PasswordAgain", "Mot de passe (Encore)");
                translationMap.put("Cancel", "Annuler");
                translationMap.put("OK", "Bien");
                translationMap.put("Error", "Erreur");
                translationMap.put("GeneralError", "An Error Occurred Please Try Again Later");
                translationMap.put("GettingItems", "Getting items");
                translationMap.put("GettingCampaigns", "Getting Campaigns");
                translationMap.put("NotConnectedToInternetError", "Not Connected to internet");
                translationMap.put("GettingItemCrossReferences", "Getting item Cross References");
                translationMap.put("GettingOpenInvoices", "Getting open Invoices");
                translationMap.put("OrderSent", "Your order has been sent");
                translationMap.put("GettingCategories", "Catégories de chargement");
                translationMap.put("CheckingForUpdates", "Vérification des mises à jour");
                translationMap.put("GettingTranslations", "Chargement des traductions");
                translationMap.put("SessionEndedPleaseLogin", "Votre session a expiré, connectez-vous à nouveau.");
                translationMap.put("Logout", "Déconnexion");
                translationMap.put("GettingInventory", "Getting Inventory");
                translationMap.put("Location", "Location");
                translationMap.put("GettingCustomers", "Customers loading");
                translationMap.put("GettingItemDepositReferences", "Obtenir des dépôts d objets");
                translationMap.put("GettingLastPrices", "Getting Last Prices");
                translationMap.put("ChangePasswordInfo", "Votre mot de passe doit être changé. Veuillez saisir votre nouveau mot de passe dans les deux champs ci-dessous.");

                translationMap.put("ShowCustomersListWhenSearch", "Visibilité de l'écran de sélection des clients");
                translationMap.put("DescriptionCustomersListWhenSearch", "text");

                break;

            // Values under the "I" code, the only single-letter code among the five handled here.
            case "I":

                translationMap.put("EmailAddress", "Indirizzo email");
                translationMap.put("Username", "Usuario");
                translationMap.put("Password", "Password");
                translationMap.put("Login", "Login");
                translationMap.put("ForgotPassword", "Password dimenticata?");
                translationMap.put("UserNameCannotBeEmpty", "Nome utente obbligatorio");
                translationMap.put("PasswordCannotBeEmpty", "Password obbligatoria");
                translationMap.put("RememberUserNameAndPass", "Ricorda nome utente e password");
                translationMap.put("NewPasswordsDoesNotMatch", "La nuova password non corrisponde");
                translationMap.put("PasswordOld", "Password corrente");
                translationMap.put("PasswordNew", "Nuova password");
                translationMap.put("PasswordAgain", "Conferma nuova password");
                translationMap.put("Cancel", "Cancella");
                translationMap.put("OK", "OK");
                translationMap.put("Error", "Errore");
                translationMap.put("GeneralError", "Si è verificato un errore, riprova più tardi");
                translationMap.put("GettingItems", "Ottenere i prodotti");
                translationMap.put("GettingCampaigns", "Ottenere campagne");
                translationMap.put("NotConnectedToInternetError", "Nessuna connessione ad internet");
                translationMap.put("GettingItemCrossReferences", "Ottenere informazioni sul prodotto");
                translationMap.put("GettingOpenInvoices", "Ottenere fatture aperte");
                translationMap.put("OrderSent", "Il tuo ordine è stato inviato");
                translationMap.put("GettingCategories", "Categorie di caricamento.");
                translationMap.put("CheckingForUpdates", "Verifica aggiornamenti.");
                translationMap.put("GettingTranslations", "Caricamento di traduzioni.");
                translationMap.put("SessionEndedPleaseLogin", "La tua sessione è scaduta, ti preghiamo di accedere nuovamente.");
                translationMap.put("Logout", "Esci");
                translationMap.put("GettingInventory", "Getting Inventory");
                translationMap.put("Location", "Posizione");
                translationMap.put("GettingCustomers", "I clienti di carico");
                translationMap.put("GettingItemDepositReferences", "Ottenere depositi di oggetti");
                translationMap.put("GettingLastPrices", "Getting Last Prices");
                translationMap.put("ChangePasswordInfo", "You password needs to be changed. Please enter your new password to two fields below.");
                translationMap.put("ShowCustomersListWhenSearch", "Visibilità della schermata di selezione clienti");
                translationMap.put("DescriptionCustomersListWhenSearch", "text");


                break;
            // An unknown code adds nothing, so every lookup returns its own key until Realm
            // entries exist for it.
            default:
                break;
        }


    }

    /**
     * Copies every Translation row into the map under its keyName, taking the column that matches
     * the selected language. Since put replaces values, Realm rows override built-in defaults:
     * with "DEU" selected, a row keyed "Logout" stores its deu value in place of the default
     * "Abmelden". A null realm returns at once and leaves the map as it was.
     */
    public static void fillTranslationMapFromRealm(Realm realm){

        if(realm == null) return;

        // findAll takes all rows without filtering; an empty table leaves the map unchanged, so
        // the built-in strings stay in use.
        for (Translation translation : realm.where(Translation.class).findAll()) {

            String value;

            // The language is read again for each row; under an unknown code the stored value is
            // the key name itself, so get returns the key, as it would for a missing entry.
            switch (EdafApplication.getSelectedLanguage()){
                case "I":
                    value = translation.realmGet$i();
                    break;
                case "TR":
                    value = translation.realmGet$tr();
                    break;
                case "ENG":
                    value = translation.realmGet$eng();
                    break;
                case "DEU":
                    value = translation.realmGet$deu();
                    break;
                case "FRA":
                    value = translation.realmGet$fra();
                    break;
                default:
                    value = translation.realmGet$keyName();
                    break;
            }

            // The chosen column value is stored as it is, so a row with no text for this language
            // stores null and get then returns null for that key.
            translationMap.put(translation.realmGet$keyName(), value);
        }
    }
}
