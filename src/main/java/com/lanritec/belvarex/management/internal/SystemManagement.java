package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Provide summary information about the current system.
 *
 */
public class SystemManagement extends MBeanHelper
    {
    private static final String VERSION = ModuleVersion.register("$Id: SystemManagement.java 92756 2014-06-10 09:49:58Z CaseyReed $");
    private static final String MBEANMAJORVERSION = "3";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.SystemManagementAPI";
    private static final String MBEANNAME = "SystemManagement";

    /**
     * No default category is set, so getCategory returns null until setCategory is called.
     */
    private static String Category = null;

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
    * Get the name of the MBean
    *
    * @return The name of the MBean
    */
    public String getName()
        {
        return MBEANNAME;
        }

   /**
    * Get the major version number used in the creation of the MBean
    *
    * @return The major version number used in the creation of the MBean
    */
    public String getMajorVersion()
        {
        return MBEANMAJORVERSION;
        }

   /**
    * Get the minor version number used in the creation of the MBean
    *
    * @return The minor version number used in the creation of the MBean
    */
    public String getMinorVersion()
        {
        return MBEANMINORVERSION;
        }


// System status of the installation

   /**
    * Retrieve the system status.
    *
    * @return System Status report
    */
    public String SystemStatus()
        {
        return invokeOperation(CLASSNAME, "SystemStatus", null, null);
        }

    /**
     * Retrieve the system status for the given tenant.
     *
     * @param tenant tenant name
     * @return System Status report
     */
     public Object SystemStatus(String tenant)
         {
         ArrayList inputTypes = new ArrayList();
         // The parameter type is given as a class name string here, not as String.class as in the
         // other MBeans.
         inputTypes.add("java.lang.String");
         ArrayList inputObjects = new ArrayList();
         inputObjects.add(tenant);
         // Unlike the other operations, this one returns the result as an Object rather than as
         // response XML text.
         return invokeOperationWithObjectReturnValue(CLASSNAME, "SystemStatus", inputTypes, inputObjects);
         }

   /**
    * Retrieve the system information.
    *
    * @return System information xml
    */
    public String RetrieveSystemInfo()
        {
        return invokeOperation(CLASSNAME, "RetrieveSystemInfo", null, null);
        }
    }
