/*
 * Stand-in for Realm Java's io.realm.RealmQuery: a query over every stored object of one class.
 */
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public long count() {
        realm.checkOpen();
        return Realm.objectsOf(clazz).size();
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz);
    }
}
