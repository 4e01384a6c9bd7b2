// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Field names and types of one class, and its rows as DynamicRealmObjects
public class RealmObjectSchema {
    private final Map<String, RealmFieldType> fields = new LinkedHashMap<>();
    private final List<DynamicRealmObject> objects = new ArrayList<>();

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.put(fieldName, RealmFieldType.of(fieldType));
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, RealmFieldType.LIST);
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmFieldType getFieldType(String fieldName) {
        return fields.get(fieldName);
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        for (DynamicRealmObject obj : objects) obj.values.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        fields.put(newFieldName, fields.remove(currentFieldName));
        for (DynamicRealmObject obj : objects) obj.values.put(newFieldName, obj.values.remove(currentFieldName));
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject obj : objects) function.apply(obj);
        return this;
    }
}
