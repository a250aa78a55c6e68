/*
 * Local twin of PRServiceStateful with the same six invoke methods and types, for callers in the
 * same JVM, so no method declares RemoteException.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.ArrayList;

import javax.ejb.EJBLocalObject;

public interface PRServiceStatefulLocal extends EJBLocalObject
{

    /**
     * Local EJB calls pass the argument list and the returned list by reference instead of
     * serializing them. Either side therefore sees later changes the other makes to a shared list.
     */
    public ArrayList invokeService(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException;

    public ArrayList invokeServiceTxnMand(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException;

    public ArrayList invokeServiceTxnNever(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException;

    public ArrayList invokeServiceTxnNotSupported(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException;

    public ArrayList invokeServiceTxnReq(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException;

    public ArrayList invokeServiceTxnReqNew(String aName, ArrayList aArgs)
        throws Exception, PRApplicationException;

  // ---------------------------------------------------------------------------
  // Constants
  public static final String VERSION = "$Id: PRServiceStatefulLocal.java,v 1.6 2006/04/28 18:11:01 devuser Exp $";
  public static final String COPYRIGHT = "Copyright (c) 2004  Acme Corp.";
}
