/*
 * Stand-in for Realm Java's io.realm.RealmConfiguration: only the builder calls the app makes.
 */
package io.realm;

public class RealmConfiguration {

    /**
     * Stored but never read in this stub; Realm refuses UI-thread writes when false.
     */
    private final boolean allowWritesOnUiThread;

    private RealmConfiguration(boolean allowWritesOnUiThread) {
        this.allowWritesOnUiThread = allowWritesOnUiThread;
    }

    public static class Builder {
        private boolean allowWritesOnUiThread;

        public Builder allowWritesOnUiThread(boolean allow) {
            allowWritesOnUiThread = allow;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(allowWritesOnUiThread);
        }
    }
}
