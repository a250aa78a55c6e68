package com.lanritec.platform.diagnostic.event.cluster;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

import java.util.Arrays;

/**
 * Event related to clock drift
 * 
 *
 * @param <E>
 */
public class ClockDriftEvent<E extends Payload> extends Event<E> {
    /**
     * Registering the version string in a static field runs once when the class loads; the field
     * is not read elsewhere in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(ClockDriftEvent.class);
    /**
     * Serialized events rely on this id, so changing it stops previously serialized
     * ClockDriftEvent instances from deserializing.
     */
    private static final long serialVersionUID = -591121224041336186L;

    /**
     * Create a ClockDriftEvent with toggle with internal log switch enabled
     * 
     * @param eventType
     *            the type of the event
     */
    public ClockDriftEvent(EventType... eventType) {
        // Every event built this way shares the class-wide logger, so handlers are toggled by that
        // logger's info level.
        this(new ToggleLoggerInfoSwitch(oLog), eventType);
    }

    /**
     * Create a ClockDriftEvent with a custom toggle switch
     * 
     * @param toggle
     *            the toggle used to disable/enable the handlers
     * @param eventType
     *            the type of the event
     */
    public ClockDriftEvent(ToggleSwitch toggle, EventType... eventType) {
        // Arrays.asList wraps the varargs array without copying; with no event types the list is
        // empty, and a null array fails here.
        super(toggle, Arrays.asList(eventType));
    }

}
