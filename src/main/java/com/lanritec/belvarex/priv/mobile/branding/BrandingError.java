package com.lanritec.belvarex.priv.mobile.branding;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Branding error codes definition.
 */
public enum BrandingError {

    /** Invalid file (not valid zip file). */
    INVALID_FILE,

    /** Invalid directory structure within branding directory. */
    INVALID_DIR_STRUCTURE,

    /** Application icon file was not found. */
    NO_APP_ICON;

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: BrandingError.java 0 2019-10-10 14:59:47Z - $");

}
