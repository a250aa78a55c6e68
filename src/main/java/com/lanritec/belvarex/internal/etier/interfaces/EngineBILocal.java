package com.lanritec.belvarex.internal.etier.interfaces;

import java.util.HashMap;

/**
 * Defines the Local EJB business interface to the engine EJB.
 */
public interface EngineBILocal extends EngineBI
{
	static final String VERSION = "$Id: EngineBILocal.java 0 2024-03-15 20:51:46Z - $";

	public HashMap doStartup(HashMap aParams) throws Exception;
	public HashMap doShutdown(HashMap aParams) throws Exception;
}
