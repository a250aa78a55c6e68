package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Management MBean to manage requestors and requestor pools
 */
public class RequestorPools extends MBeanHelper
{
    @SuppressWarnings("UnusedDeclaration")
    private static final LogHelper oLog = new LogHelper(RequestorPools.class);
    private static final String VERSION = ModuleVersion.register("$Id: RequestorPools.java 39494 2012-11-15 19:22:38Z alexmorgan $");
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.RequestorPoolsAPI";
    private static final String MBEANNAME = "RequestorPools";
    /**
     * Not final, so setCategory replaces the value for every instance of this MBean, because the
     * field is static.
     */
    private static String Category = "Administration";

    /**
     * Get the category of the MBean
     *
     * @return The category of the MBean
     */
    public String getCategory() {
      return Category;
    }

    /**
     * Set the category of the MBean - for internal use only
     *
     * @param aCategory Category of the MBean
     */
    public void setCategory(String aCategory) {
      Category = aCategory;
    }

    /**
     * Get the name of the MBean
     *
     * @return The name of the MBean
     */
    public String getName() {
        return MBEANNAME;
    }

    /**
     * Get the major version number used in the creation of the MBean
     *
     * @return The major version number used in the creation of the MBean
     */
    public String getMajorVersion() {
        return MBEANMAJORVERSION;
    }

    /**
     * Get the minor version number used in the creation of the MBean
     *
     * @return The minor version number used in the creation of the MBean
     */
    public String getMinorVersion() {
        return MBEANMINORVERSION;
    }

    /**
     * Call the status method
     *
     * @return Response XML
     */
    @SuppressWarnings({"UnusedDeclaration"})
  public String Status() {
        // Null type and value lists select the no-argument form of the operation.
        return invokeOperation(CLASSNAME, "Status", null, null);
    }

    /**
     * Clear requestor pool.
     *
     * @param aPackageName Application package whose requestor pool is to be cleared.
     * @return Status xml
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public String Clear(String aPackageName)
    {
        ArrayList vTypes = new ArrayList();
        // The type list and the value list are matched by position, so each type entry must line
        // up with the argument added to the value list.
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aPackageName);
        // The operation name and the parameter types together pick the method on the API class, so
        // they must match its name and signature exactly.
        return invokeOperation(CLASSNAME, "Clear", vTypes, vObjects);
    }

    /**
     * Reset max queue load of the async services executor.
     *
     * @return Status xml
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public String resetAsyncMaxQueueLoad()
    {
      return invokeOperation(CLASSNAME, "resetAsyncMaxQueueLoad", null, null);
    }

    /**
     * Reset longest queue wait time of the async services executor.
     *
     * @return Status xml
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public String resetLongestQueueWaitTime()
    {
      return invokeOperation(CLASSNAME, "resetLongestQueueWaitTime", null, null);
    }

}
