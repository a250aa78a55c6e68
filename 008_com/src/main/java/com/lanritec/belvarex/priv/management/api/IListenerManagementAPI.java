/*
 * Declares listener operations that return ClipboardPage objects: listing available, enabled and
 * running listeners, starting, stopping and restarting them, and ending service traces. The nested
 * enum maps each operation to an observer or administrator privilege, plus a cluster privilege
 * where the operation has a cluster-wide form. Methods that take a tableId or nodeId work against
 * one node, while the InCluster variant has no node argument.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IListenerManagementAPI {

  public static final String VERSION =
      ModuleVersion.register("$Id$");

  /**
   ** Listener related API's
   */

  public void addListenersForNodeType(
      PRThread requestor, String type, ClipboardProperty listenerPopup)
      throws DatabaseException;

  public ClipboardPage getAvailableListeners();

  public ClipboardPage getEnabledListeners(String tableId);

  public ClipboardPage getAvailableListenerTypes();

  public ClipboardPage getRunningListeners(String tableId);

  /**
   * Stops the listeners named in the given page; the ByType and All forms below select them by
   * type or by tableId instead.
   */
  public ClipboardPage stopListeners(ClipboardPage listenersList);

  public ClipboardPage stopAllListeners(String tableId);

  public ClipboardPage stopListenersByType(String type, String tableId);

  /**
   * Takes type, name, store name and driver class as separate strings rather than a listener page,
   * and starts one listener on the node given by tableId.
   */
  public ClipboardPage startListener(
      String type, String name, String storeName, String tableId, String driverClass);

  public ClipboardPage restartListeners(ClipboardPage listenersList);

  /**
   * Unlike stopListenersByType, this form also takes a listenerKey.
   */
  public ClipboardPage restartListenersByType(String type, String tableId, String listenerKey);

  public ClipboardPage restartAllListeners(String tableId);

  /**
   *
   *   Listener Service API's
   */

  public ClipboardPage getPzInsKeyOfSeviceForListener(String ListenerKey, String nodeId);

  public ClipboardPage terminateTraceForServiceOnNode(String serviceName, String nodeId);

  /**
   * Cluster-wide counterpart of the node call above, taking only the service name.
   */
  public ClipboardPage terminateTraceForServiceInCluster(String serviceName);

  /** The ListenerMgmt enum defines the mapping of each API call to a privilege name. */
  public enum ListenerMgmt implements SystemOperation {
    /**
     * The get operations use pzListenerObserver; the stop, start, restart, trace and terminate
     * operations use pzListenerAdministrator.
     */
    manageListeners("pzListenerObserver", "pzClusterObserver"),
    /**
     * Single-argument constants leave the cluster privilege null, as the first constructor sets
     * it.
     */
    addListenersForNodeType("pzListenerObserver"),
    getAvailableListeners("pzListenerObserver", "pzClusterObserver"),
    getEnabledListeners("pzListenerObserver", "pzClusterObserver"),
    getAvailableListenerTypes("pzListenerObserver"),
    getRunningListeners("pzListenerObserver", "pzClusterObserver"),
    stopListeners("pzListenerAdministrator", "pzClusterAdministrator"),
    stopAllListeners("pzListenerAdministrator", "pzClusterAdministrator"),
    stopListenersByType("pzListenerAdministrator", "pzClusterAdministrator"),
    startListener("pzListenerAdministrator", "pzClusterAdministrator"),
    restartListeners("pzListenerAdministrator", "pzClusterAdministrator"),
    restartListenersByType("pzListenerAdministrator", "pzClusterAdministrator"),
    restartAllListeners("pzListenerAdministrator", "pzClusterAdministrator"),
    traceServiceOnNode("pzListenerAdministrator"),
    terminateTraceForServiceOnNode("pzListenerAdministrator"),
    traceServiceInCluster("pzListenerAdministrator", "pzClusterAdministrator"),
    terminateTraceForServiceInCluster("pzListenerAdministrator", "pzClusterAdministrator"),
    getPzInsKeyOfSeviceForListener("pzListenerObserver")
    ;

    String mPrivilegeName;
    String mClusterPrivilegeName;

    private static final String LISTENER_ADMIN_PRIVILEGE = "pzListenerAdministrator";
    private static final String LISTENER_OBSERVER_PRIVILEGE = "pzListenerObserver";

    ListenerMgmt(String privilegeName) {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    /**
     * The second argument is returned by getClusterPrivilegeName; in every constant its observer
     * or administrator level matches the node privilege.
     */
    ListenerMgmt(String privilegeName, String clusterPrivilegeName) {
      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterPrivilegeName;
    }

    @Override
    public String getPrivilegeName() {
      return mPrivilegeName;
    }

    @Override
    public String getClusterPrivilegeName() {
      return mClusterPrivilegeName;
    }
  }
}
