/*
 * Realm-stored address that also serves as a row in a selection list, giving a code-and-name
 * overline and an address, post code and city title.
 */
package com.aldatix.models;

import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Address extends RealmObject implements RecyclerViewSelectionAdapter.SectionData {
    public static final String PrimaryKey = "id";

    @PrimaryKey
    public int id;
    public String address;
    public String city;
    public String code;
    public String country;
    public String countryRegionCode;
    public String mail;
    public String name;
    public String phone;
    public String postCode;

    /**
     * Every text field starts as an empty string, so the formatted lines never print "null" for a
     * new, unfilled address.
     */
    public Address() {
        this.id = 0;
        this.address = "";
        this.city = "";
        this.code = "";
        this.country = "";
        this.countryRegionCode = "";
        this.mail = "";
        this.name = "";
        this.phone = "";
        this.postCode = "";
    }

    @Override
    public String getOverLine() {
        // Example: code "C1" and name "Main" give "C1 - Main".
        return String.format("%s - %s", code, name);
    }

    @Override
    public String getTitle() {
        return String.format("%s %s %s", address, postCode, city);
    }
}
