package com.lanritec.belvarex.internal.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.HashMap;

/**
 * Defines the EJB business interface to the engine EJB.
 */
public interface EngineBI
{
	static final String VERSION = "$Id: EngineBI.java 0 2024-03-15 20:51:46Z - $";

	/** Key for the caller's principal */
	static final String ENTERPRISE_CALLER_PRINCIPAL = "com.lanritec.enterprise.caller_principal";

	/**
	 * Accept generic requests and invoke them in the service engine.
	 * @param aName is the service to invoke.
	 * @param aParams represents the input objects defining data and behavior.
	 * @return array of objects.
	 */
	public Object[] invokeEngine(String aName, Object[] aParams)
		throws Exception, PRApplicationException;

	/**
	 * Return static content values to caller.
	 * @param aParams are the request parameters from the web server.
	 * @return HashMap of the static content values
	 */
	public HashMap getStaticContent(HashMap aParams) throws Exception;
}
