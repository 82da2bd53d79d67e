// Stand-in for the printer maker's SDK class com.syrovia.app.config.AppConfig: the SDK's typed
// settings.
package com.syrovia.app.config;

import com.syrovia.common.IntRef;
import com.syrovia.view.ResourceUtils;

/**
 * A setting is the app's string resource named by its key (ResourceUtils); without one the
 * caller's default applies.
 */
public final class AppConfig {

    /**
     * A decimal or 0x-hex setting; a missing or non-numeric one gives def.
     */
    public static int getInt(String key, int def) {
        IntRef v = IntRef.parse(ResourceUtils.getString(key));
        return v == null ? def : v.value;
    }

    public static String getString(String key, String def) {
        String s = ResourceUtils.getString(key);
        return s == null ? def : s;
    }
}
