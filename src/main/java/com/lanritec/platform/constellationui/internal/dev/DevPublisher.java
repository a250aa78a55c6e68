/*
 * publishServiceURL throws UnsupportedOperationException for every service class name, so no URL
 * string comes back; since the method declares no checked exception, callers need no handler to
 * compile.
 */
package com.lanritec.platform.constellationui.internal.dev;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.constellationui.dev.IDevPublisher;

/**
 * Publishes service rules for the dev UI.
 * It is handed out by ConstellationUIImpl (UIEngine.getConstellationUIDevPublisher()); what its methods do was not
 * shipped in any part, so each one throws UnsupportedOperationException.
 */
public class DevPublisher implements IDevPublisher {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public String publishServiceURL(String serviceClassName) {
        throw new UnsupportedOperationException("DevPublisher.publishServiceURL: not shipped");
    }
}
