package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Represents the Advanced Configuration MBean.
 *
 */
public class AdvancedConfigurationManagement extends MBeanHelper
{
    /**
     * Declared for this MBean class; the methods shown here do not log through it.
     */
    private static final LogHelper oLog = new LogHelper(AdvancedConfigurationManagement.class);

    private static final String VERSION = ModuleVersion.register("$Id: AdvancedConfigurationManagement.java 11708 2011-06-23 13:53:12Z JordanLee $");

    /**
     * The major and minor versions reported to management clients are fixed strings.
     */
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";

    /**
     * The operations are run by reflection on this class name, so renaming the API class needs
     * this string changed too.
     */
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.AdvancedConfigurationManagementAPI";
    private static final String MBEANNAME = "AdvancedConfigurationManagement";
    /**
     * The field is static, so setCategory changes the category for every instance.
     */
    private static String Category = "Administration";

    /**
     * Returns the category for the mbean.
     */
    public String getCategory()
    {
        return Category;
    }

    /**
     * Sets the category for the mbean.
     * @param aCategory The category for the accessor.
     */
    public void setCategory(String aCategory)
    {
        Category = aCategory;
    }

    /**
     * Returns the name of the mbean.
     */
    public String getName()
    {
        return MBEANNAME;
    }

    /**
     * Returns the major version of the mbean.
     */
    public String getMajorVersion()
    {
        return MBEANMAJORVERSION;
    }

    /**
     * Returns the mbean version.
     */
    public String getMinorVersion()
    {
        return MBEANMINORVERSION;
    }

    /**
     * Takes no arguments, so the parameter type and value lists are passed as null.
     */
    public String ConfigurationStatus()
    {
        return invokeOperation(CLASSNAME, "ConfigurationStatus", null, null);
    }

}
