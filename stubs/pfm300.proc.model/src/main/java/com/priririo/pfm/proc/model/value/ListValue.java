// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.value;

import java.util.List;

public class ListValue implements Value {
    private final List<Value> values;

    public ListValue(List<Value> values) {
        this.values = values;
    }

    public List<Value> getValues() {
        return values;
    }
}
