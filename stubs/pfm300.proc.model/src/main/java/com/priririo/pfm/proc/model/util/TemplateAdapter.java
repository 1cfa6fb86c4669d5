// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.util;

import com.priririo.pfm.proc.model.processing.ProcessTemplate;

/**
 * A ProcessTemplate with an empty version and release notes and no feature id.
 */
public abstract class TemplateAdapter implements ProcessTemplate {
    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getReleaseNotes() {
        return "";
    }

    @Override
    public String getFeatureId() {
        return null;
    }
}
