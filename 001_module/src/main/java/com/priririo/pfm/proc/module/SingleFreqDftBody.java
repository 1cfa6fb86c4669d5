package com.priririo.pfm.proc.module;

import com.priririo.pfm.proc.model.processing.InitContext;
import com.priririo.pfm.proc.model.processing.ProcessBody;
import com.priririo.pfm.proc.model.processing.ProcessContext;

import java.util.ArrayList;

/**
 * Calculation of the DFT of one frequency.
 *
 * The values are interpolated so that we get an integer number of values per period.
 * If the number of values per period is too small we can increase the number of periods also.
 *
 */
public class SingleFreqDftBody implements ProcessBody {
    private ArrayList<Double> queue;

    /**
     * Size of the queue, calculated from the input parameter 'fMin' and from the sample rate 'sr'.
     */
    private int maxQueueSize = 1;

    private double tsr = 0.01;

    /**
     * Minimum number of samples we need from the input data for calculation of the DFT. This parameter
     * determines the number of periods. The actual number of samples required also depends on the frequency
     * to be calculated.
     */
    private int minSamples = 1;

    private int expansion = 20;
    private int rate = 0;
    private int m = 0;

    private double amplitude = 0.0;
    private double phase = 0.0;

    @Override
    public void init(InitContext initContext) {
        // Sample period, for example sr = 100 gives 0.01.
        tsr = 1 / initContext.getDouble("sr");

        // make a queue to hold one period of the smallest expected frequency
        maxQueueSize = (int) Math.ceil(1 / initContext.getDouble("fMin") / tsr);

        minSamples = (int) initContext.getDouble("minSamples");

        queue = new ArrayList<>(maxQueueSize);

        expansion = (int) initContext.getDouble("expansion");

        // calculate the step size for the calculation rate
        rate = (int) (1 / (tsr * initContext.getDouble("cr")));
        // Starting at rate makes the first non-NaN sample trigger a calculation. With sr = 100 and
        // cr = 50, rate = 2. A cr above sr truncates rate to 0, so the DFT runs on every sample.
        m = rate;
    }

    @Override
    public void run(ProcessContext context) {
        double value = context.getDouble("value");

        // The counter also advances for NaN inputs.
        ++m;

        // A NaN input discards the history, so the DFT waits until the queue refills.
        if (Double.isNaN(value)) {
            queue.clear();
            amplitude = 0;
            phase = 0;
        } else {
            queue.add(value);

            //do the DFT calculation with the indicated calculation rate 'cr'
            if (m >= rate) {
                m = 0;
                calcDft(context.getDouble("frequency"));
            }

            // maintain the queue
            if (queue.size() == maxQueueSize) {
                // Removal happens after the calculation, so the DFT can see up to maxQueueSize
                // samples. For example, fMin = 0.1 and sr = 100 give 1000 samples.
                queue.remove(0);
            }
        }

        context.store("amplitude", amplitude);
        context.store("phase", phase);
    }


    private void calcDft(double f) {
        if (Double.isNaN(f)) {
            // Outputs that are already NaN stay NaN.
            if (!Double.isNaN(amplitude)) amplitude = 0.0;
            if (!Double.isNaN(phase)) phase = 0.0;
        }
        else {
            /**
             * We determine the actual number of samples to be used for the calculation.
             * The minimum number of samples is indicated as parameter 'minSamples'.
             * These samples are from a specific number of periods where this number of periods is dependent
             * on the indicated frequency.
             */
            int k = 1;
            double periodTime = 1 / f;
            // For example, f = 50 and tsr = 0.01 give periodTime 0.02 and 2 samples per period.
            // With minSamples = 20, k = ceil(20 / 2) = 10 periods.
            double samplesPerPeriod = Math.ceil(periodTime / tsr);

            if (samplesPerPeriod < minSamples) {
                k = (int) Math.ceil(minSamples / (periodTime / tsr));
            }

            /**
             * The times t1 ... tn to be used are:
             * t1 = k * Tp;
             * t2 = (k + 1) * Tp;
             * ...
             * tn = (k + n - 1) * Tp;
             *
             * Tp = 1/f
             *
             * Also determine the actual number of samples for this interval.
             */
            double dblKSamples = k * periodTime / tsr;
            // Continuing the example, dblKSamples = 20 and kSamples = 21. The extra sample lets
            // the spline reach the end of the k periods.
            int kSamples = 1 + (int) Math.ceil(dblKSamples);

            // Until enough samples are queued, the previous amplitude and phase are kept.
            if (queue.size() >= kSamples) {
                /**
                 * Determine the interpolated time step and the number of interpolated samples.
                 */
                double tsrInterpol = periodTime / (expansion * samplesPerPeriod);
                // Continuing the example, tsrInterpol = 0.02 / (20 * 2) = 0.0005 and
                // lengthInterpol = floor(0.2 / 0.0005) = 400. That is k whole periods, which is
                // why bin k of calc is the frequency f.
                int lengthInterpol = (int) Math.floor(dblKSamples * tsr / tsrInterpol);

                double[] data = new double[kSamples];

                // Uses the newest kSamples values, oldest first.
                for (int i = 0; i < kSamples; ++i)
                    data[i] = queue.get(queue.size() - kSamples + i);

                //interpolate the data points from the queue
                double[] dataInterpol = SingleFreqDft.interpolate(data, tsr, tsrInterpol, lengthInterpol);

                //get the DFT results for frequency 'f'
                //we use the array 'dataInterpol' with 'lengthInterpol' from 0-based
                //so 'end' is 'lengthInterpol - 1'
                double[] res = SingleFreqDft.calc(dataInterpol, 0, lengthInterpol - 1, k);

                amplitude = res[0];
                phase = res[1];
            }
        }
    }
}
