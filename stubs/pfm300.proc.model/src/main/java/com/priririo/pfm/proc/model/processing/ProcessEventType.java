// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.processing;

public enum ProcessEventType {
    GCC_END_WARNING
}
