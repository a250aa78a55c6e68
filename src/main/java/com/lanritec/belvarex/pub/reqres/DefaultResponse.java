package com.lanritec.belvarex.pub.reqres;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A simple generic response class that is used in case there is not a specific
 * response class meant for a request
 * 
 * 
 * @see RequestIN
 */
public class DefaultResponse extends ResponseOUT
{

	/**
	 * The version tag
	 */
	public static final String VERSION = ModuleVersion.register("$Id: DefaultResponse.java 0 2019-10-10 14:59:55Z - $");

	/**
	 * DefaultResponse adds no fields, so its serialized form is just the ResponseOUT state; keep
	 * this id unless fields are added.
	 */
	private static final long serialVersionUID = 1L;

}
