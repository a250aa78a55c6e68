/*
 * Read-only result of one password generation: the one-time password and the reference ID tied to
 * it.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IOTPGenerationInfo 
{
	public static final String COPYRIGHT =
        "Copyright (c) 2016  Example Vendor Co.";
	 public static final String VERSION =  ModuleVersion.register("$Id: IOTPGenerationInfo.java 0 2019-10-10 14:59:53Z - $");
	 
	 public String getReferenceId();
	 
	 public String getOTP();
}
