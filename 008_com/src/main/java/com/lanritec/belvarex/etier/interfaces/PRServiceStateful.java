/*
 * Remote view of a stateful service bean: a client holding a reference calls one of six invoke
 * methods with a name and an argument list and gets a result list back. Each method declares
 * RemoteException, as remote EJB methods must.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBObject;

public interface PRServiceStateful extends EJBObject
{

    /**
     * All six methods share one signature, so anything that sets them apart lies in the bean class
     * or its deployment settings. The raw ArrayList types fix no element type.
     */
    public ArrayList invokeService(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnMand(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnNever(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnNotSupported(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnReq(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;

    public ArrayList invokeServiceTxnReqNew(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException, RemoteException;


  // ---------------------------------------------------------------------------
  // Constants
  public static final String VERSION = "$Id: PRServiceStateful.java,v 1.6 2006/04/28 18:11:02 devuser Exp $";
  public static final String COPYRIGHT = "Copyright (c) 2004  Acme Corp.";
}
