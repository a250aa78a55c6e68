package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Types for available build assets.
 */
public enum BuildAssetType
{

    /** Built application - application itself. */
    APP,

    /** Built application - application icon. */
    ICON,

    /** Built application - application property list file. */
    PLIST;

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BuildAssetType.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Parses build asset type definition.
     *
     * @param value
     *            the value
     * @return the build asset
     */
    public static BuildAssetType parse(
        String value)
    {
        if (value != null)
        {
            // Matching ignores case, so "app", "App" and "APP" all give APP.
            for (BuildAssetType told : values())
            {
                if (value.equalsIgnoreCase(told.name()))
                {
                    return told;
                }
            }
        }
        // Null, empty or unknown text gives null rather than an exception, so callers must check
        // the result.
        return null;
    }

}
