// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.value;

public class RealValue implements Value {
    private final double value;

    public RealValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
