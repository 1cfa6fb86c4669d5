// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.type;

public final class BooleanType implements Type {
    public static final BooleanType SINGLETON = new BooleanType();

    private BooleanType() {
    }
}
