package com.lanritec.belvarex.priv.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An execution context uses this interface to communicate back to the calling thread when processing
 * events of interest in the current context.
 */

public interface IDeclarativeReporter {
    public static final String VERSION = ModuleVersion.register("$Id: IDeclarativeReporter.java 28678 2012-06-04 11:27:29Z AlexMorgan $");

    /**
     * Event constants are single bits, so several can be OR-ed into one mask; EVENT_NONE is the
     * empty mask.
     */
    public static final int EVENT_NONE = 0;

    public static final int EVENT_FORWARD_PROPERTY_CHANGE = (1 << 0);
    public static final int EVENT_FORWARD_PROPERTY_MAY_TRACK = (1 << 1);
    public static final int EVENT_FORWARD_PROPERTY_TRACKED = (1 << 2);

    public static final int EVENT_BACKWARD_PROPERTY_READ = (1 << 3);
    public static final int EVENT_BACKWARD_PROPERTY_AUTOCHAIN = (1 << 4);

    public static final int EVENT_FORWARD_CHAIN_RULE_EXEC = (1 << 5);
    public static final int EVENT_BACKWARD_CHAIN_RULE_EXEC = (1 << 6);

    public static final int EVENT_FORWARD_CHAIN_SAVE = (1 << 7);

    /**
     * Record the occurrence of an event.
     *
     * @param eventMask
     */
    public void capture(int eventMask);

    /**
     * Return all event types that this instance is capable of handling.
     */
    public int getCurrentSettings();
}
