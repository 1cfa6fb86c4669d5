/*
 * Groups the finite input values into clusters by sweeping through them in ascending order, then
 * fills the caller's means array with the cluster means, smallest first. The constructor does all
 * the work: collect builds the clusters, maybeStore keeps only those with at least minSize
 * members, and the kept clusters are sorted by mean and copied out.
 */
package com.priririo.pfm.proc.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is used for grouping input values having a minimum size and an absolute distance
 * to their mean. The mean values of these groups are assigned to the output array.
 */
public class Sweep {
    private final int minSize;
    private final List<Cluster> clusters = new ArrayList<>();
    private Cluster cluster;

    public Sweep(double [] ins, double [] means, int minSize, double maxDev) {
        this.cluster = new Cluster();
        this.minSize = minSize;
        collect(ins, maxDev);
        clusters.sort((c1, c2) -> Double.compare(c1.mean(), c2.mean()));
        for (int i = 0; i < means.length; i++) {
            // Slots past the number of kept clusters get NaN, and clusters beyond means.length are
            // dropped.
            means[i] = (i < clusters.size() && clusters.get(i).size() >= minSize) ? clusters.get(i).mean() : Double.NaN;
        }
    }

    private void collect(double[] ins, double maxDev) {
        // Sorting first lets a single pass close a cluster as soon as the next value lies more
        // than maxDev from the running mean. For example, with maxDev 1 the values 1, 1.5 and 4
        // give the clusters {1, 1.5} and {4}, since 4 is 2.75 from the mean 1.25.
        for (double value : Arrays.stream(ins).sorted().toArray()) {
            if (Double.isFinite(value)) {
                if (!cluster.isEmpty() && Math.abs(cluster.mean() - value) > maxDev) maybeStore();
                cluster.add(value);
            }
        }
        // Flushes the last open cluster, which the loop itself never closes.
        maybeStore();
    }

    private void maybeStore() {
        if (cluster.size() >= minSize) {
            clusters.add(cluster);
        }
        // A new cluster starts whether or not the old one was kept, so an undersized group is
        // discarded, not merged with its neighbours.
        cluster = new Cluster();
    }

    class Cluster {
        List<Double> values;

        Cluster() {
            values = new ArrayList<>();
        }

        void add(double value) {
            values.add(value);
        }

        int size() {
            return values.size();
        }

        boolean isEmpty() {
            return values.isEmpty();
        }

        double mean() {
            return values.isEmpty() ? Double.NaN : values.stream().mapToDouble(x -> x).sum() / values.size();
        }

        @Override
        public String toString() {
            return "(" + mean() + " #=" + values.size() + ")";
        }
    }
}
