package com.lanritec.platform.constellationui.dev;

public interface IDevPublisher {
    /**
     * Exposes a service rule so that it can be used by the dev UI.
     *
     * @param serviceClassName pyObjClass of the service rule to expose.
     * @return The system-wide REST endpoint to access the service.
     */
    public String publishServiceURL(String serviceClassName);
}
