/*
 * Stand-in for Realm Java's io.realm.RealmResults: a live list over the stored objects of one
 * class, in insertion order; it reflects later writes, as Realm's results do. As in Realm, it can be
 * read only while the Realm it was queried from is open, and the objects it gives belong to that
 * Realm.
 */
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    @Override
    public E get(int index) {
        realm.checkOpen();
        // Returns the stored object itself, unlike Realm's fresh proxies.
        E object = clazz.cast(Realm.objectsOf(clazz).get(index));
        object.realm = realm;
        return object;
    }

    @Override
    public int size() {
        realm.checkOpen();
        return Realm.objectsOf(clazz).size();
    }
}
