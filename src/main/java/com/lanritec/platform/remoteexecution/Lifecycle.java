package com.lanritec.platform.remoteexecution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.util.LocalUUID;

public interface Lifecycle {
    static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * <p>Starts the interface in the node identified by UUID.</p>
     * @param localUUID - the UUID of the node creating the interface.
     * The UUID will be available in the interface and will be available to locate the
     * specific implementation.
     * @throws NullPointerException when localUUID is null
     */
    void initialize(LocalUUID localUUID);

    /**
     * Stops the service represented by this interface.
     *
     */
    void shutdown();
}
