package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * MBean for Rule Cache Management
 *
 *
 */
public class RuleCacheManagement extends MBeanHelper
    {
  
    @SuppressWarnings("UnusedDeclaration")
    private static final LogHelper oLog = new LogHelper(RuleCacheManagement.class);
    private static final String VERSION = ModuleVersion.register("$Id: RuleCacheManagement.java 147766 2015-08-10 08:40:31Z JordanBlake $");
    /**
     * The major version is 2 here, while the other MBeans in this package use 1 or 3.
     */
    private static final String MBEANMAJORVERSION = "2";
    private static final String MBEANMINORVERSION = "0";
    private static final String MBEANNAME = "RuleCacheManagement";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.RuleCacheManagementAPI";
    /**
     * Static and not final, so setCategory changes the category for every instance of this MBean.
     */
    private static String Category = "Advanced";

    /**
     * Get the category of the MBean
     * @return The category of the MBean
     */
    public String getCategory() {
      return Category;
    }

    /**
     * Set the category of the MBean - for internal use only
     * @param aCategory Category of the MBean
     */
    public void setCategory(String aCategory) {
      Category = aCategory;
    }

    /**
     * Get name of MBean
     * @return Name of the MBean
     */
    public String getName()
        {
        return MBEANNAME;
        }

    /**
     * Get the major version number
     * @return Major version number
     */
    public String getMajorVersion()
        {
        return MBEANMAJORVERSION;
        }

    /**
     * Get the minor version number
     * @return Minor version number */
    public String getMinorVersion()
        {
        return MBEANMINORVERSION;
        }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    /**
     * Summary
     * @return XML status
     */
    public String Summary()
        {
        return invokeOperation(CLASSNAME, "Summary", null, null);
        }

    /**
     * Updates the cache size estimate.
     * @return XML status
     */
    public String UpdateCacheSizeEstimate()
        {
        return invokeOperation(CLASSNAME, "UpdateCacheSizeEstimate", null, null);
        }


    /**
     * Invokes ClearCache
     * @return Response XML
     */
    public String ClearCache()
        {
        return invokeOperation(CLASSNAME, "ClearCache", null, null);
        }

    /**
     * Invokes EnableCache
     * @return Response XML
     */
    public String EnableCache()
        {
        return invokeOperation(CLASSNAME, "EnableCache", null, null);
        }

    /**
     * Invokes InstanceCacheReport
     * @return Response XML
     */
    public String InstanceCacheReport()
        {
        return invokeOperation(CLASSNAME, "InstanceCacheReport", null, null);
        }

    /**
     * Invokes RuleIdentitiesReport
     * @return Response XML
     */
    public String RuleIdentitiesReport()
        {
        return invokeOperation(CLASSNAME, "RuleIdentitiesReport", null, null);
        }

    /**
     * Invokes RuleResolutionReport
     * @return Response XML
     */
    public String RuleResolutionReport()
        {
        return invokeOperation(CLASSNAME, "RuleResolutionReport", null, null);
        }

    /**
     * Invokes Detail
     * @param aType detail type
     * @param aFilter detail filter
     * @return Response XML
     */
    public String Detail(String aType, String aFilter)
        {
        // Two String types are listed in the same order as the two values, so aType stays first
        // and aFilter second.
        ArrayList vTypes = new ArrayList();
        vTypes.add(String.class);
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aType);
        vObjects.add(aFilter);
        return invokeOperation(CLASSNAME, "Detail", vTypes, vObjects);
        }

    /**
     * Invokes RemoveFromCache
     * @param aRuleType type of rule
     * @param aRuleName name of rule
     * @param aTenantName name of tenant name
     * @return Response XML
     */
    public String RemoveFromCache(String aRuleType, String aRuleName, String aTenantName)
        {
        // Three String types match the three values in order, so the tenant name must stay last in
        // both lists.
        ArrayList vTypes = new ArrayList();
        vTypes.add(String.class);
        vTypes.add(String.class);
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aRuleType);
        vObjects.add(aRuleName);
        vObjects.add(aTenantName);
        return invokeOperation(CLASSNAME, "RemoveFromCache", vTypes, vObjects);
        }
    }
