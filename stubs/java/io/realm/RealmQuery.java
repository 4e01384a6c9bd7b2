// Stands in for Realm Java (io.realm); Realm's librealm-jni.so cannot run on a desktop JVM, so an in-memory store replaces it.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

// Conditions on field names or dotted link paths ("item.id"), joined by and() unless or() comes between
// (and binds tighter than or, as in Realm), over the objects its source gives when it runs.
public class RealmQuery<E> {
    private final RealmStore store;
    private final Supplier<? extends List<E>> source;
    private final ArrayDeque<Group> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    private static final class Group {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        boolean not, negated;

        Group() {
            alternatives.add(new ArrayList<>());
        }

        Predicate<Object> predicate() {
            return o -> alternatives.stream().anyMatch(conditions -> conditions.stream().allMatch(c -> c.test(o)));
        }
    }

    RealmQuery(RealmStore store, Supplier<? extends List<E>> source) {
        this.store = store;
        this.source = source;
        groups.push(new Group());
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        Group group = groups.peek();
        group.alternatives.get(group.alternatives.size() - 1).add(group.not ? condition.negate() : condition);
        group.not = false;
        return this;
    }

    private RealmQuery<E> test(String field, Predicate<Object> test) {
        return add(o -> test.test(RealmStore.value(o, field)));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    private static String text(Object value, Case casing) {
        return casing == Case.INSENSITIVE ? value.toString().toLowerCase(Locale.ROOT) : value.toString();
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return test(field, v -> v == null || value == null ? v == value : text(v, casing).equals(text(value, casing)));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return test(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return test(field, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Double value) {
        return test(field, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return test(field, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return test(field, v -> !same(v, value));
    }

    public RealmQuery<E> in(String field, String[] values) {
        List<String> list = Arrays.asList(values);
        return test(field, list::contains);
    }

    public RealmQuery<E> in(String field, Integer[] values) {
        return test(field, v -> Arrays.stream(values).anyMatch(value -> same(v, value)));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return test(field, v -> v != null && text(v, casing).contains(text(value, casing)));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return test(field, v -> v != null && text(v, casing).startsWith(text(value, casing)));
    }

    public RealmQuery<E> isNull(String field) {
        return test(field, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String field) {
        return test(field, Objects::nonNull);
    }

    private static boolean empty(Object v) {
        return v instanceof String && ((String) v).isEmpty() || v instanceof List && ((List<?>) v).isEmpty();
    }

    public RealmQuery<E> isEmpty(String field) {
        return test(field, RealmQuery::empty);
    }

    public RealmQuery<E> isNotEmpty(String field) {
        return test(field, v -> !empty(v));
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, double value) {
        return test(field, v -> v != null && ((Number) v).doubleValue() <= value);
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        group.negated = groups.peek().not;
        groups.peek().not = false;
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.pop();
        Predicate<Object> condition = group.predicate();
        return add(group.negated ? condition.negate() : condition);
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        groups.peek().not = true;
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort sortOrder) {
        return sort(new String[]{field}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fields, Sort[] sortOrders) {
        order = comparator(fields, sortOrders);
        return this;
    }

    // Nulls first, numbers by value, strings ignoring case first
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    static Comparator<Object> comparator(String[] fields, Sort[] sortOrders) {
        Comparator<Object> comparator = (a, b) -> 0;
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Comparator<Object> one = (a, b) -> compare(RealmStore.value(a, field), RealmStore.value(b, field));
            comparator = comparator.thenComparing(sortOrders[i] == Sort.DESCENDING ? one.reversed() : one);
        }
        return comparator;
    }

    static <T> List<T> sorted(List<T> list, Comparator<Object> order) {
        List<T> result = new ArrayList<>(list);
        if (order != null)
            result.sort(order);
        return result;
    }

    private static <T> List<T> select(List<T> list, Predicate<Object> predicate, Comparator<Object> order) {
        List<T> result = new ArrayList<>();
        for (T o : list)
            if (predicate.test(o))
                result.add(o);
        return sorted(result, order);
    }

    private List<E> run() {
        return select(source.get(), groups.getLast().predicate(), order);
    }

    // Live: runs again when the store has changed
    public RealmResults<E> findAll() {
        Predicate<Object> predicate = groups.getLast().predicate();
        Comparator<Object> order = this.order;
        return new RealmResults<>(store, () -> select(source.get(), predicate, order));
    }

    public E findFirst() {
        List<E> result = run();
        return result.isEmpty() ? null : result.get(0);
    }

    public long count() {
        return run().size();
    }

    // Integer fields give a Long, floating ones a Double, as Realm does
    static Number sum(List<?> list, String field) {
        double sum = 0;
        long longSum = 0;
        boolean floating = false;
        for (Object o : list) {
            Object v = RealmStore.value(o, field);
            if (v != null) {
                floating |= v instanceof Double || v instanceof Float;
                sum += ((Number) v).doubleValue();
                longSum += ((Number) v).longValue();
            }
        }
        return floating ? (Number) sum : (Number) longSum;
    }

    // The least (sign 1) or greatest (sign -1) value, null when there is none
    static Number extreme(List<?> list, String field, int sign) {
        Number best = null;
        for (Object o : list) {
            Object v = RealmStore.value(o, field);
            if (v != null && (best == null || sign * compare(v, best) < 0))
                best = (Number) v;
        }
        if (best == null)
            return null;
        return best instanceof Double || best instanceof Float ? (Number) best.doubleValue() : (Number) best.longValue();
    }

    public Number sum(String field) {
        return sum(run(), field);
    }

    public Number min(String field) {
        return extreme(run(), field, 1);
    }

    public Number max(String field) {
        return extreme(run(), field, -1);
    }
}
