/*
 * Local home for the Engine EJB, whose create() yields an EngineLocal.
 */
package com.lanritec.belvarex.internal.etier.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Defines the EngineLocalHome EJB local home interface.
 */
public interface EngineLocalHome extends EJBLocalHome
{
	static final String VERSION = "$Id: EngineLocalHome.java 0 2024-03-15 20:51:46Z - $";

	/**
	 * Resolved within the calling component's java:comp/env naming context.
	 */
	static final String COMP_NAME = "java:comp/env/ejb/EngineLocal";
	static final String JNDI_NAME = "ejb/EngineLocal";

	/**
	 * Local creation fails only through CreateException, with no RemoteException.
	 */
	public EngineLocal create() throws CreateException;
}
