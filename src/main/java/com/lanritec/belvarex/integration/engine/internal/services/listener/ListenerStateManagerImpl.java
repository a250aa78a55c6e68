/*
 * Keeps one process-wide registry of service listener states, keyed by state id, and starts,
 * stops, restarts, blocks and inspects the listeners behind them. Start paths read listener
 * records through ServiceDeploymentUtils and vet each one in getListenerPage. They then launch one
 * state per configured thread through ListenerWrapper, and stop paths hand each state to
 * ListenerWrapper.stopListener. Entry points without a PRThread pass a closure object to the
 * session's doWithRequestorLocked, while the overloads that take a PRThread do the work directly.
 * Older methods report with booleans or Vectors; newer ones return maps from key to message, where
 * an empty message means success and an OperationErrorMessage key flags a failure.
 */
package com.lanritec.belvarex.integration.engine.internal.services.listener;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerNotEnabledException;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerState;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager;
import com.lanritec.belvarex.integration.engine.external.services.listener.ServiceListenerBase;
import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

public class ListenerStateManagerImpl
  implements ListenerStateManager
{
  /**
   * Prefix of the warning that most key lookups below log or return when the key has no entry in
   * the map; those methods build the same text from a literal.
   */
  public static final String NO_ACTIVE_LISTENERS_FOUND_FOR_THREAD = "No active listeners found for thread: ";
  /**
   * Registers this class's revision string with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ListenerStateManagerImpl.java 182149 2016-03-16 17:06:05Z devuser $");
  static final LogHelper oLog = new LogHelper(ListenerStateManagerImpl.class);

  /**
   * Class of the message-bean listener records. startListener and start refuse it, stopType and
   * stopListenerType reject it, and the restart paths refresh such states instead of stopping and
   * starting them.
   */
  static final String MDB_LISTENER_CLASS = "Data-Admin-Connect-JMSMDBListener";

  /**
   * Java class paired with the message-bean records; startType decides the JMS path by the suffix
   * JMSListener, not by this full name.
   */
  static final String MDB_LISTENER_JAVA_CLASS = "com.lanritec.belvarex.integration.engine.internal.services.jms.JMSListener";

  /**
   * Tenant passed with the closures of startListenerType, createMDBListener and
   * startListener(ListenerStateImpl); it starts as the default shared tenant.
   */
  protected TenantIdentifier tenant = TenantIdentifier.oDefaultShared;

  /**
   * Static registry from listener state id (String) to ListenerStateImpl. Single get, put and
   * remove calls are locked by the synchronized wrapper, but iteration over its views needs a lock
   * on the map itself, as getListenerMap takes.
   */
  private static final Map mListenerMap = Collections.synchronizedMap(new HashMap());

  /**
   * Read once when the class loads. The tier belongs to each thread, so the listener path is
   * chosen by the calling thread's own flag.
   */
  protected static boolean isInEtier = ThreadInEtier.get();

  /**
   * The single instance; its synchronized methods all lock this one object, so manager-level
   * operations run one at a time.
   */
  private static final ListenerStateManagerImpl gManager = new ListenerStateManagerImpl();

  public static ListenerStateManagerImpl getInstance()
  {
    return gManager;
  }

  /**
   * Private so that gManager stays the only instance and the monitor used by the synchronized
   * methods is shared by every caller.
   */
  private ListenerStateManagerImpl()
  {
  }

  /**
   * Registers a state under its own state id. An id that is already present keeps its existing
   * state, and false tells the caller that nothing was added.
   */
  public boolean addListener(ListenerState aValue)
  {
    if (!mListenerMap.containsKey(aValue.getListenerStateId())) {
      mListenerMap.put(aValue.getListenerStateId(), aValue);
      return true;
    }
    return false;
  }

  /**
   * Returns the listener held by the state for aKey, or null when no state is registered under
   * that key.
   */
  public synchronized ServiceListenerBase getListener(String aKey)
  {
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls != null) {
      return ls.getListener();
    }
    return null;
  }

  /**
   * Runs the listener of the given state on the caller's thread: the resource adapter's timer
   * sends the enterprise tier's listeners ("Listener" tasks, see ListenerWrapper) to the
   * asynchronous message bean, whose servant calls this.
   */
  public void runListener(String aKey)
  {
    // Unknown keys and states without a listener are ignored without logging. The state is marked
    // running before listener.run() starts on the caller's thread.
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls != null)
    {
      ServiceListenerBase listener = ls.getListener();
      if (listener != null)
      {
        ls.setStateRunning();
        listener.run();
      }
    }
  }

  @Override
  public ListenerState getListenerState(String aKey)
  {
    // Plain map read without the manager lock; returns null for an unknown key.
    ListenerState ls = (ListenerState)mListenerMap.get(aKey);
    return ls;
  }

  /**
   * Returns true only when a state was registered under aKey and has been removed; the listener
   * itself is not stopped here.
   */
  public synchronized boolean removeListener(String aKey)
  {
    if (mListenerMap.containsKey(aKey)) {
      mListenerMap.remove(aKey);
      return true;
    }
    return false;
  }

  /**
   * Blocking by type goes through setBlockingType, which runs a closure under a locked requestor;
   * the result is whatever boolean that closure yields.
   */
  public synchronized boolean blockType(String aListenerClass)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Blocking all listeners of type " + aListenerClass);
    return setBlockingType(aListenerClass, true);
  }

  public synchronized boolean unblockType(String aListenerClass)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Unblocking all listeners of type " + aListenerClass);
    return setBlockingType(aListenerClass, false);
  }

  /**
   * Blocking one listener resolves its class, name and server from the state registered under
   * aKey; an unknown key returns false.
   */
  public synchronized boolean block(String aKey)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Blocking listener on thread " + aKey);
    return setBlocking(aKey, true);
  }

  public synchronized boolean unblock(String aKey)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Unblocking listener on thread " + aKey);
    return setBlocking(aKey, false);
  }

  @Override
  public ServiceListenerBaseImpl findListenerByStateID(String aListenerStateID)
  {
    // Not a synchronized method: only the state object is locked, so the state check and the
    // switch to running happen as one step with respect to other code locking the same state.
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aListenerStateID);
    ServiceListenerBaseImpl listener = null;
    if (ls != null) {
      synchronized (ls) {
        // States 3 and 4 are refused: an error is logged and null is returned, so the caller must
        // treat null as "do not run".
        if ((ls.getCurrentState() == 4) || (ls.getCurrentState() == 3)) {
          oLog.error("Listener: " + ls.getListenerKeyDescription() + " is in state=" + ls.getCurrentStateAsString() + ", and will not run");
        }
        else {
          listener = (ServiceListenerBaseImpl)ls.getListener();
          // The state is marked running only when a listener object is actually present; a state
          // with a null listener is logged and null is returned.
          if (listener != null)
            ls.setStateRunning();
          else
            oLog.error("Found Listener State Object for: " + aListenerStateID + ". but reference to the Listener Object is null, Listener will not run");
        }
      }
    }
    else
    {
      oLog.error("Failed to find Listener State object for: " + aListenerStateID + ". Listener will not run");
    }

    return listener;
  }

  public synchronized Vector startTypeAll()
  {
    // Hands a ListenerStateManagerImplClosure to the session's doWithRequestorLocked and casts the
    // result to a Vector of states.
    Object result = PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure(this));
    return (Vector)result;
  }

  /**
   * Starts listeners for every service type returned by browseServiceTypes. The per-type Vectors
   * are merged, so the result holds the states that were started for all types together.
   */
  synchronized Vector startTypeAll(PRThread prThread)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Starting listeners for all service types");
    Vector listenerStates = new Vector();

    ClipboardProperty serviceTypes = ServiceDeploymentUtils.browseServiceTypes(prThread);
    int count = serviceTypes == null ? 0 : serviceTypes.size();
    // Clipboard list properties are read here from index 1 through count inclusive; a null
    // property gives count 0 and skips the loop.
    for (int i = 1; i <= count; i++)
    {
      String listenerClass = null;
      String listenerJavaClass = null;
      ClipboardPage thePage = serviceTypes.getPageValue(i);
      listenerClass = thePage.getString("pyListenerClass");
      listenerJavaClass = thePage.getString("pyListenerJavaClass");
      // A type whose listener class or listener Java class is empty has nothing to launch and is
      // skipped.
      if ((listenerClass.length() <= 0) || (listenerJavaClass.length() <= 0))
        continue;
      // startType can return null (MQ type in the enterprise tier with pollers off), hence the
      // check before merging.
      Vector byType = startType(prThread, listenerClass, listenerJavaClass);
      if (byType != null) {
        listenerStates.addAll(byType);
      }
    }

    return listenerStates;
  }

  public synchronized Vector startType(String aListenerClass, String aListenerJavaClass)
  {
    // Runs ListenerStateManagerImplClosure2 with the class names under a locked requestor and
    // casts its result to a Vector.
    Object result = PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure2(this, aListenerClass, aListenerJavaClass));
    return (Vector)result;
  }

  public synchronized HashMap startListenerType(String aListenerClass, String aListenerJavaClass, String aTenantName)
  {
    // Same pattern as startType, but the closure also carries the tenant name and the tenant field
    // is passed to the session.
    Object result = PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure3(this, aListenerClass, aListenerJavaClass, aTenantName), tenant);
    return (HashMap)result;
  }

  /**
   * Chooses the start path by the listener's Java class and the calling thread's tier flag.
   * Anything other than JMS or MQ in the enterprise tier goes straight to startServiceType.
   */
  public synchronized Vector startType(PRThread prThread, String aListenerClass, String aListenerJavaClass)
  {
    if ((aListenerJavaClass.endsWith("JMSListener")) && (ThreadInEtier.get()))
    {
      Vector listenerStates = null;
      // In the enterprise tier a JMS type always starts the message-bean listener records first.
      // Polling JMS listeners are added only when initservices/initjms/pollers is true, which
      // defaults to false.
      listenerStates = startServiceType(prThread, "Data-Admin-Connect-JMSMDBListener", aListenerJavaClass);
      boolean usePollers = PREngineProvider.getExec().getSettings().getAsBoolean("initservices/initjms/pollers", false);
      if (usePollers)
      {
        listenerStates.addAll(startServiceType(prThread, aListenerClass, aListenerJavaClass));
      }
      else oLog.info("Polling JMS Listeners are disabled in the enterprise tier");

      return listenerStates;
    }if ((aListenerJavaClass.endsWith("MQListener")) && (ThreadInEtier.get()))
    {
      Vector listenerStates = null;
      // For MQ in the enterprise tier, nothing starts unless initservices/initmq/pollers is true.
      // Otherwise null is returned, not an empty Vector.
      boolean usePollers = PREngineProvider.getExec().getSettings().getAsBoolean("initservices/initmq/pollers", false);
      if (usePollers)
      {
        listenerStates = startServiceType(prThread, aListenerClass, aListenerJavaClass);
      }
      else oLog.info("MQ Listeners are disabled in the enterprise tier");

      return listenerStates;
    }
    return startServiceType(prThread, aListenerClass, aListenerJavaClass);
  }

  /**
   * Map-returning counterpart of startType. A node in quiesce state returns null instead of a map.
   */
  @Override
  public synchronized HashMap startListenerType(PRThread prThread, String aListenerClass, String aListenerJavaClass, String aTenantName)
  {
    if (((IPRNode)PREngineProvider.getSession().getNodeContainer()).isInQuiesceState())
    {
      IPRNode.quiesceLog.infoForced("Listeners cannot be started because node is in Quiesce state.");

      return null;
    }
    // Unlike startType, the JMS branch here never starts the message-bean listener records; with
    // pollers off it returns null.
    if ((aListenerJavaClass.endsWith("JMSListener")) && (ThreadInEtier.get()))
    {
      HashMap listenerStates = null;
      boolean usePollers = PREngineProvider.getExec().getSettings().getAsBoolean("initservices/initjms/pollers", false);

      if (usePollers)
        listenerStates = startServiceTypeListeners(prThread, aListenerClass, aListenerJavaClass, aTenantName);
      else
        oLog.info("Polling JMS Listeners are disabled in the enterprise tier");

      return listenerStates;
    }if ((aListenerJavaClass.endsWith("MQListener")) && (ThreadInEtier.get()))
    {
      HashMap listenerStates = null;
      boolean usePollers = PREngineProvider.getExec().getSettings().getAsBoolean("initservices/initmq/pollers", false);

      if (usePollers)
        listenerStates = startServiceTypeListeners(prThread, aListenerClass, aListenerJavaClass, aTenantName);
      else
        oLog.info("MQ Listeners are disabled in the enterprise tier");

      return listenerStates;
    }
    return startServiceTypeListeners(prThread, aListenerClass, aListenerJavaClass, aTenantName);
  }

  /**
   * Browses all records of aListenerClass and starts each one that is not blocked and whose tenant
   * passes the filter. The per-listener result maps from startOneListener are merged into one map.
   */
  private synchronized HashMap startServiceTypeListeners(PRThread prThread, String aListenerClass, String aListenerJavaClass, String aTenantName)
  {
    String listenerTenantName = null;
    if (oLog.isInfoEnabled())
      oLog.info("Starting all service listeners of type " + aListenerClass);
    HashMap listenerStates = new HashMap();
    try
    {
      List<ClipboardPage> listeners = ServiceDeploymentUtils.browseListeners(aListenerClass, prThread);
      int listenerCount = listeners != null ? listeners.size() : 0;
      if (oLog.isInfoEnabled()) {
        oLog.info("Found " + listenerCount + " listener records");
      }
      // No records yields an empty map, which callers read as success with nothing started.
      if (0 == listenerCount) {
        return listenerStates;
      }
      Iterator iter = listeners.iterator();
      // The requestor's tenant name is saved here because the loop below overwrites it for each
      // listener page in a multi-tenant environment. It is put back after the loop, also when
      // an exception skips to the catch block.
      String oldTenantName = ((IPRRequestor)prThread.getRequestor()).getTenantName();
      try {
      while (iter.hasNext())
      {
        String listenerName = null;
        String serverName = null;
        ClipboardPage listenerPage = (ClipboardPage)iter.next();
        // Blocked records are logged by their pzInsKey and skipped without any entry in the
        // result.
        if (ServiceDeploymentUtils.isListenerBlocked(listenerPage))
        {
          oLog.info("Skipping a blocked listener : " + listenerPage.getProperty("pzInsKey"));
        }
        else
        {
          listenerName = listenerPage.getString("pyListenerName");
          serverName = listenerPage.getString("pyServerName");

          // In a single-tenant environment listenerTenantName stays null, so only a blank or "ALL"
          // tenant filter lets listeners through.
          if (PREngineProvider.getData().isMultiTenantEnvironment()) {
            String tenantID = ((ClipboardPageAPI)listenerPage).getTenantId();
            // A page without a tenant id is looked up under the "shared" hash.
            ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantID == null ? "shared" : tenantID);

            listenerTenantName = tenantInfo.getTenantName();
            ((IPRRequestor)prThread.getRequestor()).setTenantName(listenerTenantName);
          }

          if (isListenerProcessingAllowed(aTenantName, listenerTenantName))
          {
            HashMap oneRes = startOneListener(prThread, aListenerClass, listenerName, serverName, aListenerJavaClass);
            // Keys from different listeners are merged with putAll. Shared keys such as
            // OperationErrorMessage are overwritten, so only the last such text survives.
            listenerStates.putAll(oneRes); }
        }
      }
      } finally {
        ((IPRRequestor)prThread.getRequestor()).setTenantName(oldTenantName);
      }

      if (oLog.isInfoEnabled()) {
        iter = listenerStates.keySet().iterator();
        int activeSize = 0;
        while (iter.hasNext()) {
          String key = (String)iter.next();
          // Counts only successful launches: the key is not an error key and its message is empty.
          // Example: {id1:"", id2:"", OperationErrorMessage:"Start operation failed",
          // "C:L.S(J)/0":"Failed..."} counts 2.
          if ((!key.startsWith("OperationErrorMessage")) && ("".equals((String)listenerStates.get(key)))) {
            activeSize++;
          }
        }

        oLog.info("Total number of active listeners of type " + aListenerClass + ": " + activeSize);
      }
    }
    catch (Throwable th) {
      String msg = "Failed to start listeners of type " + aListenerClass;
      oLog.error(msg, th);
      listenerStates.put("OperationErrorMessage", msg + ". " + th.toString());
    }

    return listenerStates;
  }

  /**
   * True for a null, blank or "ALL" tenant name, with "ALL" matched case-insensitively.
   */
  private boolean forAllListeners(String tenantName)
  {
    return (StringUtils.isBlank(tenantName)) || (tenantName.equalsIgnoreCase("ALL"));
  }

  /**
   * With a specific tenant the match is exact and case-sensitive. Example: filter "acme" passes
   * listener tenant "acme" but not "Acme" or null.
   */
  private boolean isListenerProcessingAllowed(String tenantName, String listenerTenantName)
  {
    return (forAllListeners(tenantName)) || (tenantName.equals(listenerTenantName));
  }

  /**
   * Vector-returning counterpart of startServiceTypeListeners, with no tenant filter. Failures are
   * only logged, and whatever states were gathered before the failure are still returned.
   */
  private synchronized Vector startServiceType(PRThread prThread, String aListenerClass, String aListenerJavaClass)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Starting all service listeners of type " + aListenerClass);
    Vector listenerStates = new Vector();
    try
    {
      List<ClipboardPage> listeners = ServiceDeploymentUtils.browseListeners(aListenerClass, prThread);
      int listenerCount = listeners != null ? listeners.size() : 0;
      if (oLog.isInfoEnabled())
        oLog.info("Found " + listenerCount + " listener records");
      Iterator iter = listeners.iterator();
      while (iter.hasNext())
      {
        String listenerName = null;
        String serverName = null;
        ClipboardPage listenerPage = (ClipboardPage)iter.next();
        if (ServiceDeploymentUtils.isListenerBlocked(listenerPage)) {
          oLog.info("Skipping a blocked listener : " + listenerPage.getProperty("pzInsKey"));
          continue;
        }
        listenerName = listenerPage.getString("pyListenerName");
        serverName = listenerPage.getString("pyServerName");
        // start returns null for the message-bean class, which this check absorbs.
        Vector byClass = start(prThread, aListenerClass, listenerName, serverName, aListenerJavaClass);
        if (byClass != null) {
          listenerStates.addAll(byClass);
        }
      }
      if (oLog.isInfoEnabled())
        oLog.info("Total number of active listeners of type " + aListenerClass + ": " + listenerStates.size());
    }
    catch (Throwable th)
    {
      oLog.error("Unable to initialize listeners of type " + aListenerClass, th);
    }

    return listenerStates;
  }

  /**
   * Linear scan over a snapshot of the keys. It returns the state id of the first state whose
   * class and name both match exactly, or null when none does or the map is empty.
   */
  public synchronized String findListener(String aListenerClass, String aListenerName)
  {
    String listenerID = null;
    if (oLog.isDebugEnabled())
      oLog.debug("Searching Listener map for: " + aListenerName + " in class: " + aListenerClass);
    Set keySet = mListenerMap.keySet();
    if ((keySet.isEmpty()) || (keySet.size() <= 0)) {
      return listenerID;
    }
    String[] keys = new String[keySet.size()];
    keys = (String[])keySet.toArray(keys);
    int size = keys.length;
    for (int idx = 0; idx < size; idx++) {
      ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(keys[idx]);
      if (oLog.isDebugEnabled())
        oLog.debug("Looking at: " + aListenerName + " in class: " + aListenerClass);
      if ((ls.getListenerClass().equals(aListenerClass)) && (ls.getListenerName().equals(aListenerName)))
      {
        listenerID = ls.getListenerStateId();
        if (oLog.isDebugEnabled()) {
          oLog.debug("Found Listener ID: " + listenerID + " for: " + aListenerName + " in class: " + aListenerClass);
        }
        return listenerID;
      }
    }

    return listenerID;
  }

  public synchronized Vector start(String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass)
  {
    // Runs ListenerStateManagerImplClosure4 with the listener's identity under a locked requestor
    // and casts the result to a Vector.
    Object result = PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure4(this, aListenerClass, aListenerName, aServerName, aListenerJavaClass));
    return (Vector)result;
  }

  @Override
  public synchronized HashMap startListener(PRThread prThread, String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass)
  {
    // fullID identifies the listener in result maps. Example: class C, name Inbound, server s1,
    // Java class x.FooListener gives "C:Inbound.s1(x.FooListener)".
    String fullID = aListenerClass + ":" + aListenerName + "." + aServerName + "(" + aListenerJavaClass + ")";
    // Message-bean listeners are refused here with an error map rather than launched.
    if (aListenerClass.equals("Data-Admin-Connect-JMSMDBListener"))
    {
      HashMap res = new HashMap();
      res.put("OperationErrorMessage", "Start operation failed");
      res.put(fullID, "An MDB-based listener cannot be started through management functions");
      return res;
    }
    if (oLog.isInfoEnabled())
      oLog.info("Starting listener: " + fullID);
    return startOneListener(prThread, aListenerClass, aListenerName, aServerName, aListenerJavaClass);
  }

  /**
   * Returns the ListenerState objects for the listener's launches, or null for the message-bean
   * class.
   */
  public synchronized Vector start(PRThread prThread, String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass)
  {
    Vector states = new Vector();
    if (aListenerClass.equals("Data-Admin-Connect-JMSMDBListener"))
    {
      return null; }
    HashMap results = startOneListener(prThread, aListenerClass, aListenerName, aServerName, aListenerJavaClass);
    Iterator iter = results.keySet().iterator();
    while (iter.hasNext()) {
      // Each result key is looked up in the registry, so only keys with a registered state are
      // added and error keys normally add nothing.
      ListenerState ls = (ListenerState)mListenerMap.get((String)iter.next());
      if (ls != null) {
        states.add(ls);
      }
    }
    return states;
  }

  /**
   * Launches one listener record on as many threads as the record asks for. It returns a map where
   * each successful state id maps to "" and failures are recorded under fullID or
   * fullID/threadIndex, along with OperationErrorMessage.
   */
  private synchronized HashMap startOneListener(PRThread prThread, String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass)
  {
    ClipboardPage listenerPage = null;
    HashMap listenerStates = new HashMap();
    String fullID = aListenerClass + ":" + aListenerName + "." + aServerName + "(" + aListenerJavaClass + ")";
    // Class, name and Java class must be non-empty; the server name may be empty.
    if ((aListenerClass.length() == 0) || (aListenerName.length() == 0) || (aListenerJavaClass.length() == 0))
    {
      listenerStates.put("OperationErrorMessage", "Start operation failed");
      listenerStates.put(fullID, "Listener class, name or java class is undefined");
      return listenerStates;
    }
    // Example: name Inbound with server s1 gives "Inbound.s1"; with an empty server it stays
    // "Inbound".
    String listenerKey = aListenerName;
    if (aServerName.length() > 0) {
      listenerKey = listenerKey + "." + aServerName;
    }
    try {
      listenerPage = getListenerPage(prThread, aListenerClass, aListenerName, aServerName);
    } catch (ListenerNotEnabledException lnee) {
      return listenerStates;
    }
    catch (Exception ex) {
      listenerStates.put("OperationErrorMessage", "Start operation failed (" + ex.getMessage() + ")");
      listenerStates.put(fullID, "Failed to retrieve definition for listener, " + ex.getMessage());
      return listenerStates;
    }
    try
    {
      // Defaults to one thread when pyConcurrentThreads is absent; a value of 0 or below runs no
      // launches and returns an empty map.
      int threadCount = 1;
      if (listenerPage.containsKey("pyConcurrentThreads"))
        threadCount = listenerPage.getInteger("pyConcurrentThreads");
      if (oLog.isInfoEnabled()) {
        oLog.info("Launching " + listenerKey + " on " + threadCount + " concurrent threads");
      }
      ListenerStateImpl ls = null;
      for (int i = 0; i < threadCount; i++) {
        try
        {
          // Each launch yields its own state and state id; a failure on one thread is recorded
          // under fullID/i and the loop moves on to the next thread.
          ls = ListenerWrapper.launchListener(prThread, listenerPage, aListenerJavaClass);
          if (ls.isDisabled()) {
            listenerStates.put("OperationErrorMessage", "Start operation failed");
            // Example: a disabled state on the third thread is recorded under fullID + "/2".
            listenerStates.put(fullID + "/" + i, "Failed to launch listener, see server log for details");
          }
          else {
            listenerStates.put(ls.getListenerStateId(), "");
          }
        } catch (Exception ex) {
          oLog.error("Unexpected exception.", ex);
          listenerStates.put("OperationErrorMessage", "Start operation failed");
          listenerStates.put(fullID + "/" + i, "Failed to launch listener, " + ex.toString());
        }
      }
    } catch (Throwable th) {
      String errorMessage = "Caught exception while launching service listener " + listenerKey + " of type " + aListenerClass;
      oLog.error(errorMessage, th);
      listenerStates.put("OperationErrorMessage", "Start operation failed");
      listenerStates.put(fullID, errorMessage + ", " + th.toString());
    }
    return listenerStates;
  }

  /**
   * Works on a snapshot of the keys. Message-bean states are refreshed and not returned; the
   * others are stopped and then started, and a state is added only when both steps succeed.
   */
  public synchronized Vector restartTypeAll()
  {
    if (oLog.isInfoEnabled())
      oLog.info("Restarting all service listeners");
    Vector newStates = new Vector();

    Set keySet = mListenerMap.keySet();
    if (!keySet.isEmpty()) {
      if (keySet.size() <= 0) {
        return newStates;
      }
      String[] keys = new String[keySet.size()];
      keys = (String[])keySet.toArray(keys);
      int size = keys.length;
      for (int idx = 0; idx < size; idx++) {
        ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(keys[idx]);
        if (ls.isMDB())
          refresh(ls);
        else if ((stop(ls)) && (start(ls)))
          newStates.add(ls);
      }
    }
    return newStates;
  }

  /**
   * Refused while the node is in quiesce state. Otherwise ListenerStateManagerImplClosure5 runs
   * under a locked requestor and its Boolean result is unboxed.
   */
  private boolean start(ListenerStateImpl ls)
  {
    if (((IPRNode)PREngineProvider.getSession().getNodeContainer()).isInQuiesceState())
    {
      IPRNode.quiesceLog.infoForced("Listeners cannot be started because node is in Quiesce state.");

      return false;
    }

    if (ls == null) {
      return false;
    }

    boolean status = (Boolean)PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure5(this, ls));

    return status;
  }

  /**
   * Map-returning restart. Message-bean states only raise OperationErrorMessage without a per-key
   * entry; each other state in the tenant filter is stopped and then started again.
   */
  @Override
  public synchronized HashMap restartAllListeners(String aTenantName)
  {
    String msg;
    if (oLog.isInfoEnabled())
      oLog.info("Restarting all service listeners");
    HashMap newStates = new HashMap();

    Set keySet = mListenerMap.keySet();
    boolean firstFailure = true;
    if (!keySet.isEmpty()) {
      if (keySet.size() <= 0) {
        return newStates;
      }
      String[] keys = new String[keySet.size()];
      keys = (String[])keySet.toArray(keys);
      int size = keys.length;
      for (int idx = 0; idx < size; idx++) {
        ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(keys[idx]);
        if (ls.isMDB()) {
          if (firstFailure)
          {
            newStates.put("OperationErrorMessage", "Failed to restart some listeners");

            firstFailure = false;
          }
        }
        else if (isListenerProcessingAllowed(aTenantName, ls.getListenerTenantName()))
        {
          // The start is attempted only after an empty stop message. A failed stop records the
          // stop message and leaves the listener stopped.
          msg = stopListener(ls);
          if (!"".equals(msg)) {
            if (firstFailure)
            {
              newStates.put("OperationErrorMessage", "Failed to restart some listeners");

              firstFailure = false;
            }
            newStates.put(keys[idx], msg);
          } else {
            msg = startListener(ls);
            // The start message is stored for every key that reaches this step, so an empty value
            // marks a successful restart.
            newStates.put(keys[idx], msg);
            if ((!"".equals(msg)) && (firstFailure))
            {
              newStates.put("OperationErrorMessage", "Failed to restart some listeners");

              firstFailure = false;
            }
          }
        }
      }
    }
    return newStates;
  }

  public synchronized Vector restartType(String aListenerClass, String aListenerJavaClass)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Restarting all listeners of type " + aListenerClass);
    // Message-bean types are refreshed instead of being stopped and started.
    if (aListenerClass.equals("Data-Admin-Connect-JMSMDBListener")) {
      return refreshType(aListenerClass, aListenerJavaClass);
    }
    // stopType returns false only for the message-bean class, which was handled above, so
    // startType runs here even when some individual stops failed.
    if (stopType(aListenerClass)) {
      return startType(aListenerClass, aListenerJavaClass);
    }
    return null;
  }

  /**
   * For the message-bean class this returns an error map without touching any listener.
   */
  @Override
  public synchronized HashMap restartListenerType(String aListenerClass, String aListenerJavaClass, String aTenantName)
  {
    String errorMessage;
    HashMap results = null;

    if (oLog.isInfoEnabled()) {
      oLog.info("Restarting all listeners of type " + aListenerClass);
    }
    if (aListenerClass.equals("Data-Admin-Connect-JMSMDBListener"))
    {
      results = new HashMap();
      errorMessage = "Listeners of type: Data-Admin-Connect-JMSMDBListener cannot be restarted";
      oLog.error(errorMessage);
      results.put("OperationErrorMessage", errorMessage);
    } else {
      results = stopListenerType(aListenerClass, aTenantName);
      // Any stop failure for the type cancels the start for the whole type, and the stop results
      // are returned instead.
      if (!results.containsKey("OperationErrorMessage"))
      {
        results = startListenerType(aListenerClass, aListenerJavaClass, aTenantName);
      }
    }
    return results;
  }

  /**
   * Refreshes message-bean states; other states are stopped through stop(aKey) and restarted with
   * the same state object. False means the key is unknown or a step failed.
   */
  public synchronized boolean restart(String aKey)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Restarting listener on thread " + aKey);
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls == null)
    {
      oLog.warn("No active listeners found for thread: " + aKey);

      return false;
    }
    if (ls.isMDB())
      return refresh(ls);
    if (stop(aKey)) {
      return start(ls);
    }
    return false;
  }

  /**
   * Returns "" on success, or the first failing step's message. Message-bean states give an error
   * message and are left untouched.
   */
  @Override
  public synchronized String restartListener(String aKey)
  {
    String errorMessage = "";
    if (oLog.isInfoEnabled())
      oLog.info("Restarting listener on thread " + aKey);
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls == null)
    {
      errorMessage = "No active listeners found for thread: " + aKey;
      oLog.warn(errorMessage);

      return errorMessage;
    }
    if (ls.isMDB())
    {
      errorMessage = "Listener : " + aKey + " is MDB-based and cannot be restarted";

      oLog.error(errorMessage);
    }
    else
    {
      errorMessage = stopListener(aKey);
      if ("".equals(errorMessage)) {
        errorMessage = startListener(ls);
      }
    }
    return errorMessage;
  }

  /**
   * Refreshes every state in the registry, whatever its class, through refresh; the returned
   * Vector stays empty. getListenerStateIDs returns null for an empty map, hence the null check.
   */
  private synchronized Vector refreshType(String aListenerClass, String aListenerJavaClass)
  {
    Vector vec = new Vector();
    String[] IDs = getListenerStateIDs();
    if ((IDs != null) && (IDs.length > 0)) {
      for (int idx = 0; idx < IDs.length; idx++) {
        ListenerStateImpl ls = (ListenerStateImpl)getListenerState(IDs[idx]);
        refresh(ls);
      }
    }
    return vec;
  }

  private synchronized boolean refresh(ListenerStateImpl ls)
  {
    // Runs ListenerStateManagerImplClosure6 for the state under a locked requestor and unboxes its
    // Boolean result.
    boolean status = (Boolean)PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure6(this, ls));

    return status;
  }

  /**
   * An unknown key is only logged. Otherwise the listener is cleaned up and then removed from the
   * registry, with both steps holding the state's lock, the same lock findListenerByStateID takes.
   */
  public synchronized void removeMDBListener(String aKey)
  {
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls == null)
    {
      String errorMessage = "No active listeners found for: " + aKey;
      oLog.warn(errorMessage);

      return;
    }
    synchronized (ls)
    {
      ((ServiceListenerBaseImpl)ls.getListener()).cleanup();
      removeListener(ls.getListenerStateId());
    }
  }

  public synchronized String createMDBListener(String aListenerName)
  {
    // Runs ListenerStateManagerImplClosure7 with the name under a locked requestor, passing the
    // tenant field, and returns its String result.
    Object result = PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure7(this, aListenerName), tenant);
    return (String)result;
  }

  /**
   * Not synchronized: it stops each state in a snapshot of the keys and returns true whatever the
   * individual outcomes.
   */
  public boolean stopTypeAll()
  {
    if (oLog.isInfoEnabled())
      oLog.info("Stopping all service listeners");
    Set keySet = mListenerMap.keySet();
    if ((keySet.isEmpty()) || (keySet.size() <= 0)) {
      return true;
    }
    String[] keys = new String[keySet.size()];
    keys = (String[])keySet.toArray(keys);
    int size = keys.length;
    for (int idx = 0; idx < size; idx++) {
      ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(keys[idx]);
      // A key removed since the snapshot yields a null state, which stop(ListenerStateImpl)
      // answers with false.
      stop(ls);
    }
    return true;
  }

  /**
   * Returns only failures: each failing key with its message, plus OperationErrorMessage once. An
   * empty map means every listener in the tenant filter stopped.
   */
  @Override
  public HashMap stopAllListeners(String aTenantName)
  {
    HashMap results = new HashMap();
    if (oLog.isInfoEnabled())
      oLog.info("Stopping all service listeners");
    Set keySet = mListenerMap.keySet();
    boolean firstFailure = true;
    if (!keySet.isEmpty()) {
      if (keySet.size() <= 0) {
        return results;
      }
      String[] keys = new String[keySet.size()];
      keys = (String[])keySet.toArray(keys);
      int size = keys.length;
      for (int idx = 0; idx < size; idx++) {
        ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(keys[idx]);
        if (isListenerProcessingAllowed(aTenantName, ls.getListenerTenantName()))
        {
          String errorMessage = stopListener(ls);
          if (!"".equals(errorMessage)) {
            results.put(keys[idx], errorMessage);
            if (firstFailure)
            {
              results.put("OperationErrorMessage", "Failed to stop some listeners");

              firstFailure = false;
            }
          }
        }
      }
    }
    return results;
  }

  /**
   * Rejects the message-bean class with false; otherwise it stops every state whose class matches
   * case-insensitively and returns true regardless of the individual results.
   */
  public boolean stopType(String aListenerClass)
  {
    if (aListenerClass.equals("Data-Admin-Connect-JMSMDBListener")) {
      oLog.error("Listeners of class: " + aListenerClass + " are MDB-based listeners and cannot be stopped");

      return false;
    }
    if (oLog.isInfoEnabled())
      oLog.info("Stopping listeners of type " + aListenerClass);
    Set keySet = mListenerMap.keySet();
    if ((keySet.isEmpty()) || (keySet.size() <= 0)) {
      return true;
    }
    String[] keys = new String[keySet.size()];
    keys = (String[])keySet.toArray(keys);
    int size = keys.length;
    for (int idx = 0; idx < size; idx++) {
      ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(keys[idx]);
      if (ls.getListenerClass().equalsIgnoreCase(aListenerClass)) {
        stop(ls);
      }
    }
    return true;
  }

  /**
   * Unlike stopAllListeners, every matched key is recorded, with "" for a successful stop.
   */
  @Override
  public HashMap stopListenerType(String aListenerClass, String aTenantName)
  {
    HashMap results = new HashMap();
    if (aListenerClass.equals("Data-Admin-Connect-JMSMDBListener"))
    {
      String errorMessage = "Listeners of class: " + aListenerClass + " are MDB-based listeners and cannot be stopped";

      oLog.error(errorMessage);
      results.put("OperationErrorMessage", errorMessage);

      return results;
    }
    if (oLog.isInfoEnabled())
      oLog.info("Stopping listeners of type " + aListenerClass);
    Set keySet = mListenerMap.keySet();
    boolean firstFailure = true;
    if (!keySet.isEmpty()) {
      if (keySet.size() <= 0) {
        return results;
      }
      String[] keys = new String[keySet.size()];
      keys = (String[])keySet.toArray(keys);
      int size = keys.length;
      for (int idx = 0; idx < size; idx++) {
        ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(keys[idx]);
        if ((isListenerProcessingAllowed(aTenantName, ls.getListenerTenantName())) && (ls.getListenerClass().equalsIgnoreCase(aListenerClass)))
        {
          String statusMessage = stopListener(ls);
          results.put(keys[idx], statusMessage);
          if ((!"".equals(statusMessage)) && (firstFailure))
          {
            results.put("OperationErrorMessage", "Failed to stop some listeners");

            firstFailure = false;
          }
        }
      }
    }
    return results;
  }

  /**
   * Boolean counterpart of stopListener(String): unknown keys and message-bean states return false
   * and are logged.
   */
  public synchronized boolean stop(String aKey)
  {
    if (oLog.isInfoEnabled())
      oLog.info("Stopping listener on thread " + aKey);
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls == null)
    {
      oLog.warn("No active listeners found for thread: " + aKey);

      return false;
    }
    if (ls.isMDB())
    {
      oLog.error("Listener : " + aKey + " is MDB-based and cannot be stopped");

      return false;
    }
    return stop(ls);
  }

  /**
   * Returns "" on success; for an unknown key or a message-bean state it returns the logged error
   * message.
   */
  @Override
  public synchronized String stopListener(String aKey)
  {
    String errorMessage = "";
    if (oLog.isInfoEnabled())
      oLog.info("Stopping listener on thread " + aKey);
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls == null)
    {
      errorMessage = "No active listeners found for thread: " + aKey;
      oLog.warn(errorMessage);

      return errorMessage;
    }
    if (ls.isMDB())
    {
      errorMessage = "Listener : " + aKey + " is MDB-based and cannot be stopped";
      oLog.error(errorMessage);

      return errorMessage;
    }
    return stopListener(ls);
  }

  public synchronized String getListenerDetails(String aKey)
  {
    return getListenerDetails(aKey, null);
  }

  /**
   * Returns aDefault when no state is registered for aKey or when the state's page data is null or
   * empty.
   */
  @Override
  public synchronized String getListenerDetails(String aKey, String aDefault)
  {
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls == null)
    {
      oLog.warn("No active listeners found for thread: " + aKey);

      return aDefault;
    }
    String pageData = ls.getPageData();
    if ((pageData == null) || (pageData.length() == 0))
    {
      oLog.warn("Listener state contains no page data");
      return aDefault;
    }
    return pageData;
  }

  /**
   * Builds a shallow copy: the HashMap is new, but the state objects in it are the live registered
   * ones.
   */
  public Map getListenerMap()
  {
    HashMap listenerMap = new HashMap();
    Set s = mListenerMap.keySet();
    // Iterating a view of a synchronized map needs a lock on the map itself; without it, a
    // concurrent put or remove could break the iteration.
    synchronized (mListenerMap) {
      Iterator it = s.iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        listenerMap.put(key, mListenerMap.get(key));
      }
    }
    return listenerMap;
  }

  /**
   * Returns null, not an empty array, when the registry is empty, so callers must check for null.
   */
  @Override
  public String[] getListenerStateIDs()
  {
    String[] keyArray = null;
    Set s = mListenerMap.keySet();
    if (!s.isEmpty()) {
      keyArray = new String[s.size()];
      keyArray = (String[])s.toArray(keyArray);
    }
    return keyArray;
  }

  @Override
  public int getListenerCount()
  {
    return mListenerMap.size();
  }

  private boolean setBlockingType(String aListenerClass, boolean blocked)
  {
    // Runs ListenerStateManagerImplClosure8 with the class and flag under a locked requestor and
    // unboxes its Boolean result.
    boolean status = (Boolean)PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure8(this, aListenerClass, blocked));

    return status;
  }

  private boolean setBlocking(String aKey, boolean blocked)
  {
    ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(aKey);
    if (ls == null)
    {
      oLog.warn("No active listeners found for thread: " + aKey);

      return false;
    }
    // The state supplies the class, name and server of the record to change, so only registered
    // listeners can be blocked by key.
    return setBlocking(ls.getListenerClass(), ls.getListenerName(), ls.getServerName(), blocked);
  }

  boolean setBlocking(String listenerClass, String listenerName, String serverName, boolean blocked)
  {
    // Runs ListenerStateManagerImplClosure9 with the listener identity and flag under a locked
    // requestor and unboxes its Boolean result.
    boolean status = (Boolean)PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure9(this, listenerClass, listenerName, serverName, blocked));

    return status;
  }

  /**
   * Does the blocking change on the given thread. It creates a page of the listener's class and
   * runs the setListenerBlocking activity on it, with the identity and the flag passed as
   * parameters.
   */
  boolean setBlocking(PRThread prThread, String listenerClass, String listenerName, String serverName, boolean blocked)
  {
    ClipboardPage listener = prThread.createPage(listenerClass, null);
    ParameterPage newParamsPage = PREngineProvider.getSession().ctorParameterPage();
    newParamsPage.putString("pyTempPlaceHolder", "TempPlaceHolder");
    newParamsPage.putString("serverName", serverName);
    newParamsPage.putString("listenerName", listenerName);
    // The flag is passed to the activity as the string "true" or "false".
    newParamsPage.putString("blockedValue", blocked ? "true" : "false");
    newParamsPage.putString("listenerClass", listenerClass);

    ProcessingStatus ps = RuleExecutionUtils.runActivity((IPRThread)prThread, listener, newParamsPage, "setListenerBlocking");

    // Succeeds only when the worst severity reported by the activity is -1.
    return ps.getWorstSeverity() == -1;
  }

  /**
   * Returns "" on success. A quiesced node or a null state returns a message instead; otherwise
   * ListenerStateManagerImplClosure10 runs with the tenant field and its String result is
   * returned.
   */
  private String startListener(ListenerStateImpl ls)
  {
    if (((IPRNode)PREngineProvider.getSession().getNodeContainer()).isInQuiesceState())
    {
      String msg = "Listeners cannot be started because node is in Quiesce state.";

      IPRNode.quiesceLog.info(msg);

      return msg;
    }
    if (ls == null) {
      return "Listener state object is null";
    }
    Object result = PREngineProvider.getSession().doWithRequestorLocked("APP", -1, 9223372036854775807L, null, null, null, null, new ListenerStateManagerImplClosure10(this, ls), tenant);
    return (String)result;
  }

  /**
   * Loads the listener record and refuses to return it unless this node may start it. Every
   * refusal throws, and a classification mismatch uses ListenerNotEnabledException so that
   * startOneListener can skip it silently.
   */
  ClipboardPage getListenerPage(PRThread aThread, String aListenerClass, String aListenerName, String aServerName)
    throws Exception
  {
    String errorMessage;
    String listenerKey = aListenerName;
    if (aServerName.length() > 0) {
      listenerKey = listenerKey + "." + aServerName;
    }
    if (oLog.isInfoEnabled()) {
      oLog.info("Looking up service listener " + listenerKey + " of type " + aListenerClass);
    }
    ClipboardPage listenerPage = null;
    try
    {
      // The record is identified by filling in pyListenerName, and pyServerName only when a server
      // is given, on a new page before opening it.
      listenerPage = aThread.createPage(aListenerClass, null);
      listenerPage.putString("pyListenerName", aListenerName);
      if (aServerName.length() > 0) {
        listenerPage.putString("pyServerName", aServerName);
      }
      listenerPage = aThread.getDatabase().open(listenerPage, false);
    } catch (Throwable ex) {
      errorMessage = "Caught exception opening " + aListenerClass + " record: " + listenerKey;

      oLog.error(errorMessage, ex);
      throw new PRException(errorMessage + ", " + ex.toString());
    }
    if (listenerPage == null) {
      errorMessage = "Couldn't find " + aListenerClass + " record: " + listenerKey;

      oLog.error(errorMessage);
      throw new PRException(errorMessage);
    }

    String thisNode = PREngineProvider.getSession().getThisNode();
    // The checks run in order: blocked on all nodes, then node classification, then the
    // pyListenerNodes list for this node. The first failure decides the exception type.
    if (ServiceDeploymentUtils.isListenerBlocked(listenerPage)) {
      errorMessage = "Listener is currently blocked for startup on all nodes";

      if (oLog.isInfoEnabled()) {
        oLog.info(errorMessage);
      }

      throw new PRException(errorMessage);
    }

    if ((isListenerConfiguredForClassificationBasedStartup(listenerPage)) && (!ServiceDeploymentUtils.isListenerEnabledForNodeClassification(listenerPage)))
    {
      errorMessage = "Listener is not enabled for the node classification of this node (" + thisNode + ")";

      if (oLog.isInfoEnabled()) {
        oLog.info(errorMessage);
      }
      throw new ListenerNotEnabledException(errorMessage);
    }

    // Failure here covers both this node not being listed and a failed attempt to find out, so the
    // message names both cases.
    if (!ServiceDeploymentUtils.isListenerEnabled(listenerPage.getProperty("pyListenerNodes"), thisNode))
    {
      errorMessage = "Listener is either not enabled for node: " + thisNode + " or we were unable to acquire a lock to find out";

      oLog.info(errorMessage);

      throw new PRException(errorMessage);
    }

    return listenerPage;
  }

  private boolean isListenerConfiguredForClassificationBasedStartup(ClipboardPage listenerPage)
  {
    // Compared case-insensitively, so "classificationbased" also selects classification-based
    // startup.
    return listenerPage.getString("pyStartupOption").equalsIgnoreCase("ClassificationBased");
  }

  /**
   * True only when ListenerWrapper.stopListener returns an empty message. A null state or a thrown
   * error gives false, and the error is logged.
   */
  private boolean stop(ListenerStateImpl ls)
  {
    if (ls == null) {
      return false;
    }
    try {
      if (!"".equals(ListenerWrapper.stopListener(ls)))
        return false;
    }
    catch (Throwable th) {
      oLog.error("Unable to stop Listener: " + ls.getListenerName(), th);

      return false;
    }
    return true;
  }

  /**
   * String counterpart of stop: a null state gives "", which callers read as success. A thrown
   * error is logged and its text returned.
   */
  private String stopListener(ListenerStateImpl ls)
  {
    if (ls == null) {
      return "";
    }
    try
    {
      return ListenerWrapper.stopListener(ls);
    } catch (Throwable th) {
      String errorMessage = "Unable to stop Listener: " + ls.getListenerName() + th.toString();

      oLog.error(errorMessage);

      return errorMessage;
    }
  }

  /**
   * Returns one entry per key in a snapshot of the registry. An entry is null when the state
   * vanished after the snapshot or has no future, so callers combining these futures must handle
   * nulls.
   */
  @Override
  public List<CompletableFuture<String>> getAllListenerFutures()
  {
    List<CompletableFuture<String>> futures = new ArrayList<>();
    if (oLog.isInfoEnabled()) {
      oLog.info("ListenerStateManagerImpl.getAllListenerFutures: Getting 'future' objects for all stopping listeners");
    }

    Set keySet = mListenerMap.keySet();
    if (!keySet.isEmpty())
    {
      String[] keys = new String[keySet.size()];
      keys = (String[])keySet.toArray(keys);
      int size = keys.length;
      if (oLog.isInfoEnabled()) {
        oLog.info("ListenerStateManagerImpl.getAllListenerFutures: there are " + size + " listener states in the map");
      }

      for (int idx = 0; idx < size; idx++)
      {
        ListenerStateImpl ls = (ListenerStateImpl)mListenerMap.get(keys[idx]);
        CompletableFuture<String> future = null;
        if (null != ls)
          future = ls.getFuture();
        if (oLog.isInfoEnabled()) {
          oLog.info("ListenerStateManagerImpl.getAllListenerFutures: including " + future + " in list of futures we're returning");
        }

        futures.add(future);
      }
    }
    return futures;
  }
}
