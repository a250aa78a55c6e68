/*
 * Publishes one MBean operation, ListLogFiles, which forwards without arguments through
 * MBeanHelper.invokeOperation to LogFileAccessAPI and returns its String result. The class also
 * reports a fixed name, fixed version strings and a category that starts as "Logging and Tracing".
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class LogFileAccess extends MBeanHelper {

    private static final LogHelper oLog = new LogHelper(LogFileAccess.class);
    private static final String VERSION = ModuleVersion.register("$Id: LogFileAccess.java 596 2009-10-05 15:57:42Z devbeta $");

    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.LogFileAccessAPI";
    private static final String MBEANNAME = "LogFileAccess";

    /**
     * Static, so a change made through setCategory applies to every instance of this class.
     */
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

    public String ListLogFiles() {
        return invokeOperation(CLASSNAME, "ListLogFiles", null, null);
    }
}
