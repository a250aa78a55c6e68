/*
 * Remote home for the Engine EJB: a caller looks it up by name and calls create() to get an
 * Engine.
 */
package com.lanritec.belvarex.internal.etier.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Defines the Engine EJB home interface.
 */
public interface EngineHome extends EJBHome
{
	static final String VERSION = "$Id: EngineHome.java 0 2024-03-15 20:51:46Z - $";

	/**
	 * Resolved within the calling component's java:comp/env naming context.
	 */
	static final String COMP_NAME = "java:comp/env/ejb/Engine";
	static final String JNDI_NAME = "ejb/Engine";

	/**
	 * As a remote home, creation can also fail with RemoteException.
	 */
	public Engine create() throws CreateException, RemoteException;
}
