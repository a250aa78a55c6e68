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
 * Event related to a shutdown that occured on a node and that our cluster was
 * notified of.
 * 
 *
 * @param <E>
 */
public class LeftEvent<E extends Payload> extends Event<E> {
    /**
     * Registration happens once when LeftEvent is loaded; nothing in this class reads the field
     * afterwards.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(LeftEvent.class);
    /**
     * Changing this id makes previously serialized LeftEvent instances unreadable, since
     * deserialization checks it.
     */
    private static final long serialVersionUID = -5950096030872593487L;

    /**
     * Create a LeftEvent with toggle with internal log switch enabled
     * 
     * @param eventType
     *            the type of the event
     */
    public LeftEvent(EventType... eventType) {
        // Uses the single class-wide logger, so turning its info level on or off toggles handlers
        // for all default-built LeftEvents.
        this(new ToggleLoggerInfoSwitch(oLog), eventType);
    }

    /**
     * Create a LeftEvent with a custom toggle switch
     * 
     * @param toggle
     *            the toggle used to disable/enable the handlers
     * @param eventType
     *            the type of the event
     */
    public LeftEvent(ToggleSwitch toggle, EventType... eventType) {
        // The list is a fixed-size view of the varargs array; zero types gives an empty list and a
        // null array throws.
        super(toggle, Arrays.asList(eventType));
    }

}
