// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.type;

import com.priririo.pfm.proc.model.unit.PhysicalUnit;
import com.priririo.pfm.proc.model.unit.UnitPrefix;

/**
 * A real type in a physical unit. The unit and prefix are accepted but not kept.
 */
public class BaseType implements Type {
    public BaseType(PhysicalUnit unit, UnitPrefix prefix) {
    }
}
