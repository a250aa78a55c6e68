/*
 * Remote home that creates PRServiceStateful instances from a name and a HashMap, and holds string
 * constants whose values also appear in PRServiceStatefulLocalHome.
 */
package com.lanritec.belvarex.etier.interfaces;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PRServiceStatefulHome extends EJBHome
{

    /**
     * The stateful invoke methods take no parameter map, so this call is the only place initial
     * parameters can reach an instance.
     */
    public PRServiceStateful create(String aServiceName, HashMap aInitParams)
        throws CreateException, RemoteException;

  // ---------------------------------------------------------------------------
  // Constants
    public static final String SERVICETYPE = "ServiceType";
    public static final String SERVICE_CODE_JAVA = "Java";
    public static final String VERSION = "$Id: PRServiceStatefulHome.java,v 1.3 2006/04/28 18:11:01 devuser Exp $";
    public static final String COPYRIGHT = "Copyright (c) 2004  Acme Corp.";
    public static final String USERNAME = "UserName";
    public static final String PASSWORD = "Password";
    public static final String REMOTELOGHOST = "RemoteLogHost";
    public static final String REMOTELOGPORT = "RemoteLogPort";
}
