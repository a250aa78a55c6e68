/*
 * Response for a DDL generation request; it adds no fields, so results travel through the
 * inherited success flag, row counters, error map and key/value data.
 */
package com.lanritec.belvarex.pub.reqres.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;

public class GenerateDDLResponse extends ResponseOUT
{
	/**
	 * The copyright tag
	 */
	public static final String COPYRIGHT = "Copyright (c) 2015 Pegasystems Inc.";

	/**
	 * The version tag
	 */
	public static final String VERSION = ModuleVersion.register("$Id: GenerateDDLResponse.java 0 2019-10-10 14:59:55Z - $");

	private static final long serialVersionUID = 1L;


	public GenerateDDLResponse()
	{
	}
}
