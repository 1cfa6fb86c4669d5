/*
 * Checks SingleFreqDft. calc over an index range holding a whole number of cosine cycles returns
 * their amplitude and phase, and interpolate resamples data at a finer step close to the smooth
 * curve it came from.
 */
package com.priririo.pfm.proc.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class SingleFreqDftTest {

    @Test
    void calcGivesAmplitudeAndPhaseOfACosineWithKCyclesInTheWindow() {
        // 3 cycles over 40 samples, placed from index 5 of the array.
        double[] data = IntStream.range(0, 50).mapToDouble(i -> 2 * Math.cos(2 * Math.PI * 3 * (i - 5) / 40 + 0.7)).toArray();
        // Indices 5 to 44 hold the 40 samples, so the end index is included; 3 is the cycle count.
        assertArrayEquals(new double[]{2, 0.7}, SingleFreqDft.calc(data, 5, 44, 3), 1e-9);
    }

    @Test
    void interpolateReproducesASmoothFunctionBetweenTheSamples() {
        double step = Math.PI / 20;
        double[] data = IntStream.rangeClosed(0, 20).mapToDouble(i -> Math.sin(i * step)).toArray();
        // 21 samples at pi/20 span 0 to pi, and 201 points at pi/200 span the same range.
        double[] interpolated = SingleFreqDft.interpolate(data, step, step / 10, 201);
        assertEquals(201, interpolated.length);
        for (int i = 0; i < 201; i++) {
            assertEquals(Math.sin(i * step / 10), interpolated[i], 1e-4);
        }
    }
}
