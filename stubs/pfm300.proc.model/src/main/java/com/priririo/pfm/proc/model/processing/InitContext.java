// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.processing;

import com.priririo.pfm.proc.model.value.Value;

/**
 * What the host hands to ProcessBody.init.
 */
public interface InitContext {
    /** The real value of a parameter. */
    double getDouble(String name);

    /** Whether the host connected the variable. */
    boolean haveVariable(String name);

    Value parameterValue(String name);
}
