/*
 * Describes a module that produces a sine wave, with one output and three parameters. Its process
 * body reads the parameters once in init, then on each run stores c + a·sin(2πm/n) and advances a
 * step counter that wraps after n steps. init must run before run, because run uses the n, a and c
 * set there.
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

import java.util.Arrays;
import java.util.List;

public class SinTemplate extends TemplateAdapter {

    @Override
    public String getId() {
        return "SINUS";
    }

    @Override
    public String getName() {
        return "Sin Generator";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getCategory() {
        return "Examples";
    }

    @Override
    public List<Variable> getVariables() {
        return Arrays.asList(
                new Variable("out", new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "The output value")
        );
    }

    @Override
    public List<Parameter> getParameters() {
        // The defaults give 50 samples per period around a baseline of 10 with amplitude 1, so the
        // outputs range from 9 to 11.
        return Arrays.asList(
                new Parameter("n", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Number of values per period", new RealValue(50.0)),
                new Parameter("a", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "amplitude", new RealValue(1.0)),
                new Parameter("c", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "constant", new RealValue(10.0))
        );
    }

    @Override
    public ProcessBody processBody() {
        return new ProcessBody() {

            // Steps per period, truncated to an int from the double parameter, so 50.7 becomes 50.
            private int n;
            private double a;
            private double c;
            // Position within the current period, kept in the range 0..n-1 by the wrap in run.
            private int m = 0;

            @Override
            public void init(InitContext initContext) {
                n = (int) initContext.getDouble("n");
                a = initContext.getDouble("a");
                c = initContext.getDouble("c");
            }

            @Override
            public void run(ProcessContext context) {
                //calculate output
                double out = c + a * Math.sin(2 * Math.PI * m / n);
                m++;
                // Wraps to 0 once a period is complete. With n=4, a=1 and c=10, successive runs
                // use m = 0, 1, 2, 3, 0 and store 10, 11, 10, 9, 10.
                m = m >= n ? 0 : m;
                //store
                context.store("out", out);
            }
        };
    }
}
