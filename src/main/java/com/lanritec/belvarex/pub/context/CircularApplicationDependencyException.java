package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Handles exception that arise when a circular dependency is found in an application hierarchy
 */
public class CircularApplicationDependencyException extends InvalidConfigurationException
{
    /**
     * This is explicitly declared because the class adds to a serializable hierarchy; changing it
     * breaks deserialization of older instances.
     */
    private static final long serialVersionUID =  7124219566101725965L;

    private static final String VERSION = ModuleVersion.register("$Id: CircularApplicationDependencyException.java 153397 2015-09-11 21:38:59Z devuser6 $");
    public CircularApplicationDependencyException(String aMessage)
    {
        // Only the message constructor is provided, so this exception is always created with text
        // describing the cycle.
        super(aMessage);
    }
}
