/*
 * Exposes a management bean named Reports whose report methods each forward to the inherited
 * invokeOperation, naming an operation on the ReportsAPI class with no arguments, and return its
 * String result. Name and version getters return fixed constants. The category lives in a static
 * field shared by every instance. The logger is built during class initialization from a class
 * reference that loadClass resolves and caches.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class Reports extends MBeanHelper  {

	/**
	 * reportsClass starts out null, so the first read calls loadClass and stores the result for
	 * later reads.
	 */
	private static final LogHelper oLog = new LogHelper(Reports.reportsClass == null ? (reportsClass = loadClass("com.lanritec.belvarex.management.Reports")): Reports.reportsClass);
	
	public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
	
	public static final String VERSION = ModuleVersion.register("$Id: Reports.java,v 1.5 2006/04/26 22:41:18 devtwo Exp $");

    private static final String MBEANMAJORVERSION = "1";

    private static final String MBEANMINORVERSION = "0";

    private static final String CLASSNAME = "com.lanritec.belvarex.management.ReportsAPI";
    
    private static final String MBEANNAME = "Reports";

    private static String Category = "Advanced";

    public String getCategory() { return Category;}
    /**
     * Because Category is static, setting it on one instance changes what every instance reports.
     */
    public void setCategory(String aCategory) { Category = aCategory;}

    public String getName() { return MBEANNAME;}

    public String getMajorVersion() {return MBEANMAJORVERSION;}

    public String getMinorVersion() {return MBEANMINORVERSION;}

	/**
	 * Both null arguments mean no parameters or signature are sent with the call.
	 */
	public String DatabaseClassReport() { return invokeOperation(CLASSNAME, "DatabaseClassReport", null, null); }
	public String DatabaseNameReport() { return invokeOperation(CLASSNAME, "DatabaseNameReport", null, null); }
	public String DatabaseTableReport() { return invokeOperation(CLASSNAME, "DatabaseTableReport", null, null); }
	public String LockReport() { return invokeOperation(CLASSNAME, "LockReport", null, null); }
	public String DeclarativeReport() { return invokeOperation(CLASSNAME, "DeclarativeReport", null, null); }
	public String LocalizationCacheReport() { return invokeOperation(CLASSNAME, "LocalizationCacheReport", null, null); }
    public String FactoryReports() { return invokeOperation(CLASSNAME, "FactoryReports", null, null); }

	static Class reportsClass;
    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Only the message is kept; the original exception is not attached as a cause.
			throw new NoClassDefFoundError(e.getMessage());
		}
    }

}
