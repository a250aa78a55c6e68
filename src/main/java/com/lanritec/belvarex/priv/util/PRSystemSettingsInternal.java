package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.pub.util.StringMap;

/**
 * 
 * A wrapper to expose internal methods
 * 
 */
public interface PRSystemSettingsInternal {

    /**
     * This constant is not registered with ModuleVersion, unlike the classes.
     */
    public static final String VERSION = "$Id: PRSystemSettingsInternal.java 0 2019-10-10 14:59:52Z - $";

    /**
     * Used to create an altcache ID using system settings store information.
     * 
     * @param aSystemSettingsMap
     *            - the enhanced system settings store structure.
     * 
     * @return The non-null String ID of the system setting.
     */
    public String generateSystemSettingID(StringMap aSystemSettingsMap);

} // end of interface PRSystemSettingsInternal
