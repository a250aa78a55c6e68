package com.lanritec.platform.diagnostic.event.cluster;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerInfoSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * SHUTDOWN is logged through INFO level
 * 
 *
 * @param <E>
 */
public class ShutdownEvent<E extends Payload> extends Event<E> {
    /**
     * Registered once at class load; the field is otherwise unused here.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(ShutdownEvent.class);

    /**
     * Previously serialized ShutdownEvent instances deserialize only while this id stays the same.
     */
    private static final long serialVersionUID = -1616582130192971467L;

    /**
     * Create a ShutdownEvent with toggle with internal log switch enabled
     * 
     * @param eventType
     *            the type of the event
     */
    public ShutdownEvent(EventType... eventType) {
        // The info-level toggle on the shared logger matches the class comment that shutdown is
        // logged at INFO.
        this(new ToggleLoggerInfoSwitch(oLog), eventType);
    }

    /**
     * Create a ShutdownEvent with a custom toggle switch
     * 
     * @param toggle
     *            the toggle used to disable/enable the handlers
     * @param eventType
     *            the type of the event
     */
    public ShutdownEvent(ToggleSwitch toggle, EventType... eventType) {
        // Unlike most cluster events here, the varargs array is handed to the superclass as is,
        // without Arrays.asList.
        super(toggle, eventType);
    }

}
