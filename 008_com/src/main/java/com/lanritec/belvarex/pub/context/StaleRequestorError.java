package com.lanritec.belvarex.pub.context;

/**
 * I am used to indicate error conditions, resulting from stale PRRequestor objects.
 */
public class StaleRequestorError extends java.lang.Error
{
    /*
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: StaleRequestorError.java 31 2009-06-24 13:38:04Z jdoe $");

    /**
     * Explicit serial id, so the serialized form of this class does not depend on how the class is
     * compiled.
     */
    private static final long serialVersionUID = -4351831800513202149L;

    /**
     * Constructs a Error with no detail message
     */
    public StaleRequestorError()
    {
    }

    /**
     * Constructs a Error object with a detail message.
     * 
     * @param aMessage
     *            a detailed explanation of the cause
     */
    public StaleRequestorError(String aMessage)
    {
        super(aMessage);
    }

}
