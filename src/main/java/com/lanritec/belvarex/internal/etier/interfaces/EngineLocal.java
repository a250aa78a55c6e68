package com.lanritec.belvarex.internal.etier.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * Defines the EngineLocal EJB object interface.
 */
public interface EngineLocal extends EJBLocalObject, EngineBILocal
{
	static final String VERSION = "$Id: EngineLocal.java 0 2024-03-15 20:51:46Z - $";
}
