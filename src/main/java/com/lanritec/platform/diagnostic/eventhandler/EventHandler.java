package com.lanritec.platform.diagnostic.eventhandler;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.Event;

/**
 * Consumer of diagnostic events. Implementations receive each event of type E through {@link #onMessage(Event)}.
 */
public interface EventHandler<E extends Event> {

    static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Implementations may be called from several threads at once, so any state they keep has to
     * tolerate concurrent calls.
     */
    void onMessage(E message);
}
