// Stand-in for the processing host's model API: holds only what the modules call.
module pfm300.proc.model {
    exports com.priririo.pfm.proc.model;
    exports com.priririo.pfm.proc.model.processing;
    exports com.priririo.pfm.proc.model.type;
    exports com.priririo.pfm.proc.model.unit;
    exports com.priririo.pfm.proc.model.util;
    exports com.priririo.pfm.proc.model.value;
}
