// Stand-in for Realm's io.realm.RealmResults: the list a query of the in-memory Realm stand-in
// found. Results made on the main thread are live: after each commit they re-run their query there
// and call their change listeners (the real library needs native code).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private static final OrderedCollectionChangeSet CHANGES = new OrderedCollectionChangeSet() {
    };

    final Realm realm;
    private final RealmQuery<E> query;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows = new ArrayList<>();
    int version;

    RealmResults(RealmQuery<E> query, boolean load) {
        this.realm = query.realm;
        this.query = query;
        version = Realm.version;
        if (load) {
            rows = query.run();
        }
        Realm.track(this);
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * Accepted on any thread, but only main-thread results ever call it; the real Realm throws on
     * a thread without a Looper.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    /**
     * Needs no open transaction, where the real method throws IllegalStateException outside one.
     */
    public boolean deleteAllFromRealm() {
        for (E object : rows) {
            object.deleteFromRealm();
        }
        boolean deleted = !rows.isEmpty();
        rows = new ArrayList<>();
        return deleted;
    }

    @SuppressWarnings("unchecked")
    void refresh() {
        version = Realm.version;
        rows = query.run();
        for (Object listener : listeners) {
            if (listener instanceof RealmChangeListener) {
                ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
            } else {
                ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, CHANGES);
            }
        }
    }
}
