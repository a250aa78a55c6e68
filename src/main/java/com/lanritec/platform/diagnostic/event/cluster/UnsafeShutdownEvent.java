/*
 * Cluster event whose default constructor logs through an alert-level toggle switch instead of an
 * info-level one.
 */
package com.lanritec.platform.diagnostic.event.cluster;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.event.Payload;
import com.lanritec.platform.diagnostic.event.ToggleLoggerAlertSwitch;
import com.lanritec.platform.diagnostic.event.ToggleSwitch;

/**
 * Unsafe SHUTDOWN is logged through an alert switch
 * 
 *
 * @param <E>
 */
public class UnsafeShutdownEvent<E extends Payload> extends Event<E> {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * One shared logger per class, handed to each default-built alert switch.
     */
    private static final LogHelper oLog = new LogHelper(UnsafeShutdownEvent.class);

    private static final long serialVersionUID = 9194468445916947398L;

    /**
     * Create an UnsafeShutdownEvent with the alert log switch
     */
    public UnsafeShutdownEvent(EventType... eventType) {
        // Each call builds a new alert switch on the class logger, so events made without a toggle
        // never share a switch instance.
        this(new ToggleLoggerAlertSwitch(oLog), eventType);
    }

    public UnsafeShutdownEvent(ToggleSwitch toggleInfo, EventType... eventType) {
        // Passes the varargs array straight to Event, without wrapping it in a list.
        super(toggleInfo, eventType);
    }

}
