/*
 * Stand-in for Realm Java's io.realm.RealmObject: the base of stored models; a stored object can
 * remove itself from the in-memory store.
 */
package io.realm;

public abstract class RealmObject {

    Realm realm;

    /**
     * Unlike Realm, needs no write transaction.
     */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm.checkOpen();
        Realm.objectsOf(getClass()).remove(this);
        realm = null;
    }
}
