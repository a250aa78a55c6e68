/*
 * Holds only string constants: the keys for three trace settings, for the requestor, cache and ADP
 * lifecycles, and the class name of the only-once tag that is used for logging.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public class LogHelperConstants
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: LogHelperConstants.java 0 2019-10-10 14:59:52Z - $");

    public final static String SETTING_DEBUG_REQUESTOR_LIFECYCLE = "com.lanritec.TRACE.requestor_lifecycle"; 
    public final static String SETTING_DEBUG_CACHE_LIFECYCLE = "com.lanritec.TRACE.cache_lifecycle"; 
    public final static String SETTING_DEBUG_ADP_LIFECYCLE = "com.lanritec.TRACE.adp_lifecycle"; 

    public static final String sLogOnlyOnce = "com.lanritec.belvarex.jsptags.OnlyOnceTag";
}
