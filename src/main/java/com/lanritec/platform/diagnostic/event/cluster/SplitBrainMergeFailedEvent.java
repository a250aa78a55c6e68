package com.lanritec.platform.diagnostic.event.cluster;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerAlertSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Event related to a merge failure when split brains occur
 * 
 *
 * @param <E>
 */
public class SplitBrainMergeFailedEvent<E extends Payload> extends Event<E> {
    /**
     * One logger per class, shared by all default-built instances and read by their alert toggle.
     */
    private static final LogHelper oLog = new LogHelper(SplitBrainMergeFailedEvent.class);
    /**
     * Registered once when the class loads; not read elsewhere in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Deserialization of previously serialized SplitBrainMergeFailedEvent instances requires this
     * id to stay unchanged.
     */
    private static final long serialVersionUID = -6935548122287240136L;

    /**
     * Create a default SplitBrainMergeFailedEvent with alert logging to
     * default log
     * 
     * @param eventType
     *            the type of the event
     */
    public SplitBrainMergeFailedEvent(EventType... eventType) {
        // An alert switch rather than an info switch is used, so default instances report through
        // the logger's alert path.
        this(new ToggleLoggerAlertSwitch(oLog), eventType);
    }

    /**
     * Create a SplitBrainMergeFailedEvent with a custom toggle switch
     */
    public SplitBrainMergeFailedEvent(ToggleSwitch toggleInfo, EventType... eventType) {
        // The array goes to the superclass directly rather than being wrapped in a list first.
        super(toggleInfo, eventType);
    }

}
