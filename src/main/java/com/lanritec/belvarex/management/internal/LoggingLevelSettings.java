/*
 * Lets a management client read and change logger levels by forwarding each call through
 * MBeanHelper.invokeOperation to LoggingLevelSettingsAPI. Arguments travel as a list of parameter
 * classes plus a matching list of values, and the String reply, or the error text on failure, is
 * returned unchanged. The category is static and starts as "Logging and Tracing".
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class LoggingLevelSettings extends MBeanHelper {

    private static final LogHelper oLog = new LogHelper(LoggingLevelSettings.class);
    private static final String VERSION = ModuleVersion.register("$Id: LoggingLevelSettings.java 182149 2016-03-16 17:06:05Z DevGamma $");

    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.LoggingLevelSettingsAPI";
    private static final String MBEANNAME = "LoggingLevelSettings";

    private static String Category = "Logging and Tracing";

    public String getCategory() {
        return Category;
    }

    public void setCategory(String aCategory) {
        Category = aCategory;
    }

    public String getName() {
       return (MBEANNAME);
    }
    public String getMajorVersion() {
       return (MBEANMAJORVERSION);
    }
    public String getMinorVersion() {
       return (MBEANMINORVERSION);
    }

    /**
     * The logger name and level are sent as two Strings in this order, so the target SetLevel must
     * take (String, String) with the logger first; the level text is passed through unchecked.
     */
    public String SetLevel(String aLoggerName, String aLevel) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        obs.add(aLoggerName);
        obs.add(aLevel);
        return invokeOperation(CLASSNAME, "SetLevel", types, obs);
    }

    /**
     * Sends only the logger name; what comes back for an unknown logger depends on the target
     * class.
     */
    public String GetCurrentLevel(String aLoggerName) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aLoggerName);
        return invokeOperation(CLASSNAME, "GetCurrentLevel", types, obs);
    }

    /**
     * GetLoggers and ResetAll take no arguments, so null is passed for both lists and the target
     * methods are resolved with empty parameter lists.
     */
    public String GetLoggers() {
        return invokeOperation(CLASSNAME, "GetLoggers", null, null);
    }

    public String ResetAll() {
        return invokeOperation(CLASSNAME, "ResetAll", null, null);
    }
}
