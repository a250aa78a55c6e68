/*
 * Read-only result of validating a one-time password, exposing a status, a status code and a
 * message, all as strings.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IOTPValidationInfo 
{
	public static final String COPYRIGHT =
        "Copyright (c) 2016  Example Vendor Co.";
	 public static final String VERSION =  ModuleVersion.register("$Id: IOTPValidationInfo.java 0 2019-10-10 14:59:53Z - $");
	 
	 public String getStatus();
	 public String getMessage();
	 public String getStatusCode();
}
