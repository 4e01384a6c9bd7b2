/*
 * Holds a signed-in user's account data plus a set of display preferences. The preference getters
 * and setters do not use the matching fields. They read and write "true" or "false" strings in the
 * app's global store through Utils, under fixed key names that each getter and setter pair must
 * share.
 */
package com.aldatix.models;

import com.aldatix.shared.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class User {
    public String id;
    public String username;
    public String code;
    public String name;
    public String email;
    public String password;
    public int type;

    public boolean isMultiUserAccount;
    public boolean showBalance;
    public boolean rememberUserNameAndPassword = true;
    public Boolean isPriceAllowed;
    public Boolean isActive;
    public Boolean isFirstLogin;
    public Boolean showQuantitPanel = true;


    public List<String> salesAreaCodes = new ArrayList<>();

    /**
     * isPriceAllowed must be non-null, since unboxing a null Boolean throws. When it is false, the
     * stored showPrice flag is never read.
     */
    public boolean getShowPrices() {
        return isPriceAllowed && getShowPrice();
    }


    /**
     * Any stored value other than "true", compared ignoring case, reads as false.
     */
    public boolean getShowBalance() {
        String showBalanceString = Utils.getFromGlobals("showBalance", "true");
        if(showBalanceString.equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }
    public void setShowPrice(boolean showPrice)
    {
        if(showPrice)
            Utils.saveToGlobals("showPrice", "true");
        else
            Utils.saveToGlobals("showPrice", "false");

    }
    public boolean getShowPrice() {
        String showPriceString = Utils.getFromGlobals("showPrice", "true");
        if(showPriceString.equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }
    /**
     * Uses the key "customerSearchPreResult", which is the same name that setShowCustomersAtSearch
     * writes under.
     */
    public boolean getShowCustomersAtSearch() {
        String showCustomersString = Utils.getFromGlobals("customerSearchPreResult", "true");
        return showCustomersString.equalsIgnoreCase("true");
    }

    public void setShowCustomersAtSearch(boolean value)
    {
        String str = value ? "true" : "false";
        Utils.saveToGlobals("customerSearchPreResult", str);
    }
    public void setAutoSwitchItemViews(boolean value)
    {
        String str = value ? "true" : "false";
        Utils.saveToGlobals("autoSwitchItemViews", str);
    }
    public boolean getAutoSwitchItemViews() {
        String autoSwitchString = Utils.getFromGlobals("autoSwitchItemViews", "true");
        return autoSwitchString.equalsIgnoreCase("true");
    }

    public void setAutoAddItemToBasket(boolean value)
    {
        String str = value ? "true" : "false";
        Utils.saveToGlobals("autoAddItemToBasket", str);
    }
    public boolean getAutoAddItemToBasket() {
        // The second argument here is "false", where the other getters in this class pass "true".
        String autoAddString = Utils.getFromGlobals("autoAddItemToBasket", "false");
        return autoAddString.equalsIgnoreCase("true");
    }


    /**
     * Writes only the global entry, so the showBalance field keeps whatever value it had.
     */
    public void setShowBalance(boolean showBalance)
    {
        if(showBalance)
            Utils.saveToGlobals("showBalance", "true");
        else
            Utils.saveToGlobals("showBalance", "false");

    }
    /**
     * Reads the global entry rather than the showQuantitPanel field, whose own initial value is
     * true.
     */
    public boolean getShowQuantitPanel() {
        String showQuantitPanelString = Utils.getFromGlobals("showQuantitPanel", "true");
        if(showQuantitPanelString.equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }
    public void setShowQuantitPanel(boolean shouldShowQuantitPanel)
    {
        if(shouldShowQuantitPanel)
            Utils.saveToGlobals("showQuantitPanel", "true");
        else
            Utils.saveToGlobals("showQuantitPanel", "false");

    }
}
