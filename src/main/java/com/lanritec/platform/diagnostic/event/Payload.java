/*
 * Base payload that carries only a version string; it is Serializable, so it meets Message's type
 * bound.
 */
package com.lanritec.platform.diagnostic.event;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class Payload implements Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 2621355209884518846L;

    /**
     * Assigned only by subclasses or package code; getVersion returns null until then.
     */
    protected String payloadVersion;

    public String getVersion()
    {
        return this.payloadVersion;
    }
}
