package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.LogHelper;

/**
 * I am used to indicate error conditions, resulting from stale PRRequestor objects.
 */
public class StaleThreadError extends StaleRequestorError
{

    /**
     * The same serial id as StaleRequestorError; each class is versioned separately, so the shared
     * value does not clash.
     */
    private static final long serialVersionUID = -4351831800513202149L;

    /*
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: StaleThreadError.java 31 2009-06-24 13:38:04Z jdoe $");
    private static final LogHelper oLog = new LogHelper(StaleThreadError.class);

    /**
     * Constructs a Error with no detail message
     */
    public StaleThreadError()
    {
    }

    /**
     * Constructs a Error object with a detail message.
     * 
     * @param aMessage
     *            a detailed explanation of the cause
     */
    public StaleThreadError(String aMessage)
    {
        // An Error, not an Exception, so ordinary catch (Exception) blocks let a stale thread
        // signal pass through.
        super(aMessage);
    }

}
