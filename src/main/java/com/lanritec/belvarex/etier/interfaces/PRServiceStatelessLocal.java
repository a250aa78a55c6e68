/*
 * In-process counterpart of PRServiceStateless with the same six invoke methods. Each takes a
 * service name, an options HashMap and an ArrayList input and returns an ArrayList, and none
 * declares RemoteException. Nothing is set when an instance is created, so every call must supply
 * the options map it needs.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.EJBLocalObject;

public interface PRServiceStatelessLocal extends EJBLocalObject
{
   static final String VERSION = "$Id: PRServiceStatelessLocal.java 0 2024-03-15 20:51:46Z - $";
   
   /**
    * These names and values match the constants in PRServiceStateless, but the two sets are
    * separate copies and must be changed together.
    */
   static final String SERVICETYPE = "ServiceType";
   static final String SERVICE_CODE_JAVA = "Java";
   
   static final String REMOTELOGHOST = "RemoteLogHost";
   static final String REMOTELOGPORT = "RemoteLogPort";

   public ArrayList invokeService(
           String aServiceName, HashMap aOptions, ArrayList aInput )
           throws java.lang.Exception, PRApplicationException;

   public ArrayList invokeServiceTxnReq(
           String aServiceName, HashMap aOptions, ArrayList aInput )
           throws java.lang.Exception, PRApplicationException;

   public ArrayList invokeServiceTxnReqNew(
           String aServiceName, HashMap aOptions, ArrayList aInput )
           throws java.lang.Exception, PRApplicationException;

   public ArrayList invokeServiceTxnMand(
           String aServiceName, HashMap aOptions, ArrayList aInput )
           throws java.lang.Exception, PRApplicationException;

   public ArrayList invokeServiceTxnNotSupported(
           String aServiceName, HashMap aOptions, ArrayList aInput )
           throws java.lang.Exception, PRApplicationException;

   public ArrayList invokeServiceTxnNever(
           String aServiceName, HashMap aOptions, ArrayList aInput )
           throws java.lang.Exception, PRApplicationException;
}
