/*
 * Offers diagnostic reports through a management bean. Every report method forwards only its own
 * operation name and CLASSNAME to the inherited invokeOperation, with null type and value lists,
 * and returns the String it produces. No report takes arguments, so the report methods differ only
 * in the operation name string they send. The name and version getters return fixed constants. The
 * category sits in a static field that setCategory changes for all instances.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * class Reports Management interface.
 *
 * DatabaseClassReport() DatabaseNameReport() DatabaseTableReport() LockReport()
 * DeclarativeReport() LocalizationCacheReport() FactoryReports()
 * RulesetVersionReport() LookupListSizeReport() MRUCachesReport()
 * PropertyReferenceReport()
 *
 */

public class Reports extends MBeanHelper {

	/* --------------------------------------------------------------------------
	 * Static Fields
	 * --------------------------------------------------------------------------
	 */
	// register me
	private static final String VERSION = ModuleVersion
			.register("$Id: Reports.java 187852 2016-04-15 10:18:06Z UserDelta $");

	// major and minor version for MBean API
	private static final String MBEANMAJORVERSION = "2";
	private static final String MBEANMINORVERSION = "0";

	// my interface
	private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.ReportsAPI";

	// MBean display name
	private static final String MBEANNAME = "Reports";

	// MBean category
	private static String Category = "Advanced";

	/* --------------------------------------------------------------------------
	 * Instance Methods
	 * --------------------------------------------------------------------------
	 */

	public String getCategory() {
		return Category;
	}

	public void setCategory(String aCategory) {
		// Static assignment: the category changes for every Reports instance, and a null argument
		// is stored unchanged.
		Category = aCategory;
	}

	/**
	 * Gets the MBean name
	 */
	public String getName() {
		return MBEANNAME;
	}

	/**
	 * Gets the major version of the MBean.
	 */
	public String getMajorVersion() {
		return MBEANMAJORVERSION;
	}

	/**
	 * Gets the minor version of the MBean.
	 */
	public String getMinorVersion() {
		return MBEANMINORVERSION;
	}

	/**
	 * Null for both lists marks a call with no arguments; the operation name string is the only
	 * thing that selects the report.
	 */
	public String DatabaseClassReport() {
		return invokeOperation(CLASSNAME, "DatabaseClassReport", null, null);
	}

	public String DatabaseNameReport() {
		return invokeOperation(CLASSNAME, "DatabaseNameReport", null, null);
	}

	public String DatabaseTableReport() {
		return invokeOperation(CLASSNAME, "DatabaseTableReport", null, null);
	}

	public String LockReport() {
		return invokeOperation(CLASSNAME, "LockReport", null, null);
	}

	public String DeclarativeReport() {
		return invokeOperation(CLASSNAME, "DeclarativeReport", null, null);
	}

	public String LocalizationCacheReport() {
		return invokeOperation(CLASSNAME, "LocalizationCacheReport", null, null);
	}

	/**
	 * The operation name is plural here, FactoryReports, and is sent exactly as written.
	 */
	public String FactoryReports() {
		return invokeOperation(CLASSNAME, "FactoryReports", null, null);
	}

	public String RulesetVersionReport() {
		return invokeOperation(CLASSNAME, "RulesetVersionReport", null, null);
	}

	public String LookupListSizeReport() {
		return invokeOperation(CLASSNAME, "LookupListSizeReport", null, null);
	}

	public String MRUCachesReport() {
		return invokeOperation(CLASSNAME, "MRUCachesReport", null, null);
	}

	public String PropertyReferenceReport() {
		return invokeOperation(CLASSNAME, "PropertyReferenceReport", null, null);
	}

}
