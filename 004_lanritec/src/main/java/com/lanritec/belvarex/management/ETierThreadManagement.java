/*
 * Exposes engine-tier thread operations as a management bean. ThreadStatus and ETierThreadDump
 * each forward an operation of the same name, with no arguments, to the class named in CLASSNAME
 * through the inherited invokeOperation and return its String result. The remaining getters
 * identify the bean, and its category lives in a static field that every instance shares.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Management bean for engine-tier thread operations: thread status of the
 * node's requestors and thread dumps.
 */
public class ETierThreadManagement extends MBeanHelper {

    private static final LogHelper oLog = new LogHelper(ETierThreadManagement.eTierThreadManagementClass == null ? (eTierThreadManagementClass = loadClass("com.lanritec.belvarex.management.ETierThreadManagement")) : ETierThreadManagement.eTierThreadManagementClass);

	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ETierThreadManagement.java,v 1.6 2007/01/24 15:44:15 devuser_b Exp $");

	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String CLASSNAME = "com.lanritec.belvarex.management.ETierThreadManagementAPI";
    private static final String MBEANNAME = "ETierThreadManagement";
    /**
     * Static, so a setCategory call on one instance changes what every instance reports.
     */
    private static String Category = "Advanced";

	public ETierThreadManagement() {
        super();
    }
    
    public String getCategory() {
    	return Category;
    }
    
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

	public String ThreadStatus() {
		return invokeOperation(CLASSNAME, "ThreadStatus", null, null);
	}

	public String ETierThreadDump() {
		return invokeOperation(CLASSNAME, "ETierThreadDump", null, null);
	}

	static Class eTierThreadManagementClass;

	/**
	 * Converts ClassNotFoundException into NoClassDefFoundError so the static logger initializer
	 * can call it without handling a checked exception.
	 */
	static Class loadClass(String className) {
       try {
             return Class.forName(className);
        } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
