package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Request-scoped view handed to parameter validators during URL access checks.
 */
public interface IURLAccessContext
{
	/**
	 * Registered with ModuleVersion when the interface is first loaded.
	 */
	public static final String	VERSION	= ModuleVersion.register("$Id: IURLAccessContext.java 0 2019-10-10 14:59:49Z - $");

	/**
	 *	Get additional parameters for this request. Note that it may be an empty map if
	 * no additional information is required.
	 * @return Map the map of extra parameters.
	 */
	public Map getAdditionalParameters();

	/**
	 *	Get the map of request parameters.
	 * @return	Map<Object, Object> the query data.
	 */
	public Map getQueryData();

	/**
	 *	Sets the reason as why the URL request was not granted.
	 * @param reason String
	 */
	public void setReason(String reason);

	/**
	 *	This method is used to register a specific parameter has been validated.
	 * @param name String the name of the request parameter.
	 */
	public void parameterCovered(String name);

}
