/*
 * Local home for the Database EJB: a caller looks it up by name and calls create() to get a
 * DatabaseLocal.
 */
package com.lanritec.belvarex.internal.etier.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * This interface defines the Database EJB local home interface.
 */
public interface DatabaseLocalHome extends EJBLocalHome
{
	static final String VERSION = "$Id: DatabaseLocalHome.java 0 2024-03-15 20:51:46Z - $";

	/**
	 * Resolved within the calling component's java:comp/env naming context.
	 */
	static final String COMP_NAME = "java:comp/env/ejb/DatabaseLocal";
	static final String JNDI_NAME = "ejb/DatabaseLocal";

	/**
	 * The result is both an EJBLocalObject and a DatabaseBILocal.
	 */
	public DatabaseLocal create() throws CreateException;
}
