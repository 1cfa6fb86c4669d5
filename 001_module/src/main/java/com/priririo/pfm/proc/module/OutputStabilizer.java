package com.priririo.pfm.proc.module;

import java.util.stream.IntStream;

/**
 * This class allows to stabilize the output of a module by assigning outputs to the corresponding inputs of the
 * previous iteration.
 */
public class OutputStabilizer {
    private double[] previous;

    /**
     * The first call has nothing to match against, so it stores a copy of outs and returns outs
     * unchanged. Later calls return a new array of the same length. An empty outs on a later call
     * makes orElseThrow fail.
     */
    public double[] makeOutputs(double[] outs) {
        if (previous == null) {
            previous = outs.clone();
            return outs;
        } else {
            // Tries every cyclic shift of outs and keeps the assignment with the smallest total
            // squared distance to the previous result.
            OutputAssignment oa =
                    IntStream.range(0, outs.length).mapToObj(offset -> computeAssignment(shift(outs, offset)))
                            .min((first, second) -> Double.compare(first.diff, second.diff)).orElseThrow();
            // Slots that no output is assigned to stay NaN.
            final double[] stabilized = IntStream.range(0, outs.length).mapToDouble(idx -> Double.NaN).toArray();
            for (int i = 0; i < outs.length; i++) {
                // A map entry of -1 means every previous slot was already taken, so that value is
                // dropped.
                if (oa.map[i] >= 0) stabilized[oa.map[i]] = oa.input[i];
            }
            previous = stabilized.clone();
            return stabilized;
        }
    }

    /**
     * Greedy matching: each output, in order, takes the closest previous slot not taken by an
     * earlier output. A non-finite previous slot costs 0, so NaN slots win unless a finite slot
     * matches exactly. An unmatched output adds Double.MAX_VALUE to the total.
     */
    private OutputAssignment computeAssignment(double[] outs) {
        int[] map = IntStream.range(0, outs.length).map(idx -> -1).toArray();
        double totalD = 0;
        for (int i = 0; i < outs.length; i++) {
            double bestD = Double.MAX_VALUE;
            int bestJ = -1;
            for (int j = 0; j < previous.length; j++) {
                final double prevAtJ = previous[j];
                final int jIdx = j;
                double diff = Double.isFinite(prevAtJ) ? distance(outs[i], prevAtJ) : 0;
                if (diff < bestD && IntStream.range(0, i).allMatch(k -> map[k] != jIdx)) {
                    bestD = diff;
                    bestJ = jIdx;
                }
            }
            map[i] = bestJ;
            totalD += bestD;
        }
        return new OutputAssignment(outs, map, totalD);
    }

    private double[] shift(double[] ds, int s) {
        double[] res = new double[ds.length];
        // Rotates right by s, for example shift({a, b, c}, 1) gives {c, a, b}.
        for (int i = 0; i < ds.length; i++) res[(i + s) % ds.length] = ds[i];
        return res;
    }

    private double distance(double x, double y) {
        return (x - y) * (x - y);
    }

    class OutputAssignment {
        final double[] input;
        final int[] map;
        final double diff;

        OutputAssignment(double[] input, int[] map, double diff) {
            this.input = input;
            this.map = map;
            this.diff = diff;
        }
    }
}
