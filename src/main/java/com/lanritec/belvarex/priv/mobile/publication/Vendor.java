/*
 * Enumerates publication vendors, with AMP_MANAGER as the only constant; VERSION passes through
 * ModuleVersion.register at class load.
 */
package com.lanritec.belvarex.priv.mobile.publication;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Vendors for publication. <br>
 * <br>
 */
public enum Vendor {
	AMP_MANAGER;
	public final static String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	public final static String VERSION = ModuleVersion.register("$Id: Vendor.java 0 2019-10-10 14:59:47Z - $");

}
