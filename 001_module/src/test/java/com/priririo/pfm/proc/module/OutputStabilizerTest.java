/*
 * Checks that OutputStabilizer.makeOutputs returns each new set of values in the slot order of the
 * previous call. Values that arrive in another order go back to the slot of the earlier value they
 * lie near, even when the caller overwrites the returned array.
 */
package com.priririo.pfm.proc.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class OutputStabilizerTest {

    @Test
    void secondCallKeepsTheFirstCallsOrderWhenItsArrayIsOverwritten() {
        OutputStabilizer stabilizer = new OutputStabilizer();
        double[] frequencies = stabilizer.makeOutputs(new double[]{5.0, 12.0});
        // FreqDetectBody overwrites the returned array in place at its next calculation.
        frequencies[0] = 12.0;
        frequencies[1] = 5.0;
        // Swapping the two values and passing the same array back must still give 5, 12, the order
        // of the first call.
        assertArrayEquals(new double[]{5.0, 12.0}, stabilizer.makeOutputs(frequencies));
    }

    @Test
    void outputsInAnotherOrderGoBackToThePreviousSlots() {
        OutputStabilizer stabilizer = new OutputStabilizer();
        stabilizer.makeOutputs(new double[]{1, 5, 9});
        // 1.1 goes to the slot of 1 and 5.1 to that of 5; the next call reverses all three against
        // 1.1, 5.1, 9.1.
        assertArrayEquals(new double[]{1.1, 5.1, 9.1}, stabilizer.makeOutputs(new double[]{5.1, 1.1, 9.1}));
        assertArrayEquals(new double[]{1.2, 5.2, 9.2}, stabilizer.makeOutputs(new double[]{9.2, 5.2, 1.2}));
    }
}
