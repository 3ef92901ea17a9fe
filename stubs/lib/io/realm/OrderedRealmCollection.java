// Stand-in for Realm's io.realm.OrderedRealmCollection: the ordered collection type the in-memory
// Realm stand-in's RealmResults implement (the real library needs native code).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
