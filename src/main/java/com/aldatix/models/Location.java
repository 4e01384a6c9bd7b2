package com.aldatix.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_aldatix_models_LocationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends RealmObject implements com_aldatix_models_LocationRealmProxyInterface {

    public String date;
    public Double lat;
    public Double lon;

    public Location() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }


    public static JSONObject getJson(Realm realm) throws JSONException {
        JSONObject bodyLoc = new JSONObject();
        JSONArray loc = new JSONArray();

        RealmResults<Location> list = realm.where(Location.class).findAll();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("lat", list.get(i).realmGet$lat());
                obj.put("lon", list.get(i).realmGet$lon());
                obj.put("dt", list.get(i).realmGet$date());
                loc.put(obj);
            }
        } else {
            throw new NullPointerException();
        }

        bodyLoc.put("logs", loc);

        return bodyLoc;
    }

    @Override
    public String realmGet$date() {
        return date;
    }

    @Override
    public Double realmGet$lat() {
        return lat;
    }

    @Override
    public Double realmGet$lon() {
        return lon;
    }

    @Override
    public void realmSet$date(String date) {
        this.date = date;
    }

    @Override
    public void realmSet$lat(Double lat) {
        this.lat = lat;
    }

    @Override
    public void realmSet$lon(Double lon) {
        this.lon = lon;
    }
}
