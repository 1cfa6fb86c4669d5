/*
 * Declares a clustering module with 12 inputs and 4 outputs. On each cycle the body gathers the
 * connected inputs into a fixed-length array, with NaN for unconnected ones, and passes it to
 * Sweep together with an output array sized to the number of connected outputs. It then passes
 * that array through a per-instance OutputStabilizer and writes the results to the connected
 * outputs in channel order. init must run before run, because it fixes which channels are present
 * and how many clusters are requested.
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

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ClusterTemplate extends TemplateAdapter {
    /**
     * These limits set both how many IN/OUT variables are declared and the lengths of the
     * per-channel flag and value arrays in the body.
     */
    private static final int MAX_INPUT_CHANNELS = 12;
    private static final int MAX_OUTPUT_CHANNELS = 4;

    @Override
    public String getId() {
        return "CLUSTER";
    }

    @Override
    public String getName() {
        return "Cluster";
    }

    @Override
    public String getDescription() {
        return "Perform clustering of the input data";
    }

    @Override
    public String getCategory() {
        return "SSR";
    }

    @Override
    public List<Variable> getVariables() {
        // The range 1..MAX+1 yields one-based names IN1..IN12, which match inputName, since
        // inputName adds 1 to a zero-based index.
        List<Variable> ins = IntStream.range(1,MAX_INPUT_CHANNELS+1).mapToObj(i->{
            return new Variable("IN" + i, new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.IN, "Input #" + i);
        }).collect(Collectors.toList());

        List<Variable> outs = IntStream.range(1,MAX_OUTPUT_CHANNELS+1).mapToObj(i->{
            return new Variable("OUT" + i, new BaseType(PhysicalUnit.ANY, UnitPrefix.NONE), Mode.OUT, "Cluster mean #" + i);
        }).collect(Collectors.toList());

        // Inputs come first, then outputs, so declarations list IN1..IN12 followed by OUT1..OUT4.
        LinkedList<Variable> vars = new LinkedList<>();
        vars.addAll(ins);
        vars.addAll(outs);
        return vars;
    }

    @Override
    public List<Parameter> getParameters() {
        // Both defaults are reals; init truncates min-size to an int, so 2.7 becomes 2.
        return List.of(
            new Parameter("min-size", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Minimum cluster size", new RealValue(2.0)),
            new Parameter("max-dev", new BaseType(PhysicalUnit.NONE, UnitPrefix.NONE), "Approximate maximum deviation of cluster members from cluster mean", new RealValue(1.0))
        );
    }
    @Override
    public ProcessBody processBody() {
        return new ProcessBody() {
            // One stabilizer instance lives as long as this body, so every run call feeds the same
            // object.
            private final OutputStabilizer stabilizer = new OutputStabilizer();
            private int minSize;
            private double maxDev;
            private int numClusters;
            // These flags are filled once in init and are not changed by run.
            private boolean[] haveInput = new boolean[MAX_INPUT_CHANNELS];
            private boolean[] haveOutput = new boolean[MAX_OUTPUT_CHANNELS];

            @Override
            public void init(InitContext initContext) {
                minSize = (int)initContext.getDouble("min-size");
                maxDev = initContext.getDouble("max-dev");
                for (int i=0; i<MAX_INPUT_CHANNELS; i++)
                    haveInput[i] = initContext.haveVariable(inputName(i));
                for (int i=0; i<MAX_OUTPUT_CHANNELS; i++)
                    haveOutput[i] = initContext.haveVariable(outputName(i));
                // one cluster per connected output
                numClusters = (int)IntStream.range(0,MAX_OUTPUT_CHANNELS).filter(i->haveOutput[i]).count();
            }

            @Override
            public void run(ProcessContext context) {
                // With no output connected, run reads nothing and stores nothing.
                if (numClusters>0) {
                    double[] ins = new double[MAX_INPUT_CHANNELS];
                    for (int i=0; i<ins.length; i++)
                        ins[i] = haveInput[i] ? context.getDouble(inputName(i)) : Double.NaN;
                    // The length is the count of connected outputs, not 4; with OUT1 and OUT3
                    // connected it is 2.
                    double[] outs = new double[numClusters];

                    new Sweep(ins, outs, minSize, maxDev);

                    double[] stableOuts = stabilizer.makeOutputs(outs);
                    // j walks the compacted results; with OUT1 and OUT3 connected, stableOuts[0]
                    // goes to OUT1 and stableOuts[1] to OUT3.
                    int j = 0;
                    for (int i=0; i<MAX_OUTPUT_CHANNELS; i++)
                        if (haveOutput[i])
                            context.store(outputName(i), stableOuts[j++]);
                }
            }

            private String inputName(int i) {
                return "IN" + (i + 1);
            }

            private String outputName(int i) {
                return "OUT" + (i+1);
            }
        };
    }
}
