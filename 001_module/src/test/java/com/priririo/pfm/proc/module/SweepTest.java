/*
 * Checks Sweep, which groups input values and writes the group means into the array passed to its
 * constructor.
 */
package com.priririo.pfm.proc.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SweepTest {

    /**
     * The constructor fills the given array, so its length sets the number of outputs.
     */
    private static double[] means(double[] ins, int outputs, int minSize, double maxDev) {
        double[] means = new double[outputs];
        new Sweep(ins, means, minSize, maxDev);
        return means;
    }

    @Test
    void valuesSplitWhereOneLiesMoreThanMaxDevFromTheRunningMean() {
        // 0.8 lies within 0.5 of 0.4, but 0.6 from the mean 0.2 of {0, 0.4}.
        assertArrayEquals(new double[]{0.2, 0.8}, means(new double[]{0.8, 0, 0.4}, 2, 1, 0.5), 1e-12);
    }

    @Test
    void smallGroupsAndNonFiniteValuesAreLeftOutAndMeansAscend() {
        double[] ins = {9, Double.NaN, 5.2, 1.2, Double.POSITIVE_INFINITY, 3, 5, 1, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY};
        // 9 and 3 each stand alone, below minSize 2, and the non-finite values are skipped; {1.2,
        // 1} and {5.2, 5} give 1.1 and 5.1, and the unused third slot is NaN.
        assertArrayEquals(new double[]{1.1, 5.1, Double.NaN}, means(ins, 3, 2, 1), 1e-12);
    }
}
