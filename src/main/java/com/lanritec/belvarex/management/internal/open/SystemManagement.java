package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.openmbean.CompositeData;

public class SystemManagement extends MBeanHelper {

    private static final String VERSION = ModuleVersion.register("$Id: SystemManagement.java 92756 2014-06-10 09:49:58Z JohnRoe $");

    private static final String MBEANMAJORVERSION = "11";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.SystemManagementAPI";
    private static final String MBEANNAME = "SystemManagementS";

    private String mCategory = null;

    public SystemManagement() {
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
        return (CompositeData) this.invokeOperationWithObjectReturnValue(CLASSNAME, "getStatus", null, null);
    }

}
