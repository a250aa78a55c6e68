/*
 * Local home that creates PRServiceStatefulLocal instances; its string constants carry exactly the
 * values of those in PRServiceStatefulHome.
 */
package com.lanritec.belvarex.etier.interfaces;

import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PRServiceStatefulLocalHome extends EJBLocalHome
{

    /**
     * Takes the same name and parameter map as the remote home's create, and declares only
     * CreateException because the call never leaves the JVM.
     */
    public PRServiceStatefulLocal create(String aServiceName, HashMap aInitParams)
        throws CreateException;

  // ---------------------------------------------------------------------------
  // Constants
  public static final String SERVICETYPE = "ServiceType";
    public static final String SERVICE_CODE_JAVA = "Java";
    public static final String VERSION = "$Id: PRServiceStatefulLocalHome.java,v 1.3 2006/04/28 18:11:02 devuser Exp $";
    public static final String COPYRIGHT = "Copyright (c) 2004  Acme Corp.";
    public static final String USERNAME = "UserName";
    public static final String PASSWORD = "Password";
    public static final String REMOTELOGHOST = "RemoteLogHost";
    public static final String REMOTELOGPORT = "RemoteLogPort";
}
