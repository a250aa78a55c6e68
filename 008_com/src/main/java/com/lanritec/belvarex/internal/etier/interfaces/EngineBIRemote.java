package com.lanritec.belvarex.internal.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * Remote view; each method is redeclared only to add RemoteException to its throws clause.
 */
public interface EngineBIRemote extends EngineBI
{
  
  public static final String VERSION = "$Id: EngineBIRemote.java 91647 2014-06-02 13:07:03Z MartinGray $";
  
  /**
   * Get static content from the engine.
   */
  @Override
  public HashMap getStaticContent(HashMap arguments) throws Exception, RemoteException;

  /**
   * Invokes the engine operation identified by the given indirection field.
   */
  @Override
  public Object[] invokeEngine(String aIndirectionField, Object[] aParamsArray)
      throws Exception, PRApplicationException, RemoteException;

}
