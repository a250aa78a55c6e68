package com.lanritec.belvarex.internal.etier.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * This interface defines the home for the local LockManager. It does not have locking
 * methods. Please refer to the LockManagerLocal interface for those methods.
 */
public interface LockManagerLocalHome extends EJBLocalHome
{
	static final String VERSION = "$Id: LockManagerLocalHome.java 0 2024-03-15 20:51:47Z - $";

	/**
	 * COMP_NAME must stay consistent with JNDI_NAME.
	 */
	static final String COMP_NAME = "java:comp/env/ejb/LockManagerLocal";
	static final String JNDI_NAME = "ejb/LockManagerLocal";

	public LockManagerLocal create() throws CreateException;
}
