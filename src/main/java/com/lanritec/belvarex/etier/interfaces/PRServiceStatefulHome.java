/*
 * Remote home that creates PRServiceStateful instances from a service name and an options HashMap,
 * and publishes fixed name strings for its callers.
 */
package com.lanritec.belvarex.etier.interfaces;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PRServiceStatefulHome extends EJBHome
{
    public static final String VERSION = "$Id: PRServiceStatefulHome.java 0 2024-03-15 20:51:46Z - $";
    
    /**
     * PRServiceStatefulLocalHome repeats these names with the same values, so a change here must
     * be made there as well.
     */
    public static final String SERVICETYPE = "ServiceType";
    public static final String SERVICE_CODE_JAVA = "Java";

    public static final String USERNAME = "UserName";
    public static final String PASSWORD = "Password";
    
    public static final String REMOTELOGHOST = "RemoteLogHost";
    public static final String REMOTELOGPORT = "RemoteLogPort";

    public PRServiceStateful create(String aServiceName, HashMap aOptions)
        throws CreateException, RemoteException;
}
