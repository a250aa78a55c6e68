/*
 * Engine business methods shared by the local and remote views. getStaticContent maps one HashMap
 * to another, and invokeEngine takes a servant name and an argument array and returns a result
 * array.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.HashMap;

public interface EngineBI
{
  // Class Constants
  public static final String VERSION = 
    "$Id: EngineBI.java,v 1.9 2006/04/28 18:11:02 devuser Exp $";
  public static final String COPYRIGHT = 
    "Copyright (c) 2005  Acme Corp.";


  //-------------------------------------------------------------------------------------------
  // Methods

  public HashMap getStaticContent(HashMap aParam) 
    throws Exception;

  /**
   * EngineBIRemote can redeclare this with RemoteException because RemoteException is a subclass
   * of the Exception declared here.
   */
  public Object[] invokeEngine(String aServant, Object[] aParamList) 
    throws Exception, PRApplicationException;


  //-------------------------------------------------------------------------------------------
  // Other public constants

  public static final String ENTERPRISE_CALLER_PRINCIPAL = "com.lanritec.enterprise.caller_principal";
 
} // EngineBI
