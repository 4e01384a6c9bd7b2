// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

// A to-many link. Unmanaged it is a plain list; once its owner is stored it is managed: objects added to it are
// stored (copyToRealmOrUpdate), changes need a transaction, and deleted objects drop out of it.
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final ArrayList<Object> data = new ArrayList<>();
    transient RealmStore store;
    transient RealmObject owner;
    private transient long purged;

    public RealmList() {
    }

    private ArrayList<Object> data() {
        if (store != null && purged != store.deletions) {
            data.removeIf(o -> o instanceof RealmObject && ((RealmObject) o).realm$deleted);
            purged = store.deletions;
        }
        return data;
    }

    private Object stored(E object) {
        if (store == null)
            return object;
        store.checkWrite();
        store.version++;
        return object instanceof RealmObject ? store.manage((RealmObject) object, new IdentityHashMap<>()) : object;
    }

    boolean holds(Object object) {
        for (Object o : data())
            if (o == object)
                return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<E> elements() {
        return (List<E>) data();
    }

    @Override
    public E get(int location) {
        return elements().get(location);
    }

    @Override
    public int size() {
        return data().size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public E set(int location, E object) {
        Object value = stored(object);
        return elements().set(location, (E) value);
    }

    @Override
    public void add(int location, E object) {
        Object value = stored(object);
        data().add(location, value);
    }

    @Override
    public E remove(int location) {
        if (store != null) {
            store.checkWrite();
            store.version++;
        }
        return elements().remove(location);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, this::elements);
    }

    public RealmResults<E> sort(String field, Sort sortOrder) {
        return new RealmResults<>(store, () -> RealmQuery.sorted(elements(), RealmQuery.comparator(new String[]{field}, new Sort[]{sortOrder})));
    }

    public E first() {
        if (isEmpty())
            throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    public E last() {
        if (isEmpty())
            throw new IndexOutOfBoundsException("The list is empty.");
        return get(size() - 1);
    }

    public boolean deleteAllFromRealm() {
        if (store == null)
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        store.checkWrite();
        List<Object> objects = new ArrayList<>(data());
        for (Object o : objects)
            ((RealmObject) o).deleteFromRealm();
        return !objects.isEmpty();
    }

    // A fixed copy: deleted objects stay in it (invalid)
    public OrderedRealmCollection<E> createSnapshot() {
        List<E> copy = new ArrayList<>(elements());
        return new RealmResults<>(store, () -> copy);
    }

    public boolean isManaged() {
        return store != null;
    }

    public boolean isValid() {
        return owner == null || owner.isValid();
    }
}
