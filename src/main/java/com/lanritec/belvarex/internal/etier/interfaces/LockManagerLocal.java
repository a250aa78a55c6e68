package com.lanritec.belvarex.internal.etier.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * This interface defines the local EJB interface for the LockManager. It allows locking
 * and unlocking of resources.
 */
public interface LockManagerLocal extends EJBLocalObject, LockManagerBILocal
{
	static final String VERSION = "$Id: LockManagerLocal.java 0 2024-03-15 20:51:47Z - $";
}
