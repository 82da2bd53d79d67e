/*
 * Stand-in for Realm Java's io.realm.RealmResults: a live list over the stored objects of one
 * class, in insertion order; it reflects later writes, as Realm's results do.
 */
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Class<E> clazz;

    RealmResults(Class<E> clazz) {
        this.clazz = clazz;
    }

    @Override
    public E get(int index) {
        return clazz.cast(Realm.objectsOf(clazz).get(index));
    }

    @Override
    public int size() {
        return Realm.objectsOf(clazz).size();
    }
}
