/*
 * Keeps the node's registry of live requestors and moves their state to and from passivation
 * storage. Names are reserved, registered, looked up and removed in mRequestors and
 * mRequestorsReserved under mRequestorMgmtLock, mostly through the static gInstance. Requestors,
 * threads and pages are put on mPassivationQueue, and processPassivationQueue drains it: whole
 * requestors go through cleanupRequestor, which runs cleanupInner under the requestor lock,
 * threads through timeoutThread, and pages through savePage. getContextForPassivation packs a
 * requestor into a node data map that activateRequestorInner later unpacks. recreateRequestor
 * finds, restores or creates a requestor by name, and asks other cluster nodes to passivate it
 * when no stored state exists. A static cache of Data-Admin-Requestor pages and the node's run
 * state, address and user count round this out, and initialSingletonStatics must run before the
 * cache or the daemon is used.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.google.common.base.Preconditions;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.cluster.external.SystemNodesDAO;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.PerfTimer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALCountAverage;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.internal.observability.PlatformEvents;
import com.lanritec.belvarex.monitor.internal.observability.builder.PassivationMetricBuilder;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationMetric;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationReason;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.CodesetMismatchException;
import com.lanritec.belvarex.session.external.mgmt.INodePassivation;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRNodeSettings;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PageCannotBeSerializedForPassivationException;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;
import com.lanritec.belvarex.session.external.mgmt.QuiesceStrategy;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.belvarex.session.internal.async.ActivationThread;
import com.lanritec.belvarex.session.internal.async.ActivationThreadFactory;
import com.lanritec.belvarex.session.internal.async.PassivationEntry;
import com.lanritec.belvarex.session.internal.async.PassivationEntryFactory;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.QuiesceManager;
import com.lanritec.belvarex.session.internal.mgmt.RequestorLifeCycleEventHandler;
import com.lanritec.belvarex.session.internal.mgmt.authentication.AuthenticationUtil;
import com.lanritec.belvarex.session.internal.mgmt.base.ondemand.LocateRequest;
import com.lanritec.belvarex.session.internal.mgmt.base.ondemand.LocateResponse;
import com.lanritec.belvarex.session.internal.mgmt.base.ondemand.PassivateRequest;
import com.lanritec.belvarex.session.internal.mgmt.base.ondemand.PassivateResponse;
import com.lanritec.belvarex.session.internal.mgmt.base.ondemand.RemoteNodeLocateRequestorStub;
import com.lanritec.belvarex.session.internal.mgmt.base.ondemand.RemoteNodeOnDemandPassivateStub;
import com.lanritec.belvarex.util.MutableInteger;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract base for the node. The static helpers reach the node through gInstance, and instance
 * methods use gThread, mNodePage, runState, mRequestors, mRequestorsReserved, mRequestorMgmtLock
 * and mPassivationQueue. None of these are declared in this class, so they come from the
 * superclass chain.
 */
public abstract class NodeRequestorMgt
  extends NodePageDir
  implements INodePassivation
{
  private static final String VERSION = ModuleVersion.register("$Id: NodeRequestorMgt.java 199694 2016-06-22 10:57:10Z jdoe $");
  
  /**
   * General logger for this class. Its debug checks guard the string building, so the messages
   * cost nothing when debug is off.
   */
  static final LogHelper oLog = new LogHelper(NodeRequestorMgt.class);
  
  /**
   * Logger for on-demand passivation, used by the cluster lookup and by the remote passivation
   * calls.
   */
  static final LogHelper odLog = new LogHelper("OnDemandPassivation");
  
  /**
   * Lifecycle trace logger. It follows reservation, registration, locking, queuing and cleanup of
   * each requestor, and IDs are always masked before they reach it.
   */
  static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");
  
  /**
   * Resolved once when the class loads. cleanupRequestor passes it to doWithRequestorLocked so
   * that cleanupInner runs under the requestor lock. The session engine must therefore already be
   * available when this class is first touched.
   */
  private static final Method gCleanupInnerMethod = PREngineProvider.getSession().getRunnableMethod(NodeRequestorMgt.class, "cleanupInner");
  /**
   * Shared masker that is applied to every requestor ID before it is written to a log. Full IDs
   * appear only in the few messages built without it.
   */
  protected static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();
  /**
   * Read once at class load from Initialization/PersistRequestor, compared without regard to case.
   * When true, processPassivationQueue empties the queue without passivating anything. The other
   * paths check IPRNodeSettings.oPassivationSetting instead, a separate value.
   */
  private static final boolean NEVER_PERSIST_REQUESTORS = "never".equalsIgnoreCase(PREngineProvider.getExec().getSettings().getSetting("Initialization/PersistRequestor"));
  
  /**
   * Cache from requestor type (or "type|tenant") to its Data-Admin-Requestor page. It is created
   * in initialSingletonStatics. Lookups, inserts and the clears in clearRequestorData all
   * synchronize on the map itself.
   */
  private static Map gRequestorDataMap;
  
  /**
   * Set by shutdown and reset by initialSingletonStatics. While it is true,
   * getOrCreateRequestorData still returns pages but stops caching them.
   */
  private static boolean gInShutdown = false;
  
  private static final String gPySystemName = "pySystemName";
  
  private static final String gPxContextData = "pxContextData";
  
  private static final String DEFAULT_SYSTEMNAME = "prpc";
  
  private static final String gDestroyRequestorError = "Error destroying requestor";
  
  private static final String sRequestorActivated = "old requestor activated (data restored)";
  
  private static final String fetchingDASRecordFailed = "Caught exception while retrieving Data-Admin-System instance \"";
  private static final String sMissingMetaData = "Page %s in Thread %s in Requestor %s was found in passivation queue but missed page meta data. Skipping this page for passivation";
  /**
   * One preallocated exception shared by every null-state call to setRunState. Because it is built
   * during class initialization, its stack trace points there and not at the caller.
   */
  protected static final InvalidParameterException INVALID_RUNSTATE = new InvalidParameterException("aRunState", "PRNodeImpl", "setRunState", "null is invalid. Define a new RunState if needed.");
  
  /**
   * Minimum age in seconds an entry must reach in the queue before the daemon handles it. It is
   * multiplied by 1000 when compared with millisecond timestamps in processPassivationQueue.
   */
  private static long gPassivattionQueueAgeThreashold;
  
  /**
   * Defaults to true. It lets processPassivationQueue stop at the first entry added after the
   * current run started, so entries queued during a run wait for the next wake-up.
   */
  private static final boolean PASSIVATION_USE_SNAPSHOT = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/persistrequestor/usesnapshot", true);
  
  /**
   * Threshold used by logActivationData for the back-to-back warning. It is compared with a
   * millisecond gap and defaults to 500.
   */
  private static final int B2B_ACTIVATION_WARN_THRESHOLD = PREngineProvider.getExec().getSettings().getAsInt("initialization/persistrequestor/b2bwarnthreshold", 500);
  
  /**
   * Age in milliseconds after which passivated content counts as expired. The static block below
   * sets it from a setting given in seconds.
   */
  protected static long gContentExpiryThreshold;
  
  public static long getContentExpiryThreshold()
  {
    return gContentExpiryThreshold;
  }
  
  public static void setContentExpiryThreshold(long aContentExpiryThreshold) {
    gContentExpiryThreshold = aContentExpiryThreshold;
  }
  
  /**
   * Runs once at class load and reads the passivation settings through PREngineProvider, so the
   * execution settings must be available by then.
   */
  static
  {
    // The queue age threshold defaults to 15 seconds when the setting is absent.
    setPassivationQueueAgeThreshold(PREngineProvider.getExec().getSettings().getAsInt("initialization/persistrequestor/queueagethreshold", 15));
    int expiryThresholdInSeconds = PREngineProvider.getExec().getSettings().getAsInt("initialization/persistrequestor/contentExpiryThreshold", -1);
    // A setting of zero or below falls back to 86400000 ms (one day); otherwise the value is in
    // seconds. Example: 3600 becomes 3600000 ms.
    if (expiryThresholdInSeconds <= 0) {
      setContentExpiryThreshold(86400000L);
    } else {
      oLog.infoForced("Passivated requestors older than " + expiryThresholdInSeconds + " seconds will be permanently deleted from storage.");
      setContentExpiryThreshold(expiryThresholdInSeconds * 1000L);
    }
    
    // deprecatedActivities is declared near the end of the class without an initializer. This
    // assignment is what makes it non-null before any of the deprecated helpers run, and it uses a
    // concurrent set because any request thread may add to it.
    deprecatedActivities = Collections.newSetFromMap(new ConcurrentHashMap<>());
  }
  
  /**
   * Returns the previous value so that a caller can change the threshold for a while and then put
   * it back.
   */
  public static long setPassivationQueueAgeThreshold(long aValue) {
    long oldValue = gPassivattionQueueAgeThreashold;
    gPassivattionQueueAgeThreashold = aValue;
    return oldValue;
  }
  

  /**
   * Resets the per-node static state. It must run before getDataForRequestor, because the cache
   * map starts out null, and before processPassivationQueue, because that method uses
   * lockedRequestor. The superclass's initializeSingletonStatics runs first.
   */
  protected void initialSingletonStatics()
  {
    super.initializeSingletonStatics();
    gRequestorDataMap = new HashMap();
    // Resets the shutdown flag so a node that is initialized again will cache requestor data
    // again.
    gInShutdown = false;
    lockedRequestor = new LockedForPassivation();
  }
  
  /**
   * The steps run in this order: the shuttingDown state is recorded first, then the flag stops new
   * cache inserts, then the cache and the daemon's lock record are cleared.
   */
  protected void shutdown() {
    setRunState(PegaNode.RunState.shuttingDown);
    gInShutdown = true;
    gRequestorDataMap.clear();
    // lockedRequestor.clear() resets the daemon's record of the requestor it currently holds, so
    // isLockedForPassivation reports no lock after shutdown.
    lockedRequestor.clear();
  }
  
  private static final String gPyRunState = "pyRunState";
  
  /**
   * The in-memory runState always changes once the argument is not null. Saving it is best effort:
   * a missing context, a missing property or any exception leaves only the in-memory value
   * updated, and exceptions are logged rather than thrown.
   */
  protected void setRunState(PegaNode.RunState aNewState)
  {
    if (aNewState == null)
    {
      throw INVALID_RUNSTATE;
    }
    
    runState = aNewState;
    if (oLog.isDebugEnabled()) {
      oLog.debug("The Current runState is  = " + runState);
    }
    try {
      if (gThread != null)
      {
        // Nodes whose data model lacks pyRunState keep the in-memory state only.
        if (!checkIfPropertyDefinitionExists("pyRunState"))
        {
          IPRNode.quiesceLog.warnForced("[setRunState] Property definition for property pyRunState doesn't exist and hence not updating the RunState");
          return;
        }
        
        String newState = aNewState.toString();
        ClipboardPage pxProcess = gThread.getNodePage();
        // The node page is updated only after the database update succeeds, so both always agree.
        if (SystemNodesDAO.get().updateRunState(gThread, aNewState, IPRNode.quiesceLog)) {
          IPRNode.quiesceLog.info("[setRunState] Updated the Run state of the System to " + newState);
          pxProcess.putString("pzSystemRunState", newState);
        }
      }
      else
      {
        oLog.warnForced("[setRunState] Run state is omitted due to unavailable prpc context");
      }
    }
    catch (Exception e)
    {
      IPRNode.quiesceLog.error("[setRunState] Exception occurred while setting RunState", e);
    }
  }
  
  private static final String gPxSystemNodeID = "pxSystemNodeID";
  
  private static final String gPxSystemNode = "pxSystemNode";
  private static final String gPxSystemName = "pxSystemName";
  private static final String gPySysNodeID = "pySysNodeID";
  
  /**
   * Opens this node's System-Status-Nodes record, keyed by class, node ID, node name and system
   * name taken from the node page. It returns null when there is no node thread or when the open
   * throws, so callers must treat null as "record unavailable".
   */
  private ClipboardPage getSystemStatusNodesPage() {
    try {
      if (gThread == null) {
        return null;
      }
      
      Database db = gThread.getDatabase();
      
      ClipboardPage pxProcess = gThread.getNodePage();
      StringMap params = new HashStringMap();
      params.put("pxObjClass", "System-Status-Nodes");
      params.put("pySysNodeID", pxProcess.getString("pxSystemNodeID"));
      params.put("pyNodeName", pxProcess.getString("pxSystemNode"));
      params.put("pySystemName", pxProcess.getString("pxSystemName"));
      
      return db.open(params, false);
    }
    catch (Exception e)
    {
      IPRNode.quiesceLog.error("[getSystemStatusNodesPage] Exception occured while retreiving the system status nodes page", e); }
    return null;
  }
  
  /**
   * Writes the cluster address into pyClusterAddress on the node's status record. It returns early
   * when there is no node thread or the property is not defined, and any exception is logged
   * rather than thrown.
   */
  public void updateNodeAddress()
  {
    try {
      if (gThread == null) {
        return;
      }
      
      if (!checkIfPropertyDefinitionExists("pyClusterAddress"))
      {
        IPRNode.quiesceLog.warnForced("[updateNodeAddress] Property definition for property pyClusterAddress doesn't exist and hence not updating the node address");
        return;
      }
      
      ClipboardPage nodePage = getSystemStatusNodesPage();
      if (nodePage != null) {
        PRCluster cluster = ((IPRNode)gThread.getRequestor().getNode()).getCluster();
        String address = cluster.getClusterAddress();
        // A valid address is written and saved. Otherwise the value is cleared and the record is
        // still saved, so a node whose address is no longer valid stops advertising the old one.
        if (cluster.hasValidClusterAddress()) {
          nodePage.getProperty("pyClusterAddress").setValue(address);
          gThread.getDatabase().save(nodePage, false, false);
          oLog.info("[updateNodeAddress] Updated the node address to " + address);
        }
        else {
          nodePage.getProperty("pyClusterAddress").clearValue();
          gThread.getDatabase().save(nodePage, false, false);
          oLog.info("[updateNodeAddress] Cleared this node's address from pr_sys_statusnodes");
        }
      }
      else
      {
        IPRNode.quiesceLog.warnForced("[updateNodeAddress] Couldn't open the Node Page and hence not updating the node address");
      }
    }
    catch (Exception e) {
      IPRNode.quiesceLog.error("[updateNodeAddress] Exception occured while updating node address", e);
    }
  }
  
  /**
   * Stores the active user count on the node's status record. Failures are logged and never thrown
   * to the caller.
   */
  protected void updateActiveUserCount(int aActiveUserCount)
  {
    if (gThread == null) {
      oLog.infoForced("Skipping active user count update since PRThread is null");
      return;
    }
    
    // The caller's thread context is saved and put back in finally, because this step installs
    // gThread on the current thread.
    PRThread oldThread = ThreadContainer.get();
    
    try
    {
      // Installing gThread first means checkIfPropertyDefinitionExists finds a context already
      // present and leaves it alone. That method clears the context only when it had to install
      // one itself.
      ThreadContainer.put(gThread);
      if (!checkIfPropertyDefinitionExists("pyActiveUserCount"))
      {
        IPRNode.quiesceLog.warnForced("[updateActiveUserCount] Property definition for property pyActiveUserCount doesn't exist and hence not updating the active user");
        return;
      }
      
      ClipboardPage nodePage = getSystemStatusNodesPage();
      if (nodePage != null) {
        nodePage.getProperty("pyActiveUserCount").setValue(aActiveUserCount);
        gThread.getDatabase().save(nodePage, false, false);
        IPRNode.quiesceLog.info("[updateActiveUserCount] Updated the active user count to " + aActiveUserCount);
      }
      else {
        IPRNode.quiesceLog.warnForced("[updateActiveUserCount] Couldn't open the Node Page and hence not updating the active user");
      }
    }
    catch (Exception e) {
      IPRNode.quiesceLog.error("[updateActiveUserCount] Exception occured while updating active user count", e);
    }
    finally {
      if (oldThread == null) {
        ThreadContainer.clear();
      } else {
        ThreadContainer.put(oldThread);
      }
    }
  }
  
  /**
   * Returns the Data-Admin-Requestor page for the calling requestor's type. The page is loaded or
   * created on the first cache miss and shared with later callers.
   */
  public final ClipboardPage getDataForRequestor(IPRThread aThread) throws InvalidConfigurationException
  {
    String sType = aThread.getRequestor().getTypeName();
    String sCacheKey = sType;
    String systemName = mNodePage.getString("pxSystemName");
    TenantIdentifier tiCurrent = aThread.getRequestor().getTenantIdentifier();
    boolean isMultitenantSetup = ((IPRNode)aThread.getRequestor().getNode()).isMultiTenantEnvironment();
    // The default shared tenant uses the plain type as its key; any other tenant's key is
    // "type|tenant", for example "BROWSER|acme".
    if ((isMultitenantSetup) && (!tiCurrent.getTenantName().equals(TenantIdentifier.oDefaultShared.getTenantName())))
    {
      sCacheKey = StringUtils.concat(0, sType, "|", tiCurrent.getTenantName());
    }
    
    // The database lookup always uses the plain type and this node's system name, while the cache
    // key may also carry the tenant.
    return getOrCreateRequestorData(aThread, sType, sCacheKey, systemName);
  }
  
  /**
   * The whole lookup, including any database read or creation on a miss, runs under the cache map
   * lock. Callers for any key wait while one miss is resolved. A null result is not cached, so a
   * missing record is tried again on the next call.
   */
  private ClipboardPage getOrCreateRequestorData(IPRThread aThread, String sType, String sCacheKey, String systemName) throws InvalidConfigurationException
  {
    synchronized (gRequestorDataMap)
    {
      ClipboardPage thePage = (ClipboardPage)gRequestorDataMap.get(sCacheKey);
      
      if (null == thePage)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Data-Admin-Requestor record :\"" + systemName + "!" + sType + "\" is not present in cache.");
        }
        
        thePage = fetchRequestorTypeInfoFromDB(aThread, sType, systemName);
        // Nothing is cached once shutdown has begun, so the map cleared in shutdown stays empty.
        if ((thePage != null) && (!gInShutdown)) {
          gRequestorDataMap.put(sCacheKey, thePage);
        }
      }
      
      return thePage;
    }
  }
  
  /**
   * The system record must exist before the requestor record, because both are created by copying
   * the matching "prpc" records when absent.
   */
  private ClipboardPage fetchRequestorTypeInfoFromDB(IPRThread aThread, String sType, String systemName)
    throws InvalidConfigurationException
  {
    getOrCreateDataAdminSystemNameInstance(systemName, aThread);
    return getOrCreateDataAdminRequestor(aThread, sType, systemName);
  }
  
  /**
   * Base answer for whether an async requestor's context is found automatically; subclasses may
   * return true.
   */
  public boolean isContextAutoDiscoveredForAsyncRequestor()
  {
    return false;
  }
  
  /**
   * Reads the record for this system and type, and builds one from the "prpc" template only when
   * the read returns nothing. A database error while reading also counts as nothing.
   */
  protected ClipboardPage getOrCreateDataAdminRequestor(IPRThread aThread, String sType, String systemName)
    throws InvalidConfigurationException
  {
    ClipboardPage rqstPage = getDataAdminRequestorFromDB(aThread, sType, systemName);
    if (null == rqstPage)
    {
      oLog.infoForced("Data-Admin-Requestor record for systemName :" + systemName + " and requestorType :" + sType + " doesn't exist in DB.");
      
      rqstPage = createNewDataAdminRequestorInstance(aThread, sType, systemName);
    }
    
    return rqstPage;
  }
  
  /**
   * Builds the record for this system by copying the "prpc" record of the same type, giving it the
   * new system name, clearing its rule set and marking it as created by "system". Example: system
   * "sales", type BROWSER copies prpc!BROWSER into sales!BROWSER. A failed save is only logged,
   * and the unsaved copy is still returned.
   */
  protected ClipboardPage createNewDataAdminRequestorInstance(IPRThread aThread, String sType, String systemName)
    throws InvalidConfigurationException
  {
    ClipboardPage prpcRqstPage = getDataAdminRequestorFromDB(aThread, sType, "prpc");
    String requestorPageName = "RequestorPage";
    ClipboardPage actualRqstPage = null;
    
    if (null != prpcRqstPage)
    {
      // The page created here is replaced by the copy right away; it exists only so the named page
      // is on the thread, and it is removed in finally.
      actualRqstPage = aThread.createPage("Data-Admin-Requestor", requestorPageName);
      actualRqstPage = prpcRqstPage.copy();
      
      actualRqstPage.putString("pySystemName", systemName);
      // The rule set name is cleared so that the copy does not inherit the template's rule set.
      actualRqstPage.putString("pyRuleSetName", null);
      customizeOperatorDetailsOnPage(actualRqstPage);
    }
    else
    {
      String message = "Data-Admin-Requestor instance \"" + systemName + "!" + sType + "\" is not found, " + "copying from default instance \"" + "prpc" + "!" + sType + "\" also failed because \"" + "prpc" + "!" + sType + "\" is also not found." + " Please contact your System Administrator" + " for correcting the configuration.";
      
      // With no template, the configuration cannot be repaired here. The exception reaches
      // getDataForRequestor, and nothing is cached.
      throw new InvalidConfigurationException(message);
    }
    
    Database db = aThread.getDatabase();
    try
    {
      db.save(actualRqstPage, false, false);
      oLog.infoForced("Data-Admin-Requestor record \"" + systemName + "!" + sType + "\" created from \"" + "prpc" + "!" + sType + "\"");
      
      if (oLog.isDebugEnabled()) {
        oLog.debug("Data-Admin-Requestor record \"" + systemName + "!" + sType + "\" created from \"" + "prpc" + "!" + sType + "\" is: " + actualRqstPage);
      }
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Caught exception while saving Data-Admin-Requestor instance \"" + systemName + "!" + sType + "\"", dbEx);
    }
    finally
    {
      aThread.removePage(requestorPageName);
    }
    
    return actualRqstPage;
  }
  
  /**
   * Static, so it is shared by every node instance in the JVM. It is set only when this class
   * creates the system record. When the record was already in the database the flag stays false,
   * and the existence query runs again on each call.
   */
  protected static boolean isSystemNameExist = false;
  
  protected void getOrCreateDataAdminSystemNameInstance(String systemName, IPRThread aThread) throws InvalidConfigurationException
  {
    // After one successful creation the record is assumed to exist, and the lookup is skipped for
    // the rest of the node's life.
    if (!isSystemNameExist)
    {
      // Property info lookup is switched off while the system record is checked and created. The
      // finally block puts the earlier setting back even when an InvalidConfigurationException
      // escapes.
      boolean initial = aThread.getPropertyInfoLookupEnabled();
      aThread.setPropertyInfoLookupEnabled(false);
      try {
        if (!checkIfSystemNameRecordExistsInDB(aThread, systemName))
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Data-Admin-System instance doesn't exist in DB for system name :" + systemName);
          }
          
          ClipboardPage systemNamePage = createNewSystemNameRecord(aThread, systemName);
          if (null != systemNamePage)
          {
            isSystemNameExist = true;
          }
        }
      }
      finally
      {
        aThread.setPropertyInfoLookupEnabled(initial);
      }
    }
  }
  
  /**
   * Copies the "prpc" Data-Admin-System record under the new system name. A read error is logged
   * and then handled like a missing template, which means the configuration exception is thrown. A
   * save error is only logged, and the copy is still returned, so the caller still sets
   * isSystemNameExist.
   */
  protected ClipboardPage createNewSystemNameRecord(IPRThread aThread, String systemName)
    throws InvalidConfigurationException
  {
    ClipboardPage prpcSystemPage = null;
    
    Database db = aThread.getDatabase();
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Data-Admin-System");
    keys.putString("pySystemName", "prpc");
    try
    {
      prpcSystemPage = db.open(keys, false);
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Caught exception while retrieving Data-Admin-System instance \"" + systemName + "\"", dbEx);
    }
    
    ClipboardPage systemNamePage = null;
    String systemPageName = "SystemPage";
    if (prpcSystemPage != null)
    {
      // The page created on the thread is replaced by the copy on the next line. It exists only so
      // that the named page sits on the thread until finally removes it.
      systemNamePage = aThread.createPage("Data-Admin-System", systemPageName);
      
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Data-Admin-System instance exists for system name prpc : " + prpcSystemPage);
      }
      
      systemNamePage = prpcSystemPage.copy();
      systemNamePage.putString("pySystemName", systemName);
      customizeOperatorDetailsOnPage(systemNamePage);
      
      try
      {
        db.save(systemNamePage, false, false);
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Data-Admin-System instance created for system name :" + systemName + " \t " + "from" + "prpc" + " system name record.");
        }
      }
      catch (DatabaseException dbEx)
      {
        oLog.error("Caught exception while saving Data-Admin-System instance \"" + systemName + "\"", dbEx);
      }
      finally
      {
        aThread.removePage(systemPageName);
      }
    }
    else
    {
      String message = "Data-Admin-System instances for system name \"" + systemName + "\" is not found, " + "copying from default \"" + "prpc" + "\" also failed because \"" + "prpc" + "\" is also not found." + " Please contact your System Administrator" + " for correcting the configuration.";
      
      throw new InvalidConfigurationException(message);
    }
    
    return systemNamePage;
  }
  
  /**
   * Marks the copied record as created and updated by "system" and drops the move-import audit
   * fields. This keeps the copy from carrying the template's import history.
   */
  private void customizeOperatorDetailsOnPage(ClipboardPage page)
  {
    page.putString("pxCreateOperator", "system");
    page.putString("pxUpdateOperator", "system");
    page.putString("pxCreateOpName", "system");
    page.putString("pxUpdateOpName", "system");
    page.remove("pxMoveImportOperId");
    page.remove("pxMoveImportOperName");
    page.remove("pxMoveImportDateTime");
  }
  
  private static final String gRequestorLifeCycleEnableStackTrace = "requestorlifecycle/enablestacktrace";
  
  /**
   * Reports only whether the open returned a page. A database error is logged and reported as
   * absent, which leads the caller to try creating the record.
   */
  private boolean checkIfSystemNameRecordExistsInDB(IPRThread aThread, String systemName)
  {
    boolean isSystemNameRecordPresent = false;
    
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Data-Admin-System");
    keys.putString("pySystemName", systemName);
    
    Database db = aThread.getDatabase();
    ClipboardPage systemNamePage = null;
    try
    {
      systemNamePage = db.open(keys, false);
      if (null != systemNamePage)
      {
        isSystemNameRecordPresent = true;
        
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Data-Admin-System instance exists in DB for system name :" + systemName);
        }
      }
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Caught exception while retrieving Data-Admin-System instance \"" + systemName + "\"", dbEx);
    }
    
    return isSystemNameRecordPresent;
  }
  
  /**
   * Returns null both when no record matches and when the read fails. Callers cannot tell the two
   * apart and go on to create a record either way.
   */
  protected ClipboardPage getDataAdminRequestorFromDB(IPRThread aThread, String sType, String systemName)
  {
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Data-Admin-Requestor");
    keys.putString("pySystemName", systemName);
    keys.putString("pyRequestorType", sType);
    
    Database db = aThread.getDatabase();
    ClipboardPage rqstPage = null;
    try
    {
      rqstPage = db.open(keys, false);
      
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Data-Admin-Requestor record from DB for systemName :" + systemName + " and requestorType :" + sType + " \t is: " + rqstPage);
      }
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Caught exception while retrieving Data-Admin-Requestor instance \"" + systemName + "!" + sType + "\"", dbEx);
    }
    
    return rqstPage;
  }
  
  /**
   * Drops cached requestor data after a record changes. Example: for the key "X sales!BROWSER" on
   * a node whose system is "sales" (compared without regard to case), the BROWSER entry is
   * removed. A key for another system leaves the cache untouched, and a key with no '!' gives a
   * null type, which removes nothing.
   */
  protected final void clearRequestorData(String aKey)
  {
    String systemName = mNodePage.getString("pxSystemName");
    String keySysName = null;
    String keyTypeName = null;
    // The key is expected as "<anything> <system>!<type>". Without a space, keySysName stays null
    // and nothing is cleared.
    int idx = aKey.indexOf(' ');
    if (idx >= 0)
    {
      keySysName = aKey.substring(idx + 1);
      idx = keySysName.indexOf('!');
      if (idx >= 0)
      {
        keyTypeName = keySysName.substring(idx + 1);
        keySysName = keySysName.substring(0, idx);
      }
    }
    if (systemName.equalsIgnoreCase(keySysName))
    {
      // In multitenant mode the cache keys carry a "|tenant" suffix, so the whole cache is cleared
      // instead of looking up a single type.
      if (PRNodeImpl.getInstance().isMultiTenantEnvironment()) {
        synchronized (gRequestorDataMap)
        {
          gRequestorDataMap.clear();
        } }
      else
        synchronized (gRequestorDataMap)
        {
          gRequestorDataMap.remove(keyTypeName);
        }
    }
  }
  
  private static final String gPyRuleSetName = "pyRuleSetName";
  
  private static final String REQUESTOR_ACTIVACTION_ISSUE = "Issue during requestor activation";
  
  /**
   * Passivates one thread. The thread serializes its own context, the result is converted
   * according to gPassivateDataType (0 keeps the object, 2 compresses it, any other value
   * serializes without compression), and the result goes to passivation storage.
   */
  @Override
  public final void saveThread(IPRThread aThread, IPRThread aPassivationThread)
    throws PassivationException
  {
    Preconditions.checkNotNull(aThread, "Must specify a thread");
    Preconditions.checkNotNull(aPassivationThread, "Must specify a passivation thread");
    
    if (oLifeCycle.isDebugEnabled()) {
      oLifeCycle.debug("saveThread: " + aThread.getRequestor().getDiagID() + " " + aThread.getName());
    }
    
    IPRRequestor requestor = aThread.getRequestor();
    PRThread oldThread = ThreadContainer.get();
    try
    {
      ThreadContainer.put(aPassivationThread);
      
      // Serialization runs with the passivation thread installed as the current context; the
      // caller's context is put back in finally.
      Object theContext = aThread.passivateThread(true, false, aPassivationThread);
      
      // gPassivateDataType is read once here, so a change made during the call does not split the
      // format between serializing and reporting.
      int useStreamType = gPassivateDataType;
      Object passivatedContext;
      if (useStreamType == 0) {
        passivatedContext = theContext;
      }
      else
      {
        byte[] passivatedBytes = 
          PassivationSerializer.create(oLog).withDataCompression(useStreamType == 2).writeObject(theContext);
        int theSize = passivatedBytes.length;
        
        // The size report needs bytes, so it only happens for the serialized formats.
        if (gReportPassivationStatistics) {
          StringBuilder sb = StringBuilderFactory.acquire(256);
          sb.append(requestor.getId()).append('/').append(aThread.getName()).append(": passivated data size ");
          if (useStreamType == 2) {
            sb.append("(zipped) = ");
          } else {
            sb.append("(serialized) = ");
          }
          sb.append(theSize);
          oLog.info(sb.substring(0, sb.length()));
          StringBuilderFactory.release(sb);
        }
        passivatedContext = passivatedBytes;
      }
      try
      {
        PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage().passivateThread(aThread, passivatedContext, aPassivationThread);
      }
      finally
      {
        // noteThreadPassivated runs even when storage throws. As a result, deleteThread, which
        // checks haveThreadsBeenPassivated, still cleans storage later for a partly written
        // thread.
        requestor.noteThreadPassivated();
      }
    }
    finally
    {
      if (oldThread == null) {
        ThreadContainer.clear();
      } else {
        ThreadContainer.put(oldThread);
      }
    }
  }
  
  /**
   * Writes one named page to storage. When aIsFromThreadPassivation is false the call is a page
   * timeout: serialization failures then propagate and keep the page in memory, and the thread's
   * activated-page bookkeeping is settled in the outer finally.
   */
  @Override
  public final void savePage(IPRThread aThread, String aName, IPRThread aPassivationThread, boolean aIsFromThreadPassivation)
    throws PageCannotBeSerializedForPassivationException, PassivationException
  {
    Preconditions.checkNotNull(aPassivationThread, "aPassivationThread is null, cannot save/restore requestor/thread data");
    Preconditions.checkNotNull(aThread, "No thread specified for save");
    Preconditions.checkNotNull(aName, "No thread specified for save");
    try
    {
      if (oLifeCycle.isDebugEnabled()) {
        oLifeCycle.debug("savePageToDB: " + mRequestorIdMasker.mask(aThread.getRequestor().getId()) + " " + aThread.getName() + " " + aName);
      }
      
      IPRRequestor requestor = aThread.getRequestor();
      PRThread oldThread = ThreadContainer.get();
      // Page tracking and declarative processing are suspended while serializing, so reading the
      // page cannot trigger other page loads; both are put back in finally.
      boolean wasTrackingActivatedPages = aThread.isTrackingActivatedPages();
      aThread.setTrackActivatedPages(true);
      aThread.disableClipboardDeclarativeProcessing();
      try
      {
        // Unlike saveThread, the page owner's thread, not the passivation thread, is installed as
        // the context, because getPageAsBytes reads the page through it.
        ThreadContainer.put(aThread);
        
        // The buffer collects the cache key that the page bytes were taken from. It is turned into
        // a string when the arguments to passivatePage are evaluated, which hands the buffer back
        // to its factory.
        StringBuffer fromCacheKey = StringBufferFactory.acquire();
        byte[] data = getPageAsBytes(aThread, aName, fromCacheKey, !aIsFromThreadPassivation);
        
        PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage().passivatePage(aThread, aName, aPassivationThread, data, StringBufferFactory.exchangeForString(fromCacheKey));
        
        // The passivation notes are recorded only after storage accepts the page. A failed write
        // therefore leaves the page looking unpassivated.
        requestor.noteThreadPassivated();
        aThread.notePagePassivated(aName);
      }
      finally
      {
        aThread.restoreClipboardDeclarativeProcessing();
        aThread.setTrackActivatedPages(wasTrackingActivatedPages);
        if (oldThread == null) {
          ThreadContainer.clear();
        } else {
          ThreadContainer.put(oldThread);
        }
      }
    } finally { if (!aIsFromThreadPassivation) {
        aThread.handleActivatedPagesDuringPassivation();
      }
    }
  }
  
  /**
   * Loads a thread's saved context map from storage using a pooled activation thread. It returns
   * null when no activation thread is available, nothing is stored, or the stored value is neither
   * a Map nor bytes that decode.
   */
  protected static Map readThread(String aRequestorName, String aThreadName)
  {
    ActivationThread activationThread = ActivationThreadFactory.acquire();
    IPRThread actThread = activationThread.getThread();
    if (actThread == null) {
      return null;
    }
    
    Object rawContext = null;
    Object theContext = null;
    PRThread oldThread = ThreadContainer.get();
    try
    {
      ThreadContainer.put(actThread);
      ClipboardPage instance = PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage().activateThread(aRequestorName, aThreadName, actThread);
      
      if (instance == null) {
        return null;
      }
      
      rawContext = instance.getObject("pxContextData");
    } finally {
      // The activation thread goes back to its pool and the caller's context is put back before
      // decoding, so deserialization runs in the caller's own context.
      ActivationThreadFactory.release(activationThread);
      if (oldThread == null) {
        ThreadContainer.clear();
      } else {
        ThreadContainer.put(oldThread);
      }
    }
    
    if ((rawContext instanceof Map))
    {
      theContext = rawContext;
    }
    else if ((rawContext instanceof byte[]))
    {
      byte[] theBytes = (byte[])rawContext;
      // Bytes are decoded with the same serializer that wrote them. The compression choice is not
      // passed here.
      theContext = PassivationSerializer.create(oLog).readObject(theBytes);
    }
    else if (rawContext != null)
    {
      oLog.error("Unrecognized object type for passivated data: " + rawContext.getClass().getName());
    }
    
    if (theContext == null)
    {
      oLog.error("No valid data available to restore requestor/thread");
      return null;
    }
    
    return (Map)theContext;
  }
  
  /**
   * Example: for "RULE-KEY:T1" the rule opened is "RULE-KEY", and the page is kept only if its
   * pxUpdateDateTime equals "T1". The value must contain a colon. On a read error, a missing rule
   * or a time mismatch the method returns null, and the caller falls back to the stored bytes.
   */
  static ClipboardPageAPI tryToReloadPassivatedRulePage(String aPageName, String aRuleKeyAndUpdateTime, Database aDB)
  {
    ClipboardPageAPI thePage = null;
    // The value holds "ruleKey:updateTime"; the key ends at the first colon. The stored page is
    // used only if the rule's update time still matches, so a rule changed since then forces the
    // saved bytes to be used.
    int colon = aRuleKeyAndUpdateTime.indexOf(':');
    String ruleKey = aRuleKeyAndUpdateTime.substring(0, colon);
    try {
      thePage = (ClipboardPageAPI)aDB.open(ruleKey, false);
    } catch (DatabaseException ex) {
      oLog.error("Error restoring page '" + aPageName + "' using rule cache with key " + ruleKey, ex);
    }
    if (thePage != null) {
      String updateTime = aRuleKeyAndUpdateTime.substring(colon + 1);
      if (!thePage.getString("pxUpdateDateTime").equals(updateTime)) {
        thePage = null;
        if (oLog.isDebugEnabled()) {
          oLog.debug("activating page " + aPageName + ": attempted rule reload but update times differ (" + aRuleKeyAndUpdateTime + ")");
        }
      }
      else if (oLog.isDebugEnabled()) {
        oLog.debug("activating page " + aPageName + ": succeeded at rule reload");
      }
    }
    else if (oLog.isDebugEnabled()) {
      oLog.debug("activating page " + aPageName + ": attempted rule reload but rule not found (" + ruleKey + ")");
    }
    return thePage;
  }
  
  /**
   * Restores one passivated page. It reopens the rule it came from when that is still current, and
   * otherwise rebuilds the page from the saved bytes and copies the saved metadata onto it.
   */
  protected static ClipboardPageAPI readPage(String aRequestorName, String aThreadName, String aPageName)
  {
    ActivationThread activationThread = ActivationThreadFactory.acquire();
    IPRThread actThread = activationThread.getThread();
    if (actThread == null) {
      return null;
    }
    
    PRThread oldThread = ThreadContainer.get();
    try
    {
      ThreadContainer.put(actThread);
      ClipboardPage instance = PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage().activatePage(aRequestorName, aThreadName, aPageName, actThread);
      
      if (instance == null) {
        return null;
      }
      
      ClipboardPageAPI thePage = null;
      
      String ruleKeyAndUpdateTime = instance.getString("pxRuleReloadInfo");
      // A rule page that can be reopened by key is loaded fresh; the stored bytes are the
      // fallback.
      if (ruleKeyAndUpdateTime.length() > 0) {
        thePage = tryToReloadPassivatedRulePage(aPageName, ruleKeyAndUpdateTime, actThread.getDatabase());
      }
      
      if (thePage == null) {
        // The stored pxContextData is expected to be the byte form written by savePage. A stream
        // that cannot be read is logged, and null is returned for the page.
        byte[] bytes = (byte[])instance.getObject("pxContextData");
        try {
          thePage = (ClipboardPageAPI)ClipboardPageFactory.acquireAndAdopt(bytes);
          setAdditionalMetadata(instance, thePage);
        } catch (InvalidStreamError ise) {
          oLog.error("Error restoring page '" + aPageName + "' -- invalid stream", ise);
        }
      }
      
      return thePage;
    } finally {
      ActivationThreadFactory.release(activationThread);
      if (oldThread == null) {
        ThreadContainer.clear();
      } else {
        ThreadContainer.put(oldThread);
      }
    }
  }
  
  /**
   * Copies the saved page's open time, shortcut flag and tenant onto the rebuilt page. The open
   * time is copied only when present and the tenant only when not blank, so the page keeps its own
   * values otherwise.
   */
  private static void setAdditionalMetadata(ClipboardPage instance, ClipboardPageAPI thePage)
  {
    String pxDBOpenTime = "pxDBOpenTime";
    if (instance.getIfPresent(pxDBOpenTime) != null) {
      thePage.setDBOpenTime(instance.getDate(pxDBOpenTime));
    }
    
    thePage.setIsShortcut(instance.getBoolean("pxIsShortcut"));
    
    if (!StringUtils.isBlank(((ClipboardPageAPI)instance).getTenantId())) {
      thePage.setTenantId(((ClipboardPageAPI)instance).getTenantId());
    }
  }
  
  /**
   * Removes a thread's stored passivation data. When no activation thread is available it logs and
   * returns without deleting anything.
   */
  protected static void deleteThread(IPRRequestor aRequestor, String aThreadName)
  {
    // Storage is cleaned up only if this requestor ever passivated a thread, which avoids a
    // storage call per thread delete.
    if (aRequestor.haveThreadsBeenPassivated())
    {
      ActivationThread activationThread = ActivationThreadFactory.acquire();
      IPRThread actThread = activationThread.getThread();
      if (actThread == null)
      {
        oLog.error("activationThread is null, cannot delete requestor/thread data");
        return;
      }
      
      PRThread oldThread = ThreadContainer.get();
      try
      {
        ThreadContainer.put(actThread);
        PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage().deleteThread(aRequestor.getId(), aThreadName, actThread);
      }
      finally
      {
        ActivationThreadFactory.release(activationThread);
        if (oldThread == null) {
          ThreadContainer.clear();
        } else {
          ThreadContainer.put(oldThread);
        }
      }
    }
  }
  
  /**
   * Ignores the label and the data and only queues the requestor, so the return value is always
   * null. createAndInitializeNodeData calls it with a null requestor, which makes the queue call
   * return false.
   */
  public static String passivateRequestorToDBObsolete(IPRRequestor aRequestor, String aLabel, Object aData)
  {
    addRequestorToPassivationQueue(aRequestor);
    return null;
  }
  
  /**
   * Asks storage for the requestor's saved state page using a pooled activation thread. It returns
   * null when there is no activation thread or nothing is stored, and it refuses requestors exiled
   * by quiesce before touching storage.
   */
  protected static ClipboardPage getRequestorState(String aName)
    throws CodesetMismatchException
  {
    ActivationThread activationThread = ActivationThreadFactory.acquire();
    IPRThread actThread = activationThread.getThread();
    if (actThread == null)
    {
      oLog.error("activationThread is null, cannot save/restore requestor/thread data");
      return null;
    }
    PRThread oldThread = ThreadContainer.get();
    // The activation thread is installed before the try, so the finally block's identity check can
    // tell whether storage replaced the context.
    ThreadContainer.put(actThread);
    try
    {
      if (PRNodeImpl.getQuiesceManager().isRequestorExiled(aName))
      {
        throw new ExiledRequestorActivationException();
      }
      
      return PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage().activateRequestor(aName, actThread);
    } finally {
      // The context is put back only when the activation thread is still installed; if storage
      // replaced it, the newer context is left in place.
      PRThread newThread = ThreadContainer.get();
      ActivationThreadFactory.release(activationThread);
      if (newThread == actThread) {
        if (oldThread == null) {
          ThreadContainer.clear();
        } else {
          ThreadContainer.put(oldThread);
        }
      }
    }
  }
  
  /**
   * Destroys a requestor by name in cleanup mode 0 and returns true only when no exception
   * escaped. Lock and stale errors are expected races and are logged only at debug level.
   */
  protected final boolean destroyRequestorImpl(String aReqName)
  {
    try
    {
      cleanupRequestor(aReqName, 0, null);
      return true;
    }
    catch (RequestorLockException | StaleRequestorError e)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Error destroying requestor", e);
    }
    catch (PassivationException e) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Unexpected passivation error while destroying requestor", e);
      }
    }
    catch (Exception e) {
      oLog.error("Error destroying requestor", e);
    }
    return false;
  }
  
  private static final String gTimeoutRequestorError = "Error timing out requestor";
  
  /**
   * Non-throwing form of timeoutRequestorThrowingErrors. It returns false on any failure, and lock
   * and stale errors are logged only at debug level.
   */
  public final boolean timeoutRequestor(String aReqName, IPRThread aThread)
  {
    boolean result = false;
    try
    {
      timeoutRequestorThrowingErrors(aReqName, aThread);
      result = true;
    }
    catch (RequestorLockException | StaleRequestorError e)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Error timing out requestor", e);
    }
    catch (Exception e) {
      oLog.error("Error timing out requestor", e);
    }
    return result;
  }
  
  /**
   * Chooses the cleanup mode from the node setting. Example: with "Never" (any case) the requestor
   * is destroyed in mode 0; with any other value it is timed out in mode 3, which runs
   * pyPrePassivation and allows passivation.
   */
  final void timeoutRequestorThrowingErrors(String aReqName, IPRThread aThread)
    throws StaleRequestorError, Exception
  {
    if (!"Never".equalsIgnoreCase(IPRNodeSettings.oPassivationSetting))
    {
      cleanupRequestor(aReqName, 3, aThread);
    }
    else {
      cleanupRequestor(aReqName, 0, aThread);
    }
  }
  
  /**
   * An unknown name, or a name whose requestor is gone, does nothing. The lookup does not touch
   * the last access time, so cleanup never makes the requestor look recently used.
   */
  private static void cleanupRequestor(String aReqName, int aDestroy, IPRThread aThread) throws PassivationException
  {
    if (aReqName != null)
    {
      IPRRequestor req = (IPRRequestor)retrieveRequestor(aReqName, false);
      cleanupRequestor(req, aDestroy, aThread);
    }
  }
  
  public static void cleanupRequestor(IPRRequestor req, int aDestroy, IPRThread aThread) throws PassivationException
  {
    if (req != null)
    {
      // Mode 3 (timeout with passivation) gets a 0 ms lock wait so a busy requestor fails fast and
      // is retried from the queue; other modes wait up to 30 seconds. The mode travels boxed
      // through the locked-call plumbing and comes back as aBase2 in cleanupInner.
      PassivationException error = (PassivationException)PREngineProvider.getSession().doWithRequestorLocked(req, 1, aDestroy == 3 ? 0L:30000L, null, IntegerPool.get(aDestroy), new Object[] { aThread }, null, gCleanupInnerMethod, req
        .getTenantIdentifier());
      if (error != null) {
        throw error;
      }
    }
  }
  
  /**
   * Runs with the requestor lock held, reached by reflection through gCleanupInnerMethod, so the
   * name and signature must stay in step with the lookup. A PassivationException is returned
   * rather than thrown so the caller can rethrow it after the lock is released.
   */
  public static Object cleanupInner(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // aBase2 carries the boxed cleanup mode from cleanupRequestor, and aInputs[0] is the optional
    // thread, which may be null.
    int destroy = ((Integer)aBase2).intValue();
    IPRThread thread = (IPRThread)aInputs[0];
    
    // Pre-passivation hooks run only for mode 3; pyPreDestroy runs for every mode, even when
    // cleanupConditionally later keeps the requestor alive.
    if (destroy == 3)
    {
      QuiesceManager.runPreQuiescePassivationActivity.withRequestor(aRequestor).ifCondition(QuiesceManager.ifRunPreQuiescePassivationActivity);
      
      executeActivity(aRequestor, "pyPrePassivation");
    }
    
    executeActivity(aRequestor, "pyPreDestroy");
    try {
      cleanupConditionally(destroy, aRequestor, thread);
    } catch (PassivationException e) { return e;
    }
    return null;
  }
  
  /**
   * Applies the cleanup. Mode 0 destroys outright, getContextForPassivation uses 1 once state is
   * captured, and the timeout path uses 3. It may downgrade the mode, may decide to keep the
   * requestor, and removes the name and tracer session only when the requestor ended up not ACTIVE
   * or was destroyed.
   */
  private static void cleanupConditionally(int aDestroy, IPRRequestor aRequestor, IPRThread thread) throws PassivationException
  {
    if (aRequestor == null) {
      return;
    }
    // Both the requestor and the owner of the supplied thread must already be locked; anything
    // else is a programming error, not a runtime condition.
    if ((!aRequestor.lockIsHeld()) || ((thread != null) && (!thread.getRequestor().lockIsHeld())))
    {
      throw new IllegalStateException("Cleanup routines must be called from under the requestor lock");
    }
    
    IPRRequestor req = aRequestor;
    String aReqName = req.getId();
    // The interaction count is read before cleanup, because req is nulled afterwards and the
    // tracer decision below still needs it.
    int aReqInteractionCount = req.getPAL().getInteraction();
    int destroy = aDestroy;
    
    if (destroy != 0)
    {
      // A probe entry keyed only by the requestor name, used for the contains checks against the
      // queue. It is released in the finally below and never added to the queue.
      PassivationEntry anEntry = PassivationEntryFactory.acquire();
      anEntry.configure(aReqName, null, null, null);
      
      if (oLifeCycle.isDebugEnabled())
      {
        String msg = StringUtils.concat(0, new Object[] { "Requestor Type: ", aRequestor.getTypeName() + ", Requestor name: " + mRequestorIdMasker.mask(aReqName), "; Stop Pending: ", aRequestor
          .getRequestorPage().getString("pxStopPending"), "; Is PendingPassivation: ", Boolean.valueOf(IPRRequestor.RequestorState.PENDING_PASSIVATION == aRequestor.getState()), "; Requestor re-added to passivation queue: ", 
          Boolean.valueOf(gInstance.mPassivationQueue.contains(anEntry)), thread != null ? "; Thread name: " : "", thread != null ? thread.getName() : "" });
        
        oLifeCycle.debug(msg);
        oLifeCycle.debug("Cleanup mode: " + destroy);
      }
      
      try
      {
        // A BROWSER requestor that is not stop-pending and not a child is kept when it is either
        // not pending passivation or has been queued again; cleanup then does nothing and returns
        // here.
        if (((aRequestor.getState() != IPRRequestor.RequestorState.PENDING_PASSIVATION) || (gInstance.mPassivationQueue.contains(anEntry))) && 
          (aRequestor.getTypeName().equals("BROWSER")) && 
          (!"true".equals(aRequestor.getRequestorPage().getString("pxStopPending"))) && 
          (!aRequestor.isChildRequestor()))
        {
          return;
        }
      } finally {
        PassivationEntryFactory.release(anEntry);
      }
    }
    
    // These requestor kinds are never passivated, so any cleanup mode is forced to 0 (plain
    // destroy): short-timeout requestors (unless an immediate-drain quiesce is running), BATCH,
    // stateless APP, and APP when APP passivation is off.
    if (((req.getShortTimeout()) && (!isImmediateDrainQuiesceActive())) || 
      (req.getTypeName().equals("BATCH")) || 
      ((req.getTypeName().equals("APP")) && (req.getStatelessAppReqRet())) || 
      ((req.getTypeName().equals("APP")) && 
      (!PRNodeImpl.getInstance().isPassivationOfApplicationRequestorsEnabled()))) {
      destroy = 0;
      
      if (oLifeCycle.isDebugEnabled())
      {
        oLifeCycle.debug("Changed cleanup mode to " + destroy + " for " + mRequestorIdMasker.mask(aReqName) + (thread != null ? " " + thread.getName() : ""));
      }
    }
    
    PRThread oldThread = ThreadContainer.get();
    boolean isContextChanged = false;
    try {
      // The thread, when given, becomes the current context and has auto-populate disabled, so
      // cleanup runs in its context without filling in data on demand.
      if (thread != null) {
        ThreadContainer.put(thread);
        thread.setDisableAutoPopulate(true);
        isContextChanged = true;
      }
      req.cleanup(destroy, thread);
    }
    catch (Throwable thr) {
      // Any Throwable, Errors included, is wrapped with the requestor name, so callers see a
      // single PassivationException type.
      throw new PassivationException(aReqName, thr);
    }
    finally {
      if (isContextChanged) {
        if (oldThread == null) {
          ThreadContainer.clear();
        } else {
          ThreadContainer.put(oldThread);
        }
      }
      // A requestor still active was kept; returning here also discards any pending cleanup failure
      if ((!req.isDestroyed()) && (req.getState() == IPRRequestor.RequestorState.ACTIVE))
      {
        if ((oLifeCycle.isDebugEnabled()) && (destroy != 0)) {
          oLifeCycle.debug("Requestor " + mRequestorIdMasker.mask(aReqName) + " was not destroyed");
        }
        return;
      }
      // Removes the name from both the live map and the reservation set, which frees the ID for
      // reuse.
      removeRequestorName(aReqName);
      req = null;
      
      // Tracer sessions are dropped only for modes 0, 1 and 3. A session with a client still
      // connected has engine events disabled but stays open so the viewer keeps its data.
      if ((destroy == 0) || (destroy == 1) || (destroy == 3))
      {
        TracerSession traceSession = PREngineProvider.getMon().getTracerSessionRack().getSession(aReqName);
        
        if (traceSession != null) {
          traceSession.disableEngineEvents();
          if (!traceSession.isClientConnected()) {
            PREngineProvider.getMon().getTracerSessionRack().deleteSession(aReqName, aReqName, false);
          }
        }
        else if (aReqInteractionCount > 1) {
          PREngineProvider.getMon().getTracerSessionRack().deleteSession(aReqName, aReqName, false);
        }
      }
    }
  }
  
  /**
   * Interrupts a requestor through a closure that runs without taking the requestor lock. Any
   * Throwable is logged and reported as false.
   */
  public final boolean interruptRequestor(String aReqName)
  {
    boolean result;
    try
    {
      result = ((Boolean)PREngineProvider.getSession().doUnsafeAccessToUnlockedRequestor(aReqName, null, null, null, null, new NodeRequestorMgtClosure(this), false)).booleanValue();
    }
    catch (Throwable e)
    {
      oLog.error("Problem occured during interruptRequestor call", e);
      result = false;
    }
    return result;
  }
  
  /**
   * Copies the keys under the read lock, so the array is a snapshot. Requestors added or removed
   * later are not reflected, and callers must expect names that no longer resolve.
   */
  public final String[] getRequestorNames()
  {
    mRequestorMgmtLock.readLock().lock();
    try
    {
      Set keySet = mRequestors.keySet();
      return (String[])keySet.toArray(new String[0]);
    } finally {
      mRequestorMgmtLock.readLock().unlock();
    }
  }
  
  /**
   * A name must be reserved here before setRequestorName will register it; it fails if the name is
   * already live, already reserved, or starts with a requestor type prefix.
   */
  protected final boolean reserveRequestorName(String aProposedName)
  {
    mRequestorMgmtLock.writeLock().lock();
    try
    {
      if (mRequestors.containsKey(aProposedName)) {
        if (oLifeCycle.isDebugEnabled()) {
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "Requestor ", mRequestorIdMasker.mask(aProposedName), " can not be reserved. It is already present in current requestors" }));
        }
        return false;
      }
      
      if (mRequestorsReserved.contains(aProposedName)) {
        if (oLifeCycle.isDebugEnabled()) {
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "Requestor ", mRequestorIdMasker.mask(aProposedName), " can not be reserved. It is already reserved by other thread" }));
        }
        return false;
      }
      
      if ((aProposedName != null) && (isRequestorIDStartWithPrefix(aProposedName)))
      {
        if (oLifeCycle.isDebugEnabled()) {
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "Requestor ", mRequestorIdMasker.mask(aProposedName), " can not be reserved as it starts with requestor type prefix." }));
        }
        return false;
      }
      
      mRequestorsReserved.add(aProposedName);
      if (oLifeCycle.isDebugEnabled()) {
        String message = StringUtils.concat(0, new Object[] { "Requestor ", mRequestorIdMasker.mask(aProposedName), " is reserved by current thread" });
        
        if (PREngineProvider.getExec().getSettings().getAsBoolean("requestorlifecycle/enablestacktrace", false)) {
          oLifeCycle.debug(message, new Exception());
        } else {
          oLifeCycle.debug(message);
        }
      }
      return true;
    } finally {
      mRequestorMgmtLock.writeLock().unlock();
    }
  }
  
  /**
   * Example: "BROWSER42" and "APPX" match, while "XAPP" does not, because only the start of the
   * name is checked.
   */
  private boolean isRequestorIDStartWithPrefix(String aProposedName)
  {
    return (aProposedName.startsWith("BATCH")) || (aProposedName.startsWith("APP")) || (aProposedName.startsWith("BROWSER")) || 
      (aProposedName.startsWith("PORTAL")) || (aProposedName.startsWith("ASYNCPROCESSOR"));
  }
  
  public static void removeReturnedRequestorsToPool(String aName)
  {
    removeRequestorName(aName);
  }
  
  /**
   * Static and tied to gInstance, so it requires the node singleton to exist. It succeeds quietly
   * when the name is in neither set.
   */
  protected static void removeRequestorName(String aName)
  {
    gInstance.mRequestorMgmtLock.writeLock().lock();
    try
    {
      gInstance.mRequestors.remove(aName);
      gInstance.mRequestorsReserved.remove(aName);
    } finally {
      gInstance.mRequestorMgmtLock.writeLock().unlock();
    }
    // Names starting with 'B' (BROWSER and BATCH style IDs) are left out of the debug trace to
    // keep it quiet.
    if ((oLifeCycle.isDebugEnabled()) && (!StringUtils.isBlank(aName)) && (aName.charAt(0) != 'B'))
    {
      String message = StringUtils.concat(0, new Object[] { "Requestor ", mRequestorIdMasker.mask(aName), " has been removed from memory" });
      
      if (PREngineProvider.getExec().getSettings().getAsBoolean("requestorlifecycle/enablestacktrace", false)) {
        oLifeCycle.debug(message, new Exception());
      } else {
        oLifeCycle.debug(message);
      }
    }
  }
  
  /**
   * Registers a freshly built requestor under its own ID. It throws if the ID is already live or
   * was never reserved, and on success it moves the ID from reserved to live in a single
   * write-locked step.
   */
  private static void setRequestorName(PRRequestor aRequestor)
  {
    String aName = aRequestor.getId();
    
    gInstance.mRequestorMgmtLock.writeLock().lock();
    try
    {
      if (gInstance.mRequestors.containsKey(aName)) {
        throw new PRRuntimeException("Duplicate requestor name: " + mRequestorIdMasker.mask(aName));
      }
      
      if (!gInstance.mRequestorsReserved.contains(aName)) {
        throw new PRRuntimeException("Requestor name not reserved: " + mRequestorIdMasker.mask(aName));
      }
      
      // The blank check comes after the map lookups, so a null name is rejected as "not reserved"
      // before it gets here.
      if ((aName == null) || (aName.length() == 0)) {
        throw new PRRuntimeException("Requestor name is blank: " + mRequestorIdMasker.mask(aName));
      }
      
      gInstance.mRequestors.put(aName, aRequestor);
      gInstance.mRequestorsReserved.remove(aName);
      if (oLifeCycle.isDebugEnabled()) {
        oLifeCycle.debug(mRequestorIdMasker.mask(aName) + " is added to memory map");
      }
    }
    finally {
      gInstance.mRequestorMgmtLock.writeLock().unlock();
    }
  }
  
  /**
   * Looks up a live requestor by name under the read lock and may refresh its last access time.
   * Any failure yields null: stale errors quietly and other exceptions with an error log.
   */
  public static PRRequestor retrieveRequestor(String aName, boolean aUpdateAccess)
  {
    gInstance.mRequestorMgmtLock.readLock().lock();
    PRRequestor theRequestor;
    try
    {
      theRequestor = (PRRequestor)gInstance.mRequestors.get(aName);
      
      // updateLastAccess may throw StaleRequestorError when the requestor was passivated at the
      // same moment; the caller then gets null.
      if ((theRequestor != null) && (aUpdateAccess))
      {
        ((IPRRequestor)theRequestor).updateLastAccess();
      }
    }
    catch (StaleRequestorError e) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Requestor was passivated while we retrieved it", e);
      }
      theRequestor = null;
      
      return theRequestor; } catch (Exception e) { theRequestor = null;
      
      oLog.error("Error retrieving requestor: " + mRequestorIdMasker.mask(aName) + ": " + e);
    } finally {
      gInstance.mRequestorMgmtLock.readLock().unlock();
    }
    return theRequestor;
  }
  
  /**
   * Index order (APP 0, BATCH 1, BROWSER 2, PORTAL 3, ASYNCPROCESSOR 4) must match
   * getRequestorTypeName and the 5-slot mReqCreateStats array. Checks use a prefix match, so a
   * name such as "BROWSER…" maps to 2.
   */
  protected static int getRequestorTypeIndex(String aTypeName)
  {
    if (aTypeName == null)
    {
      return -1;
    }
    
    if (aTypeName.startsWith("BROWSER")) {
      return 2;
    }
    
    if (aTypeName.startsWith("BATCH")) {
      return 1;
    }
    
    if (aTypeName.startsWith("APP")) {
      return 0;
    }
    
    if (aTypeName.startsWith("PORTAL")) {
      return 3;
    }
    
    if (aTypeName.startsWith("ASYNCPROCESSOR")) {
      return 4;
    }
    
    oLog.error("*** UNKNOWN REQUESTOR TYPE NAME: " + aTypeName, new Exception());
    return -1;
  }
  
  /**
   * Inverse of getRequestorTypeIndex. An index outside 0 to 4 is logged and returns null.
   */
  public final String getRequestorTypeName(int aTypeIndex)
  {
    switch (aTypeIndex)
    {
    case 0: 
      return "APP";
    
    case 1: 
      return "BATCH";
    
    case 2: 
      return "BROWSER";
    
    case 3: 
      return "PORTAL";
    case 4: 
      return "ASYNCPROCESSOR";
    }
    oLog.error("*** UNKNOWN REQUESTOR TYPE INDEX: " + aTypeIndex);
    return null;
  }
  
  /**
   * Each of the five slots is read on its own, so while creations continue the values are not one
   * consistent snapshot.
   */
  public final int[] getRequestorCreationStats()
  {
    int[] nRetVal = new int[5];
    for (int i = 0; i < 5; i++) {
      nRetVal[i] = mReqCreateStats.get(i);
    }
    return nRetVal;
  }
  
  protected final PRRequestor createRequestorImpl(RequestDescriptor requestDesc)
  {
    return createRequestorImpl(requestDesc, false);
  }
  
  /**
   * Builds and registers a new requestor. A database failure in the factory returns null without
   * counting anything. A type that maps to -1 is not counted but is still registered, and
   * registration throws if the ID was not reserved.
   */
  protected final PRRequestor createRequestorImpl(RequestDescriptor requestDesc, boolean aCreateLightWeightRequestorWithoutStandardThread)
  {
    IPRRequestor theRequestor = null;
    String aTypeName = requestDesc.getReqType().toString();
    int nTypeIndex = getRequestorTypeIndex(aTypeName);
    try
    {
      theRequestor = MultiThreadRequestorFactory.acquire(requestDesc, null, null, aCreateLightWeightRequestorWithoutStandardThread);
    }
    catch (DatabaseException dbEx)
    {
      return theRequestor;
    }
    // The new requestor is marked as subject to the database byte governor and accessed now, so it
    // does not look idle from its first moment.
    theRequestor.setIgnoreDBByteGovernor(false);
    theRequestor.updateLastAccess();
    if ((nTypeIndex >= 0) && (nTypeIndex < 5)) {
      mReqCreateStats.getAndIncrement(nTypeIndex);
    }
    setRequestorName(theRequestor);
    return theRequestor;
  }
  
  @Deprecated
  public final PRRequestor recreateRequestor(String sRequestType, String aName, boolean aMayCreate, String aRequestorCreateStatus, boolean aNoAuthenticateOnActivate, Object aStats)
  {
    return recreateRequestor(RequestDescriptor.toRequestDescriptor(sRequestType), aName, aMayCreate, aRequestorCreateStatus, aNoAuthenticateOnActivate, aStats);
  }
  
  /**
   * Returns a usable requestor for aName by finding it in memory, restoring it from passivated
   * state, or creating it when aMayCreate allows. It returns null when creation is not allowed and
   * no state exists, or when the factory hits a database error.
   */
  public final PRRequestor recreateRequestor(RequestDescriptor requestDesc, String aName, boolean aMayCreate, String aRequestorCreateStatus, boolean aNoAuthenticateOnActivate, Object aStats) {
    IPRRequestor theRequestor = null;
    boolean createdNew = false;
    
    // Waits for any load of this name already under way on another thread, so two threads don't
    // restore the same passivated state.
    valve.waitOnPendingRequests(aName);
    
    boolean anotherThreadIsLoading = false;
    ClipboardPage cpPassivatedState = null;
    // Loops until the requestor is found in memory or this thread wins the right to load it
    // through the valve; a loser retries the lookup, which then finds the winner's requestor.
    while (true) {
      theRequestor = retrieveActiveRequestor(aName, false, aRequestorCreateStatus, aNoAuthenticateOnActivate);
      if (theRequestor != null) {
        break;
      }
      anotherThreadIsLoading = !valve.handleRequest(aName);
      if (!anotherThreadIsLoading) {
        break;
      }
    }
    
    if (theRequestor == null) {
      if (oLog.isDebugEnabled())
      {
        oLog.debug(" " + mRequestorIdMasker.mask(aName) + " could not be obtained from active requestors, restore or create will be tried.");
      }
    }
    else if (oLog.isDebugEnabled())
    {
      oLog.debug(" " + mRequestorIdMasker.mask(aName) + " obtained from active requestors");
    }
    
    if (theRequestor == null) {
      try {
        IPerfTimer ptActivated = null;
        boolean requestorTypeCanBePassivated = true;
        // The type is derived from the ID itself. BATCH requestors, and APP requestors while APP
        // passivation is off, never have stored state, so storage is not consulted for them.
        String reqTypeName = PREngineProvider.getSession().getTypeNameFromReqId(aName);
        if (("BATCH".equals(reqTypeName)) || (("APP".equals(reqTypeName)) && (!PRNodeImpl.getInstance().isPassivationOfApplicationRequestorsEnabled())))
        {
          requestorTypeCanBePassivated = false;
        }
        
        boolean passivatedOnDemand = false;
        
        if ((theRequestor == null) && (requestorTypeCanBePassivated))
        {
          if (!"never".equalsIgnoreCase(IPRNodeSettings.oPassivationSetting))
          {
            ptActivated = PREngineProvider.getMon().ctorPerfTimer();
            ptActivated.start();
            
            try
            {
              // When no passivated state is found locally, the requestor may still be live on
              // another cluster node. That node is asked to passivate it, and storage is read a
              // second time.
              cpPassivatedState = getRequestorState(aName);
              
              // An empty local read triggers the cluster search below, and the second
              // getRequestorState call then sees whatever the remote node wrote.
              if (cpPassivatedState == null) {
                if (odLog.isWarnEnabled()) {
                  odLog.warn("Passivated data not found for requestor [" + mRequestorIdMasker.mask(aName) + "] Checking for requestor in cluster");
                }
                
                UUID targetNode = findRequestorInCluster(aName);
                if (targetNode != null) {
                  forcePassivateRequestor(targetNode, aName);
                }
                cpPassivatedState = getRequestorState(aName);
                
                if (cpPassivatedState != null) {
                  passivatedOnDemand = true;
                }
              }
            }
            catch (CodesetMismatchException cme) {
              // A codeset mismatch is treated as "no saved state". The call then creates a fresh
              // requestor if aMayCreate allows, or returns null.
              String msg = cme.getMessage() + " activation rejected for requestor " + mRequestorIdMasker.mask(aName) + ". Acting as if no passivated state was found";
              
              oLog.warn(msg);
              oLifeCycle.warn(msg);
            }
          }
        }
        if (theRequestor == null)
        {
          // Without permission to create, a missing state ends the call with null. The finally
          // block below still reports the failure to the valve.
          if ((!aMayCreate) && (cpPassivatedState == null)) {
            return null;
          }
          
          try
          {
            // In multitenant mode a descriptor with no tenant takes its tenant from the saved
            // state, so the requestor comes back in the tenant it was passivated in.
            if ((PREngineProvider.getData().isMultiTenantEnvironment()) && 
              (cpPassivatedState != null) && (requestDesc.isTenantNull())) {
              requestDesc = new RequestDescriptor(requestDesc.getReqType(), requestDesc
                .getPackageName(), new TenantIdentifier(cpPassivatedState.getString("pzTenantID")));
            }
            
            theRequestor = MultiThreadRequestorFactory.acquire(requestDesc, aName, null);
          }
          catch (DatabaseException dbEx)
          {
            return null;
          }
          
          if (cpPassivatedState != null)
          {
            // The originating node, the quiesce flag, the saved state page and the running
            // activation timer are stored on the requestor. activateRequestorFromPassivatePage
            // consumes them later.
            theRequestor.setOriginatingNodeId(cpPassivatedState.getString("pxOriginalNodeID"));
            theRequestor.setIsFromQuiescedNode(Boolean.valueOf(cpPassivatedState.getString("pxFromQuiescedNode")));
            theRequestor.setPassivatedContext(cpPassivatedState, ptActivated, null);
            if ((theRequestor.isFromQuiescedNode()) || (passivatedOnDemand)) {
              oLog.infoForced("[QuiesceActivation] Requestor [" + theRequestor.getId() + "] " + "has been restored from passivated data " + "as a result of quiesce");
            }
            
            theRequestor.setWasRestoredFromPassivatedData();
            boolean gotLock = false;
            try {
              // PENDING_ACTIVATION is set under the lock; the actual restore happens later in
              // activateRequestorFromPassivatePage. If the lock isn't obtained within 60 s, the
              // state stays unchanged.
              if (theRequestor.lockAttempt(60000L))
              {
                gotLock = true;
                if (oLifeCycle.isDebugEnabled()) {
                  oLifeCycle.debug(StringUtils.concat(0, new Object[] { "recreateRequestor(); Requestor: ", mRequestorIdMasker.mask(aName), "; Lock acquired" }));
                }
                
                theRequestor.setState(IPRRequestor.RequestorState.PENDING_ACTIVATION);
              }
            }
            catch (InterruptedException ie)
            {
              if (oLifeCycle.isDebugEnabled()) {
                oLifeCycle.error(StringUtils.concat(0, new Object[] { "Requestor: ", mRequestorIdMasker.mask(aName), "is failed to get lock in 60 Secs" }));
              }
            }
            finally
            {
              if (gotLock) {
                theRequestor.lockRelease();
                if (oLifeCycle.isDebugEnabled()) {
                  oLifeCycle.debug(StringUtils.concat(0, new Object[] { "recreateRequestor(); Requestor: ", mRequestorIdMasker.mask(aName), "; Lock released" }));
                }
              }
            }
          }
          else
          {
            // No saved state means a brand-new requestor under the requested name, marked as
            // recreated rather than restored.
            theRequestor.setWasRecreated();
          }
          
          createdNew = true;
        }
        
        theRequestor.updateLastAccess();
        String realName = theRequestor.getId();
        // A factory that assigned a different ID is logged but not treated as fatal. The requestor
        // is still returned and registered under its real ID.
        if ((aName != null) && (!realName.equals(aName)))
        {
          oLog.error("Unable to create Requestor with name \"" + mRequestorIdMasker.mask(aName) + "\"" + ", substituted \"" + mRequestorIdMasker.mask(realName) + "\"");
        }
        
        // Only requestors built in this call are counted and registered. One found in memory is
        // already in the registry, and registering it again would throw a duplicate-name error.
        if (createdNew)
        {
          int nTypeIndex = getRequestorTypeIndex(requestDesc.getReqType().toString());
          if ((nTypeIndex >= 0) && (nTypeIndex < 5)) {
            mReqCreateStats.getAndIncrement(nTypeIndex);
          }
          setRequestorName(theRequestor);
        }
      }
      finally {
        // Always reports the outcome to the valve so waiting threads are released, even when an
        // early return or exception leaves the requestor null.
        valve.noteRequestStatus(aName, theRequestor != null);
      }
    }
    
    if ((((PRNodeImpl)PREngineProvider.getSession().getNodeContainer()).isInQuiesceState()) && 
      (!QuiesceManager.isQuiesceAdmin(theRequestor))) {
      ((PRNodeImpl)PREngineProvider.getSession().getNodeContainer()).updateLastRequestorActivation();
    }
    
    return theRequestor; }
  
  /**
   * Captures a locked requestor's state and returns the node data map built by
   * createAndInitializeNodeData. With aDelete the requestor is removed afterwards, and the reason
   * recorded becomes REMOVAL.
   */
  @Override
  public final Object getContextForPassivation(IPRRequestor aRequestor, boolean aDelete, int aStreamType, IPRThread aPassivationThread)
  {
    if (aRequestor == null) {
      return null;
    }
    // Both the requestor and the passivation thread's owner must be locked by the caller.
    if ((!aRequestor.lockIsHeld()) || (!aPassivationThread.getRequestor().lockIsHeld()))
    {
      throw new IllegalStateException("Cleanup routines must be called from under the requestor lock");
    }
    
    PerfTimer theTimer = createPerfTimerStarted();
    PerfTimer dataTimer = createPerfTimerStarted();
    // The elapsed-time supplier reads theTimer only when the metric is built. The data size starts
    // at 0 and is replaced once bytes exist.
    PassivationMetricBuilder passivationMetricBuilder = PassivationMetric.builder().withTimeElapsed(theTimer::getDeltaTime).withDataSize(0L);
    
    Map theContext = aRequestor.passivateRequestor(true, aDelete, aPassivationThread);
    String requestorId = aRequestor.getId();
    
    // A stream type of -1 means the node default is used. 0 keeps the Map as it is; 2 serializes
    // with compression; any other value serializes without it.
    int useStreamType = aStreamType == -1 ? gPassivateDataType : aStreamType;
    Object passivatedContext;
    if (useStreamType == 0) {
      passivatedContext = theContext;
      passivationMetricBuilder.withDataSize(0L);
    } else {
      byte[] passivatedBytes = 
        PassivationSerializer.create(oLog).withDataCompression(useStreamType == 2).writeObject(theContext);
      passivationMetricBuilder.withDataSize((long)passivatedBytes.length);
      
      if ((gReportPassivationStatistics) && (oLog.isInfoEnabled())) {
        StringBuilder sb = StringBuilderFactory.acquire(256);
        sb.append(requestorId).append(" passivated data size ");
        sb.append(useStreamType == 2 ? "(zipped) = " : "(serialized) = ");
        sb.append(passivatedBytes.length);
        oLog.info(sb.substring(0, sb.length()));
        StringBuilderFactory.release(sb);
      }
      passivatedContext = passivatedBytes;
    }
    
    // The data timer stops before the optional cleanup, so it measures only capture and
    // serialization, while theTimer also covers the cleanup.
    dataTimer.stop();
    
    if (oLifeCycle.isDebugEnabled()) {
      String message = StringUtils.concat(0, new Object[] {
        "Requestor ID: ", mRequestorIdMasker.mask(requestorId), "; Total passivated data size(", useStreamType == 2 ? "zipped" : "serialized", "): ", Long.valueOf(passivationMetricBuilder.build().getDataSize()), " bytes" });
      if (PREngineProvider.getExec().getSettings().getAsBoolean("requestorlifecycle/enablestacktrace", false)) {
        oLifeCycle.debug(message, new Exception());
      } else {
        oLifeCycle.debug(message);
      }
    }
    
    // With aDelete the requestor is also cleaned up in mode 1 once its state has been captured; a
    // failure there is only logged so the captured data is still returned.
    if (aDelete) {
      try {
        cleanupRequestor(aRequestor, 1, aPassivationThread);
      } catch (PassivationException e) {
        oLog.error("Error passivating requestor for deletion", e);
      }
    }
    
    theTimer.stop();
    
    // The event's reason decides whether createAndInitializeNodeData records per-requestor
    // counters or routes the data to the obsolete path.
    RequestorPassivationEvent event = PlatformEvents.INSTANCE.notifyRequestorPassivation(
      resolvePassivationReason(aDelete, aRequestor), aRequestor, aPassivationThread, passivationMetricBuilder.build());
    
    Map<String, Object> nodeData = createAndInitializeNodeData(event, passivatedContext);
    
    if (gReportPassivationStatistics) {
      oLog.info("Passivate requestor (not EJB) in: " + theTimer.formatThreadCPU(true) + " (cpu) " + theTimer.formatWall(true) + " (elapsed)");
      
      oLog.info("Assemble passivation data: " + dataTimer.formatThreadCPU(true) + " (cpu) " + dataTimer.formatWall(true) + " (elapsed)");
    }
    
    return nodeData;
  }
  
  /**
   * Restores a requestor left in PENDING_ACTIVATION by recreateRequestor and optionally gives it a
   * processing thread. If the lock is not obtained within 30 seconds, or the wait is interrupted,
   * it returns null without changing anything.
   */
  public final IPRThread activateRequestorFromPassivatePage(IPRRequestor aRequestor, String aThreadToActivate)
  {
    if (aRequestor == null) {
      throw new IllegalArgumentException("Requestor is null");
    }
    IPRThread tiActivated = null;
    
    boolean gotLock = false;
    try
    {
      if (aRequestor.lockAttempt(30000L)) {
        gotLock = true;
        if (oLifeCycle.isDebugEnabled())
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "activateRequestorFromPassivatePage(); Requestor: ", mRequestorIdMasker
            .mask(aRequestor.getId()), "; Lock acquired: proceeding to change state and activate requestor." }));
        IPRRequestor.RequestorState state = aRequestor.getState();
        // Only a requestor in PENDING_ACTIVATION is restored; any other state means another thread
        // already did it, and nothing happens.
        if (state == IPRRequestor.RequestorState.PENDING_ACTIVATION)
        {
          if (aRequestor.getPassivatedStateID() == null) {
            throw new IllegalArgumentException("No passivated state associated with requestor");
          }
          // ACTIVATING is set under the lock before the restore. A concurrent call then sees a
          // state other than PENDING_ACTIVATION and skips the work.
          aRequestor.setState(IPRRequestor.RequestorState.ACTIVATING);
          
          Object theContext = aRequestor.getPassivatedStatePage().getObject("pxContextData");
          Object theTimer = aRequestor.getActivationTimer();
          // The stored context is cleared before and after activation, so a failure part way
          // through cannot leave the saved page attached for a second attempt.
          aRequestor.setPassivatedContext(null, null, null);
          // The saved state page and timer were read into locals just above, so clearing the
          // requestor's copy first does not lose the data needed for this restore.
          IPRRequestor riHandle = activateRequestor(theContext, aRequestor, (PerfTimer)theTimer, null);
          aRequestor.setPassivatedContext(null, null, null);
          
          if (aThreadToActivate != null) {
            tiActivated = (IPRThread)riHandle.getOrCreateThread(aThreadToActivate);
            riHandle.setProcessingThread(tiActivated);
          }
          
          // ACTIVE is set before pyPostActivation and the quiesce hook run, and both still run
          // under the lock.
          aRequestor.setState(IPRRequestor.RequestorState.ACTIVE);
          
          executeActivity(aRequestor, "pyPostActivation");
          QuiesceManager.runPostQuiesceActivationActivity.withRequestor(aRequestor).ifCondition(QuiesceManager.ifRunPostQuiesceActivationActivity);
        }
        else if (oLifeCycle.isDebugEnabled()) {
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "Requestor: ", mRequestorIdMasker.mask(aRequestor.getId()), "; expected state: PENDING_ACTIVATION, actual state: ", state, " - activation not necessary." }));
        }
      }
    }
    catch (InterruptedException e) {
      oLifeCycle.error("Failed to acquire lock in 30 Secs - aborting activation.", e);
    } finally {
      if (gotLock) {
        PRThread originalThread = ThreadContainer.get();
        try {
          if (oLifeCycle.isDebugEnabled())
            oLifeCycle.debug(StringUtils.concat(0, new Object[] { "activateRequestorFromPassivatePage(); Requestor: ", mRequestorIdMasker
              .mask(aRequestor.getId()), "; Releasing Lock" }));
          aRequestor.lockRelease();
        } finally {
          // Lock release may change the thread context; the caller's thread is put back only when
          // there was one.
          if (originalThread != null) {
            ThreadContainer.put(originalThread);
          }
        }
      }
    }
    
    return tiActivated;
  }
  
  /**
   * A null result from the inner method becomes a NullPointerException carrying the activation
   * message. Like any other exception it is logged and rethrown. aStats is not used.
   */
  public final IPRRequestor activateRequestor(Object aContext, IPRRequestor aReplaceContext, PerfTimer aActivateTimer, Object aStats)
  {
    try
    {
      return Preconditions.checkNotNull(activateRequestorInner(aContext, aReplaceContext, aActivateTimer), REQUESTOR_ACTIVACTION_ISSUE);
    }
    catch (Exception e)
    {
      oLog.error(e, REQUESTOR_ACTIVACTION_ISSUE);
      throw e;
    }
  }
  
  /**
   * Expects the node data map produced by getContextForPassivation, whose pxPassivatedStream holds
   * either the context Map or its serialized bytes. Any other wrapper, a missing context or a
   * factory database failure returns null.
   */
  private IPRRequestor activateRequestorInner(Object aContext, IPRRequestor aReplaceContext, PerfTimer aActivateTimer)
  {
    PerfTimer activateTimer = aActivateTimer == null ? createPerfTimerStarted() : aActivateTimer;
    PassivationMetricBuilder passivationMetricBuilder = PassivationMetric.builder().withDataSize(0L).withTimeElapsed(activateTimer::getDeltaTime);
    if ((aContext instanceof Map))
    {
      Map nodeData = (Map)aContext;
      Object rawContext = nodeData.get("pxPassivatedStream");
      Map theContext = null;
      if ((rawContext instanceof Map))
      {
        theContext = (Map)rawContext;
      }
      else if ((rawContext instanceof byte[]))
      {
        byte[] theBytes = (byte[])rawContext;
        // Only the serialized form has a meaningful size, so a raw Map keeps the size of 0.
        passivationMetricBuilder.withDataSize((long)theBytes.length);
        theContext = (Map)PassivationSerializer.create(oLog).readObject(theBytes);
      }
      else if (rawContext != null)
      {
        oLog.error("Unrecognized object type for passivated data: " + rawContext.getClass().getName());
      }
      
      if (theContext == null)
      {
        oLog.error("No valid data available to restore requestor");
        return null;
      }
      IPRRequestor theRequestor = aReplaceContext;
      
      // With an existing requestor, the state is loaded into it and marked on-demand. Without one,
      // a new requestor is built from mTypeName, mId and mTenantID in the context and registered
      // under that name.
      if (theRequestor != null)
      {
        theContext.put("pzOnDemand", "true");
        theRequestor.activateRequestor(theContext);
      }
      else
      {
        String aTypeName = (String)theContext.get("mTypeName");
        String aName = (String)theContext.get("mId");
        int nTypeIndex = getRequestorTypeIndex(aTypeName);
        String sTenantID = theContext.containsKey("mTenantID") ? (String)theContext.get("mTenantID") : null;
        
        // In a multitenant setup a new requestor cannot be built without its tenant, so a blank
        // mTenantID stops the activation.
        if ((StringUtils.isBlank(sTenantID)) && (PREngineProvider.getData().isMultiTenantEnvironment())) {
          oLog.error("Cannot activate requestor, mTenantID is null " + theRequestor);
          return null;
        }
        
        TenantIdentifier tid = PREngineProvider.getData().isMultiTenantEnvironment() ? PREngineProvider.getSession().getTenantInformationCache().getInfoForName(sTenantID).getTenantIdentifier() : TenantIdentifier.oDefaultShared;
        
        try
        {
          theRequestor = MultiThreadRequestorFactory.acquire(new RequestDescriptor(PRRequestor.RequestorType.toEnum(aTypeName), tid), aName, theContext);
        }
        catch (DatabaseException dbEx)
        {
          return null;
        }
        if ((nTypeIndex >= 0) && (nTypeIndex < 5)) {
          // New requestors restored here are counted and registered just like those from
          // createRequestorImpl, so the name must already be reserved.
          gInstance.mReqCreateStats.getAndIncrement(nTypeIndex);
        }
        setRequestorName(theRequestor);
      }
      
      activateTimer.stop();
      if ((gReportPassivationStatistics) && (oLog.isInfoEnabled()))
      {
        oLog.info("Activate requestor (not EJB) in: %s (cpu) %s (elapsed)", new Object[] { activateTimer
          .formatThreadCPU(true), activateTimer.formatWall(true) });
      }
      
      // The snapshot index is set to the usage daemon's master index at activation time.
      theRequestor.setSnapshotIndex(PREngineProvider.getMon().getUsageDaemon().getMasterIndex());
      
      IPRThread thread = (IPRThread)getThread();
      RequestorActivationEvent event = PlatformEvents.INSTANCE.notifyRequestorActivation(theRequestor, thread, passivationMetricBuilder.build(), nodeData);
      
      PlatformEvents.INSTANCE.notifyRequestorInteraction(theRequestor, thread);
      
      logActivationData(event);
      
      // The lifecycle event, the presence notice and the final access update run after the
      // platform events, so all listeners see a fully registered requestor.
      RequestorLifeCycleEventHandler.getInstance().triggerEvent(RequestorLifeCycleEventListener.Event.AFTER_ACTIVATE, theRequestor);
      
      notifyPresence(theRequestor);
      theRequestor.updateLastAccess();
      return theRequestor;
    }
    
    String className = aContext == null ? "null" : aContext.getClass().getName();
    
    oLog.error("Unexpected object type for passivated data wrapper: " + className);
    return null;
  }
  
  /**
   * Warns about a requestor that was activated very soon after passivation. Requestors passivated
   * on demand are excluded, and so are activations during an immediate-drain quiesce.
   */
  private void logActivationData(RequestorActivationEvent event) {
    long passivateAt = ((Long)event.getNodeData().get("pxPassivationAt")).longValue();
    long activateAt = System.currentTimeMillis();
    // Both times are milliseconds, so idleTime is a millisecond gap even though the message says
    // secs. With the default threshold of 500, an activation 300 ms after passivation triggers the
    // warning.
    int idleTime = (int)(activateAt - passivateAt);
    boolean isOnDemandPassivation = event.getRequestor().getRequestorPage().getBoolean("pxOnDemandPassivation");
    if (isOnDemandPassivation) {
      odLog.debug("activated requestor was onDemand passivated");
    }
    if ((idleTime < B2B_ACTIVATION_WARN_THRESHOLD) && (!isImmediateDrainQuiesceActive()) && (!isOnDemandPassivation)) {
      StringBuilder sb = StringBuilderFactory.acquire();
      sb.append("Back-to-back passivation/activation event occurred for Requestor: ").append(mRequestorIdMasker.mask(event.getRequestor().getId())).append(", activation occurred ").append(idleTime).append(" secs after passivation.");
      
      String warningMsg = StringBuilderFactory.exchangeForString(sb);
      oLog.warn(warningMsg);
      oLifeCycle.debug(warningMsg);
    }
  }
  
  /**
   * Publishes an ACTIVATED event on the EventBus for qualifying requestors. Failures in publishing
   * or in subscribers are logged, so they never fail the activation.
   */
  private void notifyPresence(IPRRequestor theRequestor)
  {
    try
    {
      if (canNotifyPresence(theRequestor)) {
        EventBus.publish(new RequestorLifeCycleEvent(RequestorLifeCycleEvent.EventType.ACTIVATED, theRequestor));
      }
    } catch (Exception e) {
      oLog.error("Exception occurred in consuming presence event for Activation", e);
    }
  }
  
  /**
   * Only BROWSER requestors without a short timeout and with authentication state 1 or 2 qualify.
   */
  private boolean canNotifyPresence(IPRRequestor aRequestor) {
    return (aRequestor.getTypeName().equals("BROWSER")) && (!aRequestor.getShortTimeout()) && (
      (aRequestor.getAuthentication().getAuthenticationState() == 1) || (aRequestor.getAuthentication().getAuthenticationState() == 2));
  }
  
  /**
   * Toggles profiling through a closure without taking the requestor lock. A requestor that has
   * gone stale is skipped silently, and other errors are logged.
   */
  public final void profileRequestor(String aReqName, boolean aValue)
  {
    try
    {
      PREngineProvider.getSession().doUnsafeAccessToUnlockedRequestor(aReqName, this, Boolean.valueOf(aValue), null, null, new NodeRequestorMgtClosure2(this), false);
    }
    catch (StaleRequestorError e) {}
    catch (Throwable t) {
      oLog.error(t.toString(), t);
    }
  }
  
  /**
   * Passivates by name through a closure run under the requestor lock, waiting up to 30 seconds.
   * Any failure is discarded, and the call returns normally.
   */
  public final void passivateRequestor(String aReqName)
  {
    try
    {
      PREngineProvider.getSession().doWithRequestorLocked(aReqName, 1, 30000L, null, null, null, null, new NodeRequestorMgtClosure3(this, aReqName), false);
    }
    catch (Throwable e) {}
  }
  
  public static boolean addRequestorToPassivationQueue(IPRRequestor aRequestor)
  {
    return addRequestorToPassivationQueue(aRequestor, false);
  }
  
  /**
   * Queues a whole requestor for passivation and marks it PENDING_PASSIVATION. It returns false
   * during an immediate-drain quiesce, for a null requestor, when the lock is not obtained within
   * 30 seconds, when the passivation blocker refuses, or when the queue rejects the entry.
   */
  public static boolean addRequestorToPassivationQueue(IPRRequestor aRequestor, boolean aCheckForPassivationBlocking)
  {
    if (isImmediateDrainQuiesceActive()) {
      if (oLifeCycle.isDebugEnabled()) {
        oLifeCycle.debug("NodeRequestorMgt.addRequestorToPassivationQueue(): not adding because node is in quiesce using immediate drain");
      }
      else if (oLog.isDebugEnabled()) {
        oLog.debug("NodeRequestorMgt.addRequestorToPassivationQueue(): not adding because node is in quiesce using immediate drain");
      }
      
      return false;
    }
    
    boolean isAddedToQueue = false;
    if (aRequestor == null) {
      if (oLifeCycle.isDebugEnabled()) {
        oLifeCycle.debug("NodeRequestorMgt.addRequestorToPassivationQueue(): Requestor is null");
      }
      
      return isAddedToQueue;
    }
    
    String reqName = aRequestor.getId();
    boolean gotLock = false;
    boolean passivationAttemptSuccessful = false;
    try
    {
      if (aRequestor.lockAttempt(30000L)) {
        gotLock = true;
        if (aCheckForPassivationBlocking) {
          // When blocking is checked, a refused attempt means no queuing. A granted attempt is
          // always released in finally, whether or not the entry was added.
          if (!aRequestor.getPassivationBlocker().attemptPassivation()) {
            return false;
          }
          passivationAttemptSuccessful = true;
        }
        if (oLifeCycle.isDebugEnabled()) {
          oLifeCycle.debug("Attempt passivation is about to be called. RequestorID: %s, Blocker counter: %s, Main requestor ID: %s", new Object[] { mRequestorIdMasker
            .mask(aRequestor.getId()), Integer.valueOf(aRequestor.getPassivationBlocker().getPassivationBlockerState()), mRequestorIdMasker
            .mask(aRequestor.getMainRequestorId()) });
        }
        if (oLifeCycle.isDebugEnabled())
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "addRequestorToPassivationQueue(); Requestor: ", mRequestorIdMasker
            .mask(reqName), "; Lock acquired - proceeding to change state and add to passivation queue." }));
        PassivationEntry anEntry = PassivationEntryFactory.acquire();
        anEntry.configure(reqName, null, null, null);
        try
        {
          isAddedToQueue = addEntryToPassivationQueue(anEntry);
          if (isAddedToQueue) {
            // The state changes only when the entry actually entered the queue, so a rejected
            // offer leaves the requestor in its previous state.
            aRequestor.setState(IPRRequestor.RequestorState.PENDING_PASSIVATION);
          }
        } finally {
          // Only an entry that was not added goes back to the factory; an added entry now belongs
          // to the queue.
          if (!isAddedToQueue) {
            PassivationEntryFactory.release(anEntry);
          }
        }
      }
    }
    catch (InterruptedException ie) {
      if (oLifeCycle.isDebugEnabled()) {
        oLifeCycle.error(StringUtils.concat(0, new Object[] { "Requestor: ", mRequestorIdMasker.mask(reqName), "; Failed to acquire lock in 30 Secs" }));
      }
    }
    finally {
      if (gotLock) {
        if (passivationAttemptSuccessful) {
          aRequestor.getPassivationBlocker().releaseForActiavtion();
        }
        aRequestor.lockRelease();
        if (oLifeCycle.isDebugEnabled()) {
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "addRequestorToPassivationQueue(); Requestor: ", mRequestorIdMasker.mask(reqName), "; Lock released" }));
        }
      }
    }
    
    return isAddedToQueue;
  }
  
  /**
   * Queues one thread with the access time it had when queued. The daemon later passivates it only
   * if that time is unchanged. It returns the value from configure, or 0 when a name is missing.
   */
  public static int addThreadToPassivationQueue(String aRequestorName, String aThreadName, long aLastAccessTime)
  {
    int size = 0;
    
    if ((aRequestorName == null) || (aThreadName == null)) {
      if (oLifeCycle.isDebugEnabled()) {
        oLifeCycle.debug("NodeRequestorMgt.addThreadToPassivationQueue(): RequestorId/ThreadId is null");
      }
    }
    else
    {
      PassivationEntry anEntry = PassivationEntryFactory.acquire();
      size = anEntry.configure(aRequestorName, aThreadName, null, aLastAccessTime);
      addEntryToPassivationQueue(anEntry);
    }
    return size;
  }
  
  /**
   * Queues one page with its last-use time. The daemon compares that time with the page metadata
   * and skips the page if it was used after being queued.
   */
  public static int addPageToPassivationQueue(String aRequestorName, String aThreadName, String aPageName, long aLastAccessTime)
  {
    int size = 0;
    
    if ((aRequestorName == null) || (aThreadName == null) || (aPageName == null)) {
      if (oLifeCycle.isDebugEnabled()) {
        oLifeCycle.debug("NodeRequestorMgt.addPageToPassivationQueue(): RequestorId/ThreadId/Page is null");
      }
    }
    else
    {
      PassivationEntry anEntry = PassivationEntryFactory.acquire();
      size = anEntry.configure(aRequestorName, aThreadName, aPageName, aLastAccessTime);
      addEntryToPassivationQueue(anEntry);
    }
    return size;
  }
  
  /**
   * Offers the entry and stamps its first queue time. The queue may refuse the offer, and in that
   * case the entry is not stamped, the failure is logged with the queue size, and the caller keeps
   * ownership.
   */
  public static boolean addEntryToPassivationQueue(PassivationEntry anEntry)
  {
    boolean isEntryAdded = false;
    
    if (gInstance.mPassivationQueue.offer(anEntry)) {
      isEntryAdded = true;
      // A time of -1 marks a fresh entry. A re-queued entry keeps its first time so its age keeps
      // counting toward the threshold.
      if (anEntry.getTimeAddedToQ() == -1L)
      {
        anEntry.setTimeAddedToQ(System.currentTimeMillis());
      }
      
      if (oLifeCycle.isDebugEnabled()) {
        oLifeCycle.debug("Entry [Requestor:" + mRequestorIdMasker.mask(anEntry.getRequestorId()) + ", " + "Thread:" + anEntry.getThreadId() + ", " + "Page:" + anEntry.getPageName() + "]" + " has been added to Passivation Queue");
      }
    }
    else
    {
      oLifeCycle.error("Failed to add requestor " + mRequestorIdMasker.mask(anEntry.getRequestorId()) + " to passivation Queue with size: " + gInstance.mPassivationQueue.size());
    }
    
    return isEntryAdded;
  }
  
  /**
   * Drops every queued entry without handing it back to PassivationEntryFactory.
   */
  public void clearPassivationQueue()
  {
    oLifeCycle.debug("Clearing passivation queue");
    gInstance.mPassivationQueue.clear();
  }
  
  /**
   * The daemon's record of the one requestor it currently holds. isLockedForPassivation reads it
   * from other threads, and processPassivationQueue clears it after every entry.
   */
  protected static LockedForPassivation lockedRequestor = null;
  
  /**
   * Drains the passivation queue for one daemon wake-up. Entries without a thread time out the
   * whole requestor, entries with a thread but no page time out that thread, and entries with a
   * page save or drop that page. Failed requestor entries are put back after the loop.
   */
  public void processPassivationQueue(IPRThread aPassivationThread)
  {
    int queueSize;
    
    if (NEVER_PERSIST_REQUESTORS) {
      if (oLifeCycle.isDebugEnabled()) {
        queueSize = gInstance.mPassivationQueue.size();
        oLifeCycle.debug("'Initialization/PersistRequestor' is set to 'never' - bypassing requestor passivation and destroying queue. Queue size was: " + queueSize);
      }
      
      gInstance.mPassivationQueue.clear();
      return;
    }
    
    if (oLifeCycle.isDebugEnabled())
    {
      int size = gInstance.mPassivationQueue.size();
      if (size > 0)
      {
        oLifeCycle.debug(StringUtils.concat(0, new Object[] { "Number of requestors / threads / pages in Passivation Queue: ", Integer.valueOf(size) }));
        
        oLifeCycle.debug("Following requestors / threads / pages found in passivation Q:");
        
        Object[] requestorsQ = gInstance.mPassivationQueue.toArray();
        for (int i = 0; i < requestorsQ.length; i++)
        {
          String reqName = null;
          String message = null;
          PassivationEntry anEntry = (PassivationEntry)requestorsQ[i];
          if (anEntry.getThreadId() == null)
          {
            reqName = anEntry.getRequestorId();
            message = StringUtils.concat(0, new Object[] { "Requestor: ", mRequestorIdMasker.mask(reqName) });
          }
          else
          {
            if (anEntry.getPageName() == null)
            {
              reqName = anEntry.getRequestorId();
              String threadName = anEntry.getThreadId();
              message = StringUtils.concat(0, new Object[] { "Thread: ", threadName, " of Requestor: ", mRequestorIdMasker.mask(reqName) });
            }
            else
            {
              reqName = anEntry.getRequestorId();
              String threadName = anEntry.getThreadId();
              String pageName = anEntry.getPageName();
              message = StringUtils.concat(0, new Object[] { "Page: ", pageName, " of Thread: ", threadName, " of Requestor: ", mRequestorIdMasker
                .mask(reqName) });
            }
          }
          
          message = StringUtils.concat(0, new Object[] { message, ", time in queue: ", 
            Long.valueOf((System.currentTimeMillis() - anEntry
            .getTimeAddedToQ()) / 1000L), " secs" });
          
          oLifeCycle.debug(message);
        }
      }
      else
      {
        oLifeCycle.debug("Passivation Queue is empty, no requestor to passivate.");
      }
    }
    
    Object queueEntry = null;
    int numItemsProcessed = 0;
    long daemonWakeupTime = System.currentTimeMillis();
    // Entries that should be retried. They are kept out of the queue until the loop ends, and the
    // outer finally skips releasing them because they will be offered again.
    Set<PassivationEntry> reEnqueue = new HashSet();
    synchronized (PRNodeImpl.getQuiesceManager())
    {
      // The loop holds the quiesce manager monitor for the whole drain, so quiesce operations on
      // the same monitor and immediatelyPassivateRequestors never interleave with it.
      // lockedRequestor must be empty at the start of each entry because only one requestor is
      // ever recorded as locked at a time.
      while ((queueEntry = gInstance.mPassivationQueue.peek()) != null)
      {
        assert (lockedRequestor.isEmpty());
        
        PassivationEntry pe = (PassivationEntry)queueEntry;
        long timeAddedToQ = pe.getTimeAddedToQ();
        
        // In snapshot mode only entries queued before this run started are processed
        if ((PASSIVATION_USE_SNAPSHOT) && (timeAddedToQ > daemonWakeupTime)) {
          if (oLifeCycle.isDebugEnabled()) {
            oLifeCycle.debug("Passivation Daemon going to sleep after processing: " + numItemsProcessed + " entries (using snapshot model). Items remaining in queue: " + gInstance.mPassivationQueue.size());
          }
          
          break;
        }
        
        long timeInQ = System.currentTimeMillis() - timeAddedToQ;
        // The queue is treated as age-ordered: the first entry younger than the threshold ends the
        // run instead of being skipped. Example: with the default threshold of 15, an entry queued
        // 9 s ago stops processing until the next wake-up.
        if (timeInQ < gPassivattionQueueAgeThreashold * 1000L)
        {
          if (oLifeCycle.isDebugEnabled())
          {
            oLifeCycle.debug(StringUtils.concat(0, new Object[] { "Passivation Daemon going to sleep after skipping queue entry for Requestor Id: ", mRequestorIdMasker
              .mask(pe.getRequestorId()), ", Thread Name: ", pe
              .getThreadId(), ", Page Name: " + pe.getPageName(), ", because the time in queue (", Long.valueOf(timeInQ / 1000L), " secs) is less than the queue age threshold of ", Long.valueOf(gPassivattionQueueAgeThreashold), " secs." }));
          }
          
          break;
        }
        PassivationEntry anEntry = null;
        // Peek and poll are separate calls, so another thread may drain the queue between them; a
        // null here just ends the run.
        queueEntry = gInstance.mPassivationQueue.poll();
        
        if (queueEntry == null) {
          break;
        }
        numItemsProcessed++;
        try
        {
          anEntry = (PassivationEntry)queueEntry;
          String reqName = anEntry.getRequestorId();
          String threadName = anEntry.getThreadId();
          String pageName = anEntry.getPageName();
          // -1 stands for "no recorded access time". It never equals a real timestamp, so such
          // thread or page entries are never passivated.
          long threadAccessTime = anEntry.getThreadAccessTime() != null ? anEntry.getThreadAccessTime().longValue() : -1L;
          
          IPRRequestor requestor;
          // An entry without a thread name stands for a whole requestor, is timed out through the
          // cleanup path, and only lock failures, environmental errors and unexpected errors put
          // it back on the queue.
          if (threadName == null) {
            boolean reenqueue = false;
            try {
              lockedRequestor.logLock(reqName);
              assert (lockedRequestor.isLocked(reqName) > 0L);
              timeoutRequestorThrowingErrors(reqName, aPassivationThread);
              if (oLifeCycle.isDebugEnabled())
                oLifeCycle.debug("Passivation Daemon; Requestor: " + mRequestorIdMasker.mask(reqName) + " successfully called timeout" + "; will NOT re-enqueue");
            } catch (RequestorLockException e) {
              if (oLifeCycle.isDebugEnabled())
                oLifeCycle.debug("Passivation Daemon; Requestor: " + mRequestorIdMasker.mask(reqName) + " could not be locked for passivation" + "; will re-enqueue", e);
              reenqueue = true;
            } catch (StaleRequestorError e) {
              if (oLifeCycle.isDebugEnabled())
                oLifeCycle.debug("Passivation Daemon; Requestor: " + mRequestorIdMasker.mask(reqName) + " was stale. Already passivated?" + " Will not re-enqueue", e);
            } catch (PassivationException e) {
              oLog.error("Environmental error while timing out requestor" + "; Will re-enqueue", e);
              reenqueue = true;
            } catch (PRRuntimeException e) {
              // The helper decides from the runtime exception whether the entry is worth retrying.
              reenqueue = NodeRequestorMgtUtil.handlePRRuntimeExceptionOnProcessingPassivationQueue(e, reqName, mRequestorIdMasker);
            } catch (Exception e) {
              oLog.error("Passivation Daemon; Requestor: " + mRequestorIdMasker.mask(reqName) + " encountered error during passivation" + "; will re-enqueue.\n" + "Original error: " + e
                .getCause() + "", e);
              
              reenqueue = true;
            } finally {
              lockedRequestor.clear();
              assert (lockedRequestor.isEmpty());
            }
            if (reenqueue) {
              reEnqueue.add(anEntry);
            }
          }
          else if (pageName == null) {
            requestor = (IPRRequestor)retrieveRequestor(reqName, false);
            
            // A requestor that is no longer in memory needs no thread passivation. continue still
            // runs the outer finally, so the entry is released.
            if (requestor == null) {
              continue;
            }
            boolean gotLock = false;
            boolean threadWasPassivated = false;
            PRThreadImpl theThread = null;
            try
            {
              // A zero wait keeps the daemon from blocking on a requestor in use; the entry is
              // dropped, not queued again.
              if (!requestor.lockAttempt(0L)) {
                continue;
              }
              gotLock = true;
              lockedRequestor.logLock(reqName);
              assert (lockedRequestor.isLocked(reqName) > 0L);
              theThread = (PRThreadImpl)requestor.getThread(threadName, false);
              if (theThread != null) {
                // The thread is passivated only if it has not been used since it was queued and it
                // is not the requestor's last thread. In every other case its pending-passivation
                // mark is cleared.
                if (threadAccessTime == theThread.getLastAccess())
                {
                  if (requestor.getThreadNames().size() > 1) {
                    requestor.timeoutThread(threadName, aPassivationThread);
                    threadWasPassivated = true;
                  }
                  else if (oLifeCycle.isDebugEnabled()) {
                    oLifeCycle.debug("Skipping passivation of thread " + threadName + " because it is the last " + "thread in the requestor.");
                  }
                }
                if (!threadWasPassivated)
                  theThread.setIsPendingPassivation(false);
              }
            } catch (InterruptedException e) {
            }
            catch (PassivationException e)
            {
              oLog.error("Unable to timeout thread. Data contained in the thread has likely been lost.", e);
              try
              {
                if ((theThread != null) && (!threadWasPassivated)) {
                  theThread.setIsPendingPassivation(false);
                }
              }
              catch (Exception e1) {}
            }
            finally
            {
              if (gotLock) {
                lockedRequestor.clear();
                assert (lockedRequestor.isEmpty());
                releaseRequestorLocks(requestor);
              }
            } } else {
            requestor = (IPRRequestor)retrieveRequestor(reqName, false);
            if (requestor == null) { continue;
            }
            boolean gotLock = false;
            try
            {
              if (requestor.lockAttempt(0L)) {
                gotLock = true;
                lockedRequestor.logLock(reqName);
                assert (lockedRequestor.isLocked(reqName) > 0L);
                IPRThread theThread = (IPRThread)requestor.getThread(threadName, false);
                
                if (theThread != null)
                {
                  // A page that is already passivated is skipped.
                  if (!theThread.isPagePassivated(pageName))
                  {
                    ClipboardPage page = null;
                    // Data pages are found without loading them, and other pages are read without
                    // an access update, so checking a page never loads it or makes it look
                    // recently used.
                    if (PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(pageName)) {
                      page = theThread.findDataPageWithoutLoading(pageName);
                    }
                    else
                    {
                      page = theThread.getPageNoAccessUpdate(pageName);
                    }
                    
                    if (page != null)
                    {
                      PageMetaData.I pageMetaData = theThread.getPageMetaData(pageName);
                      if (pageMetaData != null) {
                        // The page is handled only if its last use still equals the time recorded
                        // when it was queued. A page used since then stays in memory.
                        if (threadAccessTime == pageMetaData.getLastUseTimestamp())
                        {
                          // Read-only declarative pages are removed from the clipboard instead of
                          // being saved.
                          if (theThread.isReadOnlyDeclarativePageName(pageName))
                          {
                            ((ClipboardPageAPI)page).removeFromClipboard(true);
                          }
                          else if (isValidForPassivation(pageName)) {
                            try
                            {
                              // Passing false runs savePage as a page timeout, so a serialization
                              // failure keeps the page in memory. That is why the messages below
                              // state that no data was lost.
                              savePage(theThread, pageName, aPassivationThread, false);
                            } catch (PassivationException e) {
                              oLog.error("Unable to timeout page. No data has been lost.", e);
                            }
                            catch (PageCannotBeSerializedForPassivationException e) {
                              oLog.error("Unable to timeout page. No data has been lost at this time. As a best practice, ensure all properties are Serializable to protect against data loss.", e);
                            }
                          }
                        }
                      }
                      else
                      {
                        oLog.error("Page %s in Thread %s in Requestor %s was found in passivation queue but missed page meta data. Skipping this page for passivation", pageName, threadName, reqName);
                        
                        if (theThread.isReadOnlyDeclarativePageName(pageName))
                        {
                          ((ClipboardPageAPI)page).removeFromClipboard(true);
                        }
                      }
                    }
                  }
                }
              }
            }
            catch (InterruptedException e) {
            }
            catch (RuntimeException e) {
              oLog.error("Caught exception during passivation processing: " + e.getMessage(), e);
              throw e;
            }
            finally
            {
              if (gotLock) {
                lockedRequestor.clear();
                assert (lockedRequestor.isEmpty());
                releaseRequestorLocks(requestor);
              }
            }
          }
        } finally { if (!reEnqueue.contains(anEntry)) {
            PassivationEntryFactory.release(anEntry);
          }
        }
      }
    }
    if (oLifeCycle.isDebugEnabled()) {
      oLifeCycle.debug("Passivation Daemon processing complete; re-enqueue: " + reEnqueue);
    }
    
    // Re-offering after the loop, not inside it, stops a failing entry from being picked up again
    // within the same run.
    for (PassivationEntry e : reEnqueue) {
      gInstance.mPassivationQueue.offer(e);
    }
  }
  
  /**
   * lockReleaseAll can change the current thread context, so the caller's context is restored
   * afterwards, or cleared when there was none.
   */
  private void releaseRequestorLocks(IPRRequestor requestor)
  {
    PRThread originalThread = ThreadContainer.get();
    try {
      requestor.lockReleaseAll();
      return;
    } finally {
      if (originalThread == null) {
        ThreadContainer.clear();
      } else {
        ThreadContainer.put(originalThread);
      }
    }
  }
  
  /**
   * Example: "pzRef_Cust" is always allowed, while "Org", "operatorid", "LINKED_Cust" and any
   * reserved name are refused. The fixed names are compared without regard to case, but the
   * prefixes are case-sensitive.
   */
  public static boolean isValidForPassivation(String pageName)
  {
    return (pageName.startsWith("pzRef_")) || (
      (!PropertyReference.reservedPageName(pageName)) && (!"Org".equalsIgnoreCase(pageName)) && (!"OrgDivision".equalsIgnoreCase(pageName)) && (!"OperatorID".equalsIgnoreCase(pageName)) && (!"AccessGroup".equalsIgnoreCase(pageName)) && (!"Application".equalsIgnoreCase(pageName)) && (!pageName.startsWith("LINKED_")));
  }
  
  /**
   * Holds the quiesce manager monitor, the same one processPassivationQueue holds, while it tries
   * to lock and act on each requestor of a type that quiesce may move. The requestor that began
   * the quiesce is passed to the closure.
   */
  public void immediatelyPassivateRequestors(IPRThread aPassivationThread)
  {
    synchronized (PRNodeImpl.getQuiesceManager()) {
      IPRRequestor beginQuiesceRequestor = aPassivationThread.getRequestor();
      AttemptLockRequestorOperation quiesceRequestor = new NodeRequestorMgtClosure4(this, beginQuiesceRequestor);
      withEachRequestor().doWithAttemptLock(quiesceRequestor, when(QuiesceManager.canQuiesceRequestorType));
    }
  }
  
  /**
   * Reports any failure as a platform processing issue and rethrows it. throw e compiles with only
   * PassivationException declared because of Java's precise rethrow: the caught variable is
   * effectively final, and the try body throws no other checked type.
   */
  @Override
  public void passivateRequestor(IPRRequestor aRequestor, IPRThread aPassivationThread)
    throws PassivationException
  {
    try
    {
      passivateRequestorInner(aRequestor, aPassivationThread);
    }
    catch (Exception e)
    {
      PlatformEvents.INSTANCE.notifyProcessingIssue("Issue during requestor passivation", e, aPassivationThread);
      
      throw e;
    }
  }
  
  /**
   * Uses getContextForPassivation without deletion and with the node's default stream type, so the
   * requestor stays in memory. The quiesce state and the admin check are read before the storage
   * call.
   */
  private void passivateRequestorInner(IPRRequestor aRequestor, IPRThread aPassivationThread) throws PassivationException {
    Preconditions.checkNotNull(aPassivationThread, "Must specify a passivation thread");
    
    Object theContext = getContextForPassivation(aRequestor, false, -1, aPassivationThread);
    
    IPRNode theNode = (IPRNode)aRequestor.getNode();
    boolean isInQuiesceState = theNode.isInQuiesceState();
    boolean isRequestorHasQuiesceAdminPriv = false;
    if (isInQuiesceState) {
      isRequestorHasQuiesceAdminPriv = QuiesceManager.isQuiesceAdmin(aRequestor);
    }
    
    try
    {
      PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage().passivateRequestor(aRequestor, theContext, aPassivationThread);
    }
    finally
    {
      // During a quiesce that is not an immediate drain, a passivated ordinary requestor is
      // exiled, so a later request activates it on another node.
      if ((isInQuiesceState) && (PRNodeImpl.getInstance().getQuiesceDrainStrategyMode() != QuiesceStrategy.immediateDrain)) {
        if ((!isRequestorHasQuiesceAdminPriv) && (QuiesceManager.isRequestorTypeQuiescable(aRequestor)))
        {
          IPRNode.quiesceLog.info("adding requestor " + mRequestorIdMasker.mask(aRequestor.getId()) + " to exiled list to prevent it from returning to this node.");
          
          PRNodeImpl.getQuiesceManager().exileRequestor(aRequestor.getId());
        }
        else
        {
          IPRNode.quiesceLog.info("Requestor " + mRequestorIdMasker.mask(aRequestor.getId()) + " hasn't been added to exiled list, either the requestor was not successfully passivated or didn't meet the criteria.");
        }
      }
      
      if (oLifeCycle.isDebugEnabled()) {
        String theName = aRequestor != null ? aRequestor.getId() : "";
        String logMessage = StringUtils.concat(0, new Object[] { "Requestor ID: ", mRequestorIdMasker.mask(theName), "; Completed passivation (not removed from memory)" });
        
        if (PREngineProvider.getExec().getSettings().getAsBoolean("requestorlifecycle/enablestacktrace", false)) {
          oLifeCycle.debug(logMessage, new Exception());
        } else
          oLifeCycle.debug(logMessage);
      }
    }
  }
  
  /**
   * Takes a requestor's whole-requestor entry out of the queue and, when aState is given, sets
   * that state whether or not an entry was found. It returns true only if an entry was removed.
   */
  public boolean removeRequestorFromQueue(IPRRequestor aRequestor, IPRRequestor.RequestorState aState)
  {
    String reqName = aRequestor.getId();
    // During quiesce, a requestor without quiesce-admin rights stays queued for any target state
    // but DELETED, so the node can drain.
    if ((PRNodeImpl.getInstance().isInQuiesceState()) && (aState != null) && (aState != IPRRequestor.RequestorState.DELETED))
    {
      if (!QuiesceManager.isQuiesceAdmin(aRequestor)) {
        if (IPRNode.quiesceLog.isDebugEnabled()) {
          IPRNode.quiesceLog.debug(StringUtils.concat(0, new Object[] { "Requestor: ", 
            mRequestorIdMasker.mask(reqName), " is not removed from passivation queue as node is in quiesce state and user doesn't have Quiesce admin privilege." }));
        }
        
        return false;
      }
    }
    PassivationEntry anEntry = PassivationEntryFactory.acquire();
    anEntry.configure(reqName, null, null, null);
    boolean isPresent;
    try {
      isPresent = gInstance.mPassivationQueue.remove(anEntry);
      if (aState != null) {
        aRequestor.setState(aState);
      }
      if ((isPresent) && (oLifeCycle.isDebugEnabled())) {
        oLifeCycle.debug(StringUtils.concat(0, new Object[] { "Requestor: ", 
          mRequestorIdMasker.mask(reqName), " is removed from Passivation Queue" }));
      }
    }
    finally
    {
      PassivationEntryFactory.release(anEntry);
    }
    return isPresent;
  }
  
  /**
   * Returns the requestor only when it is usable now, and may first take it off the passivation
   * queue or finish its activation. It returns null for unknown, destroyed or unusable requestors.
   */
  public final IPRRequestor retrieveActiveRequestor(String aRequestorId, boolean aUpdateAccess, String aRequestorCreateStatus, boolean aNoAuthenticateOnActivate)
  {
    IPRRequestor theRequestor = (IPRRequestor)retrieveRequestor(aRequestorId, aUpdateAccess);
    if (theRequestor == null) {
      return theRequestor;
    }
    if (theRequestor.isDestroyed()) {
      theRequestor = null;
      return theRequestor;
    }
    boolean gotReadLock = false;
    
    try
    {
      // Fast path: a shared read lock is enough to confirm an ACTIVE or CREATED multi-thread
      // requestor. Anything else falls through to the exclusive lock, which can change state.
      if ((theRequestor.isMultiThreadRequestor()) && (theRequestor.readLockAttempt(20000L))) {
        gotReadLock = true;
        IPRRequestor.RequestorState state = theRequestor.getState();
        if ((state == IPRRequestor.RequestorState.ACTIVE) || (state == IPRRequestor.RequestorState.CREATED))
        {
          return theRequestor;
        }
      }
    }
    catch (InterruptedException e) {
      if (theRequestor.isDestroyed()) {
        theRequestor = null;
      }
    } finally {
      if ((theRequestor != null) && (!theRequestor.isDestroyed()) && (gotReadLock)) {
        theRequestor.readLockRelease();
      }
    }
    
    boolean gotLock = false;
    try
    {
      // The exclusive lock waits up to 20 seconds. Without it the requestor is returned as it is
      // unless it was destroyed meanwhile.
      if ((theRequestor != null) && (theRequestor.lockAttempt(20000L))) {
        gotLock = true;
        if (oLifeCycle.isDebugEnabled())
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "retrieveActiveRequestor(); Requestor: ", mRequestorIdMasker.mask(aRequestorId), "; Lock acquired" }));
        IPRRequestor.RequestorState state = theRequestor.getState();
        if (theRequestor.isDestroyed()) {
          theRequestor = null;
          return theRequestor;
        }
        
        if ((state == IPRRequestor.RequestorState.ACTIVE) || (state == IPRRequestor.RequestorState.CREATED))
        {
          return theRequestor;
        }
        // A requestor still waiting to be passivated is taken off the queue and made ACTIVE again.
        if (IPRRequestor.RequestorState.PENDING_PASSIVATION == state)
        {
          removeRequestorFromQueue(theRequestor, IPRRequestor.RequestorState.ACTIVE);
        }
        else if (state == IPRRequestor.RequestorState.PENDING_ACTIVATION)
        {
          if (aRequestorCreateStatus != null)
          {
            // Assigns only the local parameter; the caller does not see the value.
            aRequestorCreateStatus = "old requestor activated (data restored)";
          }
          
          // Activation is finished here only when no authentication is wanted on activate.
          // Otherwise the requestor is returned still in PENDING_ACTIVATION for the caller to
          // activate.
          if (aNoAuthenticateOnActivate)
          {
            activateRequestorFromPassivatePage(theRequestor, null);
          }
        }
        else {
          // Any other state (for example passivating or deleted) means the requestor is not
          // usable. The lock is released here and the reference nulled, so the finally block does
          // not release it a second time.
          PRThread originalThread = ThreadContainer.get();
          try {
            theRequestor.lockRelease();
          } finally {
            if (originalThread != null) {
              ThreadContainer.put(originalThread);
            }
          }
          theRequestor = null;
          if (oLifeCycle.isDebugEnabled()) {
            oLifeCycle.debug(StringUtils.concat(0, new Object[] { "retrieveActiveRequestor(); Requestor: ", mRequestorIdMasker.mask(aRequestorId), "'s State is: ", state }));
          }
        }
      }
      else {
        if (oLifeCycle.isDebugEnabled()) {
          oLifeCycle.info(StringUtils.concat(0, new Object[] { "Requestor: ", mRequestorIdMasker.mask(aRequestorId), "; retrieveActiveRequestor(), Unable to get Lock within ", Integer.valueOf(20), " Seconds." }));
        }
        if ((theRequestor != null) && (theRequestor.isDestroyed())) {
          theRequestor = null;
        }
      }
    }
    catch (InterruptedException ie)
    {
      if ((theRequestor != null) && (theRequestor.isDestroyed())) {
        theRequestor = null;
      }
      
      return theRequestor; } finally { if ((theRequestor != null) && (gotLock)) {
        PRThread originalThread = ThreadContainer.get();
        try {
          theRequestor.lockRelease();
        } finally {
          if (originalThread != null) {
            ThreadContainer.put(originalThread);
          }
        }
        if (oLifeCycle.isDebugEnabled())
          oLifeCycle.debug(StringUtils.concat(0, new Object[] { "retrieveActiveRequestor(); Requestor: ", mRequestorIdMasker.mask(aRequestorId), "; Lock released" }));
      }
    }
    return theRequestor;
  }
  
  /**
   * Ends another user's session on request. It returns true only when the target was found in
   * memory or in passivated storage, its user matched, and the destroy succeeded. A parameter
   * without '|' throws IllegalArgumentException.
   */
  public boolean handleTerminateRequestorRequest(String aPulseParams)
  {
    // Expected format is "<requestor id>|<user id>"
    if ((aPulseParams != null) && (aPulseParams.trim().indexOf('|') != -1))
    {
      // Example: "R1|user1" targets requestor R1 for user1. "R1|" splits into one part, because
      // split drops trailing empty strings, so the user becomes "" and only a session with no user
      // name matches.
      String[] sParts = aPulseParams.trim().split("\\|");
      String sTargetRequestorID = sParts.length == 0 ? "" : sParts[0];
      String sTargetUserID = sParts.length < 2 ? "" : sParts[1];
      IPRThread currentThread = (IPRThread)ThreadContainer.get();
      if (currentThread == null) {
        return false;
      }
      IPRRequestor currentRequestor = currentThread.getRequestor();
      String sCurrentRequestorID = currentRequestor.getId();
      // A session can never end itself through this request.
      if (sCurrentRequestorID.equals(sTargetRequestorID)) {
        oLog.warnForced("A user cannot terminate his own active session:  (" + mRequestorIdMasker.mask(sCurrentRequestorID) + ") and user ID (" + sTargetUserID + ")");
        return false;
      }
      try
      {
        IPRRequestor targetRequestor = (IPRRequestor)retrieveRequestor(sTargetRequestorID, false);
        if (targetRequestor == null) {
          // A target that is not in memory is looked up in passivated storage, restored with the
          // user check built into that lookup, and then destroyed.
          targetRequestor = (IPRRequestor)getPassivateRequestorForCleanUp(sTargetRequestorID, sTargetUserID, currentThread);
          if (targetRequestor != null) {
            boolean isDeleted = destroyRequestorImpl(sTargetRequestorID);
            if (isDeleted) {
              if (oLog.isDebugEnabled()) {
                oLog.debug("Destroyed passivated session for requestor ID (" + mRequestorIdMasker.mask(sTargetRequestorID) + ") and user ID (" + sTargetUserID + ")");
              }
              return true;
            }
          }
          return false;
        }
        String sActualTargetUserID = targetRequestor.getAuthentication().getUserName();
        if (sActualTargetUserID == null) {
          sActualTargetUserID = "";
        }
        // The user ID given must match the session's user, or a security alert is raised and
        // nothing is destroyed.
        if (!sTargetUserID.equals(sActualTargetUserID)) {
          oLog.alertSecurity(SecurityAlertCode.SECU0006, "Attempt made to terminate a user session (" + mRequestorIdMasker.mask(sTargetRequestorID) + ") where the given user name (" + sTargetUserID + ") and the session user name (" + sActualTargetUserID + ") does not match");
          return false;
        }
        boolean isDeleted = destroyRequestorImpl(sTargetRequestorID);
        if (!isDeleted) {
          return false;
        }
        if (oLog.isDebugEnabled()) {
          oLog.debug("Destroyed user session for requestor ID (" + mRequestorIdMasker.mask(sTargetRequestorID) + ") and user ID (" + sTargetUserID + ")");
        }
        return true;
      }
      finally
      {
        // Destroying the target can change the thread context; the caller's thread is always put
        // back.
        ThreadContainer.put(currentThread);
      }
    }
    throw new IllegalArgumentException("Invalid parameter aPulseParams :" + aPulseParams);
  }
  
  /**
   * Scans the passivated requestor list for an exact match on both ID and operator, then restores
   * that requestor without creating a new one and without authentication. It returns null when
   * nothing matches or the restore fails.
   */
  private PRRequestor getPassivateRequestorForCleanUp(String aRequestorID, String aUserID, IPRThread aThread)
  {
    ClipboardPage resultsPage = PassivationStorageManager.getInstance().getPassivationStorage().getListOfPassivatedRequestors(aUserID, aRequestorID, "", "", "", aThread);
    if (resultsPage != null) {
      ClipboardProperty resultList = resultsPage.getProperty("pxResults");
      Iterator it = resultList.iterator();
      while (it.hasNext()) {
        ClipboardPage requestor = ((ClipboardProperty)it.next()).getPageValue();
        String userID = requestor.getString("pxOperator");
        String requestorID = requestor.getString("pxRequestorId");
        if ((aRequestorID.equals(requestorID)) && (aUserID.equals(userID))) {
          return recreateRequestor("APP", aRequestorID, false, null, true, null);
        }
      }
    }
    return null;
  }
  
  /**
   * Builds the "id|user" string that handleTerminateRequestorRequest parses.
   */
  public String generateTermReqRequestParams(String aRequestorID, String aUserID)
  {
    return StringUtils.concat(0, aRequestorID, "|", aUserID);
  }
  
  /**
   * Returns the cluster node that holds the requestor, or null. Types that quiesce never moves are
   * not searched, since they would never be passivated on demand.
   */
  protected UUID findRequestorInCluster(String reqId)
  {
    if (!QuiesceManager.isRequestorTypeQuiescable(reqId)) {
      if (odLog.isDebugEnabled()) {
        odLog.debug("Requestor type for: " + mRequestorIdMasker.mask(reqId) + " will not be passivated.  Skipping on demand passivation.");
      }
      
      return null;
    }
    
    if (odLog.isDebugEnabled()) {
      odLog.debug("Looking for requestor [" + mRequestorIdMasker.mask(reqId) + "] using remote execution");
    }
    UUID targetNodeUUID = findRequestorInClusterUsingRemoteExecution(reqId);
    if (targetNodeUUID != null) {
      oLog.infoForced("[Quiesce] Found requestor [" + mRequestorIdMasker.mask(reqId) + "] on remote node: " + targetNodeUUID);
    }
    else
    {
      if (odLog.isDebugEnabled()) {
        odLog.debug("Unable to locate requestor in cluster: " + mRequestorIdMasker.mask(reqId));
      }
    }
    
    return targetNodeUUID;
  }
  
  /**
   * Asks each discovered member other than this one whether it holds the requestor, and stops at
   * the first that answers FOUND. Members are visited in the order the service discovery returns
   * them.
   */
  protected UUID findRequestorInClusterUsingRemoteExecution(String reqId)
  {
    UUID targetNodeUUID = null;
    UUID currentNodeUUID = PREngineProvider.getCluster().getInstance().getThisMembersUuid();
    Collection<Member> nodes = PRModulesProvider.get().getServiceDiscovery().getMembersByServiceName("pega");
    if (nodes.size() != 0) {
      for (Member node : nodes) {
        targetNodeUUID = PRModulesProvider.get().getServiceDiscoveryUtils().getUuidFromNodeId(node.getAttribute(ClusterMember.Attribute.NAME));
        
        // The local node is skipped. If no remote node answers FOUND, the result ends up null,
        // because each miss resets it.
        if (targetNodeUUID.equals(currentNodeUUID)) {
          targetNodeUUID = null;
        }
        else {
          if (odLog.isDebugEnabled()) {
            odLog.debug("looking for requestor on node " + (String)node.getAttribute(ClusterMember.Attribute.NAME));
          }
          LocateRequest req = new LocateRequest(targetNodeUUID, reqId);
          RemoteNodeLocateRequestorStub lstub = new RemoteNodeLocateRequestorStub();
          try {
            LocateResponse response = lstub.executeCommand(req);
            if ((response != null) && (LocateResponse.LocateStatus.FOUND.equals(response.getStatus())) ) {
              if (odLog.isDebugEnabled()) {
                odLog.debug("Found Requestor [" + mRequestorIdMasker.mask(reqId) + "] on node: " + (String)node.getAttribute(ClusterMember.Attribute.NAME));
              }
              
              break;
            }
            if (odLog.isDebugEnabled()) {
              odLog.debug("Requestor [" + mRequestorIdMasker.mask(reqId) + "] not found on node: " + 
                (String)node.getAttribute(ClusterMember.Attribute.NAME));
            }
            targetNodeUUID = null;
          }
          catch (Exception e)
          {
            if (odLog.isDebugEnabled()) {
              odLog.debug("Exception caught when trying to locate requestor on remote node: " + e);
            }
          }
        }
      }
    } else if (odLog.isDebugEnabled()) {
      odLog.debug("Cluster not configured - unable to find requestor ");
    }
    
    return targetNodeUUID;
  }
  
  /**
   * Asks the target node to passivate the requestor and waits for the reply. The reply status is
   * only logged and errors are swallowed, because the caller simply reads storage again
   * afterwards.
   */
  private void forcePassivateRequestor(UUID targetNodeUUID, String reqId)
  {
    PassivateRequest passivationRequest = new PassivateRequest(targetNodeUUID, reqId);
    RemoteNodeOnDemandPassivateStub remoteExStub = new RemoteNodeOnDemandPassivateStub();
    
    if (odLog.isWarnEnabled()) {
      odLog.warn("Attempting remote passivation for requestor [" + mRequestorIdMasker.mask(reqId) + "]");
    }
    try {
      PassivateResponse passivationResponse = remoteExStub.executeCommand(passivationRequest);
      
      if (passivationResponse != null) {
        if (odLog.isDebugEnabled()) {
          odLog.debug("Passivation completion status: " + passivationResponse.getStatus());
        }
      } else if (odLog.isDebugEnabled()) {
        odLog.debug("Passivation response is null");
      }
      
      return;
    }
    catch (Exception e)
    {
      if (odLog.isDebugEnabled()) {
        odLog.debug("Exception caught when trying to passivate requestor on remote node: " + e);
      }
    }
  }
  
  /**
   * True only while this node is in quiesce and its drain strategy is immediateDrain. Queuing and
   * the back-to-back warning are both suppressed during that state.
   */
  public static boolean isImmediateDrainQuiesceActive()
  {
    return (PRNodeImpl.getInstance().isInQuiesceState()) && 
      (PRNodeImpl.getInstance().getQuiesceDrainStrategyMode() == QuiesceStrategy.immediateDrain);
  }
  
  private PerfTimer createPerfTimerStarted()
  {
    PerfTimer profiler = PREngineProvider.getMon().ctorPerfTimer();
    profiler.start();
    return profiler;
  }
  
  /**
   * Builds the map that activateRequestorInner reads back: the passivated stream, the passivation
   * time, an idle timer, the IDs and the elapsed time. Example: 0.25 wall seconds is stored as 250
   * for pxPassivationDataTime.
   */
  private Map<String, Object> createAndInitializeNodeData(RequestorPassivationEvent event, Object passivatedContext)
  {
    Map<String, Object> nodeData = new HashMap();
    nodeData.put("pxPassivatedStream", passivatedContext);
    nodeData.put("pxPassivationAt", Long.valueOf(event.getMetric().getTimestamp()));
    nodeData.put("pxPassivationIdleTimer", CpuTimerFactory.acquire());
    nodeData.put("pxRequestorId", event.getRequestor().getId());
    nodeData.put("pxOperatorId", event.getRequestor().getAuthentication().getUserName());
    nodeData.put("pxPassivationDataTime", Long.valueOf((long) (event.getMetric().getTimeElapsed().getWallSeconds() * 1000)));
    
    // Per-requestor counters are recorded only when the requestor survives. For a removal, the
    // data goes to the obsolete path, which only tries to queue a null requestor.
    if (event.getReason() != PassivationReason.REMOVAL) {
      nodeData.put("pxRequestorDeleted", "false");
      ClipboardPage requestorPage = event.getRequestor().getRequestorPage();
      // For requestors that survive, the passivation time is also stamped on the requestor page
      // itself.
      requestorPage.getProperty("pxPassivationAt").setValue(new Date(event.getMetric().getTimestamp()));
      
      // The PAL counters are copied into the node data so the activation side can report how often
      // and how large this requestor's passivations have been.
      IPAL palData = (IPAL)event.getRequestor().getPAL();
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      
      nodeData.put("pxActivationCount", toCount(palData, psf.getActivationCount()).getCount());
      nodeData.put("pxPassivationCount", toCount(palData, psf.getPassivationCount()).getCount());
      nodeData.put("pxPassivationOnDemandCount", toCount(palData, psf.getPassivationOnDemandCount()).getCount());
      nodeData.put("pxActivationSizePeak", toCount(palData, psf.getActivationSizePeak()).getCount());
      nodeData.put("pxPassivationSizePeak", toCount(palData, psf.getPassivationSizePeak()).getCount());
      nodeData.put("pxActivationSizeAverage", toAverage(palData, psf.getActivationSizeAverage()).getAverage());
      nodeData.put("pxPassivationSizeAverage", toAverage(palData, psf.getPassivationSizeAverage()).getAverage());
      nodeData.put("pxPassivationSizeLast", toCount(palData, psf.getPassivationSizeLast()).getCount());
    }
    else if (!"Never".equalsIgnoreCase(IPRNodeSettings.oPassivationSetting)) {
      nodeData.put("pxPassivationDataTime", Long.valueOf((long) (event.getMetric().getTimeElapsed().getWallSeconds() * 1000)));
      passivateRequestorToDBObsolete(null, "saved at Passivation", nodeData);
    }
    return nodeData;
  }
  
  private static PALCount toCount(IPAL palData, PALStatistic palStatistic)
  {
    return (PALCount)palData.getStatVal(palStatistic);
  }
  
  private static PALCountAverage toAverage(IPAL palData, PALStatistic palStatistic)
  {
    return (PALCountAverage)palData.getStatVal(palStatistic);
  }
  
  /**
   * Deletion wins over everything else, then an on-demand flag on the requestor page, and any
   * other case counts as inactivity.
   */
  private PassivationReason resolvePassivationReason(boolean aDelete, IPRRequestor aRequestor)
  {
    if (aDelete) {
      return PassivationReason.REMOVAL;
    }
    if (aRequestor.getRequestorPage().getBoolean("pxOnDemandPassivation")) {
      return PassivationReason.REQUEST;
    }
    return PassivationReason.INACTIVITY;
  }
  
  /**
   * Iterates the node's requestors without taking their locks. Bound to the enclosing node, it
   * reads the name snapshot from getRequestorNames.
   */
  public class RequestorIterator
  {
    public RequestorIterator() {}
    
    public int doUnsafeCounter(NodeRequestorMgt.RequestorConditional condition)
    {
      // A mutable holder is needed because the anonymous operation can only capture effectively
      // final locals.
      MutableInteger requestorsSatisfyingCondition = new MutableInteger();
      
      NodeRequestorMgt.RequestorOperation countRequestor = new NodeRequestorMgt.RequestorOperation()
      {
        @Override
        public void action(String requestorId, IPRRequestor requestor) {
          requestorsSatisfyingCondition.num += 1;
        }
      };
      doUnsafeAction(countRequestor, when(condition));
      
      return requestorsSatisfyingCondition.num;
    }
    
    /**
     * Walks a snapshot of names. Requestors removed since the snapshot resolve to null and are
     * skipped, and a requestor that goes stale during the condition or action is logged while the
     * walk continues.
     */
    public void doUnsafeAction(NodeRequestorMgt.RequestorOperation op, NodeRequestorMgt.RequestorConditional condition)
    {
      String[] reqNames = getRequestorNames();
      for (String reqId : reqNames) {
        IPRRequestor requestor = (IPRRequestor)PRNodeImpl.retrieveRequestor(reqId, false);
        if (requestor != null) {
          try {
            if (condition.evaluate(requestor)) {
              op.action(reqId, requestor);
            }
          }
          catch (StaleRequestorError e) {
            String msg = String.format("Unable to complete unsafe action on requestor '%s' as that requestor no longer exists.", new Object[] { NodeRequestorMgt.mRequestorIdMasker
              .mask(reqId) });
            NodeRequestorMgt.oLog.info(msg);
          }
        }
      }
    }
    
    /**
     * Wraps the lock-aware operation in a plain operation so it reuses the same walk. The wrapper
     * decides between lockedAction and failedLockAction.
     */
    public void doWithAttemptLock(NodeRequestorMgt.AttemptLockRequestorOperation op, NodeRequestorMgt.RequestorConditional condition)
    {
      NodeRequestorMgt.RequestorOperation attemptLockOperation = new NodeRequestorMgtRequestorIteratorClosure2(this, op);
      
      doUnsafeAction(attemptLockOperation, condition);
    }
  }
  
  public RequestorIterator withEachRequestor()
  {
    return new RequestorIterator();
  }
  
  /**
   * Returns the time in milliseconds at which the daemon locked this requestor, or 0 when the
   * daemon holds no lock on it.
   */
  public long isLockedForPassivation(String requestorID) {
    return lockedRequestor.isLocked(requestorID);
  }
  
  /**
   * Every method is synchronized because the daemon writes this record while other threads read it
   * through isLockedForPassivation.
   */
  class LockedForPassivation
  {
    String lockedReqID = "";
    long lockTime = 0L;
    static final long NOLOCK = 0L;
    static final String NOID = "";
    
    final synchronized void logLock(String reqID)
    {
      lockedReqID = reqID;
      lockTime = System.currentTimeMillis();
    }
    
    final synchronized long isLocked(String reqID)
    {
      if (lockedReqID.equals(reqID)) {
        return lockTime;
      }
      return 0L;
    }
    
    final synchronized void clear()
    {
      lockedReqID = "";
      lockTime = 0L;
    }
    
    final synchronized boolean isEmpty()
    {
      // Reference comparison works here because clear() always assigns the same literal.
      return (lockedReqID == "") && (lockTime == 0L);
    }
  }
  
  /**
   * Checks the data dictionary for a property on System-Status-Nodes. When the calling thread has
   * no context, gThread is installed for the check and cleared again afterwards.
   */
  private boolean checkIfPropertyDefinitionExists(String aPropertyName)
  {
    IPRThread oldThread = null;
    try
    {
      oldThread = (IPRThread)ThreadContainer.get();
      IPRThread currentThread = oldThread;
      if (null == oldThread) {
        currentThread = gThread;
        ThreadContainer.put(gThread);
      }
      // A temporary context is needed to read the dictionary; it is cleared again only if this
      // method installed it.
      return currentThread.getDictionary().isPropertyDefinitionPresent("System-Status-Nodes", aPropertyName);
    } finally {
      if (null == oldThread) {
        ThreadContainer.clear();
      }
    }
  }
  
  /**
   * Action run on each requestor that the condition accepts, with no lock held.
   */
  public static abstract interface RequestorOperation
  {
    public abstract void action(String requestorId, IPRRequestor requestor);
  }
  
  /**
   * lockedAction runs for a requestor that could be locked, and failedLockAction receives the ID
   * of one that could not.
   */
  public static abstract interface AttemptLockRequestorOperation
  {
    public abstract void lockedAction(IPRRequestor requestor);
    
    public abstract void failedLockAction(String requestorId);
  }
  
  public static abstract interface RequestorConditional {
    public abstract boolean evaluate(IPRRequestor requestor);
  }
  
  /**
   * Returns its argument unchanged, only so that calls read as doUnsafeAction(op,
   * when(condition)).
   */
  public RequestorConditional when(RequestorConditional condition)
  {
    return condition;
  }
  
  /**
   * Serializes a page through the thread, which also fills fromCacheKey. When forPageTimeout is
   * true, any property that cannot be serialized fails the call.
   */
  public static byte[] getPageAsBytes(final IPRThread thread, final String pageName, final StringBuffer fromCacheKey, boolean forPageTimeout)
    throws PageCannotBeSerializedForPassivationException
  {
    return getPageAsBytes((ClipboardPageAPI)thread.getPage(pageName), new PageToByteConversionStrategy()
    {
      @Override
      byte[] translate(ClipboardPageAPI.GetStreamFormParameter param) throws Exception {
        return thread.getPageBytes(pageName, fromCacheKey, param);
      }
    }, thread
      .getRequestor().getId(), thread.getName(), pageName, forPageTimeout);
  }
  
  /**
   * Serializes a standalone page directly. Properties that cannot be serialized are logged and
   * dropped, and the remaining bytes are returned.
   */
  public static byte[] getPageAsBytes(final ClipboardPage aPage, String requestorID, String threadName, String pageName)
    throws PageCannotBeSerializedForPassivationException
  {
    return getPageAsBytes((ClipboardPageAPI)aPage, new PageToByteConversionStrategy()
    {
      @Override
      byte[] translate(ClipboardPageAPI.GetStreamFormParameter param)
        throws Exception
      {
        return ((ClipboardPageAPI)aPage).getStreamForm(param);
      }
    }, requestorID, threadName, pageName, false);
  }
  
  private static byte[] getPageAsBytes(ClipboardPageAPI page, PageToByteConversionStrategy converter, String requestorId, String threadName, String pageName, boolean forPageTimeout)
    throws PageCannotBeSerializedForPassivationException
  {
    ClipboardPageAPI.GetStreamFormParameter param = new ClipboardPageAPI.GetStreamFormParameter(true, requestorId);
    
    byte[] data = null;
    try {
      data = converter.translate(param);
      // Properties that cannot be serialized are collected as messages instead of stopping
      // serialization, and they are turned into one exception here.
      List<String> messages = param.getUnserializableJavaObjectMessages();
      if (!messages.isEmpty()) {
        throw new PageCannotBeSerializedForPassivationException(threadName, pageName, requestorId, messages, null);
      }
    }
    catch (PageCannotBeSerializedForPassivationException e) {
      // A page timeout must fail so the page stays in memory; other callers log the lost
      // properties and store the rest.
      if (forPageTimeout)
      {
        throw e;
      }
      oLog.error("One or more properties could not be serialized during passivation and have therefore been lost. They will not be available on activation. Please ensure that all property data is Serializable", e);
    }
    catch (Exception e)
    {
      // Any other failure becomes the same exception type with no message list, so callers handle
      // a single kind of serialization error.
      throw new PageCannotBeSerializedForPassivationException(threadName, pageName, requestorId, null, e);
    }
    return data;
  }
  
  /**
   * Runs the named activity on the requestor's STANDARD thread through its authentication. A null
   * requestor is rejected, the processing thread is cleared afterwards, and the caller's context
   * is restored or cleared.
   */
  public static void executeActivity(IPRRequestor aRequestor, String activityName)
  {
    if (aRequestor == null) {
      throw new IllegalArgumentException("aRequestor may not be null");
    }
    String aRequestorType = aRequestor.getTypeName();
    
    IPRThread thread = null;
    // Only BROWSER, PORTAL and APP requestors run these activities; any other type is silently
    // skipped.
    if (("BROWSER".equalsIgnoreCase(aRequestorType)) || 
      ("PORTAL".equalsIgnoreCase(aRequestorType)) || 
      ("APP".equalsIgnoreCase(aRequestorType))) {
      PRThread oldThread = ThreadContainer.get();
      try
      {
        thread = (IPRThread)aRequestor.getOrCreateThread("STANDARD");
        if (thread == null) {
          throw new IllegalStateException("Not running in the context of the BelvaRex runtime");
        }
        aRequestor.setProcessingThread(thread);
        IAuthentication auth = aRequestor.getAuthentication();
        AuthenticationUtil.runActivity(auth, "@baseclass", activityName);
      } finally {
        if (thread != null) {
          aRequestor.clearProcessingThread();
          if (oldThread != null) {
            ThreadContainer.put(oldThread);
          } else {
            ThreadContainer.clear();
          } }
      }
    }
  }
  
  private static final String DEPRECATED_QUIESCE_ACTIVITY_WARNING = "The activities pyPreQuiescePassivation and pyPostQuiesceActivation have been deprecated.  They will be run now, but are being removed in a later release. Consider replacing with pyPrePassivation and pyPostActivation.  The activities found are: ";
  public static final String DEPRECATED_PREPASSIVATION_ACTIVITY = "pyPreQuiescePassivation";
  
  public static final String DEPRECATED_POSTACTIVATION_ACTIVITY = "pyPostQuiesceActivation";
  
  static final String PREPASSIVATION_ACTIVITY = "pyPrePassivation";
  static final String POSTACTIVATION_ACTIVITY = "pyPostActivation";
  public static final String PREDESTROY_ACTIVITY = "pyPreDestroy";
  
  /**
   * Gives the requestor its STANDARD thread as the processing thread and returns the result of
   * setProcessingThread.
   */
  protected boolean setProcessingThread(IPRRequestor req)
  {
    PRThread thread = req.getOrCreateThread("STANDARD");
    return req.setProcessingThread(thread);
  }
  
  /**
   * Lets the shared getPageAsBytes logic work with either a thread-held page or a standalone page.
   */
  static abstract class PageToByteConversionStrategy
  {
    abstract byte[] translate(ClipboardPageAPI.GetStreamFormParameter param)
      throws Exception;
  }
  
  @Deprecated
  private static Set<String> deprecatedActivities;
  @Deprecated
  public static void clearDeprecatedActivities()
  {
    deprecatedActivities = Collections.newSetFromMap(new ConcurrentHashMap<>());
  }
  
  @Deprecated
  public static boolean addToDeprecatedActivities(String pzinskey)
  {
    // Returns true only on the first add of a key, so a caller can warn once per activity.
    boolean result = deprecatedActivities.add(pzinskey);
    return result;
  }
  
  @Deprecated
  public static boolean foundDeprecatedActivity(String pzinskey)
  {
    boolean result = deprecatedActivities.contains(pzinskey);
    return result;
  }
  
  /**
   * Logs every recorded key in one warning. Example: keys A and B give "... found are: A , B", in
   * the set's unspecified order.
   */
  @Deprecated
  public static void warnForDeprecatedActivity()
  {
    StringBuilder sb = StringBuilderFactory.acquire(256);
    sb.append("The activities pyPreQuiescePassivation and pyPostQuiesceActivation have been deprecated.  They will be run now, but are being removed in a later release. Consider replacing with pyPrePassivation and pyPostActivation.  The activities found are: ");
    Iterator<String> it = deprecatedActivities.iterator();
    boolean addComma = false;
    while (it.hasNext()) {
      if (addComma) {
        sb.append(" , ");
      }
      sb.append((String)it.next());
      addComma = true;
    }
    oLog.warnForced(StringBuilderFactory.exchangeForString(sb));
  }
}
