// Stand-in for Realm's io.realm.Sort: the sort order of the in-memory Realm stand-in's queries.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
