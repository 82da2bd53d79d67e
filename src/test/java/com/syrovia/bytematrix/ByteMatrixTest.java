/*
 * Checks that clear(0) on a new 2 × 2 ByteMatrix leaves cell (1, 1) at 0.
 */
package com.syrovia.bytematrix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteMatrixTest {

    @Test
    public void clearFillsWithTheGivenValue() {
        ByteMatrix matrix = new ByteMatrix(2, 2);
        matrix.clear((byte) 0);
        assertEquals(0, matrix.get(1, 1));
    }
}
