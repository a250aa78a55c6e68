/*
 * Remote view of a stateless service bean. Unlike the stateful interfaces, every invoke method
 * takes the initial-parameter map on each call, alongside the name and argument list, so each call
 * carries all of its input.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.EJBObject;

public interface PRServiceStateless extends EJBObject
{

    /**
     * The six methods share one signature and differ only in name. Their order differs from the
     * stateful interfaces, which has no effect because Java matches methods by name and parameter
     * types.
     */
    public ArrayList invokeService(String aName, HashMap aInitParams, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnReq(String aName, HashMap aInitParams, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnReqNew(String aName, HashMap aInitParams, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnMand(String aName, HashMap aInitParams, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnNotSupported(String aName, HashMap aInitParams, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnNever(String aName, HashMap aInitParams, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

  // ---------------------------------------------------------------------------
  // Constants
  public static final String SERVICETYPE = "ServiceType";
    /**
     * Same values as in the stateful homes, though this interface has no UserName or Password
     * constants.
     */
    public static final String SERVICE_CODE_JAVA = "Java";
    public static final String VERSION = "$Id: PRServiceStateless.java,v 1.6 2006/04/28 18:11:01 devuser Exp $";
    public static final String COPYRIGHT = "Copyright (c) 2004  Acme Corp.";
    public static final String REMOTELOGHOST = "RemoteLogHost";
    public static final String REMOTELOGPORT = "RemoteLogPort";
}
