/*
 * Reports static-content statistics under constant name and version strings. The only live data
 * comes from WebTierStaticContentManagementAPI.getStatistics, reached through
 * StaticContentStatistics; everything else is read from class constants or the shared category.
 */
package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The property set will be exposed as an MBean
 *
 */
public class WebTierStaticContentManagement
{
	private static final LogHelper oLog      = new LogHelper(WebTierStaticContentManagement.class);
	private static final String VERSION=ModuleVersion.register("$Id: WebTierStaticContentManagement.java 31 2009-06-24 13:38:04Z jdoe $");
	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String MBEANNAME = "WebTierStaticContentManagement";
	/**
	 * There is one value for the whole class, so a setCategory call on one instance is visible
	 * through getCategory on every other.
	 */
	private static String Category = "Advanced";

        public String getCategory(){ return Category; }
	public void setCategory(String sCategory){ Category = sCategory; }
	public String getName(){ return MBEANNAME; }
	public String getMajorVersion(){ return MBEANMAJORVERSION; }
	public String getMinorVersion(){ return MBEANMINORVERSION; }
	/**
	 * Bridges the differing names: StaticContentStatistics returns exactly what getStatistics
	 * returns.
	 */
	public String StaticContentStatistics(){ return (WebTierStaticContentManagementAPI.getStatistics()); }
}
