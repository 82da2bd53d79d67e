// Stand-in for the printer maker's SDK class com.syrovia.common.AppGlobals: the SDK's way to reach the
// application context without being handed one.
package com.syrovia.common;

import android.content.Context;

public final class AppGlobals {

    /**
     * The running application, read from the framework's ActivityThread by reflection (the app
     * never initialises the SDK). Null outside an Android runtime. It is looked up on every call,
     * so a test host that makes a new application each time is always seen.
     */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
