/*
 * Exposes the listener administration operations: listing, starting, stopping and restarting
 * listeners, and ending service traces. Most public operations call checkSecurity, get a
 * CommandFactory from ListenerCommandFactory for a node id, run the resulting ListenerCommand and
 * return its ClipboardPage. addListenersForNodeType takes a different path: it browses listener
 * instances through the integration engine and turns each one that matches the node type into a
 * ListenerInfo page. Start and restart operations first check whether admin operations are
 * disabled during upgrade and, if so, return an error page before the security check.
 * Multi-listener stop and restart group the selected rows by node and merge each node's messages
 * into one page.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.factory.ListenerCommandFactory;
import com.lanritec.belvarex.monitor.external.tracer.DistributedRuleWatch;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.api.IListenerManagementAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListenerManagementAPI extends AbstractManagementAPI implements IListenerManagementAPI {

  /**
   * pyStartupOption value for a listener that runs on every node; getNodeTypesForListener maps it
   * to the RUNONALLNODES pseudo node type.
   */
  static final String STARTUPOPTION_RUNONALLNODES = "AllNodes"; //$NON-NLS-1$

  /**
   * pyStartupOption value for a listener whose nodes come from its pyNodeTypes list.
   */
  static final String STARTUPOPTION_CLASSIFICATIONBASED = "ClassificationBased"; //$NON-NLS-1$

  /**
   * Pseudo node type that callers may pass as a node type; it matches only listeners whose startup
   * option is STARTUPOPTION_RUNONALLNODES.
   */
  static final String RUNONALLNODES = "RunOnAllNodes"; //$NON-NLS-1$

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Read once when the class loads and shared by the node-type validation in
   * addListenersForNodeTypeInner and the name mapping in getNodeTypesForListener.
   */
  private static NodeClassification nodeClassification = PREngineProvider.getCluster().getNodeClassification();

  /**
   * Format string filled with the pzInsKey; it is added only when the cluster command returned no
   * messages.
   */
  private static final String TERMINATION_SUCCESS_MESSAGE = "Successfully terminated all tracer sessions in cluster for service : \"%s\"";

  static final LogHelper oLog = new LogHelper(ListenerManagementAPI.class);

  /**
   * Creates the API using the given executor.
   * 
   * @param executor
   *          ClusterRemoteExecutor.
   */
  public ListenerManagementAPI(ClusterRemoteExecutor executor) {
    super(executor);
  }

  @Override
  public void addListenersForNodeType(PRThread aThread, String aNodeType, ClipboardProperty nodeTypeListenersList)
      throws DatabaseException {
    checkSecurity(ListenerMgmt.addListenersForNodeType);
    // The inner method does no security check of its own, so this wrapper is the checked entry
    // point.
    addListenersForNodeTypeInner(aThread, aNodeType, nodeTypeListenersList);
  }

  public void addListenersForNodeTypeInner(PRThread aThread, String aNodeType,
      ClipboardProperty nodeTypeListenersList) throws DatabaseException {
    // Anything other than a valid node type, "All" or "RunOnAllNodes" returns without adding rows,
    // so the caller's list is left unchanged rather than an error being raised.
    if (!(nodeClassification.isNodeTypeValid(aNodeType) || "All".equalsIgnoreCase(aNodeType)
        || RUNONALLNODES.equalsIgnoreCase(aNodeType))) {
      return;
    }

    Set<String> listenerClasses = getApplicableListenerTypes();
    for (String className : listenerClasses) {
      // "All" becomes a null node type, which shouldShowListener treats as "include every
      // listener", blocked ones as well.
      if ("All".equalsIgnoreCase(aNodeType)) {
        addListenersForNodeType(aThread, className, null, nodeTypeListenersList);
      } else {
        addListenersForNodeType(aThread, className, aNodeType, nodeTypeListenersList);
      }
    }
  }

  private static void addListenersForNodeType(PRThread aThread, String aClassName, String aNodeType,
      ClipboardProperty nodeTypeListenersList) {
    // Fetches every listener instance of one listener class through the integration engine, then
    // hands the list to the filtering overload below.
    PRIntegrationEngineProvider iEngine = (PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine();
    List<ClipboardPage> listenerList = iEngine.browseListeners(aClassName, aThread);
    addListenersForNodeType(aNodeType, listenerList, nodeTypeListenersList);
  }

  @VisibleForTesting
  static void addListenersForNodeType(String aNodeType, List<ClipboardPage> allListenerList,
      ClipboardProperty nodeTypeListenersList) {
    // For each listener that passes the filter, builds one ListenerInfo page with its name, class,
    // association entries and key. For example, a ClassificationBased listener mapped to node
    // types A and B gives entries pzCurrentAssociations(A) and pzCurrentAssociations(B) and text
    // such as "A, B". The order follows HashSet iteration and is not fixed.
    for (ClipboardPage listenerPage : allListenerList) {
      Set<String> nodeTypes = getNodeTypesForListener(listenerPage);
      if (shouldShowListener(listenerPage, aNodeType, nodeTypes)) {
        StringBuilder currentAssociationsText = StringBuilderFactory.acquire();
        ClipboardPage nodeTypeListenerPage = ClipboardPageFactory.acquire();
        nodeTypeListenerPage.putString("pxObjClass", "Embed-SystemOperations-NodeClassification-ListenerInfo");
        nodeTypeListenerPage.putString("pyName", listenerPage.getString("pyListenerName"));
        nodeTypeListenerPage.putString("pyListenerType", listenerPage.getProperty("pxObjClass").getStringValue());
        // Empty for the first node type and ", " afterwards, so the joined text has no leading
        // separator. A listener with no node types gets empty association text.
        String separator = "";
        for (String nodeType : nodeTypes) {
          // Gets the pzCurrentAssociations entry subscripted by the node type and sets pyEnable on
          // it to "true".
          ClipboardPage assocation = nodeTypeListenerPage.getProperty("pzCurrentAssociations("+nodeType+")").getPageValue();
          assocation.putString("pyEnable", Boolean.TRUE.toString());
          currentAssociationsText.append(separator).append(nodeType);
          separator = ", ";
        }
        nodeTypeListenerPage.putString("pzCurrentAssociationsText", StringBuilderFactory.exchangeForString(currentAssociationsText));
        nodeTypeListenerPage.putString("pzInsKey", listenerPage.getString("pzInsKey"));
        nodeTypeListenersList.add(nodeTypeListenerPage);
      }
    }
  }

  /**
   * Decides whether a listener belongs in the list for a node type. With desired type
   * RunOnAllNodes, an AllNodes listener passes. With desired type X, a ClassificationBased
   * listener whose mapped types include X passes. An AllNodes listener does not pass for X,
   * because only the RunOnAllNodes pseudo type matches it.
   */
  private static boolean shouldShowListener(ClipboardPage listenerPage, String desiredNodeType,
      Set<String> listenerNodeTypes) {
    // Return true early, we are interested in *all* listeners
    if (desiredNodeType == null) {
      return true;
    }
    // Check blocked early
    if (listenerPage.getBoolean("pyBlocked")) {
      return false;
    }
    // A missing or unrecognised startup option satisfies neither branch, so the listener is hidden
    // for any specific node type.
    String startupOption = listenerPage.getString("pyStartupOption");
    return (STARTUPOPTION_CLASSIFICATIONBASED.equals(startupOption) && listenerNodeTypes.contains(desiredNodeType))
        || (STARTUPOPTION_RUNONALLNODES.equals(startupOption) && RUNONALLNODES.equals(desiredNodeType));
  }

  private static Set<String> getNodeTypesForListener(ClipboardPage aListernerPage) {
    // Blocked listeners get no node types. They can still appear in the "All" view, but with no
    // association entries and empty text.
    if (aListernerPage.getBoolean("pyBlocked")) {
      return Collections.emptySet();
    }
    Set<String> nodeTypeSet = new HashSet<>();
    String startupOption = aListernerPage.getString("pyStartupOption");
    if (STARTUPOPTION_RUNONALLNODES.equals(startupOption)) {
      // AllNodes listeners report only the pseudo type, not the individual node types.
      nodeTypeSet.add(RUNONALLNODES);
    } else if (STARTUPOPTION_CLASSIFICATIONBASED.equals(startupOption)) {
      ClipboardProperty nodeTypesProp = aListernerPage.getProperty("pyNodeTypes");
      for (Iterator<ClipboardProperty> nodeTypesIter = nodeTypesProp.iterator(); nodeTypesIter.hasNext();) {
        // Each pyNodeTypes entry is an embedded page whose pyNodeType is converted by the node
        // classification. Entries it cannot map return null and are skipped.
        String nodeType = nodeClassification
            .getNameFromApplicableNodeTypes(nodeTypesIter.next().getPageValue().getString("pyNodeType"));
        if (nodeType != null) {
          nodeTypeSet.add(nodeType);
        }
      }
    }
    return nodeTypeSet;
  }

  /**
   * The four listener classes scanned by addListenersForNodeTypeInner. Because this is a HashSet,
   * the order in which classes are browsed, and so the order of rows in the result list, is not
   * fixed.
   */
  static Set<String> getApplicableListenerTypes() throws DatabaseException {
    Set<String> listenerClasses = new HashSet<>();
    listenerClasses.add("Data-Admin-Connect-FileListener");
    listenerClasses.add("Data-Admin-Connect-EmailListener");
    listenerClasses.add("Data-Admin-Connect-JMSListener");
    listenerClasses.add("Data-Admin-Connect-MQListener");
    return listenerClasses;
  }

  @Override
  public ClipboardPage getAvailableListeners() {
    checkSecurity(ListenerMgmt.getAvailableListeners);

    // Available listeners are always resolved for the node serving the current session, not for a
    // caller-chosen node.
    String currentNodeId = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
    CommandFactory commandFactory = ListenerCommandFactory.getFactory(currentNodeId);
    ListenerCommand command = commandFactory.getAvailableListenersCommand();
    return command.executeCommand();
  }

  @Override
  public ClipboardPage getEnabledListeners(String aNodeId) {
    checkSecurity(ListenerMgmt.getEnabledListeners);

    ClipboardPage resultPage = null;
    // A PRRuntimeException from the factory or the command becomes a message on a fresh page, so
    // callers get a page rather than an exception. Other exceptions still propagate.
    try {
      CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
      ListenerCommand listenerCommand = commandFactory.getEnabledListenersCommand();
      resultPage = listenerCommand.executeCommand();
    } catch (PRRuntimeException exception) {
      resultPage = ClipboardPageFactory.acquire();
      resultPage.addMessage(exception.getMessage());
    }
    return resultPage;
  }

  @Override
  public ClipboardPage getAvailableListenerTypes() {
    checkSecurity(ListenerMgmt.getAvailableListenerTypes);

    // Like getAvailableListeners, this targets the current session's node.
    String currentNodeId = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
    CommandFactory commandFactory = ListenerCommandFactory.getFactory(currentNodeId);
    ListenerCommand command = commandFactory.getAvailableListenerTypesCommand();
    return command.executeCommand();
  }

  @Override
  public ClipboardPage getRunningListeners(String aNodeId) {
    checkSecurity(ListenerMgmt.getRunningListeners);

    ClipboardPage resultPage = null;
    // Same error handling as getEnabledListeners: a PRRuntimeException becomes a message on a new
    // page.
    try {
      CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
      ListenerCommand listenerCommand = commandFactory.getRunningListenersCommand();
      resultPage = listenerCommand.executeCommand();
    } catch (PRRuntimeException exception) {
      resultPage = ClipboardPageFactory.acquire();
      resultPage.addMessage(exception.getMessage());
    }
    return resultPage;
  }

  @Override
  public ClipboardPage startListener(String aNodeId, String aListenerClass, String aListenerName, String aServerName,
      String aListenerJavaClass) {

    // The upgrade check runs before logging and checkSecurity, so during an upgrade the caller
    // gets the error page whatever their permissions.
    boolean disableAdminOperations = PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeAPI()
        .disableAdminOperations();
    if (disableAdminOperations) {
      ClipboardPage errorPage = ClipboardPageFactory.acquire();
      errorPage.addMessage("This operation has been disabled as the system is currently being upgraded");
      return errorPage;
    }
    
    // The guard keeps the concatenation from running when debug logging is off.
    if (oLog.isDebugEnabled()) {
      oLog.debug(getClass().getName() + ".startListener: aNodeId=" + aNodeId + "; aListenerClass=" + aListenerClass
          + "; aListenerName=" + aListenerName + "; aServerName=" + aServerName + "; aListenerJavaClass="
          + aListenerJavaClass);
    }

    checkSecurity(ListenerMgmt.startListener);

    CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
    ListenerCommand listenerCommand = commandFactory.getStartListenerCommand(aListenerClass, aListenerName, aServerName,
        aListenerJavaClass);
    return listenerCommand.executeCommand();
  }

  @Override
  public ClipboardPage stopListeners(ClipboardPage selectedListenersPage) {
    checkSecurity(ListenerMgmt.stopListeners);

    ClipboardPage resultsPage = ClipboardPageFactory.acquire();
    // Listener ids grouped by node, so each node gets a single stop command for all of its
    // selected listeners.
    Map<String, List<String>> listenersInfo = groupListenersByNode(selectedListenersPage);

    for (Map.Entry<String, List<String>> listenerEntry : listenersInfo.entrySet()) {
      CommandFactory commandFactory = ListenerCommandFactory.getFactory(listenerEntry.getKey());
      ListenerCommand listenerCommand = commandFactory.getStopListenersCommand(listenerEntry.getValue());

      // There is no catch, so an exception from one node's command propagates, and nodes later in
      // the map iteration are not processed.
      ClipboardPage resultFormNode = listenerCommand.executeCommand();
      resultsPage.addMessages(resultFormNode);
    }

    return resultsPage;
  }

  @Override
  public ClipboardPage restartListeners(ClipboardPage selectedListenersPage) {

    // Same upgrade gate as startListener, again applied before the security check.
    boolean disableAdminOperations = PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeAPI()
        .disableAdminOperations();
    if (disableAdminOperations) {
      ClipboardPage errorPage = ClipboardPageFactory.acquire();
      errorPage.addMessage("This operation has been disabled as the system is currently being upgraded");
      return errorPage;
    }
    checkSecurity(ListenerMgmt.restartListeners);

    ClipboardPage resultsPage = ClipboardPageFactory.acquire();

    Map<String, List<String>> listenersInfo = groupListenersByNode(selectedListenersPage);

    // One restart command per node; each node's messages are appended to the combined page.
    for (Map.Entry<String, List<String>> nodeIdVsListenerIds : listenersInfo.entrySet()) {
      CommandFactory commandFactory = ListenerCommandFactory.getFactory(nodeIdVsListenerIds.getKey());
      ListenerCommand listenerCommand = commandFactory.getRestartListenersCommand(nodeIdVsListenerIds.getValue());

      ClipboardPage resultFromOneNode = listenerCommand.executeCommand();
      resultsPage.addMessages(resultFromOneNode);
    }
    return resultsPage;
  }

  private Map<String, List<String>> groupListenersByNode(ClipboardPage aListenersPage) {
    // Builds node id to listener id lists from the pxResults rows. For example, rows (N1,L1),
    // (N2,L2), (N1,L3) give {N1:[L1,L3], N2:[L2]}. Iteration order of the HashMap is unspecified,
    // so nodes are processed in no fixed order.
    Map<String, List<String>> aListenersInfo = new HashMap<>();

    ClipboardProperty listenersList = aListenersPage.getProperty("pxResults");

    for (Iterator itr = listenersList.iterator(); itr.hasNext();) {
      ClipboardProperty next = (ClipboardProperty) itr.next();
      ClipboardPage nextPage = next.getPageValue();
      String nodeId = nextPage.getString("pyNodeId");
      List<String> listeners = aListenersInfo.get(nodeId);
      if (listeners == null) {
        listeners = new ArrayList<>();
      }
      listeners.add(nextPage.getString("pyListenerID"));
      // For a node already in the map this re-stores the same list; only the first listener of a
      // node actually inserts a new entry.
      aListenersInfo.put(nodeId, listeners);
    }

    return aListenersInfo;
  }

  @Override
  public ClipboardPage restartListenersByType(String aNodeId, String aListenerType, String aListenerClass) {

    // Same upgrade gate as the other start and restart operations.
    boolean disableAdminOperations = PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeAPI()
        .disableAdminOperations();
    if (disableAdminOperations) {
      ClipboardPage errorPage = ClipboardPageFactory.acquire();
      errorPage.addMessage("This operation has been disabled as the system is currently being upgraded");
      return errorPage;
    }
    checkSecurity(ListenerMgmt.restartListenersByType);

    CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
    ListenerCommand listenerCommand = commandFactory.getRestartListenersByTypeCommand(aListenerType, aListenerClass);
    return listenerCommand.executeCommand();
  }

  @Override
  public ClipboardPage restartAllListeners(String aNodeId) {

    // Same upgrade gate, before security, as restartListenersByType.
    boolean disableAdminOperations = PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeAPI()
        .disableAdminOperations();
    if (disableAdminOperations) {
      ClipboardPage errorPage = ClipboardPageFactory.acquire();
      errorPage.addMessage("This operation has been disabled as the system is currently being upgraded");
      return errorPage;
    }
    checkSecurity(ListenerMgmt.restartAllListeners);

    CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
    ListenerCommand listenerCommand = commandFactory.getRestartAllListenersCommand();
    return listenerCommand.executeCommand();
  }

  @Override
  public ClipboardPage stopAllListeners(String aNodeId) {
    // Stop operations have no upgrade gate, so they remain available during an upgrade.
    checkSecurity(ListenerMgmt.stopAllListeners);

    CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
    ListenerCommand listenerCommand = commandFactory.getStopAllListenersCommand();
    return listenerCommand.executeCommand();
  }

  @Override
  public ClipboardPage stopListenersByType(String aNodeId, String aListenerType) {
    checkSecurity(ListenerMgmt.stopListenersByType);

    CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
    ListenerCommand listenerCommand = commandFactory.getStopListenersByTypeCommand(aListenerType);
    return listenerCommand.executeCommand();
  }

  @Override
  public ClipboardPage getPzInsKeyOfSeviceForListener(String aNodeId, String aListenerId) {
    checkSecurity(ListenerMgmt.getPzInsKeyOfSeviceForListener);

    CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
    ListenerCommand listenerCommand = commandFactory.getPzInsKeyOfSeviceForListener(aListenerId);
    return listenerCommand.executeCommand();
  }

  @Override
  public ClipboardPage terminateTraceForServiceOnNode(String aNodeId, String aPzInsKey) {
    checkSecurity(ListenerMgmt.terminateTraceForServiceOnNode);
    // A blank key is rejected by throwing, after the security check, rather than being reported on
    // a result page.
    if (StringUtils.isBlank(aPzInsKey)) {
      throw new PRRuntimeException("pzInsKey cannot be blank");
    }

    CommandFactory commandFactory = ListenerCommandFactory.getFactory(aNodeId);
    ListenerCommand listenerCommand = commandFactory.getTerminateTraceForRuleOnNodeCommand(aPzInsKey);
    return listenerCommand.executeCommand();
  }

  @Override
  public ClipboardPage terminateTraceForServiceInCluster(String aPzInsKey) {
    checkSecurity(ListenerMgmt.terminateTraceForServiceInCluster);
    if (StringUtils.isBlank(aPzInsKey)) {
      throw new PRRuntimeException("pzInsKey cannot be blank");
    }
    ClipboardPage resultsPage = null;

    // The distributed rule watch map may be absent. The client requestor id is only found when a
    // watch is registered for this key.
    DistributedRuleWatch distributedRuleWatch = PREngineProvider.getMon().getDistributedRuleWatchMap();
    String clientRequestorIDFromDistributedRuleWatchMap = null;
    if (distributedRuleWatch != null) {
      clientRequestorIDFromDistributedRuleWatchMap = distributedRuleWatch.getClientRequestorID(aPzInsKey);
    }
    if (clientRequestorIDFromDistributedRuleWatchMap != null) {
      // A registered watch is paused before the cluster-wide termination runs and removed only
      // after the command returns, so it stays present but paused while the nodes terminate their
      // sessions.
      distributedRuleWatch.setPaused(aPzInsKey, true);
    }
    // "All Nodes" is passed as the node id so the factory targets the whole cluster instead of one
    // node.
    CommandFactory commandFactory = ListenerCommandFactory.getFactory("All Nodes");
    ListenerCommand listenerCommand = commandFactory.getTerminateTraceForRuleInClusterCommand(aPzInsKey);
    resultsPage = listenerCommand.executeCommand();

    if (clientRequestorIDFromDistributedRuleWatchMap != null) {
      distributedRuleWatch.removeWatchRule(aPzInsKey);
    }
    // The success text is added only when the command returned no messages, so any message from
    // the nodes replaces the default confirmation.
    if (!resultsPage.hasMessages()) {
      resultsPage.addMessage(String.format(TERMINATION_SUCCESS_MESSAGE, aPzInsKey));
    }

    return resultsPage;
  }


}
