// Stand-in for the processing host's model API: holds only what the modules call.
package com.priririo.pfm.proc.model.processing;

import com.priririo.pfm.proc.model.unit.TimeUnit;

/**
 * What the host hands to ProcessBody.run for one sample: inputs, outputs, time and events.
 */
public interface ProcessContext {
    /** The current value of an input variable. */
    double getDouble(String name);

    void store(String name, double value);

    void store(String name, boolean value);

    /** The time of the current sample. */
    double getTime(TimeUnit unit);

    void infoEvent(String message, boolean trigger);

    void infoEvent(int groupId, String message, boolean trigger);

    void failEvent(String message, boolean trigger);

    void warnEvent(String message, boolean trigger);

    void startEvent(int groupId, String message, boolean trigger);

    void endEvent(boolean success, int groupId, String message, boolean trigger);

    void event(ProcessEventType type, int groupId, String message, boolean trigger);
}
