package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * RuleAssemblyCacheManagement MBean
 */
public class RuleAssemblyCacheManagement extends MBeanHelper
    {
    @SuppressWarnings("UnusedDeclaration")
    private static final LogHelper oLog = new LogHelper(RuleAssemblyCacheManagement.class);
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.RuleAssemblyCacheManagementAPI";
    private static final String VERSION = ModuleVersion.register("$Id: RuleAssemblyCacheManagement.java 35456 2012-09-27 20:03:49Z ChrisParker $");
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String MBEANNAME = "RuleAssemblyCacheManagement";
    /**
     * Static and not final, so setCategory changes the category shared by all instances.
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
     * Get MBean name
     * @return MBean name
     */
    public String getName()
        {
        return MBEANNAME;
        }

    /**
     * Get MBean major version
     * @return MBean major version
     */
    public String getMajorVersion()
        {
        return MBEANMAJORVERSION;
        }

    /**
     * Get MBean minor version
     * @return MBean minor version
     */
    public String getMinorVersion()
        {
        return MBEANMINORVERSION;
        }

    /**
     * Summary
     * @return Response XML
     */
    public String Summary()
        {
        // Null type and value lists select the no-argument form of the named API operation.
        return invokeOperation(CLASSNAME, "Summary", null, null);
        }

    /**
     * Assembler Info
     * @return status
     */
    public String AssemblerInfo()
        {
        return invokeOperation(CLASSNAME, "AssemblerInfo", null, null);
        }

    /**
     * Detail(aRule)
     * @param aRule aRule
     * @return XML status
     */
    public String Detail(String aRule)
        {
        // Types and values line up by position, and together they select the one-String Detail
        // operation.
        ArrayList vTypes = new ArrayList();
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aRule);
        return invokeOperation(CLASSNAME, "Detail", vTypes, vObjects);
        }

    /**
     * @param aReportType report type
     * @return XML status
     */
    public String GenerateReport(String aReportType)
        {
        ArrayList vTypes = new ArrayList();
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aReportType);
        return invokeOperation(CLASSNAME, "GenerateReport", vTypes, vObjects);
        }

    /**
     * @return XML status
     */
    public String GenerateFUADatabaseReport()
        {
        // Each report method forwards only by name, so the string must match an existing
        // no-argument method on the API class.
        return invokeOperation(CLASSNAME, "GenerateFUADatabaseReport", null, null);
        }

    /**
     * @return XML status
     */
    public String GenerateNameIndexReport()
        {
        return invokeOperation(CLASSNAME, "GenerateNameIndexReport", null, null);
        }

    /**
     * @return XML status
     */
    public String GenerateRuleIndexReport()
        {
        return invokeOperation(CLASSNAME, "GenerateRuleIndexReport", null, null);
        }

    /**
     * @return XML status
     */
    public String GenerateSecondUseReport()
        {
        return invokeOperation(CLASSNAME, "GenerateSecondUseReport", null, null);
        }

    /**
     * @return XML status
     */
    public String GenerateRuleInvalidationbyCostReport()
        {
        return invokeOperation(CLASSNAME, "GenerateRuleInvalidationbyCostReport", null, null);
        }

    /**
     * @return XML status
     */
    public String GenerateRuleInvalidationbyReasonReport()
        {
        return invokeOperation(CLASSNAME, "GenerateRuleInvalidationbyReasonReport", null, null);
        }

    /**
     * @return XML status
     */
    public String GenerateAssembledClassesReport()
        {
        return invokeOperation(CLASSNAME, "GenerateAssembledClassesReport", null, null);
        }


    /**
     * Remove from Cache
     * @param aRule aRule
     * @return XML status
     */
    public String RemoveFromCache(String aRule)
        {
        // Types and values line up by position, and together they select the one-String
        // RemoveFromCache operation on the API class.
        ArrayList vTypes = new ArrayList();
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aRule);
        return invokeOperation(CLASSNAME, "RemoveFromCache", vTypes, vObjects);
        }

    /**
     * Forwards with no arguments to the operation of the same name on the API class.
     */
    public String PrunedDetail()
        {
        return invokeOperation(CLASSNAME, "PrunedDetail", null, null);
        }

    }
