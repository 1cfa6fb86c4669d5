// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.value;

/**
 * A parameter value.
 */
public interface Value {
}
