/*
 * Stand-in for Realm Java's io.realm.Realm (the Realm database cannot be had here): an in-memory
 * object store with just the calls the app makes. Objects live in one list per model class for the
 * life of the process; instances are reference counted like Realm's cached instance, so a Realm
 * can be used until every getDefaultInstance() has been matched by close().
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private static Realm instance;
    private int openCount;

    /**
     * Sets no default configuration, unlike Realm.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Shared across threads, unlike Realm's per-thread instances.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        if (instance == null || instance.openCount == 0) {
            instance = new Realm();
        }
        instance.openCount++;
        return instance;
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            transaction.execute(this);
        }
    }

    /**
     * Unlike Realm, needs no transaction and stores this object, not a copy.
     */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        List<RealmObject> objects = store.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        if (!objects.contains(object)) {
            objects.add(object);
        }
        object.realm = this;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void deleteAll() {
        checkOpen();
        for (List<RealmObject> objects : store.values()) {
            objects.clear();
        }
    }

    public synchronized void close() {
        if (openCount > 0) {
            openCount--;
        }
    }

    public boolean isClosed() {
        return openCount == 0;
    }

    void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    static List<RealmObject> objectsOf(Class<?> clazz) {
        return store.computeIfAbsent(clazz, c -> new ArrayList<>());
    }
}
