package com.lanritec.belvarex.internal.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.HashMap;

/**
 * Common contract of the local and remote engine views; the remote subtype redeclares both methods
 * with RemoteException added.
 */
public interface EngineBI {

  public static final String VERSION = "$Id: EngineBI.java 91647 2014-06-02 13:07:03Z MartinGray $";

  public static final String ENTERPRISE_CALLER_PRINCIPAL = "com.lanritec.enterprise.caller_principal";

  /**
   * Get static content from the engine.
   */
  public HashMap getStaticContent(HashMap arguments) throws Exception;

  /**
   * Invokes the engine operation identified by the given indirection field.
   *
   * @param aIndirectionField
   *          identifies the operation to invoke.
   * @param aParamsArray
   *          the parameters for the operation.
   */
  public Object[] invokeEngine(String aIndirectionField, Object[] aParamsArray)
      throws Exception, PRApplicationException;

}
