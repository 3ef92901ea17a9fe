// Stand-in for Realm's io.realm.OrderedCollectionChangeSet: handed to collection change listeners
// of the in-memory Realm stand-in; the app reads nothing from it, so it holds nothing.
package io.realm;

public interface OrderedCollectionChangeSet {
}
