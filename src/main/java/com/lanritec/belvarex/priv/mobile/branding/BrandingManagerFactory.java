package com.lanritec.belvarex.priv.mobile.branding;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Branding manager factory creates branding manager for requested class.
 */
public abstract class BrandingManagerFactory
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BrandingManagerFactory.java 0 2019-10-10 14:59:47Z - $");

    /** Private logger instance. */
    private final static LogHelper oLog = new LogHelper(BrandingManagerFactory.class);

    /** The branding manager factory instance. */
    private static BrandingManagerFactory instance;

    /**
     * Returns singleton instance of branding manager factory.
     *
     * @return instance of branding manager factory
     * @throws BrandingException the branding exception
     */
    public synchronized static BrandingManagerFactory getInstance()
        throws BrandingException
    {
        // Lazy creation under the class lock, so concurrent callers get one shared instance; a
        // failed attempt leaves it null and the next call tries again.
        if (instance == null)
        {
            try
            {
                // The implementation is loaded by name via reflection, so this class has no
                // compile-time dependency on it; it must have a public no-arg constructor and
                // extend this class.
                instance = (BrandingManagerFactory) Class.forName(
                    "com.lanritec.belvarex.integration.mobile.internal.branding.DefaultBrandingManagerFactory").newInstance();
            }
            catch (Exception e)
            {
                oLog.error("Can't create branding manager factory", e);
                // Any reflection failure, including a wrong type in the cast, is reported to
                // callers only as a BrandingException.
                throw new BrandingException("Can't create branding manager factory", e);
            }
        }
        return instance;
    }

    /**
     * Creates a branding manager to process branding for a given type of branding file.
     *
     * @param branding
     *            type of branding file - application icon or a branding zip file
     * @return the branding manager
     */
    public abstract BrandingManager create(
        int branding);
}
