/*
 * Finds up to four dominant frequencies in a sliding window of n samples, recomputing every r =
 * sr/cr samples. Each computation removes the mean, applies a Hann window and takes a real FFT
 * into per-bin power. It sums power over bands of 2*bins+1 bins and picks four non-overlapping
 * peak bands. It keeps only peaks that pass both the SNR test and the df test, refines each kept
 * peak to a power-weighted centroid frequency in hertz, and passes the four results through an
 * OutputStabilizer. run stores f1..f4 on every call, NaN until a frequency is found.
 */
package com.priririo.pfm.proc.module;

import com.priririo.pfm.proc.model.processing.InitContext;
import com.priririo.pfm.proc.model.processing.ProcessBody;
import com.priririo.pfm.proc.model.processing.ProcessContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.jtransforms.fft.DoubleFFT_1D;

public class FreqDetectBody implements ProcessBody {
    private static final int K = 4;
    private final OutputStabilizer stabilizer = new OutputStabilizer();
    /**
     * run stores this array on every call; after each computation it is replaced by the
     * stabilizer's output.
     */
    private double[] frequencies = new double[K];
    private int n;
    private double sr;
    private int r;
    private int bins;
    private double snr;
    private double df;
    private Queue<Double> queue;
    private double[] array;
    private ArrayList<Double> fftRes;
    private ArrayList<Double> window = new ArrayList<>();
    private int m = 0;

    @Override
    public void init(InitContext initContext) {
        n = (int) initContext.getDouble("n");
        sr = initContext.getDouble("sr");
        // r is truncated to whole samples: sr=100 and cr=2 give a computation every 50 samples.
        r = (int) (sr / initContext.getDouble("cr"));
        bins = (int) initContext.getDouble("bins");
        snr = initContext.getDouble("snr");
        df = initContext.getDouble("df");

        queue = new ArrayDeque<>(n);
        array = new double[n];
        // One power entry per FFT bin from 0 to n/2-1, preallocated so calcFrequencies can use
        // set.
        fftRes = new ArrayList<>(Collections.nCopies(n / 2, 0.0));
        // Hann window
        for (int i = 0; i < n; i++)
            window.add(0.5 * (1 - Math.cos(2 * Math.PI * i / (n - 1))));

        Arrays.fill(frequencies, Double.NaN);
    }

    @Override
    public void run(ProcessContext context) {
        double value = context.getDouble("in");
        queue.add(value);
        m++;

        // m resets every r samples even while the window is still filling, so with n=1024 and r=50
        // the first computation is at sample 1050, the first multiple of 50 after the queue
        // reaches 1024.
        if (m >= r) {
            m = 0;
            if (queue.size() == n) {
                calcFrequencies();
            }
        }

        // Removing after the check leaves n-1 samples between calls, so the queue holds exactly n
        // right after each add.
        if (queue.size() >= n)
            queue.remove();

        for (int i = 0; i < K; i++) {
            context.store("f" + (i + 1), frequencies[i]);
        }
    }

    private void calcFrequencies() {
        // Subtracting the mean before windowing keeps the DC component from leaking into the low
        // bins.
        double mean = queue.stream().mapToDouble(d->d).average().orElse(0.0);
        Iterator<Double> it = queue.iterator();
        for (int i = 0; i < n; i++) {
            array[i] = (it.next() - mean) * window.get(i);
        }

        new DoubleFFT_1D(n).realForward(array);
        for (int i = 0; i < n / 2; i++) {
            // Each entry is |X_i|²/n², the bin's power normalised by the window length.
            fftRes.set(i, (array[2 * i] * array[2 * i] + array[2 * i + 1] * array[2 * i + 1]) / (n * n));
        }

        var results = getSignificantBins(fftRes);

        // The noise level is the root of the mean per-bin power left after removing the power of
        // the four selected bands.
        double noise = Math.sqrt((fftRes.stream().mapToDouble(d->d).sum() - results.stream()
                .mapToDouble(FreqDetectResult::getPower).sum()) / fftRes.size());
        // The first result is the strongest band, because the first search runs before any
        // suppression.
        double maxAmplitude = calcAmplitude(results.get(0).getPower());

        for (int i = 0; i < K; i++) {
            var res = results.get(i);
            double resAmplitude = calcAmplitude(res.getPower());
            // Both tests must pass; with the default df=0 the second test always holds, so only
            // the SNR test decides.
            if (resAmplitude / noise >= snr && resAmplitude >= df * maxAmplitude)
                frequencies[i] = frequencyEstimation(fftRes, res.getBin());
            else
                frequencies[i] = Double.NaN;
        }
        frequencies = stabilizer.makeOutputs(frequencies);
    }

    private double calcAmplitude(double power) {
        // Dividing the band sum by its width gives mean power per bin; with bins=10 the band is 21
        // bins wide.
        return Math.sqrt(power / (2 * bins + 1));
    }

    private ArrayList<FreqDetectResult> getSignificantBins(List<Double> fftRes) {
        ArrayList<Double> powerSpectrum = new ArrayList<>();

        // power summed over a band of 2 * bins + 1 neighbouring bins
        for (int i = 1 + bins; i < fftRes.size() - bins - 1; i++) {
            double pow = 0;
            for (int j = i - bins; j <= i + bins; j++) {
                pow += fftRes.get(j);
            }
            powerSpectrum.add(pow);
        }

        ArrayList<FreqDetectResult> maxBins = new ArrayList<>(K);

        for (int i = 0; i < K; i++) {
            // If every remaining entry is zero, the search yields index 0 with power 0, which maps
            // back to bin bins+1.
            double maxVal = 0;
            int maxIdx = 0;
            for (int j = 0; j < powerSpectrum.size(); j++) {
                if (powerSpectrum.get(j) > maxVal) {
                    maxIdx = j;
                    maxVal = powerSpectrum.get(j);
                }
            }

            // suppress the found peak and its neighbourhood for the next search
            for (int j = maxIdx - 2 * bins; j <= maxIdx + 2 * bins; j++) {
                if (j >= 0 && j < powerSpectrum.size()) {
                    powerSpectrum.set(j, 0.0);
                }
            }

            // Adding bins+1 turns the powerSpectrum index back into the fftRes bin at the centre
            // of the band.
            maxBins.add(new FreqDetectResult(maxIdx + bins + 1, maxVal));
        }
        return maxBins;
    }

    // power-weighted centroid of the bins around the peak
    private double frequencyEstimation(List<Double> fftRes, int bin) {
        double zeroMoment = 0, firstMoment = 0;
        // The band lies inside fftRes because selected centres are at least bins+1 from either
        // end.
        for (int i = bin - bins; i <= bin + bins; i++) {
            zeroMoment += fftRes.get(i);
            firstMoment += fftRes.get(i) * i;
        }

        // The centroid bin is scaled by the bin width sr/n: with sr=100, n=1024 and a centroid of
        // 102.4, the result is 10 Hz.
        return zeroMoment == 0 ? Double.NaN : sr / n * firstMoment / zeroMoment;
    }

    /**
     * Pairs a band's centre bin in fftRes with the summed power of that band.
     */
    private class FreqDetectResult {
        private final int bin;
        private final double power;

        public FreqDetectResult(int bin, double power) {
            this.bin = bin;
            this.power = power;
        }

        public int getBin() {
            return bin;
        }

        public double getPower() {
            return power;
        }
    }
}
