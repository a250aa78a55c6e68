/*
 * Exposes constant name and version strings, a shared category, and two operations that pass
 * straight through to static methods of WebTierRuntimeEnvironmentAPI. There are no instance
 * fields, so all instances behave alike.
 */
package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The property set will be exposed as an MBean
 *
 */
public class WebTierRuntimeEnvironment
{
	private static final LogHelper oLog      = new LogHelper(WebTierRuntimeEnvironment.class);
	private static final String VERSION=ModuleVersion.register("$Id: WebTierRuntimeEnvironment.java 31 2009-06-24 13:38:04Z jdoe $");
	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String MBEANNAME = "WebTierRuntimeEnvironment";
	/**
	 * Shared by the whole class: setCategory replaces it for every instance and stores whatever
	 * value it is given, including null.
	 */
	private static String Category = "Advanced";

    public String getCategory(){ return Category; }
	public void setCategory(String sCategory){ Category = sCategory; }
	public String getName(){ return MBEANNAME; }
	public String getMajorVersion(){ return MBEANMAJORVERSION; }
	public String getMinorVersion(){ return MBEANMINORVERSION; }
	public String RuntimeEnvironmentInfo(){ return (WebTierRuntimeEnvironmentAPI.RuntimeEnvironmentInfo()); }
	/**
	 * The class name is forwarded unchanged, so any checking or lookup of it happens inside
	 * WebTierRuntimeEnvironmentAPI.
	 */
	public String LookupJavaClass(String pClassName){ return (WebTierRuntimeEnvironmentAPI.LookupJavaClass(pClassName)); }
}
