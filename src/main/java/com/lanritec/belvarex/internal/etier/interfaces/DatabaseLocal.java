package com.lanritec.belvarex.internal.etier.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * This interface defines the Database EJB local interface.
 */
public interface DatabaseLocal extends EJBLocalObject, DatabaseBILocal
{
	static final String VERSION = "$Id: DatabaseLocal.java 0 2024-03-15 20:51:46Z - $";
}
