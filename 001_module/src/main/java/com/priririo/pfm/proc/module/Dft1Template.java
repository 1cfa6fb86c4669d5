/*
 * Keeps a sliding window of the last n input samples and, every r samples once the window is full,
 * runs a real FFT over it. The body reports the harmonic with the largest scaled amplitude and its
 * index. Between computations the previous max and maxN are stored again on every call, and both
 * stay NaN until the first computation.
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

public class Dft1Template extends TemplateAdapter {
    @Override public String getId() { return "DFT1"; }
    @Override public String getName() { return "DFT monitor v1"; }
    @Override public String getDescription() { return ""; }

    @Override
    public String getCategory() {
        return "Examples";
    }

    @Override public List<Variable> getVariables() {
        return Arrays.asList(
            new Variable("in", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.IN, "The input value"),
            new Variable("max", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Max"),
            new Variable("maxN", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Max n")
        );
    }

    @Override
    public List<Parameter> getParameters() {
        // init truncates both values to ints, so n is the window length in samples and r the
        // number of samples between computations.
        return Arrays.asList(
            new Parameter("n", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Number of values", new RealValue(50.0)),
            new Parameter("r", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Calculation rate", new RealValue(25.0))
        );
    }

    @Override public ProcessBody processBody() {
        return new ProcessBody() {
            private int n;
            private int r;
            private Queue<Double> queue;
            // This flag latches true once the queue first reaches n and never resets.
            private boolean ready = false;
            // m counts samples since the last computation, starting from the very first sample.
            private int m = 0;
            private double max = Double.NaN;
            private double maxN = Double.NaN;

            @Override
            public void init(InitContext initContext) {
                n = (int)initContext.getDouble("n");
                r = (int)initContext.getDouble("r");
                queue = new ArrayDeque<>(n);
            }

            @Override
            public void run(ProcessContext context) {
                double value = context.getDouble("in");
                queue.add(value);
                m++;
                if (ready || queue.size() == n) ready = true;

                if (ready) {
                    // Because m is not reset while the window fills, with n=50 and r=25 the first
                    // computation happens at sample 50 (m=50), and then every 25 samples.
                    if (m>=r) {
                        m = 0;
                        // Resetting to 0 makes each computation search afresh instead of comparing
                        // against the previous result.
                        max = 0;
                        // The copy is in arrival order, oldest first; realForward overwrites it
                        // with the packed spectrum, where a[2k] and a[2k+1] are the real and
                        // imaginary parts for 0<k<n/2.
                        double[] spectrum = queue.stream().mapToDouble(d->d).toArray();
                        new DoubleFFT_1D(n).realForward(spectrum);
                        // find the harmonic with the largest amplitude
                        for (int i=1; i<n/2; i++) {
                            // Starting at i=1 skips the DC slot, where the packed layout holds
                            // other data; the factor 2/n turns the raw coefficient into a sinusoid
                            // amplitude. For n=50, i runs from 1 to 24.
                            double val = Math.sqrt(spectrum[2*i]*spectrum[2*i] + spectrum[2*i+1]*spectrum[2*i+1]) * 2.0 / n;
                            if (val > max) {
                                max = val;
                                maxN = i;
                            }
                        }
                    }
                    // Dropping the oldest sample after every ready call keeps the queue at n after
                    // each add, so the window slides by one sample.
                    queue.remove();
                }

                context.store("max", max);
                context.store("maxN", maxN);
            }
        };
    }
}
