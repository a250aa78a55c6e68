package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.openmbean.CompositeData;

/**
 * Operations are forwarded by name to the class in CLASSNAME, and their results are cast to the
 * expected open type.
 */
public class ConfigurationManagement extends MBeanHelper
{

    public ConfigurationManagement() {
		super();
	}

	private static final LogHelper oLog = new LogHelper(ConfigurationManagement.class);

	private static final String VERSION = ModuleVersion.register("$Id: ConfigurationManagement.java 596 2009-10-05 15:57:42Z devuser $");

    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.ConfigurationManagementAPI";
    private static final String MBEANNAME = "ConfigurationManagement";

    /**
     * This field is static, so a category set through one instance is seen by all instances.
     */
    private static String Category = "Administration";

    /**
     * Return the "category" of the MBean
     *
     * @return
     */
    public String getCategory() {
        return Category;
    }

    /**
     * Set the "category" of the MBean
     *
     * @param aCategory
     */
    public void setCategory(String aCategory) {
        // Writes the shared static field, so the change applies to the whole class and not to one
        // MBean.
        Category = aCategory;
    }



    /**
     * Return the name of the MBean.
     *
     * @return The Name of the mbean.
     */
    public String getName() {
        return MBEANNAME;
    }

    /**
     * Return the major version of the MBean.
     *
     * @return The major version of the mbean.
     */
    public String getMajorVersion() {
        return MBEANMAJORVERSION;
    }

    /**
     * Return the minor version of the MBean.
     *
     * @return The minor version of the mbean.
     */
    public String getMinorVersion() {
        return MBEANMINORVERSION;
    }

	public CompositeData getStatus() {
		// Zero-argument call; a result that is not CompositeData throws a ClassCastException at
		// this cast.
		return (CompositeData) this.invokeOperationWithObjectReturnValue(CLASSNAME, "getStatus", null, null);
	}
}
