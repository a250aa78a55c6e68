package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

import javax.management.openmbean.TabularData;

/**
 * Unlike the static-category MBeans, the category here is per instance, so each NodeManagement
 * holds its own value.
 */
public class NodeManagement extends MBeanHelper {

    private static final String VERSION = ModuleVersion.register("$Id: NodeManagement.java 596 2009-10-05 15:57:42Z devuser $");
    private static final String MBEANMAJORVERSION = "10";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.NodeManagementAPI";
    private static final String MBEANNAME = "NodeManagement";

    /**
     * Per instance and null until setCategory is called, so getCategory can return null.
     */
    private String mCategory = null;

    public NodeManagement() {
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


    /**
     * Results come back through invokeOperationWithObjectReturnValue and are cast to TabularData,
     * so the target must return that type.
     */
    public TabularData getNodes() {
        return (TabularData) this.invokeOperationWithObjectReturnValue(CLASSNAME, "getNodes", null, null);
    }


    public TabularData getNodeInfo(String nodeID) {
        // One String type paired by position with nodeID selects the one-argument getNodeInfo
        // operation.
        ArrayList types = new ArrayList();
        types.add(String.class);
        ArrayList obs = new ArrayList();
        obs.add(nodeID);
        return (TabularData) this.invokeOperationWithObjectReturnValue(CLASSNAME, "getNodeInfo", types, obs);
    }
}
