// Stand-in for Realm's io.realm.OrderedRealmCollectionChangeListener: called by the in-memory Realm
// stand-in's live RealmResults after a commit.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
