// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

// The objects a query found: live (the query runs again once the store has changed), read-only as a List;
// its iterator walks the results as they were when it started, so objects can be deleted while looping.
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmStore store;
    private final Supplier<? extends List<E>> query;
    private List<E> data;
    private long version = -1;

    RealmResults(RealmStore store, Supplier<? extends List<E>> query) {
        this.store = store;
        this.query = query;
    }

    private List<E> data() {
        if (store == null || version != store.version) {
            data = query.get();
            version = store == null ? -1 : store.version;
        }
        return data;
    }

    @Override
    public E get(int location) {
        return data().get(location);
    }

    @Override
    public int size() {
        return data().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(data())).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, this::data);
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort sortOrder) {
        return sort(new String[]{field}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String[] fields, Sort[] sortOrders) {
        return new RealmResults<>(store, () -> RealmQuery.sorted(data(), RealmQuery.comparator(fields, sortOrders)));
    }

    public E first() {
        if (data().isEmpty())
            throw new IndexOutOfBoundsException("No results were found.");
        return data().get(0);
    }

    public E last() {
        if (data().isEmpty())
            throw new IndexOutOfBoundsException("No results were found.");
        return data().get(data().size() - 1);
    }

    public Number sum(String field) {
        return RealmQuery.sum(data(), field);
    }

    public Number min(String field) {
        return RealmQuery.extreme(data(), field, 1);
    }

    public Number max(String field) {
        return RealmQuery.extreme(data(), field, -1);
    }

    public boolean deleteAllFromRealm() {
        if (store != null)
            store.checkWrite();
        List<E> objects = new ArrayList<>(data());
        for (E o : objects)
            ((RealmObject) o).deleteFromRealm();
        return !objects.isEmpty();
    }

    public void setBoolean(String field, boolean value) {
        setValue(field, value);
    }

    public void setValue(String field, Object value) {
        for (E o : new ArrayList<>(data()))
            store.setValue(o, field, value);
    }

    // A fixed copy: deleted objects stay in it (invalid)
    public OrderedRealmCollection<E> createSnapshot() {
        List<E> copy = new ArrayList<>(data());
        return new RealmResults<>(store, () -> copy);
    }

    public boolean isManaged() {
        return true;
    }

    public boolean isValid() {
        return true;
    }
}
