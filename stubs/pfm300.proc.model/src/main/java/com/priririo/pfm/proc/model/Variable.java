// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model;

import com.priririo.pfm.proc.model.type.Type;

/**
 * A template's input or output. The type and description are accepted but not kept.
 */
public class Variable {
    private final String name;
    private final Mode mode;

    public Variable(String name, Type type, Mode mode, String description) {
        this.name = name;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public Mode getMode() {
        return mode;
    }
}
