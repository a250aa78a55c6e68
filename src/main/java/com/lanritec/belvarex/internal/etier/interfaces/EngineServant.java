package com.lanritec.belvarex.internal.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.Map;

/**
 * Defines a function for e-tier service calls into the application server.
 */
public interface EngineServant
{
	static final String VERSION = "$Id: EngineServant.java 0 2024-03-15 20:51:46Z - $";

	/**
	 * Accept generic requests and invoke them in the service engine.
	 * @param aInput represents the input objects to the service engine.
	 * @param aCredentials are the authentication credentials used by the caller.
	 * @return response to client of service request.
	 */
	public Object[] invoke(Object[] aInput, Map aCredentials) throws PRApplicationException;
}
