package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Build service server customization data.
 */
public interface CustomizationData
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: CustomizationData.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Gets the customization zip.
     *
     * @return the customization zip
     */
    public byte[] getCustomizationZip();

    /**
     * Gets the info plist.
     *
     * @return the info plist
     */
    public byte[] getInfoPlist();
    
}
