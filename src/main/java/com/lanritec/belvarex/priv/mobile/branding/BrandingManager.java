package com.lanritec.belvarex.priv.mobile.branding;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Branding manager.
 */
public interface BrandingManager
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BrandingManager.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Saves branding file. During saving confirms that structure of zip file is valid and resolves 
     * application icon location.
     *
     * @param brandingZipData
     *            the branding zip data
     * @param key
     *            the key for resulting instance
     * @param clazz
     *            the class of resulting instance
     * @return the branding info
     * @throws BrandingException
     *             the branding exception
     */
    public abstract BrandingInfo save(
        byte[] brandingZipData,
        String key,
        String clazz)
        throws BrandingException;

}
