/*
 * Serves a small fixed set of descriptive properties and one status operation. Each call is
 * answered either from this class's static fields or by handing off to ServletManagementAPI.
 * Instances hold no state of their own, so every instance sees the same values.
 */
package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The property set will be exposed as an MBean
 *
 */
public class ServletManagement
{
	private static final LogHelper oLog      = new LogHelper(ServletManagement.class);
	private static final String VERSION=ModuleVersion.register("$Id: ServletManagement.java 31 2009-06-24 13:38:04Z jdoe $");
	private static final String MBEANMAJORVERSION = "1";
	private static final String MBEANMINORVERSION = "0";
	private static final String MBEANNAME = "ServletManagement";
	/**
	 * This field is static and not final, so a setCategory call on any instance changes the value
	 * that every instance returns, until the next call.
	 */
	private static String Category = "Advanced";

        public String getCategory(){ return Category; }
	public void setCategory(String sCategory){ Category = sCategory; }
	public String getName(){ return MBEANNAME; }
	public String getMajorVersion(){ return MBEANMAJORVERSION; }
	public String getMinorVersion(){ return MBEANMINORVERSION; }
	public String ServletStatus() { return (ServletManagementAPI.ServletStatus()); }
}
