// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The database of one configuration: per model class, its managed instances by primary key (insertion order).
// Stored objects are the model instances themselves; the fields of a class are found by reflection (all instance
// fields up to RealmObject, less static, transient and @Ignore ones; @LinkingObjects fields hold computed backlinks).
final class RealmStore {
    private final String name;
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    long version;   // moves on every change seen here: RealmResults then run their query again
    long deletions; // moves on every delete: RealmLists then drop deleted objects
    // While in a transaction: the state at beginTransaction, restored by cancelTransaction
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedValues;
    private Map<RealmList<?>, List<Object>> savedLists;

    RealmStore(String name) {
        this.name = name;
    }

    static final class Meta {
        final Field primaryKey;
        final List<Field> fields = new ArrayList<>();
        final List<Field> backlinks = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();

        Meta(Class<?> c) {
            Field key = null;
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class))
                        continue;
                    f.setAccessible(true);
                    byName.put(f.getName(), f);
                    (f.isAnnotationPresent(LinkingObjects.class) ? backlinks : fields).add(f);
                    if (f.isAnnotationPresent(PrimaryKey.class))
                        key = f;
                }
            }
            primaryKey = key;
        }
    }

    private static final Map<Class<?>, Meta> metas = new ConcurrentHashMap<>();

    static Meta meta(Class<?> c) {
        return metas.computeIfAbsent(c, Meta::new);
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Value of a field or a dotted link path ("item.id") on an object; null when a link on the way is null
    static Object value(Object o, String path) {
        for (String name : path.split("\\.")) {
            if (o == null)
                return null;
            Field f = meta(o.getClass()).byName.get(name);
            if (f == null)
                throw new IllegalArgumentException("Invalid field name: '" + name + "' not found in class '" + o.getClass().getSimpleName() + "'.");
            o = get(f, o);
        }
        return o;
    }

    private static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    private LinkedHashMap<Object, RealmObject> table(Class<?> c) {
        return tables.computeIfAbsent(c, k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    <E> List<E> all(Class<E> c) {
        LinkedHashMap<Object, RealmObject> table = tables.get(c);
        return table == null ? new ArrayList<>() : new ArrayList<>((Collection<E>) (Collection<?>) table.values());
    }

    // The store is gone (deleteRealm, or a new process): its objects are no longer valid
    void drop() {
        for (LinkedHashMap<Object, RealmObject> table : tables.values())
            for (RealmObject o : table.values())
                o.realm$deleted = true;
    }

    // ----------------------------------------------------------------------------------------- transactions

    boolean isInTransaction() {
        return savedTables != null;
    }

    void checkWrite() {
        if (!isInTransaction())
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    void begin() {
        if (isInTransaction())
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        savedLists = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : tables.entrySet()) {
            savedTables.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
            List<Field> fields = meta(table.getKey()).fields;
            for (RealmObject o : table.getValue().values()) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = get(fields.get(i), o);
                    if (values[i] instanceof RealmList)
                        savedLists.put((RealmList<?>) values[i], new ArrayList<>(((RealmList<?>) values[i]).data));
                }
                savedValues.put(o, values);
            }
        }
    }

    // Links set on managed objects by plain field writes are applied here, as Realm's setters would have done:
    // unmanaged linked objects are stored, links to deleted objects cleared.
    void commit() {
        checkWrite();
        Map<RealmObject, RealmObject> seen = new IdentityHashMap<>();
        for (LinkedHashMap<Object, RealmObject> table : new ArrayList<>(tables.values())) {
            for (RealmObject o : new ArrayList<>(table.values())) {
                seen.put(o, o);
                copyFields(o, o, meta(o.getClass()), seen);
            }
        }
        end();
    }

    // Back to the state at beginTransaction; objects stored since then are unmanaged again
    void cancel() {
        checkWrite();
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject o : table.values()) {
                if (!savedValues.containsKey(o)) {
                    o.realm$store = null;
                    for (Field f : meta(o.getClass()).fields)
                        if (get(f, o) instanceof RealmList)
                            ((RealmList<?>) get(f, o)).store = null;
                }
            }
        }
        tables.clear();
        tables.putAll(savedTables);
        for (Map.Entry<RealmObject, Object[]> saved : savedValues.entrySet()) {
            RealmObject o = saved.getKey();
            o.realm$deleted = false;
            List<Field> fields = meta(o.getClass()).fields;
            for (int i = 0; i < fields.size(); i++)
                set(fields.get(i), o, saved.getValue()[i]);
        }
        for (Map.Entry<RealmList<?>, List<Object>> saved : savedLists.entrySet()) {
            saved.getKey().data.clear();
            saved.getKey().data.addAll(saved.getValue());
            saved.getKey().store = this;
        }
        deletions++;
        end();
    }

    private void end() {
        savedTables = null;
        savedValues = null;
        savedLists = null;
        version++;
    }

    // ----------------------------------------------------------------------------------------- writes

    // copyToRealmOrUpdate / insertOrUpdate: an unmanaged object is stored as it is, or its values go into the stored
    // object with the same primary key (which is returned). A managed object gets its links stored (a deleted one is
    // returned as it is, as Realm does).
    @SuppressWarnings("unchecked")
    <E> E copyOrUpdate(E object) {
        checkWrite();
        RealmObject o = (RealmObject) object;
        Map<RealmObject, RealmObject> seen = new IdentityHashMap<>();
        if (o.realm$store != this)
            return (E) manage(o, seen);
        if (o.realm$deleted)
            return object;
        seen.put(o, o);
        copyFields(o, o, meta(o.getClass()), seen);
        version++;
        return object;
    }

    // The stored object for o (null for a deleted one)
    RealmObject manage(RealmObject o, Map<RealmObject, RealmObject> seen) {
        if (o.realm$store == this)
            return o.realm$deleted ? null : o;
        RealmObject done = seen.get(o);
        if (done != null)
            return done;
        Meta m = meta(o.getClass());
        Object key = m.primaryKey == null ? new Object() : get(m.primaryKey, o);
        RealmObject target = m.primaryKey == null ? null : table(o.getClass()).get(key);
        if (target == null) {
            target = o.realm$store == null ? o : newInstance(o.getClass());
            register(target, key, m);
        }
        seen.put(o, target);
        copyFields(o, target, m, seen);
        version++;
        return target;
    }

    private void register(RealmObject o, Object key, Meta m) {
        o.realm$store = this;
        o.realm$key = key;
        o.realm$deleted = false;
        table(o.getClass()).put(key, o);
        for (Field f : m.backlinks) {
            Class<?> source = elementType(f);
            String field = f.getAnnotation(LinkingObjects.class).value();
            set(f, o, new RealmResults<>(this, () -> backlinks(o, source, field)));
        }
    }

    // The objects of class source whose field links to target, or whose list field holds it
    private List<Object> backlinks(RealmObject target, Class<?> source, String field) {
        List<Object> result = new ArrayList<>();
        for (Object o : all(source)) {
            Object v = value(o, field);
            if (v == target || v instanceof RealmList && ((RealmList<?>) v).holds(target))
                result.add(o);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void copyFields(RealmObject src, RealmObject dst, Meta m, Map<RealmObject, RealmObject> seen) {
        for (Field f : m.fields) {
            Object v = get(f, src);
            if (v instanceof RealmObject) {
                v = manage((RealmObject) v, seen);
            } else if (f.getType() == RealmList.class) {
                RealmList<Object> list = (RealmList<Object>) (src == dst && v != null ? v : get(f, dst));
                List<Object> items = v == null ? Collections.emptyList() : new ArrayList<>(((RealmList<?>) v).data);
                if (list == null)
                    list = new RealmList<>();
                list.data.clear();
                for (Object item : items) {
                    Object stored = item instanceof RealmObject ? manage((RealmObject) item, seen) : item;
                    if (stored != null)
                        list.data.add(stored);
                }
                list.store = this;
                list.owner = dst;
                v = list;
            }
            set(f, dst, v);
        }
    }

    void delete(RealmObject o) {
        checkWrite();
        if (o.realm$deleted)
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        LinkedHashMap<Object, RealmObject> table = tables.get(o.getClass());
        if (table != null && table.get(o.realm$key) == o)
            table.remove(o.realm$key);
        o.realm$deleted = true;
        deletions++;
        version++;
    }

    void setValue(Object o, String field, Object value) {
        checkWrite();
        Field f = meta(o.getClass()).byName.get(field);
        if (f == null)
            throw new IllegalArgumentException("Invalid field name: '" + field + "' not found in class '" + o.getClass().getSimpleName() + "'.");
        set(f, o, value);
        version++;
    }

    private static RealmObject newInstance(Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ----------------------------------------------------------------------------------------- JSON

    // createOrUpdateObjectFromJson: keys are field names; nested objects and arrays become links and lists, upserted
    // by primary key; keys the JSON lacks leave the stored values alone; a new object starts from its constructor.
    @SuppressWarnings("unchecked")
    <E> E fromJson(Class<E> c, JSONObject json) throws JSONException {
        checkWrite();
        Meta m = meta(c);
        RealmObject o = null;
        if (m.primaryKey != null) {
            String pk = m.primaryKey.getName();
            if (!json.has(pk))
                throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + pk + "'.");
            o = table(c).get(scalar(m.primaryKey.getType(), json, pk));
        }
        boolean created = o == null;
        if (created)
            o = newInstance(c);
        else // Realm hands out a new object after an update, so @Ignore fields (caches) start again
            resetIgnored(c, o);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Field f = m.byName.get(key);
            if (f == null || m.backlinks.contains(f))
                continue;
            Object v;
            if (RealmModel.class.isAssignableFrom(f.getType())) {
                v = json.isNull(key) ? null : fromJson(f.getType(), json.getJSONObject(key));
            } else if (f.getType() == RealmList.class) {
                RealmList<Object> list = (RealmList<Object>) get(f, o);
                if (list == null)
                    list = new RealmList<>();
                list.data.clear();
                JSONArray array = json.optJSONArray(key);
                for (int i = 0; array != null && i < array.length(); i++)
                    list.data.add(fromJson(elementType(f), array.getJSONObject(i)));
                v = list;
            } else {
                v = scalar(f.getType(), json, key);
            }
            set(f, o, v);
        }
        if (created) {
            register(o, m.primaryKey == null ? new Object() : get(m.primaryKey, o), m);
            copyFields(o, o, m, new IdentityHashMap<>());
        }
        version++;
        return (E) o;
    }

    private static void resetIgnored(Class<?> c, RealmObject o) {
        RealmObject fresh = newInstance(c);
        for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.isAnnotationPresent(Ignore.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    set(f, o, get(f, fresh));
                }
    }

    private static Object scalar(Class<?> type, JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            if (type.isPrimitive())
                throw new IllegalArgumentException("Trying to set non-nullable field '" + key + "' to null.");
            return null;
        }
        if (type == String.class)
            return json.getString(key);
        if (type == int.class || type == Integer.class)
            return json.getInt(key);
        if (type == long.class || type == Long.class)
            return json.getLong(key);
        if (type == double.class || type == Double.class)
            return json.getDouble(key);
        if (type == boolean.class || type == Boolean.class)
            return json.getBoolean(key);
        if (type == Date.class)
            return new Date(json.getLong(key));
        return json.get(key);
    }
}
