package com.priririo.pfm.proc.module;

import java.util.stream.DoubleStream;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class SingleFreqDft {
    private SingleFreqDft() {}

    /**
     * Cubic spline interpolation of a double array.
     *
     * @param data            Data to be interpolated
     * @param tsr             Time step of input data
     * @param tsrInterpol     time step of interpolated data
     * @param lengthInterpol  Length of interpolated data
     * @return                Interpolated data
     */
    public static double[] interpolate(double[] data, double tsr, double tsrInterpol, int lengthInterpol) {
        //x values of the input data
        final double[] x = DoubleStream.iterate(0, d -> d + tsr).limit(data.length).toArray();

        //x values of interpolated data
        final double[] xInterpol = DoubleStream.iterate(0, d -> d + tsrInterpol).limit(lengthInterpol).toArray();

        //array of interpolated data
        double[] dataInterpol = new double[lengthInterpol];

        //interpolate data values
        final SplineInterpolator si = new SplineInterpolator();
        // SplineInterpolator needs at least three points and strictly increasing x. The spline
        // throws for xInterpol values beyond the last x, so the interpolated span must not exceed
        // (data.length - 1) * tsr.
        final PolynomialSplineFunction spline = si.interpolate(x, data);
        for (int i = 0; i < lengthInterpol; ++i)
            dataInterpol[i] = spline.value(xInterpol[i]);

        return dataInterpol;
    }

    /**
     * Calculation of the DFT of one frequency.
     *
     * @param data         The data for which to calculate the DFT
     * @param start        The start index of the data points for the calculation
     * @param end          The end index of the data points for the calculation
     * @param k            Calculate the k-th DFT frequency
     * @return             Amplitude at index 0 and phase at index 1
     */
    public static double[] calc(double[] data, int start, int end, int k) {
        double re = 0;
        double im = 0;
        // end is inclusive, so start = 0, end = 39 gives cnt = 40.
        int cnt = end - start + 1;

        for (int i = start; i <= end; ++i) {
            // k full cycles over the cnt points. For example, k = 2 and cnt = 40 gives one cycle
            // every 20 points.
            double arg = 2 * Math.PI * k / cnt * (i - start);

            re += data[i] * Math.cos(arg);
            im += data[i] * Math.sin(arg);
        }

        // With the factor 2/cnt, a cosine of amplitude A with exactly k cycles in the window gives
        // amplitude A. im is negated to match the e^(-i*arg) DFT kernel, so the phase is that of
        // the cosine.
        re = 2 * re / cnt;
        im = -2 * im / cnt;

        double[] res = new double[2];
        res[0] = Math.sqrt(Math.pow(re, 2) + Math.pow(im, 2));
        res[1] = Math.atan2(im, re);

        return res;
    }
}
