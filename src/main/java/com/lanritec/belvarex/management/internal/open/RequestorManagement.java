package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * Requestor operations that take one id go through invokeWithReqID; RequestorDetails builds its
 * own two-argument signature.
 */
public class RequestorManagement extends MBeanHelper {

    private static final String VERSION = ModuleVersion.register("$Id: RequestorManagement.java 139595 2015-06-10 15:31:37Z JaneRoe $");
    private static final String MBEANMAJORVERSION = "11";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.RequestorManagementAPI";

    private static final String MBEANNAME = "RequestorManagementS";
    
    /**
     * Per-instance category, which is null until set.
     */
    private String mCategory = null;

    public RequestorManagement() {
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
        return (CompositeData) this.invokeOperationWithObjectReturnValue(
                CLASSNAME, "getStatus", null, null);
    }

    /**
     * Returns an untyped Object, and each caller casts it to the type it expects.
     */
    private Object invokeWithReqID(String aMethodName, String aReqID) {
        ArrayList types = new ArrayList();
        types.add(String.class);
        ArrayList obs = new ArrayList();
        obs.add(aReqID);
        // Uses the object-returning invoke, so the same helper serves callers that expect
        // different return types.
        return invokeOperationWithObjectReturnValue(CLASSNAME, aMethodName,
                                                    types, obs);
    }
    public String StopRequestor(String reqId) {
        return (String)invokeWithReqID("StopRequestor", reqId);
    }
    
    public String InterruptRequestor(String reqId) {
        return (String)invokeWithReqID("InterruptRequestor", reqId);
    }
    
    public TabularData RequestorDetails(String reqId, String tenantName)
    {
        // The types and values are matched by position: reqId first, then tenantName. Swapping the
        // adds silently swaps the arguments.
        ArrayList types = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        ArrayList obs = new ArrayList();
        obs.add(reqId);
        obs.add(tenantName);
        return (TabularData) this.invokeOperationWithObjectReturnValue(CLASSNAME, "RequestorDetails", types, obs);
    }
}
