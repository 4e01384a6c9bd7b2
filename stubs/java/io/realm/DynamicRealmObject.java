// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

import java.util.HashMap;
import java.util.Map;

// A row seen through its field names (during a migration)
public class DynamicRealmObject {
    final Map<String, Object> values = new HashMap<>();

    public int getInt(String fieldName) {
        return ((Number) values.get(fieldName)).intValue();
    }

    public String getString(String fieldName) {
        return (String) values.get(fieldName);
    }

    public void setDouble(String fieldName, double value) {
        values.put(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        values.put(fieldName, value);
    }
}
