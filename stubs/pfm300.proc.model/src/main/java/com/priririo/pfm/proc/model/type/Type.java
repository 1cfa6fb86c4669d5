// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.type;

/**
 * The type of a variable or parameter.
 */
public interface Type {
}
