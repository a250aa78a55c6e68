/*
 * Remote engine business interface that redeclares both EngineBI methods to add RemoteException,
 * as remote EJB methods must. It adds no methods, so doStartup and doShutdown stay reachable only
 * through the local view.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.rmi.RemoteException;
import java.util.HashMap;

public interface EngineBIRemote
        extends EngineBI
{
    // Class Constants
    public static final String VERSION =
            "$Id: EngineBIRemote.java,v 1.10 2006/04/28 18:11:01 devuser Exp $";
    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Corp.";

    public HashMap getStaticContent(HashMap aMap)
            throws Exception, RemoteException;


    public Object[] invokeEngine(String aServant, Object[] aParams)
            throws Exception, PRApplicationException, RemoteException;
 
} // EngineBIRemote
