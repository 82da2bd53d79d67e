// Stand-in for the printer maker's SDK class com.syrovia.ecc.galois.GaloisPoly: a polynomial over a
// GaloisField.
package com.syrovia.ecc.galois;

/**
 * The coefficients run from the highest power down: {3, 0, 1} is 3x^2 + 1.
 */
public final class GaloisPoly {

    private final GaloisField field;

    private final int[] coefficients;

    GaloisPoly(GaloisField field, int[] coefficients) {
        this.field = field;
        this.coefficients = coefficients;
    }
}
