package com.lanritec.belvarex.internal.etier.interfaces;

import javax.ejb.EJBObject;

/**
 * Defines the Engine EJB object interface.
 */
public interface Engine extends EJBObject, EngineBIRemote
{
	static final String VERSION = "$Id: Engine.java 0 2024-03-15 20:51:46Z - $";
}
