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
 * Event related to member data migration
 * 
 *
 * @param <E>
 */
public class MigrationEvent<E extends Payload> extends Event<E> {
    /**
     * Executed once when the class loads; the value is kept only for registration.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(MigrationEvent.class);
    /**
     * Deserialization checks this id, so altering it rejects previously serialized MigrationEvent
     * instances.
     */
    private static final long serialVersionUID = -1067106801235850958L;

    /**
     * Create a MigrationEvent with toggle with internal log switch enabled
     * 
     * @param eventType
     *            the type of the event
     */
    public MigrationEvent(EventType... eventType) {
        // Default instances share one logger, and its info level decides whether their handlers
        // are active.
        this(new ToggleLoggerInfoSwitch(oLog), eventType);
    }

    /**
     * Create a MigrationEvent with a custom toggle switch
     * 
     * @param toggle
     *            the toggle used to disable/enable the handlers
     * @param eventType
     *            the type of the event
     */
    public MigrationEvent(ToggleSwitch toggle, EventType... eventType) {
        // Arrays.asList returns a fixed-size list backed by the varargs array; an empty call
        // yields an empty list.
        super(toggle, Arrays.asList(eventType));
    }

}
