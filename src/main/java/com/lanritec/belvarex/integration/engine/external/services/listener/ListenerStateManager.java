/*
 * Declares control of service listeners tracked by state ID. It covers lookup of a listener or its
 * state, and start, restart and stop at several scopes: one listener, all listeners of a service
 * type and package, or all listeners under a parent state ID. It also lists IDs, counts listeners
 * and gathers their futures. Bulk operations return a raw HashMap, while single-listener restart
 * and stop return a String.
 */
package com.lanritec.belvarex.integration.engine.external.services.listener;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface used to support with listener statemanager
 */
public interface ListenerStateManager
{
  public static final String VERSION = ModuleVersion.register("$Id: ListenerStateManager.java 134452 2015-04-29 05:08:52Z AlexMorgan $");
  public static final String OPERATION_ERROR_MESSAGE = "OperationErrorMessage";
  
  public ListenerState getListenerState(String stateID);
  public ServiceListenerBase findListenerByStateID(String stateID);
  public HashMap startListenerType(PRThread thread, String serviceType, String servicePackage, String stateID);
  public HashMap startListener(PRThread thread, String serviceType, String servicePackage, String serviceClass, String stateID);
  public HashMap restartAllListeners(String parentStateID);
  public HashMap restartListenerType(String serviceType, String servicePackage, String stateID);
  public String restartListener(String stateID);
  public HashMap stopAllListeners(String parentStateID);
  public HashMap stopListenerType(String serviceType, String servicePackage);
  public String stopListener(String stateID);
  public String getListenerDetails(String serviceType, String stateID);
  public String[] getListenerStateIDs();
  public int getListenerCount();
  /**
   * One future per listener, each completing with a String, so callers can wait on several
   * together.
   */
  public List<CompletableFuture<String>> getAllListenerFutures();
}
