/*
 * Exposes module version reporting as a management bean. Each operation forwards to the operation
 * of the same name on the ModuleVersionReportAPI class through invokeOperation, with a list of
 * parameter types and a list of argument values in matching order, and returns its string result.
 * The name and the major and minor versions are fixed constants. The category lives in a static
 * field, so setting it changes it for every instance. Parameter classes are loaded on first use
 * and cached in static fields.
 */
package com.lanritec.belvarex.management;

/**
 * Management bean that reports the registered module versions
 */

public class ModuleVersionReport extends MBeanHelper
{
	/**
	 * Starts null and is filled by the logger initializer below, which runs after it because
	 * static fields initialize in source order.
	 */
	static Class moduleVersionReportClass;

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper( moduleVersionReportClass == null ? (moduleVersionReportClass = loadClass("com.lanritec.belvarex.management.ModuleVersionReport")) : moduleVersionReportClass );

	public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ModuleVersionReport.java,v 1.1 2006/09/29 14:43:58 kendm Exp $");

	private static final String MBEANMAJORVERSION       = "1";
	private static final String MBEANMINORVERSION       = "0";
	private static final String MBEANNAME = "ModuleVersionReport";
	/**
	 * Static and not final, so setCategory on any instance changes the value all instances return.
	 */
	private static String Category = "Advanced";
	private static String CLASSNAME = "com.lanritec.belvarex.management.ModuleVersionReportAPI";
	/**
	 * Taken from an empty array so the Report overloads can name the String[] parameter type.
	 */
	private static final Class STRING_ARRAY_CLASS = (new String[0]).getClass();


	public String getCategory()
	{
		return Category;
	}

	public void setCategory(String aCategory)
	{
		Category = aCategory;
	}

	
	public String getName()
	{
		return MBEANNAME;
	}

	
	public String getMajorVersion()
	{
		return MBEANMAJORVERSION;
	}

	
	public String getMinorVersion()
	{
		return MBEANMINORVERSION;
	}


	public String ReportAll()
	{
		// Null for both lists means the operation is called with no arguments.
		return invokeOperation(CLASSNAME, "ReportAll", null, null);
	}

	public String Report(String aModule)
	{
		java.util.ArrayList types = new java.util.ArrayList();
        // The types list picks which Report overload is targeted, so its entry must sit at the
        // same position as the argument in obs.
        types.add( stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass );
		java.util.ArrayList obs = new java.util.ArrayList();
		obs.add(aModule);
		return invokeOperation(CLASSNAME, "Report", types, obs);
	}

	public String Report(String[] modules)
	{
		java.util.ArrayList types = new java.util.ArrayList();
        types.add(STRING_ARRAY_CLASS);
		java.util.ArrayList obs = new java.util.ArrayList();
		obs.add(modules);
		return invokeOperation(CLASSNAME, "Report", types, obs);
	}

	public String Report(String[] modules, String aDate, Boolean filterAfter)
	{
		// Three types and three values, in the same order: modules, date, filter flag.
		java.util.ArrayList types = new java.util.ArrayList();
        types.add(STRING_ARRAY_CLASS);
        types.add( stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass );
        // The wrapper Boolean class, matching the declared Boolean parameter rather than primitive
        // boolean.
        types.add( booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass );
		
		java.util.ArrayList obs = new java.util.ArrayList();
		obs.add(modules);
		obs.add(aDate);
		obs.add(filterAfter);
		return invokeOperation(CLASSNAME, "Report", types, obs);
	}

	/**
	 * Shared cache for the String class, used by both the one-argument and the three-argument
	 * Report.
	 */
	static Class stringClass;
	static Class booleanClass;

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so static
	 * initializers and callers need no throws clause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
