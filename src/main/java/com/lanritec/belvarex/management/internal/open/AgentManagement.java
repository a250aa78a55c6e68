package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.openmbean.CompositeData;

/**
 * Each operation passes through to the class named in CLASSNAME by name, so the methods here hold
 * no agent logic of their own.
 */
public class AgentManagement extends MBeanHelper
{

    public AgentManagement() {
		super();
	}

	private static final LogHelper oLog = new LogHelper(AgentManagement.class);

	private static final String VERSION = ModuleVersion.register("$Id: AgentManagement.java 596 2009-10-05 15:57:42Z devuser $");

    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.AgentManagementAPI";
    private static final String MBEANNAME = "AgentManagementS";
    /**
     * Category is static, so setCategory on any instance changes the value every AgentManagement
     * instance reports.
     */
    private static String Category = "Agent Management";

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
        // This writes the shared static field, and it is not synchronized.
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
		// The cast assumes the target operation returns CompositeData; any other result type fails
		// here with a ClassCastException.
		return (CompositeData) this.invokeOperationWithObjectReturnValue(CLASSNAME, "getStatus", null, null);
	}
}
