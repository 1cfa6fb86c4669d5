// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.processing;

/**
 * The computing part of a template: the host calls init once, then run for every sample.
 */
public interface ProcessBody {
    void init(InitContext initContext);

    void run(ProcessContext context);
}
