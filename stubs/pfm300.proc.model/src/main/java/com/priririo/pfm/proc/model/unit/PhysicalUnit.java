// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.unit;

public enum PhysicalUnit {
    ANY, NONE, HERTZ, RAD, VOLT, PERCENT, SECOND
}
