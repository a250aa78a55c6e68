/*
 * Remote view of a stateless session component that runs a named service.
 * PRServiceStatelessHome.create takes no arguments, so nothing is set per instance. Each call
 * therefore carries its own options HashMap alongside the service name and the ArrayList input.
 * The six invoke methods share that signature and differ only by name.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.EJBObject;

public interface PRServiceStateless extends EJBObject
{
   static final String VERSION = "$Id: PRServiceStateless.java 0 2024-03-15 20:51:46Z - $";

  /**
   * Unlike the stateful homes, this interface declares no USERNAME or PASSWORD names; it shares
   * only the service-type and remote-log names.
   */
  static final String SERVICETYPE = "ServiceType";
   static final String SERVICE_CODE_JAVA = "Java";

  static final String REMOTELOGHOST = "RemoteLogHost";
  static final String REMOTELOGPORT = "RemoteLogPort";

  ArrayList invokeService(
          String aServiceName, HashMap aOptions, ArrayList aInput )
          throws Exception, PRApplicationException, RemoteException;

  ArrayList invokeServiceTxnReq(
          String aServiceName, HashMap aOptions, ArrayList aInput )
          throws Exception, PRApplicationException, RemoteException;

  ArrayList invokeServiceTxnReqNew(
          String aServiceName, HashMap aOptions, ArrayList aInput )
          throws Exception, PRApplicationException, RemoteException;

  ArrayList invokeServiceTxnMand(
          String aServiceName, HashMap aOptions, ArrayList aInput )
          throws Exception, PRApplicationException, RemoteException;

  ArrayList invokeServiceTxnNotSupported(
          String aServiceName, HashMap aOptions, ArrayList aInput )
          throws Exception, PRApplicationException, RemoteException;

  ArrayList invokeServiceTxnNever(
          String aServiceName, HashMap aOptions, ArrayList aInput )
          throws Exception, PRApplicationException, RemoteException;
}
