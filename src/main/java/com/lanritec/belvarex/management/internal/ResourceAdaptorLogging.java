package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Logging control for resource adaptors.
 *
 *
 */
public class ResourceAdaptorLogging extends MBeanHelper
    {
  
    @SuppressWarnings("UnusedDeclaration")
  private static final LogHelper oLog = new LogHelper(ResourceAdaptorLogging.class);
    private static final String VERSION = ModuleVersion.register("$Id: ResourceAdaptorLogging.java 596 2009-10-05 15:57:42Z qrstu $");
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.ResourceAdaptorLoggingAPI";
    private static final String MBEANNAME = "ResourceAdaptorLogging";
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
     * Get the name of the MBean
     * @return The name of the MBean
     */
    public String getName()
        {
        return MBEANNAME;
        }

    /**
     * Get the major version number used in the creation of the MBean
     * @return The major version number used in the creation of the MBean
     */
    public String getMajorVersion()
        {
        return MBEANMAJORVERSION;
        }

    /**
     * Get the minor version number used in the creation of the MBean
     * @return The minor version number used in the creation of the MBean
     */
    public String getMinorVersion()
        {
        return MBEANMINORVERSION;
        }

    
    
    /**
     * Set the resource adaptor logging level
     * @param aLevel Resource adaptor logging level
     * @return Result xml
     */
    public String SetResourceAdaptorLoggingLevel(String aLevel)
        {
        // Types and values line up by position, and together they select the one-String form of
        // the API operation.
        ArrayList vTypes = new ArrayList();
        vTypes.add(String.class);
        ArrayList vObjects = new ArrayList();
        vObjects.add(aLevel);
        return invokeOperation(CLASSNAME, "SetResourceAdaptorLoggingLevel", vTypes, vObjects);
        }
    
    /**
     * Initialize the connection
     * @return Result xml
     */
    public String InitializeConnection()
        {
        // Empty lists are passed here rather than null, which still selects the no-argument
        // operation.
        ArrayList vTypes = new ArrayList();
        ArrayList vObjects = new ArrayList();
        return invokeOperation(CLASSNAME, "InitializeConnection", vTypes, vObjects);
        } 
    
    
    }
