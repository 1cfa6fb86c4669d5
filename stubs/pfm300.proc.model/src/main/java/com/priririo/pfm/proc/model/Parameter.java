// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model;

import com.priririo.pfm.proc.model.type.Type;
import com.priririo.pfm.proc.model.value.Value;

/**
 * A template's parameter. The type and description are accepted but not kept.
 */
public class Parameter {
    private final String name;
    private final Value defaultValue;

    public Parameter(String name, Type type, String description, Value defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Value getDefaultValue() {
        return defaultValue;
    }
}
