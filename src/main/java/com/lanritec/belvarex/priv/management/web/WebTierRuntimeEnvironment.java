package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 *         Pegasystems mbean classes are data collectors of sorts. They are labeled by
 *         attributes and then contain called functions for operating on those attributes. Each programmer will reveal
 *         their bean's aptitude for processing by its name. Each operation in the MBean is preceded by its keywords.
 */
public class WebTierRuntimeEnvironment
{

    /**
     * MBean facade; the runtime information and class lookup are produced by
     * WebTierRuntimeEnvironmentAPI.
     */
    private static final LogHelper oLog = new LogHelper(WebTierRuntimeEnvironment.class);

    /** Copyright String */
    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

    /** Version String */
    public static final String VERSION = ModuleVersion.register("$Id: WebTierRuntimeEnvironment.java 0 2019-10-10 14:59:46Z - $");

    // mbean stuff
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String MBEANNAME = "WebTierRuntimeEnvironment";

    /**
     * Category is static, so setting it on any instance changes it for every instance.
     */
    private static String Category = "Advanced";

    public String getCategory()
    {
        return (Category);
    }

    public void setCategory(String aCategory)
    {
        this.Category = aCategory;
    }

    /**
     * REQUIRED: public String getName() 
     */
    public String getName()
    {
        return (MBEANNAME);
    }

    /**
     * REQUIRED: public String getMajorVersion() 
     *           public String getMinorVersion() 
     * This along with getName makes a unique identifier. The major version 
     * should start at 1 and increment with large changes to the Mbean 
     * such as attribute and operation changes. These
     * cannot be removed or changed without changing the major version number 
     * of the MBean.
     * 
     * The minor version is a change to an existing attribute Bean implementation.
     * such as the way an attribute is calculated or a console output is displayed.
     */
    public String getMajorVersion()
    {
        return (MBEANMAJORVERSION);
    }

    public String getMinorVersion()
    {
        return (MBEANMINORVERSION);
    }

    /**
     * Returns the web tier runtime environment information.
     * Keyword:Web
     */
    public String RuntimeEnvironmentInfo()
    {
        return WebTierRuntimeEnvironmentAPI.RuntimeEnvironmentInfo();
    }

    /**
     * Looks up where the given Java class is loaded from.
     * Keyword:Web
     */
    public String LookupJavaClass(String aClass)
    {
        return WebTierRuntimeEnvironmentAPI.LookupJavaClass(aClass);
    }
}
