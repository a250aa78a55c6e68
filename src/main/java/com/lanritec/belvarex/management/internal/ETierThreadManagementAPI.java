/*
 * Implements the engine-tier thread operations as static methods that each return a String
 * document. ThreadStatus collects the Java thread of every requestor on this node and hands the
 * threads, together with the requestor names, to the inherited getThreadStatus to fill the
 * document. ETierThreadDump asks EnvironmentDiagnostics for a dump and returns only the empty
 * wrapper element around that request.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorImpl;
import com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ThreadManagementAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the engine-tier thread operations invoked by
 * com.lanritec.belvarex.management.internal.ETierThreadManagement.
 * 
 */
public class ETierThreadManagementAPI extends ThreadManagementAPI {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ETierThreadManagementAPI.java,v 1.5 2007/01/24 15:44:15 devuser_b Exp $");

  private static final LogHelper oLog = new LogHelper(ETierThreadManagementAPI.eTierThreadManagementAPIClass == null ? (eTierThreadManagementAPIClass = loadClass("com.lanritec.belvarex.management.internal.ETierThreadManagementAPI")) : ETierThreadManagementAPI.eTierThreadManagementAPIClass);

  private static final String ETIER_THREADDUMP = "ETierThreadDump";

  /**
   * Overwritten on every ThreadStatus call with the current node instance; it is set and read only
   * within ThreadStatus.
   */
  private static PRNodeImpl oNode;

  /**
   * Reports the status of the Java thread of each requestor on this node.
   * 
   * @return general Status of the Thread.
   */
  public static String ThreadStatus() {
    oNode = (PRNodeImpl) PRNodeImpl.getInstance();
    String[] requestorSet = oNode.getRequestorNames();
    // The list is filled in the same order as requestorSet, so thread i belongs to requestor name
    // i when getThreadStatus pairs them.
    List requestorThreadList = new ArrayList(requestorSet.length);

    for (int i = 0; i < requestorSet.length; i++) {
      PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(requestorSet[i], false);
      Thread jthread = req.getJavaThread();
      requestorThreadList.add(jthread);
    }
    StringBuffer sb = StringBufferFactory.acquire(3000);
    getThreadStatus(sb, requestorThreadList, requestorSet);
    
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Requests a thread dump from the environment.
   * 
   * @return Snapshot of Thread dump.
   */
  public static String ETierThreadDump() {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    // The document holds no dump text, because initialize and finish wrap the request with nothing
    // appended in between.
    initialize(sb, ETIER_THREADDUMP);
    
    EnvironmentDiagnostics.requestThreadDump();
    
    finish(sb, ETIER_THREADDUMP);
    return StringBufferFactory.exchangeForString(sb);
  }

  static Class eTierThreadManagementAPIClass;

  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, which the static logger initializer
   * needs because it cannot throw a checked exception.
   */
  static Class loadClass(String className) {
       try {
             return Class.forName(className);
        } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
