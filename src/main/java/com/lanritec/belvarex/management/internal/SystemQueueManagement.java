package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Provides summary information about the system queue and allows performing actions on the system queue.
 * 
 *
 */    
public class SystemQueueManagement extends MBeanHelper
    {
  
    @SuppressWarnings("UnusedDeclaration")
    private static final LogHelper oLog = new LogHelper(SystemQueueManagement.class);
    private static final String VERSION = ModuleVersion.register("$Id: SystemQueueManagement.java 596 2009-10-05 15:57:42Z qrstu $");
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String MBEANNAME = "SystemQueueManagement";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.SystemQueueManagementAPI";
    /**
     * Static and not final, so setCategory changes the category shared by all instances.
     */
    private static String Category = "Agent Management";

    /**
     * Get category of MBean
     * @return Category of MBean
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
     * Retrieve a summary of the system queue.
     * @return System queue summary
     */
    public String SystemQueueSummary()
        {
        return invokeOperation(CLASSNAME, "SystemQueueSummary", null, null);
        }

    /**
     * Invokes ListByStatus
     * @param aStatus status
     * @return XML status
     */    
    public String ListByStatus(String aStatus)
        {
        // Types and values line up by position, and together they select the one-String
        // ListByStatus operation.
        ArrayList vTypes = new ArrayList();
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aStatus);
        return invokeOperation(CLASSNAME, "ListByStatus", vTypes, vObjects);
        }

    /**
     * Invokes PerformAction
     * @param aAction action
     * @param aItemId item id
     * @return XML status
     */
      public String PerformAction(String aAction, String aItemId)
          {
          // The action comes first and the item id second in both lists, matching the API method's
          // parameter order.
          ArrayList vTypes = new ArrayList();
          vTypes.add(String.class);
          vTypes.add(String.class);
          ArrayList vObjects = new ArrayList();
          vObjects.add(aAction);
          vObjects.add(aItemId);
          return invokeOperation(CLASSNAME, "PerformAction", vTypes, vObjects);
          }

      
    }
