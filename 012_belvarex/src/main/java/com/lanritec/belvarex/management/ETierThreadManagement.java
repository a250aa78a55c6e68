package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * e-tier implementation of the Thread Management Bean
 *
 */

public class ETierThreadManagement
    extends com.lanritec.belvarex.management.MBeanHelper
{
    private static final LogHelper oLog = new LogHelper(
        com.lanritec.belvarex.management.ETierThreadManagement.class);
    public static final java.lang.String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
    public static final java.lang.String VERSION = ModuleVersion.register("$Id: ETierThreadManagement.java,v 1.5 2006/04/26 22:41:18 devuser1 Exp $");

    private static final String MBEANMAJORVERSION    = "1";
    private static final String MBEANMINORVERSION    = "0";
    /**
     * Operations are routed by this class name and the method name string; the API class must keep
     * a static ThreadStatus method.
     */
    private static final String CLASSNAME            = "com.lanritec.belvarex.management.ETierThreadManagementAPI";
    private static final String MBEANNAME            = "ETierThreadManagement";

    //
    // Heirarchial Category as used by the diagnostic pages. For example "Advanced|Misc"
    //
    private static String Category = "Advanced";

    public String getCategory()
    {
        return Category;
    }

    /**
     * Category is static, so setting it on one instance changes the category reported by every
     * instance of this bean.
     */
    public void setCategory(String aCategory)
    {
        Category = aCategory;
    }

    public String getName()
    {
        return MBEANNAME;
    }

    public String getMajorVersion()
    {
        return MBEANMAJORVERSION;
    }

    public String getMinorVersion()
    {
        return MBEANMINORVERSION;
    }

    /**
     * Query the VM for the status of Java and Requestor threads.  Return this information
     * as an XML document.
     *
     * @return the thread status as an XML doc
     */
    public String ThreadStatus()
    {
        // No parameter types or arguments are passed, matching the no-argument ThreadStatus in the
        // API.
        return invokeOperation(CLASSNAME, "ThreadStatus", null, null);
    }

}
