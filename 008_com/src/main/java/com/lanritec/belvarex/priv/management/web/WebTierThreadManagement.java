/*
 * Reports thread status by delegating to WebTierThreadManagementAPI, alongside constant name and
 * version strings and a category kept in a static field. The class therefore carries no
 * per-instance state.
 */
package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The property set will be exposed as an MBean
 *
 */
public class WebTierThreadManagement
{
	private static final LogHelper oLog      = new LogHelper(WebTierThreadManagement.class);
	private static final String VERSION=ModuleVersion.register("$Id: WebTierThreadManagement.java 31 2009-06-24 13:38:04Z jdoe $");
	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String MBEANNAME = "WebTierThreadManagement";
	/**
	 * Starts as Advanced; because it is static, setCategory changes it for all instances at once.
	 */
	private static String Category = "Advanced";

        public String getCategory(){ return Category; }
	public void setCategory(String sCategory){ Category = sCategory; }
	public String getName(){ return MBEANNAME; }
	public String getMajorVersion(){ return MBEANMAJORVERSION; }
	public String getMinorVersion(){ return MBEANMINORVERSION; }
	/**
	 * The result comes unchanged from WebTierThreadManagementAPI.ThreadStatus.
	 */
	public String ThreadStatus(){ return (WebTierThreadManagementAPI.ThreadStatus()); }
}
