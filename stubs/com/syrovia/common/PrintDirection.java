// Stand-in for the printer maker's SDK enum com.syrovia.common.PrintDirection: the rotation of the
// printed image.
package com.syrovia.common;

/**
 * In declaration order every constant turns the image 90 degrees further clockwise.
 */
public enum PrintDirection {

    Normal, Right90, Rotate180, Left90;

    /**
     * value is a clockwise rotation in degrees, a multiple of 90: 90 gives Right90, -90 and 270
     * give Left90.
     */
    public static PrintDirection fromValue(int value) {
        return values()[((value / 90) % 4 + 4) % 4];
    }
}
