// Stand-in for Realm's io.realm.RealmQuery: filters, sorts and de-duplicates the in-memory Realm
// stand-in's objects of one class by their field values at the time the query runs (the real
// library needs native code).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<E>> filters = new ArrayList<>();
    private Comparator<E> order;
    private String distinctField;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * An unknown field name throws only when the query runs, where the real RealmQuery rejects it
     * here at once.
     */
    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        filters.add(object -> Objects.equals(read(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        filters.add(object -> Objects.equals(read(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Nulls sort first in ascending order and last in descending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> ascending = Comparator.comparing(object -> (Comparable) read(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.ASCENDING ? ascending : ascending.reversed();
        return this;
    }

    /** Keeps the first object, in the sorted order, for each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        distinctField = fieldName;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, true);
    }

    /** The results are empty until the main thread's next turn, which loads them and calls their listeners. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(this, false);
        Realm.MAIN.post(results::refresh);
        return results;
    }

    /**
     * Returns the stored instance itself, so changing it changes the stored object without a
     * transaction, unlike the managed object the real Realm returns.
     */
    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> run() {
        List<E> rows = new ArrayList<>();
        synchronized (Realm.TABLES) {
            Map<Object, RealmObject> table = Realm.TABLES.get(clazz);
            if (table != null) {
                for (RealmObject object : table.values()) {
                    rows.add(clazz.cast(object));
                }
            }
        }
        for (Predicate<E> filter : filters) {
            rows.removeIf(filter.negate());
        }
        if (order != null) {
            rows.sort(order);
        }
        if (distinctField != null) {
            Set<Object> seen = new HashSet<>();
            rows.removeIf(object -> !seen.add(read(object, distinctField)));
        }
        return rows;
    }

    static Object read(Object object, String fieldName) {
        try {
            return read(object, object.getClass().getDeclaredField(fieldName));
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }

    static Object read(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
