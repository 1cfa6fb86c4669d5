// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.value;

public class BooleanValue implements Value {
    private final boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
