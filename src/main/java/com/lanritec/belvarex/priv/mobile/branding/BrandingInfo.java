package com.lanritec.belvarex.priv.mobile.branding;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Branding information.
 */
public interface BrandingInfo
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BrandingInfo.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Gets the name of branding zip file.
     *
     * @return name of branding zip file
     */
    public String getZipName();

    /**
     * Gets the name of application icon file.
     *
     * @return the name of application icon file.
     */
    public String getIconName();

    /**
     * Gets the pzInsKey of branding zip file.
     *
     * @return the pzInsKey of branding zip file
     */
    public String getZipInstanceKey();

    /**
     * Gets the pzInsKey of application icon file.
     *
     * @return the pzInsKey of application icon file
     */
    public String getIconInstanceKey();

    /**
     * Gets the error code.
     *
     * @return the error code
     */
    public BrandingError getBrandingError();

    /**
     * Checks if is there is any error.
     *
     * @return true if there is any error
     */
    public boolean isError();

}
