/*
 * Local EJB object for the engine, joining EJBLocalObject with EngineBILocal, so local callers can
 * also reach doStartup and doShutdown.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.ejb.EJBLocalObject;

public interface EngineLocal
        extends EJBLocalObject, EngineBILocal
{
    public static final String VERSION =
            "$Id: EngineLocal.java,v 1.5 2006/04/28 18:11:01 devuser Exp $";
    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Corp.";
}
