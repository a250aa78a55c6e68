package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * PulseStatus Class.
 * This MBean allows application administrators to access status information
 * from rule execution with respects to the Pulse mechanism.
 *
 */
public class PulseStatus extends MBeanHelper 
{
    /**
     * The class literal is resolved once through classForName and cached in pulseStatusClass, so
     * later lookups reuse the same Class object.
     */
    private static final LogHelper oLog = new LogHelper(PulseStatus.pulseStatusClass == null ? (PulseStatus.pulseStatusClass = classForName("com.lanritec.belvarex.management.PulseStatus")) : PulseStatus.pulseStatusClass);

    public static final String COPYRIGHT = "Copyright (c) 2005  Northwind Software Ltd.";
    /**
     * Version information.
     */
    public static final String VERSION = ModuleVersion.register("$Id: PulseStatus.java,v 1.6 2006/05/25 16:29:40 jdoe Exp $");
    
    // MBEAN VERSION NUMBERS SHOULD BE CHANGED AS SUBSEQUENT COMPATIBLE EDITIONS
    // OF THE API ARE RELEASED
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";

    
    /**
     * invokeOperation resolves operations against this class by name, so renaming or moving
     * PulseStatusAPI breaks every call made by this MBean.
     */
    private static final String CLASSNAME = "com.lanritec.belvarex.management.PulseStatusAPI";    
    private static final String MBEANNAME = "PulseStatus";
    /**
     * Category is static, so setCategory on any instance changes the category reported by every
     * PulseStatus instance.
     */
    private static String Category = "Administration";
    
    
    /**
     * 
     * @see com.lanritec.belvarex.management.MBeanHelper#getCategory()
     */
    public String getCategory(){ return Category; }

    /**
     * 
     * @see com.lanritec.belvarex.management.MBeanHelper#setCategory(java.lang.String)
     */
    public void setCategory(String aCategory){ Category = aCategory; }

    /**
     * Constructor
     */
    public PulseStatus(){
    }
    
    /**
     * The MBean name.
     * @see com.lanritec.belvarex.management.MBeanHelper#getName()
     */
    public String getName(){ return MBEANNAME; }
    

    /**
     * The MBean version number.
     * @see com.lanritec.belvarex.management.MBeanHelper#getMajorVersion()
     */
    public String getMajorVersion(){ return MBEANMAJORVERSION; }
    /**
     * The MBean minor version number.
     * @see com.lanritec.belvarex.management.MBeanHelper#getMinorVersion()
     */
    public String getMinorVersion(){ return MBEANMINORVERSION; }
    
    /**
     * The method the management console invokes to retrieve the pulse activity
     * of all rule execution against the Pulse notification system.
     * @return
     */
    public String PulseActivity(){

        // call the corresponding method in the API
        return (invokeOperation(CLASSNAME, "PulseActivity", null, null));
    }
    


	/**
	 * A missing class is rethrown as NoClassDefFoundError, an Error, so callers that catch only
	 * Exception will not intercept it.
	 */
	static Class classForName(String className) {
		try	{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * Holds the cached Class for the logger; it stays null until the logger field is initialised.
	 */
	static Class pulseStatusClass;
}
