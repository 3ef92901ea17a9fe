// Stand-in for Realm's io.realm.RealmObject: the base class of the objects the in-memory Realm
// stand-in stores (the real library needs native code).
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
