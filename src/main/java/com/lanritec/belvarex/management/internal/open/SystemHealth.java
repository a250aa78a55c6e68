package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.openmbean.CompositeData;

/**
 * Contains information about a system's health. It provides a separate interface from SystemManagement.
 */


public class SystemHealth extends MBeanHelper {

    private static final String VERSION = ModuleVersion.register("$Id: SystemHealth.java 596 2009-10-05 15:57:42Z devuser $");

    private static final String MBEANMAJORVERSION = "10";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.SystemHealthAPI";
    private static final String MBEANNAME = "SystemHealth";

    /**
     * Per-instance category, which is null until setCategory is called.
     */
    private String mCategory = null;

    public SystemHealth() {
        super();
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

    /**
     * Return the "category" of the MBean
     *
     * @return
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * Set the "category" of the MBean
     *
     * @param aCategory
     */
    public void setCategory(String aCategory) {
        mCategory = aCategory;
    }


    public CompositeData getStatus() {
        // The cast requires the forwarded operation to return CompositeData.
        return (CompositeData)this.invokeOperationWithObjectReturnValue(CLASSNAME, "getStatus", null, null);
    }

}
