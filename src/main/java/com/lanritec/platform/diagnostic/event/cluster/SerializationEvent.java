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
 * Event related to cluster serialization exceptions
 * 
 *
 * @param <E>
 */
public class SerializationEvent<E extends Payload> extends Event<E> {
    /**
     * Registered once at class load and not read again in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SerializationEvent.class);

    /**
     * This is the same id as MigrationEvent; both are checked only against their own class during
     * deserialization, so changing it still breaks old SerializationEvent data.
     */
    private static final long serialVersionUID = -1067106801235850958L;

    /**
     * Create a default SerializationEvent of info level with logging to
     * default log
     * 
     * @param eventType
     *            the type of the event
     */
    public SerializationEvent(EventType... eventType) {
        // Default instances are toggled by the info level of this class's shared logger.
        this(new ToggleLoggerInfoSwitch(oLog), eventType);
    }

    /**
     * Create a SerializationEvent with a custom toggle switch
     */
    public SerializationEvent(ToggleSwitch toggleInfo, EventType... eventType) {
        // The types are wrapped by Arrays.asList, a fixed-size view; no types gives an empty list.
        super(toggleInfo, Arrays.asList(eventType));
    }

}
