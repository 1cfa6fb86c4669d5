/*
 * Keeps a sliding window of n input samples and, every r samples once the window is full, computes
 * a real FFT. From it the body reports the amplitude and phase of five fixed coefficient indices,
 * k1..k5. The window logic matches the single-maximum monitor: a latch marks the first full
 * window, a counter spaces out computations, and the oldest sample is dropped on each ready call.
 * All ten outputs are stored on every call, keep their last values between computations, and are
 * NaN until the first one.
 */
package com.priririo.pfm.proc.module;

import com.priririo.pfm.proc.model.Mode;
import com.priririo.pfm.proc.model.Parameter;
import com.priririo.pfm.proc.model.Variable;
import com.priririo.pfm.proc.model.processing.InitContext;
import com.priririo.pfm.proc.model.processing.ProcessBody;
import com.priririo.pfm.proc.model.processing.ProcessContext;
import com.priririo.pfm.proc.model.type.BaseType;
import com.priririo.pfm.proc.model.unit.PhysicalUnit;
import com.priririo.pfm.proc.model.unit.UnitPrefix;
import com.priririo.pfm.proc.model.util.TemplateAdapter;
import com.priririo.pfm.proc.model.value.RealValue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.jtransforms.fft.DoubleFFT_1D;

public class Dft2Template extends TemplateAdapter {
    @Override public String getId() { return "DFT2"; }
    @Override public String getName() { return "DFT monitor v2"; }
    @Override public String getDescription() { return ""; }

    @Override
    public String getCategory() {
        return "Examples";
    }

    @Override public List<Variable> getVariables() {
        // Each absN/phaseN pair belongs to coefficient index kN from the parameters, not
        // necessarily to coefficient N.
        return Arrays.asList(
            new Variable("in", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.IN, "The input value"),
            new Variable("abs1", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Absolute value of fourier coeff 1"),
            new Variable("phase1", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Phase of fourier coeff 1"),
            new Variable("abs2", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Absolute value of fourier coeff 2"),
            new Variable("phase2", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Phase of fourier coeff 2"),
            new Variable("abs3", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Absolute value of fourier coeff 3"),
            new Variable("phase3", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Phase of fourier coeff 3"),
            new Variable("abs4", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Absolute value of fourier coeff 4"),
            new Variable("phase4", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Phase of fourier coeff 4"),
            new Variable("abs5", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Absolute value of fourier coeff 5"),
            new Variable("phase5", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Phase of fourier coeff 5")
        );
    }

    @Override
    public List<Parameter> getParameters() {
        // init truncates all values to ints; each k must satisfy 2k+1 < n or the spectrum indexing
        // throws ArrayIndexOutOfBoundsException, and only 1 <= k < n/2 reads a true real/imaginary
        // pair.
        return Arrays.asList(
            new Parameter("n", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Number of values (window size)", new RealValue(50.0)),
            new Parameter("k1", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Index of fourier coeff 1 to be examined", new RealValue(1.0)),
            new Parameter("k2", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Index of fourier coeff 2 to be examined", new RealValue(2.0)),
            new Parameter("k3", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Index of fourier coeff 3 to be examined", new RealValue(3.0)),
            new Parameter("k4", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Index of fourier coeff 4 to be examined", new RealValue(4.0)),
            new Parameter("k5", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Index of fourier coeff 5 to be examined", new RealValue(5.0)),
            new Parameter("r", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Calculation rate", new RealValue(25.0))
        );
    }

    @Override public ProcessBody processBody() {
        return new ProcessBody() {
            private int n;
            private int k1;
            private int k2;
            private int k3;
            private int k4;
            private int k5;
            private int r;
            private Queue<Double> queue;
            // ready latches true once the queue first holds n samples and stays true.
            private boolean ready = false;
            // m counts calls since the last computation and is not reset while the window fills.
            private int m = 0;
            // NaN until the first computation, so downstream sees no value rather than zero.
            private double abs1 = Double.NaN;
            private double phase1 = Double.NaN;
            private double abs2 = Double.NaN;
            private double phase2 = Double.NaN;
            private double abs3 = Double.NaN;
            private double phase3 = Double.NaN;
            private double abs4 = Double.NaN;
            private double phase4 = Double.NaN;
            private double abs5 = Double.NaN;
            private double phase5 = Double.NaN;

            @Override
            public void init(InitContext initContext) {
                n = (int)initContext.getDouble("n");
                k1 = (int)initContext.getDouble("k1");
                k2 = (int)initContext.getDouble("k2");
                k3 = (int)initContext.getDouble("k3");
                k4 = (int)initContext.getDouble("k4");
                k5 = (int)initContext.getDouble("k5");
                r = (int)initContext.getDouble("r");
                // The capacity is only an initial size; the queue itself holds at most n values
                // after each add.
                queue = new ArrayDeque<>(n);
            }

            @Override
            public void run(ProcessContext context) {
                double value = context.getDouble("in");
                queue.add(value);
                m++;
                // After the latch, every ready call removes one sample, so the size check is
                // needed only once.
                if (ready || queue.size() == n) ready = true;

                if (ready) {
                    // With n=50 and r=25, m reaches 50 at the first full window, so the first
                    // computation is at sample 50 and later ones every 25 samples.
                    if (m>=r) {
                        m = 0;
                        // The window is copied oldest first, so phases are measured relative to
                        // the oldest sample in the window.
                        double[] spectrum = queue.stream().mapToDouble(d->d).toArray();
                        // realForward transforms in place into the packed layout, where slots 2k
                        // and 2k+1 hold the real and imaginary parts of coefficient k.
                        new DoubleFFT_1D(n).realForward(spectrum);

                        int k = k1;
                        // Scaling by 2/n gives the sinusoid amplitude: a unit cosine with exactly
                        // k cycles in the window yields a real part of n/2, so abs = (n/2)*2/n =
                        // 1.
                        abs1 = Math.sqrt(spectrum[2*k]*spectrum[2*k] + spectrum[2*k+1]*spectrum[2*k+1]) * 2.0 / n;
                        // atan2 returns the phase in radians in the range -π to π, taking the
                        // imaginary part first.
                        phase1 = Math.atan2(spectrum[2*k+1], spectrum[2*k]);

                        k = k2;
                        abs2 = Math.sqrt(spectrum[2*k]*spectrum[2*k] + spectrum[2*k+1]*spectrum[2*k+1]) * 2.0 / n;
                        phase2 = Math.atan2(spectrum[2*k+1], spectrum[2*k]);

                        k = k3;
                        abs3 = Math.sqrt(spectrum[2*k]*spectrum[2*k] + spectrum[2*k+1]*spectrum[2*k+1]) * 2.0 / n;
                        phase3 = Math.atan2(spectrum[2*k+1], spectrum[2*k]);

                        k = k4;
                        abs4 = Math.sqrt(spectrum[2*k]*spectrum[2*k] + spectrum[2*k+1]*spectrum[2*k+1]) * 2.0 / n;
                        phase4 = Math.atan2(spectrum[2*k+1], spectrum[2*k]);

                        k = k5;
                        abs5 = Math.sqrt(spectrum[2*k]*spectrum[2*k] + spectrum[2*k+1]*spectrum[2*k+1]) * 2.0 / n;
                        phase5 = Math.atan2(spectrum[2*k+1], spectrum[2*k]);
                    }
                    // Removing the oldest sample on every ready call keeps the window at n after
                    // the next add.
                    queue.remove();
                }

                // Stored on every call, so between computations the outputs repeat their last
                // values.
                context.store("abs1", abs1);
                context.store("phase1", phase1);
                context.store("abs2", abs2);
                context.store("phase2", phase2);
                context.store("abs3", abs3);
                context.store("phase3", phase3);
                context.store("abs4", abs4);
                context.store("phase4", phase4);
                context.store("abs5", abs5);
                context.store("phase5", phase5);
            }
        };
    }
}
