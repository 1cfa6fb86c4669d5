// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.processing;

import com.priririo.pfm.proc.model.Parameter;
import com.priririo.pfm.proc.model.Variable;

import java.util.List;

/**
 * A plug-in that the host creates, reads, and asks for a ProcessBody.
 */
public interface ProcessTemplate {
    String getId();

    String getName();

    String getDescription();

    String getCategory();

    String getVersion();

    String getReleaseNotes();

    String getFeatureId();

    List<Parameter> getParameters();

    List<Variable> getVariables();

    ProcessBody processBody();
}
