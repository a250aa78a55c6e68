/*
 * Remote home for the engine bean: create() takes no arguments and returns an Engine. COMP_NAME
 * gives the full java:comp/env entry and JNDI_NAME gives that path without the prefix.
 */
package com.lanritec.belvarex.etier.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface  EngineHome
        extends EJBHome
{
    public static final String VERSION =
            "$Id: EngineHome.java,v 1.4 2006/04/28 18:11:02 devuser Exp $";
    public static final String COPYRIGHT =
            "Copyright (c) 2005  Acme Corp.";

    public static final String COMP_NAME =
            "java:comp/env/ejb/Engine";
    public static final String JNDI_NAME =
            "ejb/Engine";

    public Engine create()
            throws CreateException, RemoteException;
}
