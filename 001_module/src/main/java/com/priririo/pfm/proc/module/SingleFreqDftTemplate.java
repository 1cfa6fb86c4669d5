/*
 * Registers the single-frequency DFT module with the framework. It declares two inputs (the signal
 * value and the frequency to analyse), two outputs (amplitude, and phase in radians) and five
 * numeric parameters with defaults. SingleFreqDftBody reads these parameters by name in init and
 * these variables by name in run, so the names here must match the strings used there.
 */
package com.priririo.pfm.proc.module;

import com.priririo.pfm.proc.model.Mode;
import com.priririo.pfm.proc.model.Parameter;
import com.priririo.pfm.proc.model.Variable;
import com.priririo.pfm.proc.model.processing.ProcessBody;
import com.priririo.pfm.proc.model.type.BaseType;
import com.priririo.pfm.proc.model.unit.PhysicalUnit;
import com.priririo.pfm.proc.model.unit.UnitPrefix;
import com.priririo.pfm.proc.model.util.TemplateAdapter;
import com.priririo.pfm.proc.model.value.RealValue;

import java.util.Arrays;
import java.util.List;

public class SingleFreqDftTemplate extends TemplateAdapter {

    @Override
    public String getId() {
        return "SingleFrequencyDft";
    }

    @Override
    public String getName() {
        return "Single Frequency Dft";
    }

    @Override
    public String getDescription() {
        return "Calculates the DFT of one frequency. The values are interpolated so that an integer number of samples is provided for the DFT calculation.";
    }

    @Override
    public String getCategory() {
        return "SSR";
    }

    @Override
    public List<Variable> getVariables() {
        // run reads value and frequency, and on every step it stores amplitude and phase,
        // including on NaN input, where both are reset to 0.
        return Arrays.asList(
                new Variable("value", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.IN, "The input value"),
                new Variable("frequency", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), Mode.IN, "The frequency for which the DFT is to be calculated"),
                new Variable("amplitude", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "The amplitude of the frequency calculated via the DFT"),
                new Variable("phase", new BaseType(PhysicalUnit.RAD, UnitPrefix.NONE), Mode.OUT, "The phase of the frequency calculated via the DFT")
        );
    }

    @Override
    public List<Parameter> getParameters() {
        // With the defaults, sr=100 gives a time step of 0.01 s, and fMin=0.1 gives a queue of
        // ceil(1/0.1/0.01) = 1000 samples. cr=50 gives a rate of (int)(1/(0.01·50)) = 2, so the
        // DFT is recomputed every second sample. For a 10 Hz input there are 10 samples per
        // period, which is below minSamples=20, so ceil(20/10) = 2 periods are used.
        return Arrays.asList(
                new Parameter("expansion", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Interpolation factor. Factor by which the original number of samples is expanded for the interpolation", new RealValue(20.0)),
                new Parameter("minSamples", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "This parameter determines the minimum number of data points we use from the data input. If the number of data points of a period is too small, the number of periods is increased so that the minimum number of data points is reached", new RealValue(20.0)),
                new Parameter("sr", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), "Sample rate", new RealValue(100.0)),
                new Parameter("cr", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), "Calculation rate", new RealValue(50.0)),
                new Parameter("fMin", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), "The smallest frequency to be expected at the input. Via this parameter and the parqmeter 'tsr' the length of the input queue is defined", new RealValue(0.1))
        );
    }

    @Override
    public ProcessBody processBody() {
        // Each call builds a new body, so the queue and counters are never shared between bodies.
        return new SingleFreqDftBody();
    }
}
