// Stand-in for Realm's io.realm.Realm: an in-memory store of the app's RealmObjects kept per process
// (the real library needs native code and its bytecode plugin). Objects are kept as the instances
// given, one per @PrimaryKey value. Transactions run at once on the calling thread; after each commit
// the live RealmResults of the main thread re-run their queries there and call their listeners.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Map<Class<?>, Map<Object, RealmObject>> TABLES = new HashMap<>();
    private static final List<WeakReference<RealmResults<?>>> LIVE = new ArrayList<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Counts commits; live results loaded at an older version re-run their query. */
    static volatile int version;

    private boolean closed;

    /**
     * Returns a new instance on each call, where the real Realm hands out one reference-counted
     * instance per thread; close here only sets this instance's flag.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Writes apply at once, so there is nothing to open. */
    public void beginTransaction() {
    }

    /** Live results see the committed state on the main thread's next turn, as with the real Realm. */
    public void commitTransaction() {
        int committed;
        synchronized (TABLES) {
            committed = ++version;
        }
        MAIN.post(() -> refreshLiveResults(committed));
    }

    /**
     * Commits even when the transaction throws, where the real Realm cancels the transaction and
     * rethrows; here the writes made before the exception stay and are announced.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /** Runs like executeTransaction, on the calling thread. */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    /**
     * Needs no open transaction, where the real Realm throws IllegalStateException outside one.
     */
    public void insertOrUpdate(RealmObject object) {
        synchronized (TABLES) {
            TABLES.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(primaryKey(object), object);
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            insertOrUpdate(object);
        }
    }

    public void deleteAll() {
        synchronized (TABLES) {
            TABLES.clear();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    static void delete(RealmObject object) {
        synchronized (TABLES) {
            Map<Object, RealmObject> table = TABLES.get(object.getClass());
            if (table != null) {
                table.remove(primaryKey(object));
            }
        }
    }

    /** Results made on the main thread follow later commits; elsewhere they stay as queried. */
    static void track(RealmResults<?> results) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            synchronized (LIVE) {
                LIVE.add(new WeakReference<>(results));
            }
        }
    }

    private static void refreshLiveResults(int committed) {
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (LIVE) {
            LIVE.removeIf(ref -> ref.get() == null || ref.get().realm.isClosed());
            for (WeakReference<RealmResults<?>> ref : LIVE) {
                live.add(ref.get());
            }
        }
        for (RealmResults<?> results : live) {
            if (results != null && results.version < committed) {
                results.refresh();
            }
        }
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return RealmQuery.read(object, field);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field");
    }
}
