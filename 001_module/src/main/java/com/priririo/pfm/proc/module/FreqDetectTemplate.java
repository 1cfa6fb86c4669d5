/*
 * Declares the frequency-detection module: one input, four hertz outputs f1..f4, and the tuning
 * parameters that FreqDetectBody reads in its init. Each processBody call returns a new
 * FreqDetectBody, so every instance keeps its own window and stabilizer state.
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

public class FreqDetectTemplate extends TemplateAdapter {
    public String getId() { return "FREQ_DETECT_V1"; }
    public String getName() { return "Frequency Detection"; }
    public String getDescription() { return ""; }
    public String getCategory() { return "SSR"; }

    public List<Variable> getVariables() {
        return Arrays.asList(
            new Variable("in", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.IN, "The input value"),
            new Variable("f1", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), Mode.OUT, ""),
            new Variable("f2", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), Mode.OUT, ""),
            new Variable("f3", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), Mode.OUT, ""),
            new Variable("f4", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), Mode.OUT, "")
        );
    }

    public List<Parameter> getParameters() {
        // With the defaults, the body keeps a window of 1024 samples at 100 Hz and recomputes
        // every 50 samples. It sums power over 21-bin bands and requires the band amplitude to be
        // at least twice the noise level.
        return Arrays.asList(
            new Parameter("n", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Number of values (window size)", new RealValue(1024.0)),
            new Parameter("sr", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), "Sample rate", new RealValue(100.0)),
            new Parameter("cr", new BaseType(PhysicalUnit.HERTZ, UnitPrefix.NONE), "Calculation rate", new RealValue(2.0)),
            new Parameter("bins", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Number of fft bins per side used to detect a frequency", new RealValue(10.0)),
            new Parameter("snr", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Minimal signal to noise ratio for frequency to be identified", new RealValue(2.0)),
            new Parameter("df", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Discrimination factor. Frequencies will be suppressed, if their amplitude is smaller than df times largest amplitude", new RealValue(0.0))
        );
    }

    public ProcessBody processBody() {
        return new FreqDetectBody();
    }
}
