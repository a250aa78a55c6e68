package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * This MBean provides access to the configuration status of the system.
 *  
 */

public class ConfigurationManagement 
extends MBeanHelper
{
	static Class configurationManagementClass;
	/**
	 * The logger's class is resolved by name through loadClass and cached in the static field, so
	 * a missing class fails class loading with NoClassDefFoundError.
	 */
	private static final LogHelper oLog = new LogHelper(configurationManagementClass == null ? (configurationManagementClass = loadClass("com.lanritec.belvarex.management.ConfigurationManagement")) : configurationManagementClass);
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ConfigurationManagement.java,v 1.15 2007/03/05 23:10:04 jdoe Exp $");
	//Major and minor versions of the MBean operation interface.
	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String CLASSNAME ="com.lanritec.belvarex.management.ConfigurationManagementAPI";
	private static final String MBEANNAME = "ConfigurationManagement";
	
    
	//default to Administration, can be overridden through setCategory.
    private static String Category = "Administration";

	
    public String getCategory() {
        return Category;
    }

    /**
     * Category is static, so a new value applies to every instance of this MBean, not only this
     * one.
     */
    public void setCategory(String aCategory) {
        Category = aCategory;
    }
	
	
	public String getName() {
		return MBEANNAME;
	}

	public String getMajorVersion() {
		return MBEANMAJORVERSION;
	}

	public String getMinorVersion() {
		return MBEANMINORVERSION;		
	}

	/**
	 * 
	 * This method is used to obtain the current status of Configuration
	 * for this System. 
	 */
	public String ConfigurationStatus(){
		// The operation takes no arguments, so both the parameter types and the values are passed
		// as null.
		return invokeOperation( CLASSNAME,"ConfigurationStatus", null, null); 
	}

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can be
     * called from static initializers.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	}
