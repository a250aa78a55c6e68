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
 * Event related to node joined cluster
 * 
 *
 * @param <E>
 */
public class JoinEvent<E extends Payload> extends Event<E> {
    /**
     * Runs once at class load; the registered value is not read elsewhere in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(JoinEvent.class);

    /**
     * Serialized JoinEvent instances depend on this id, so changing it breaks reading previously
     * serialized events.
     */
    private static final long serialVersionUID = -1635500639741759266L;

    /**
     * Create a JoinEvent with toggle with internal log switch enabled
     * 
     * @param eventType
     *            the type of the event
     */
    public JoinEvent(EventType... eventType) {
        // Handlers for events built this way are enabled or disabled by the info level of the
        // logger shared by the class.
        this(new ToggleLoggerInfoSwitch(oLog), eventType);
    }

    /**
     * Create a JoinEvent with a custom toggle switch
     * 
     * @param toggle
     *            the toggle used to disable/enable the handlers
     * @param eventType
     *            the type of the event
     */
    public JoinEvent(ToggleSwitch toggle, EventType... eventType) {
        // Arrays.asList keeps a fixed-size view over the varargs array; passing no types gives an
        // empty list, passing null fails.
        super(toggle, Arrays.asList(eventType));
    }

}
