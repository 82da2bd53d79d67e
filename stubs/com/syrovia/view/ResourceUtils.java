// Stand-in for the printer maker's SDK class com.syrovia.view.ResourceUtils: SDK settings read from
// the app's resources.
package com.syrovia.view;

import android.content.Context;
import android.text.TextUtils;

import com.syrovia.common.AppGlobals;

public final class ResourceUtils {

    /**
     * The app's string resource whose name is the key, or null when the app has none (or there is
     * no application). An app configures the SDK this way, e.g. a string "printerNameRules".
     */
    public static String getString(String key) {
        Context context = AppGlobals.getContext();
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
