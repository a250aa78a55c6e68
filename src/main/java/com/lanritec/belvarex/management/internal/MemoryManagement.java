/*
 * Exposes memory and cache size reports as MBean operations that forward without arguments to
 * MemoryManagementAPI through MBeanHelper. Most operations return the engine's String reply. One
 * operation uses the object-returning path to pass back whatever the target method returns. The
 * category is static and starts as null.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class MemoryManagement extends MBeanHelper {

    private static final LogHelper oLog = new LogHelper(MemoryManagement.class);
    private static final String VERSION = ModuleVersion.register("$Id: MemoryManagement.java 92267 2014-06-05 19:34:39Z DevEpsilon $");

    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.MemoryManagementAPI";
    private static final String MBEANNAME = "MemoryManagement";

    /**
     * Static and initially null, so the category stays unset until some instance calls
     * setCategory, and the change then applies to all instances.
     */
    private static String Category = null;

    public String getCategory() {
        return Category;
    }

    public void setCategory(String aCategory) {
        Category = aCategory;
    }

    public String getName() {
       return (MBEANNAME);
    }
    public String getMajorVersion() {
       return (MBEANMAJORVERSION);
    }
    public String getMinorVersion() {
       return (MBEANMINORVERSION);
    }

    public String MemoryStatus() {
        return invokeOperation(CLASSNAME, "MemoryStatus", null, null);
    }

    public String RequestorsCountSizeByType() {
        return invokeOperation(CLASSNAME, "RequestorsCountSizeByType", null, null);
    }
   
    /**
     * Uses the uncast path, so the caller gets the target method's own return object. On failure
     * it gets the fatal-exception response instead.
     */
    public Object GetRequestorsCountSizeByType(){
        return invokeOperationWithObjectReturnValue(CLASSNAME, "GetRequestorsCountSizeByType", null, null);
    }

    /**
     * The MBean operation name differs from the target method name: this sends
     * "CacheEstimateSize", and the target class is resolved by that name.
     */
    public String RuleCacheEstimateSize() {
        return invokeOperation(CLASSNAME, "CacheEstimateSize", null, null);
    }

    public String DeclarativeCacheEstimateSize() {
        return invokeOperation(CLASSNAME, "DeclarativeCacheEstimateSize", null, null);
    }

    public String ClassLoaderEstimateSize() {
        return invokeOperation(CLASSNAME, "ClassLoaderEstimateSize", null, null);
    }
}
