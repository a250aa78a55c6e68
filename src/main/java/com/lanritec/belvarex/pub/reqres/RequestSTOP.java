package com.lanritec.belvarex.pub.reqres;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A simple request class if the incoming request can be treated as a STOP request
 * 
 * 
 * @see RequestIN
 */
public class RequestSTOP extends RequestIN
{

	public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

	/**
	 * The version tag
	 */
	public static final String VERSION = ModuleVersion.register("$Id: RequestSTOP.java 0 2019-10-10 14:59:55Z - $");

	private static final long serialVersionUID = 1L;

	public RequestSTOP()
	{

	}

	/**
	 * No op validation for a STOP request
	 */
	@Override
    public void validate()
	{
		// no op
	}
}
