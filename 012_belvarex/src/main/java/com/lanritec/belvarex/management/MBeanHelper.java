package com.lanritec.belvarex.management;

import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.etier.interfaces.EngineBI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.InvalidClassInvocationException;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.util.ArrayList;

/**
 *
 * This class has utility methods to support the JMX management interface.
 * It's primary function is to route the method parms, method name, and class name
 * to the Pega tier.
 */
public class MBeanHelper {

  /**
   * CONSTANT, copyright message
   */
  public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: MBeanHelper.java,v 1.5 2006/06/06 19:45:35 devuser3 Exp $");
  /**
   * Used for logging
   */
  private static final LogHelper oLog = new LogHelper(MBeanHelper.class);

  private static final String MB2ENGINECLASS = "com.lanritec.belvarex.management.MB2EngineAccess";

  /**
   * Invokes the Class.Method within the Pega Tier
   */
  public String invokeOperation(String classname, String operation, ArrayList inputTypes, ArrayList inputObjects) {

    // Always returns a String, either the target's reply or an XML fatal-error reply.
    String result = null;
    EngineBI engineImpl = null;

    try {

      engineImpl = (EngineBI) EtierEnvironment.getInstance().getDelegate("Engine");
      if (engineImpl == null) {
        throw new InvalidClassInvocationException("Unable to locate implementation of BelvaRex Engine class");
      }

      // The order of entries here must match the positions that MB2EngineAccess.invoke reads.
      Object[] requestList = ObjectArrayFactory.acquire(4);
      requestList[0] = classname;
      requestList[1] = operation;
      requestList[2] = inputTypes;
      requestList[3] = inputObjects;

      Object[] resultList = null;

      // MB2EngineAccess runs inside the engine tier and receives requestList as its input.
      resultList = engineImpl.invokeEngine(MB2ENGINECLASS, requestList);

      if (resultList != null) {
        // make sure we release the result list we got back
        result = (String)resultList[0];
        ObjectArrayFactory.release(resultList);
      }

      // If invokeEngine throws, neither the request array nor the result array is returned to the
      // pool.
      ObjectArrayFactory.release(requestList);

    } catch (Exception e) {
      result =
        ManagementAPIHelper.processFatalException("Exception trying to access MBean",e);
    } finally {
      // This runs even when the lookup failed, in which case engineImpl is null.
      EtierEnvironment.getInstance().removeDelegate(engineImpl);
    }

    return(result);


  }

}
