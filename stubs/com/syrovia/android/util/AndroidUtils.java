// Stand-in for the printer maker's SDK class com.syrovia.android.util.AndroidUtils: bitmap helpers
// of the bitmap packer, and its boolean settings.
package com.syrovia.android.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Color;

import com.syrovia.common.PrintDirection;
import com.syrovia.view.ResourceUtils;

public final class AndroidUtils {

    /**
     * A setting is the app's string resource named by the key ("true" or "false"); without one,
     * def.
     */
    public static boolean getBoolean(String key, boolean def) {
        String s = ResourceUtils.getString(key);
        return s == null ? def : Boolean.parseBoolean(s.trim());
    }

    /**
     * Normal gives the bitmap itself; any other direction gives a new bitmap turned clockwise by
     * 90 degrees per step (see PrintDirection).
     */
    public static Bitmap rotate(Bitmap bitmap, PrintDirection direction) {
        if (bitmap == null || direction == null || direction == PrintDirection.Normal) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(direction.ordinal() * 90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap itself when it already has the config, else a copy in it.
     */
    public static Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
        if (bitmap == null || bitmap.getConfig() == config) {
            return bitmap;
        }
        return bitmap.copy(config, false);
    }

    /**
     * The gray level 0 (black) to 255 (white) of a pixel as printed on white paper: the luma of its
     * colour, with transparency letting the paper show (a fully transparent pixel is 255).
     */
    public static int getGrayLevel(int argb) {
        int gray = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
        return 255 - (255 - gray) * Color.alpha(argb) / 255;
    }
}
