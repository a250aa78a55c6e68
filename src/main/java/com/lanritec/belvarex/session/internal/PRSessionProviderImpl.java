/*
 * Serves as the session subsystem's provider. Most methods hand out singletons or new instances of
 * session-side helpers, while the core obtains requestors, locks them and runs caller-supplied
 * work against them. A requestor is obtained from an object, an ID string, a request descriptor or
 * null: it is retrieved, recreated from passivated data, or borrowed fresh or from a service pool.
 * The doWithRequestor methods save and clear the caller's thread context, obtain and lock the
 * requestor, set its processing thread and run an EngineRunnable or reflective Method under the
 * engine class loader. Afterwards they unwind locks, act on stop and timeout flags, return
 * borrowed requestors and restore the caller's context.
 */
package com.lanritec.belvarex.session.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.management.nodeclassification.NodeClassificationUtils;
import com.lanritec.belvarex.nonblockingui.service.IServiceHeartbeatManager;
import com.lanritec.belvarex.priv.IPassivationCleanerUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authentication.RequestFacade;
import com.lanritec.belvarex.priv.context.IPegaMultiTenantUtils;
import com.lanritec.belvarex.priv.document.PRDocumentConverter;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.markupgen.PRMarkupEmitter;
import com.lanritec.belvarex.priv.navigationgadget.NavigationGadget;
import com.lanritec.belvarex.priv.session.IPegaHighAvailabilityUtils;
import com.lanritec.belvarex.priv.usagemetrics.IUsageEvent;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.context.IRequestorManagementExtUtils;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PRThreadLockException;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.security.IPegaDeserializationFilter;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.JavaInjectionHandler;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.ObtainRequestorException;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.ThreadSwitchHelperForModules;
import com.lanritec.belvarex.session.external.async.AgentTracingUtils;
import com.lanritec.belvarex.session.external.async.IAgent;
import com.lanritec.belvarex.session.external.async.IBackgroundProcessingStatus;
import com.lanritec.belvarex.session.external.async.IBatchUtils;
import com.lanritec.belvarex.session.external.async.IPassivationDaemon;
import com.lanritec.belvarex.session.external.async.IStartupJobUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationUtils;
import com.lanritec.belvarex.session.external.authorization.IContextMap;
import com.lanritec.belvarex.session.external.authorization.ISecurityCacheProvider;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.authorization.context.IAccessEvaluator;
import com.lanritec.belvarex.session.external.authorization.context.IAuthorizationContextManager;
import com.lanritec.belvarex.session.external.cep.ICEPCachedInfo;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.belvarex.session.external.engineinterface.etier.context.EtierEnvironment;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.InitializationParameters;
import com.lanritec.belvarex.session.external.engineinterface.input.IHandleInput;
import com.lanritec.belvarex.session.external.engineinterface.input.IWebAllowedActivities;
import com.lanritec.belvarex.session.external.engineinterface.input.InputProperties;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IMessageEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestorManagementUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPassivationStorageManager;
import com.lanritec.belvarex.session.external.mgmt.IQuiesceManager;
import com.lanritec.belvarex.session.external.mgmt.IRequestorPoolManager;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.external.mgmt.StackFrameFactory;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationUtil;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.belvarex.session.external.presence.PresenceServiceInternal;
import com.lanritec.belvarex.session.external.serverpush.PushComponent;
import com.lanritec.belvarex.session.external.serverpush.PushEngineSettings;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.PushLifecycle;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.async.AgentTracingUtilsImpl;
import com.lanritec.belvarex.session.internal.async.AgentUtilsImpl;
import com.lanritec.belvarex.session.internal.async.BackgroundProcessingStatus;
import com.lanritec.belvarex.session.internal.async.BatchUtils;
import com.lanritec.belvarex.session.internal.async.DefragSysLocksDaemon;
import com.lanritec.belvarex.session.internal.async.NodeClassificationUtilsImpl;
import com.lanritec.belvarex.session.internal.async.PassivationDaemon;
import com.lanritec.belvarex.session.internal.async.StartupJobUtils;
import com.lanritec.belvarex.session.internal.async.agent.QueueManagerImpl;
import com.lanritec.belvarex.session.internal.authorization.AuthServiceAliasHelper;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.authorization.ContextMap;
import com.lanritec.belvarex.session.internal.authorization.JavaInjectionHandlerImpl;
import com.lanritec.belvarex.session.internal.authorization.SecurityCacheProvider;
import com.lanritec.belvarex.session.internal.authorization.access.AccessEvaluator;
import com.lanritec.belvarex.session.internal.authorization.context.AuthorizationContextManagerImpl;
import com.lanritec.belvarex.session.internal.authorization.context.ContextUtils;
import com.lanritec.belvarex.session.internal.authorization.context.RulesetIndexWriter;
import com.lanritec.belvarex.session.internal.cep.CEPCachedInfoImpl;
import com.lanritec.belvarex.session.internal.document.PRDocumentConverterFactory;
import com.lanritec.belvarex.session.internal.engineinterface.etier.context.EtierEnvironmentImpl;
import com.lanritec.belvarex.session.internal.engineinterface.input.HandleInput;
import com.lanritec.belvarex.session.internal.engineinterface.input.InputPropertiesImpl;
import com.lanritec.belvarex.session.internal.engineinterface.input.WebAllowedActivities;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI;
import com.lanritec.belvarex.session.internal.engineinterface.service.ServiceHeartBeatManager;
import com.lanritec.belvarex.session.internal.engineinterface.service.ThreadSwitchHelper;
import com.lanritec.belvarex.session.internal.markupgen.PRMarkupEmitterFactory;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.HighAvailabilityUtilsImpl;
import com.lanritec.belvarex.session.internal.mgmt.MessageEvaluator;
import com.lanritec.belvarex.session.internal.mgmt.MultiTenantUtilsImpl;
import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorManagementUtilsImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.ProcessingStatusImpl;
import com.lanritec.belvarex.session.internal.mgmt.RequestorLifeCycleEventHandler;
import com.lanritec.belvarex.session.internal.mgmt.RequestorPoolManager;
import com.lanritec.belvarex.session.internal.mgmt.SecurityEventLogger;
import com.lanritec.belvarex.session.internal.mgmt.ServicePackageImpl;
import com.lanritec.belvarex.session.internal.mgmt.StackFrameFactoryImpl;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.authentication.AuthenticationUtil;
import com.lanritec.belvarex.session.internal.mgmt.authentication.BasicCredentials;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.StreamChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;
import com.lanritec.belvarex.session.internal.mgmt.base.PassivationCleanerUtils;
import com.lanritec.belvarex.session.internal.mgmt.base.PassivationStorageManager;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorLifeCycleEventListener;
import com.lanritec.belvarex.session.internal.mgmt.util.TenantInformationCacheImpl;
import com.lanritec.belvarex.session.internal.mgmt.util.URLObfuscation;
import com.lanritec.belvarex.session.internal.navigationgadget.ExpressionBuilderNavigationGadget;
import com.lanritec.belvarex.session.internal.security.PegaDeserializationFilter;
import com.lanritec.belvarex.session.internal.serverpush.DefaultPushSettings;
import com.lanritec.belvarex.session.internal.serverpush.PushComponentProvider;
import com.lanritec.belvarex.session.internal.serverpush.PushServerFactory;
import com.lanritec.belvarex.session.internal.simpleurl.SimpleURLService;
import com.lanritec.belvarex.session.internal.simpleurl.SimpleURLServiceFactory;
import com.lanritec.belvarex.session.internal.usagemetrics.UsageEvent;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Instance state is mostly configuration set by initialize and by setters. The thread-dump
 * timestamp is shared by every thread that runs out of lock attempts through this instance, so
 * dumps are rate-limited across all of them.
 */
public class PRSessionProviderImpl extends SubsystemProviderImpl implements PRSessionProvider
{
  private static final String VERSION = ModuleVersion.register("$Id: PRSessionProviderImpl.java 204954 2016-07-25 09:13:19Z jexample $");
  /**
   * General log, used for initialization notices, host-name failures and the waits logged by
   * acquireLockOnThread.
   */
  private static final LogHelper oLog = new LogHelper(PRSessionProviderImpl.class);
  /**
   * Requestor lifecycle trace log; doWithRequestorLocked warns here when the requestor it obtained
   * turns out to be stale.
   */
  private static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");
  
  /**
   * Stands in for a lock holder's thread name in lock-failure messages when getLockOwner returned
   * null.
   */
  private static final String UNKNOWN = "(unknown)";
  /**
   * Shared masker applied to requestor IDs before they are placed in exception text and log lines.
   */
  private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

  /**
   * Reset to true by every initialize call and changed only through setAllowInitialization; this
   * class stores it but never acts on it.
   */
  private boolean mAllowInitialization = true;
  private boolean gEnvironmentInitialized = false;
  /**
   * Minimum gap in milliseconds between thread dumps requested on lock failure. It is added to the
   * last dump time and compared with System.currentTimeMillis, so the default of 0 lets every
   * exhausted lock wait request a dump.
   */
  int gThreadDumpTimestampInterval;
  /**
   * Time of the last requested thread dump, shared by both lock loops. It is volatile so a dump
   * recorded by one failing thread is seen by the others; at its initial 0 the first check always
   * passes.
   */
  volatile long gLastThreadDumpTimestamp;
  private String sFileSeparator;
  private String sLineSeparator;
  private String sPathSeparator;
  /**
   * True when the JVM's real path separator is not ";". For example ":" gives true and ";" gives
   * false, whatever sPathSeparator holds.
   */
  private boolean gUnixOsFlag;
  private DateTimeUtils oDateTimeUtils;
  /**
   * Created on first use by getHighAvailabilityUtils and reused afterwards.
   */
  private IPegaHighAvailabilityUtils highavailabilityUtils;
  private JavaInjectionHandler javaInjectionHandler;


  /**
   * Initializes separators, date utilities, the security cache provider and the Java injection handler.
   */
  @Override
  public void initialize()
  {
    sLineSeparator = System.getProperty("line.separator");
    // Reads the real platform property, so this flag can differ from the fixed ";" that
    // sPathSeparator returns to callers.
    gUnixOsFlag = !";".equals(System.getProperty("path.separator"));
    oDateTimeUtils = PREngineProvider.getExec().getDateTimeUtils();
    // File and path separators are fixed values, so callers get "/" and ";" on every platform.
    sFileSeparator = "/";
    sPathSeparator = ";";
    // Re-enables initialization on every call, undoing any earlier setAllowInitialization(false).
    mAllowInitialization = true;

    // The setting defaults to true, and only an explicit false produces the forced log line. Its
    // value changes nothing else here.
    if (!PREngineProvider.getExec().getSettings().getAsBoolean("initialization/persistrequestor/usepagelevelpassivation", true))
    {
      oLog.infoForced("The setting initialization/persistrequestor/usepagelevelpassivation has been configured as false, but this setting has been deprecated and will be ignored. Page-level passivation will be used.");
    }

    // The field is static, so the most recent initialize call on any instance decides which
    // provider getSecurityCacheProvider returns from every instance; before any call it is null.
    oSecurityCacheProvider = new SecurityCacheProvider();
    javaInjectionHandler = new JavaInjectionHandlerImpl();
  }


  @Override
  public JavaInjectionHandler getJavaInjectionHandler()
  {
    // Stays null until initialize has run.
    return javaInjectionHandler;
  }


  /**
   * Placeholder for {@code PRThreadState} construction.
   *
   * @param aThread The associated {@code PRThread}
   * @return always {@code null}
   */
  @Override
  public final PRThreadState ctorPRThreadState(IPRThread aThread)
  {
    return null;
  }


  /**
   * Return the value of Executable.gDisableFieldValueLookups.
   */
  @Override
  public boolean disableFieldValueLookups()
  {
    // Reads the static flag at call time, so a change made inside Executable is reflected
    // immediately.
    return Executable.gDisableFieldValueLookups;
  }

  /**
   * Placeholder for {@code PRRequestorState} construction.
   *
   * @param aReq The associated {@code PRRequestor}
   * @return always {@code null}
   */
  @Override
  public final PRRequestorState ctorPRRequestorState(IPRRequestor aReq, Map aPassivatedContext)
  {
    return null;
  }


  /**
   * Placeholder for synchronized {@code PRRequestorState} construction.
   *
   * @param aReq The associated {@code PRRequestor}
   * @return always {@code null}
   */
  @Override
  public final PRRequestorState ctorSyncPRRequestorState(IPRRequestor aReq, Map aPassivatedContext)
  {
    return null;
  }


  /**
   * Allows IAuthenticationInterface interfaces to be constructed.
   *
   * @param aUserName The user name.
   * @param aPassword The password.
   * @return new IAuthenticationInterface instance
   */
  @Override
  public final IAuthenticationInterface ctorBasicCredentials(String aUserName, String aPassword)
  {
    return new BasicCredentials(aUserName, aPassword);
  }


  /**
   * Allows ProcessingStatusImpl instances to be constructed.
   *
   * @param aThread PRThread instance
   * @return new ProcessingStatusImpl instance
   */
  @Override
  public final ProcessingStatusImpl ctorProcessingStatusImpl(PRThread aThread)
  {
    return new ProcessingStatusImpl(aThread);
  }


  /**
   * Allows IMessageEvaluator instances to be constructed.
   *
   * @param aThread
   * @return new MessageEvaluator instance
   */
  @Override
  public final IMessageEvaluator ctorMessageEvaluator(PRThread aThread)
  {
    return new MessageEvaluator(aThread);
  }


  /**
   * Allows RequestFacade instances to be constructed.
   *
   * @param aFacadeContents
   * @param aParameters
   * @return new RequestFacade instance
   */
  @Override
  public final RequestFacade ctorRequestFacade(HashMap aFacadeContents, HashMap aParameters)
  {
    return new RequestFacade(aFacadeContents, aParameters);
  }


  @Override
  public final ParameterPage ctorParameterPage()
  {
    return new ParameterPage();
  }


  /**
   * Returns a useful instance of AuthenticationUtil.
   *
   * @return Useful instance.
   */
  @Override
  public final IAuthenticationUtil static_AuthenticationUtil()
  {
    return AuthenticationUtil.getInstance();
  }


  @Override
  public final IAuthorizationUtils static_AuthorizationUtils()
  {
    return AuthorizationUtils.getInstance();
  }

  
  @Override
  public final IContextMap static_ContextMap()
  {
    return ContextMap.getInstance();
  }

  /**
   * Returns a useful instance of IAgent.
   *
   * @return Useful instance.
   */
  @Override
  public final IAgent static_Agent()
  {
    return Agent.getInstance();
  }


  /**
   * Returns a useful instance of IAgent.
   *
   * @param aNode - PRNode Instance
   *  @return Useful instance.
   */
  @Override
  public final IAgent static_Agent(PRNode aNode)
  {
    return Agent.getInstance(aNode);
  }
  
  
    /**
     * Returns the useful instance of AgentUtils.
     * 
     * @return Useful instance.
     */
    @Override
    public final AgentUtils getAgentUtils()
    {
          return AgentUtilsImpl.getInstance();
    }
    
    
    /**
     * Returns the useful instance of AgentTracingUtils.
     * 
     * @return Useful instance.
     */
    @Override
    public final AgentTracingUtils getAgentTracingUtils()
    {
          return AgentTracingUtilsImpl.getInstance();
    }
    
    
    /**
     * Returns the useful instance of NodeClassificationUtils.
     * 
     * @return Useful instance.
     */
    @Override
    public final NodeClassificationUtils getNodeClassificationUtils()
    {
          return NodeClassificationUtilsImpl.getInstance();
    }


  /**
   * @return Batch utils.
   */
  @Override
  public final IBatchUtils static_BatchUtils()
  {
    return BatchUtils.getInstance();
  }


  /**
   * @return Context utils.
   */
  @Override
  public final ContextUtils static_ContextUtils()
  {
    return ContextUtils.getInstance();
  }


  /**
   * Returns the usage event holding per-request usage information.
   *
   * @return UsageEvent reference
   */
  @Override
  public IUsageEvent getUsageEventObj()
  {
    return UsageEvent.getPRUsageEventInstance();
  }


  @Override
  public IServiceHeartbeatManager getServiceHeartbeatManager()
  {
    return ServiceHeartBeatManager.getInstance();
  }


  /**
   * @return Passivation storage manager
   */
  @Override
  public final IPassivationStorageManager static_PassivationStorageManager()
  {
    return PassivationStorageManager.getInstance();
  }


  @Override
  public final IPassivationCleanerUtils static_PassivationCleaner()
  {
    return PassivationCleanerUtils.getInstance();
  }
  
  
  /**
   * determine the requestor type based on requestorID format
   * @return String typeName;
   */
  @Override
  public final String getTypeNameFromReqId(String aRequestorId){
    // Rejects null and empty IDs before charAt, which would otherwise throw.
    if (aRequestorId == null || aRequestorId.length() == 0)
      return null;

    String typeName;

    // The classification looks only at the first character of the ID.
    char typeCode = aRequestorId.charAt(0);
    // Browser IDs are tested first, and their letter depends on the node: getBrowserType gives "H"
    // on an INTRANET node and "W" otherwise. So "H123" on an intranet node maps to BROWSER, while
    // on another node it matches none of the letters below and yields null.
    if (typeCode == getBrowserType().charAt(0))
    {
      typeName = "BROWSER";
    }
    else if (typeCode == 'B')
    {
      typeName = "BATCH";
    }
    else if (typeCode == 'A')
    {
      typeName = "APP";
    }
    else if (typeCode == 'P')
    {
      typeName = "PORTAL";
    }
    else if (typeCode == 'Z')
    {
      typeName = "Other";
    }
    else
    {
      // Any other first character, including a lowercase letter, yields null, which the recreation
      // paths in this class pass straight on as the type name.
      typeName = null;
    }
    return typeName;
  }
  
  
  @Override
  public final int getRequestorLockHoldCount(String aRequestorID)
  {
    // Lookup by ID only. -1 is returned when no requestor is found, so callers can tell an absent
    // requestor from an unlocked one whose hold count is 0.
    IPRRequestor theRequestor = (IPRRequestor) PRNodeImpl.retrieveRequestor(aRequestorID, false);

    if (theRequestor == null)
    {
      return -1;
    }
    return theRequestor.lockGetHoldCount();
  }
  
  
  @Override
  public final boolean isRequestorLocked(String aRequestorID)
  {
    // An absent requestor is reported as unlocked, the same answer as for one that exists with no
    // lock held.
    IPRRequestor theRequestor = (IPRRequestor) PRNodeImpl.retrieveRequestor(aRequestorID, false);

    if (theRequestor == null)
    {
      return false;
    }
    return theRequestor.lockIsHeld();
  }
  
  
  /**
   * Searches the cached mapping for an actual requestor instance to be
   * recreated given an unknown requestor ID.  If a mapping cannot be found, 
   * a value of null is returned.
   * @param potentiallyUnknownRequestor An unknown requestor ID.
   * @return Actual requestor ID that should be recreated, or null if none.
   */
  @Override
  public final String getMappedRequestorForUnknownRequestor(String potentiallyUnknownRequestor)
  {
    return HttpAPI.getActualRequestorForUnknownRequestorProcessing(potentiallyUnknownRequestor);
  }
  

  
  /**
   * The single flag feeds both the activate and the recreate parameter, so a missing requestor is
   * recreated only when it is true.
   */
  final Object doUnsafeAccessToUnlockedRequestor(Object aRequestor, 
                                                 Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, 
                                                 Object aRunnable, boolean aMayActivateOrRecreateRequestor)
  {
    return doUnsafeAccessToUnlockedRequestor(aRequestor, 
                                             aBase1, aBase2, aInputs, aInfo, aRunnable, 
                                             aMayActivateOrRecreateRequestor,
                                             aMayActivateOrRecreateRequestor);
    
  }


  /**
   * Runs aRunnable against the requestor without locking it. The thread context of the
   * caller is restored afterwards.
   */
  public Object doUnsafeAccessToUnlockedRequestor(Object aRequestor,
                                                  Object aBase1, Object aBase2, Object[] aInputs, Map aInfo,
                                                  Object aRunnable, boolean aMayActivateRequestor, boolean aMayRecreateRequestor)
  {
    // Saved so the caller's context can be put back after the run. Unlike the locked variant, the
    // context is not cleared first, so the runnable starts on whatever context the caller had.
    PRThread savedContextThread = ThreadContainer.get();
    Object result;

    try
    {
      IPRRequestor theRequestor = null;

      if (aRequestor instanceof IPRRequestor)
      {
        theRequestor = (IPRRequestor) aRequestor;
      }
      else if (aRequestor instanceof String)
      {
        String requestorCharacteristics = (String) aRequestor;
        // Strings shaped like a request type are not borrowed here. They leave theRequestor null
        // and end in the InvalidParameterException below; only plain requestor IDs are looked up.
        if (!canConstructRequestDescriptor(requestorCharacteristics))
        {
          theRequestor = (IPRRequestor) PRNodeImpl.retrieveRequestor(requestorCharacteristics, false);
          // Recreation needs both flags, and the type name comes from the first character of the
          // ID through getTypeNameFromReqId.
          if (theRequestor == null && aMayActivateRequestor && aMayRecreateRequestor)
          {
            String typeName = getTypeNameFromReqId(requestorCharacteristics);
            theRequestor = (IPRRequestor) PREnvironment.gNode.recreateRequestor(typeName, requestorCharacteristics, true,
              null, true, null);

            // A requestor rebuilt from passivated data is activated from its passivate page, and
            // the restored flag is cleared once that is done.
            if (theRequestor != null && theRequestor.getWasRestoredFromPassivatedData())
            {
              PRNodeImpl.getInstance().activateRequestorFromPassivatePage(theRequestor, null);
              theRequestor.clearWasRestoredFromPassivatedData();
            }
          }
        }
      }

      if (theRequestor == null)
      {
        // The ID is masked before it goes into the message; a null aRequestor stays null and is
        // printed as "null".
        Object requestor = null != aRequestor ? mRequestorIdMasker.mask(aRequestor.toString()) : aRequestor;
        throw new InvalidParameterException("Invalid value for Requestor parameter: " + requestor);
      }

      // An EngineRunnable is run directly. Otherwise the object must be a reflective Method, and
      // any other class is rejected with PRRuntimeException.
      if (EngineRunnable.class.isAssignableFrom(aRunnable.getClass()))
      {
        return ((EngineRunnable) aRunnable).run(theRequestor, aBase1, aBase2, aInputs, aInfo);
      }
      if (!Method.class.isAssignableFrom(aRunnable.getClass()))
      {
        throw new PRRuntimeException("Invalid class for method invocation: " + aRunnable.getClass().getName());
      }

      // A five-slot array is taken from the ObjectArrayFactory pool and filled in the fixed order
      // requestor, base1, base2, inputs, info, matching the parameters a runnable method must
      // declare. It is released in finally so the pool gets it back even when invoke throws.
      Object[] args = ObjectArrayFactory.acquire(5);
      args[0] = theRequestor;
      args[1] = aBase1;
      args[2] = aBase2;
      args[3] = aInputs;
      args[4] = aInfo;

      try
      {
        // aBase1 is the invocation target; for a static method it is ignored. Any exception,
        // including one thrown by the target method, is wrapped in PRRuntimeException.
        result = ((Method) aRunnable).invoke(aBase1, args);
      }
      catch (Exception e)
      {
        throw new PRRuntimeException("Method Invocation exception", e);
      }
      finally
      {
        ObjectArrayFactory.release(args);
      }
    }
    finally
    {
      // Puts back the caller's context, or clears it when the caller had none. The saved thread is
      // restored without the validity check that resetToOldThreadContext applies.
      if (savedContextThread == null)
      {
        ThreadContainer.clear();
      }
      else
      {
        ThreadContainer.put(savedContextThread);
      }
    }
    return result;
  }

  
  /**
   * Borrows a requestor of the given type and returns its STANDARD thread.
   *
   * @param aInfo requestor type information
   */
  @Override
  public final PRThread borrowThread(String aInfo)
  {
    // The requestor is borrowed with a full STANDARD thread, which borrowRequestor has already
    // made the processing thread.
    PRRequestor requestor = borrowRequestor(aInfo);

    return requestor.getThread("STANDARD");
  }


  @Override
  public final String getRequestorInfoForPackage(String aPackage)
  {
    // Builds the requestor info string from the package name: "Billing" gives "APP;Billing", while
    // null or empty gives plain "APP".
    if(aPackage != null && aPackage.length() != 0)
    {

      return "APP;" + aPackage;
    }

    return "APP";
  }


  @Override
  public final PRRequestor borrowRequestor(String sRequestType)
  {
    return borrowRequestor(sRequestType, false);
  }

  public final PRRequestor borrowRequestor(String sRequestType, boolean aCreateLightWeightRequestorWithoutStandardThread)
  {
    // The string is parsed without a tenant; the tenant-aware parsing happens only in
    // obtainRequestor.
    RequestDescriptor requestDesc = RequestDescriptor.toRequestDescriptor(sRequestType);
    return borrowRequestor(requestDesc, aCreateLightWeightRequestorWithoutStandardThread);
  }

  
  public final PRRequestor borrowRequestor(RequestDescriptor requestDesc, boolean aCreateLightWeightRequestorWithoutStandardThread)
  {
    // A descriptor whose type cannot be resolved is rejected before any requestor is created.
    if (requestDesc.getReqType() == null)
    {
      throw new InvalidParameterException("Invalid value for Requestor type: " + requestDesc.toString());
    }

    IPRRequestor requestor = null;
    // A package name marks a service requestor, which comes from a pool or is created and
    // initialized for that package; otherwise a plain requestor is created on the node.
    if (requestDesc.getPackageName() != null)
    {
      // Whether pools are enabled is read from the integration engine on every borrow, so a change
      // in that setting applies to the next call.
      boolean usePools = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).
                            getServiceRequestorManager().isRequestorPoolsEnabled();
      if(usePools)
      {
        try
        {
          // A checked PRException from the pool is logged and rethrown as PRRuntimeException, so
          // callers see only the unchecked failure.
          requestor = RequestorPoolManager.getInstance().borrowRequestor(requestDesc);
        }
        catch (PRException e)
        {
          PREnvironment.oLog.error("Problem obtaining requestor from ServiceRequestorPool", e);
          throw new PRRuntimeException("Problem obtaining requestor from ServiceRequestorPool", e);
        }
      }
      else
      {
        // With pools disabled the requestor is created directly and then initialized for its
        // package by the service requestor manager, which the pool path does not call here.
        requestor = (IPRRequestor)  PREnvironment.gNode.createRequestor(requestDesc, aCreateLightWeightRequestorWithoutStandardThread);
        ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).
            getServiceRequestorManager().initializeServiceRequestor(requestDesc, requestor);
      }
    }
    else
    {
      requestor = (IPRRequestor) PREnvironment.gNode.createRequestor(requestDesc, aCreateLightWeightRequestorWithoutStandardThread);
    }

    // Lightweight requestors have no STANDARD thread to use; every other borrowed requestor gets
    // STANDARD as its processing thread before being handed out.
    if (!aCreateLightWeightRequestorWithoutStandardThread) {
      final PRThread thread = requestor.getThread("STANDARD");
      requestor.setProcessingThread(thread);
    }
    
    return requestor;
  }

  
  @Override
  public final PRRequestor borrowRequestor(RequestDescriptor aInfo)
  {
    return borrowRequestor(aInfo, false);
  }

  @Override
  public final boolean returnRequestor(PRRequestor aInstance)
  {
    return returnRequestor(aInstance, false);
  }
  /**
   * Returns the pool manager's or destroyRequestor's result, and false when aInstance is null or
   * already destroyed.
   */
  private boolean returnRequestor(PRRequestor aInstance, boolean aExplicitDestroy)
  {
    boolean returnValue = false;
    if (aInstance != null)
    {
      IPRRequestor requestor = (IPRRequestor) aInstance;
      if(!requestor.isDestroyed())
      {
        // The pool name is cleared before the requestor goes back to the pool, so returning the
        // same instance again takes the destroy path instead.
        String pkg = requestor.getServicePackagePoolName();
        requestor.setServicePackagePoolName(null);
        if(pkg != null)
        {
          try
          {
            returnValue = RequestorPoolManager.getInstance().returnRequestor(pkg, requestor);
          }
          catch (PRException e)
          {
            PREnvironment.oLog.error("Problem returning requestor to ServiceRequestorPool", e);
            throw new PRRuntimeException("Problem returning requestor to ServiceRequestorPool", e);
          }
        }
        else
        {
          // Only returnRequestorAndPublishEvent passes true; the EXPLICIT_DESTROY event is fired
          // before destroyRequestor runs, and pooled requestors never fire it.
          if (aExplicitDestroy) {
            RequestorLifeCycleEventHandler.getInstance().triggerEvent(RequestorLifeCycleEventListener.Event.EXPLICIT_DESTROY, (IPRRequestor) aInstance);
          }
          returnValue = PREnvironment.gNode.destroyRequestor(aInstance.getId());
        }
      }
    }

    // The thread context is cleared on every call, including for a null or destroyed requestor.
    ThreadContainer.clear();
    return returnValue;
  }

  
  /**
   * Returns borrowed requestor and explicitly publishes the EXPLICIT_DESTROY requestor life cycle event.
   */
  @Override
  public final boolean returnRequestorAndPublishEvent(PRRequestor aInstance)
  {
    return returnRequestor(aInstance, true);
  }

  @Override
  public final void returnThread(PRThread aInstance)
  {
    // A null thread skips the return; the clear below then still empties the context.
    if (aInstance != null)
    {
      returnRequestor(aInstance.getRequestor());
    }
      ThreadContainer.clear();
  }


  /**
   * Retrieve a node container.
   *
   * @return {@code PRNode} instance
   */
  @Override
  public final PRNode getNodeContainer()
  {
    return PREnvironment.gNode;
  }


  /**
   * Returns the PRNodeImpl singleton.
   */
  @Override
  public final IPRNode static_PRNodeImpl()
  {
    return PRNodeImpl.getInstance();
  }
  
  
  @Override
  public final String normalizeRequestorType(String aInfo)
  {
      // Matching is by prefix: null gives "BATCH", "APP;Billing" gives "APP", "BATCHX" gives
      // "BATCH", and any other value such as "SERVICE" gives null.
      String requestorType = null;
      if (aInfo == null){
	      requestorType = "BATCH";
      }
      else if (aInfo.startsWith("APP")){
        requestorType = "APP";
      }
      else if (aInfo.startsWith("BATCH")){
        requestorType = "BATCH";
      }
      else if (aInfo.startsWith("BROWSER")){
        requestorType = "BROWSER";
      }
      else if (aInfo.startsWith("PORTAL")) {
        requestorType = "PORTAL";
      }
      
      return requestorType;
  }
  
  private String getRequestorType(String aRequestorType)
  {
    try
    {
      // Converts through the RequestorType enum; a name the enum rejects with
      // IllegalArgumentException yields null instead of propagating.
      return PRRequestor.RequestorType.toEnum(aRequestorType).toString();
    }
    catch (IllegalArgumentException iae)
    {
      return null;
    }
  }

  
  @Override
  @Deprecated
  public final Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, EngineRunnable aRunnable)
  {
    // Passes a null tenant to the tenant-aware EngineRunnable overload, which allows both
    // activation and recreation and disables the lightweight mode.
    return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, null);
  }
  
  /*
   * Tenant-aware variant; the lock is taken on the requestor obtained for the tenant.
   */
  @Override
  public final Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, EngineRunnable aRunnable, TenantIdentifier tenant)
  {
    // Allows both activation and recreation, does not create a lightweight requestor, and obtains
    // the requestor for the given tenant.
    return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, true, true, false, tenant);
  }
  
  @Override
  @Deprecated
  public final Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, Method aRunnable)
  {
      // Method variant of the same defaults: activation and recreation allowed, no lightweight
      // requestor, no tenant.
      return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, true, true, false, null);
  }
  
  /*
   * Tenant-aware variant; the lock is taken on the requestor obtained for the tenant.
   */
  @Override
  public final Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, Method aRunnable, TenantIdentifier tenant)
  {
      return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, true, true, false, tenant);
  }
  
  @Override
  @Deprecated
  public Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, Method aRunnable, boolean aMayActivateOrRecreateRequestor)
  {
      // The single flag is passed as both the activate and the recreate permission; tenant is
      // null.
      return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, aMayActivateOrRecreateRequestor,
        aMayActivateOrRecreateRequestor,false, null);
  }

  @Override
  @Deprecated
  public Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs,
          Map aInfo, EngineRunnable aRunnable, boolean aMayActivateOrRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread)
  {
        // The single flag again stands for both permissions, and the lightweight choice is passed
        // through with a null tenant.
        return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, aMayActivateOrRecreateRequestor,
                aMayActivateOrRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread, null);
  }
  
  @Override
  public Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, 
          Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, 
          EngineRunnable aRunnable, boolean aMayActivateOrRecreateRequestor, 
          boolean aCreateLightWeightRequestorWithoutStandardThread, TenantIdentifier tenant)
  {
    // Same doubling of the flag, with the tenant passed on for obtaining the requestor.
    return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, aMayActivateOrRecreateRequestor,
      aMayActivateOrRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread, tenant);
  }  

  
  @Override
  @Deprecated
  public Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, 
                                       EngineRunnable aRunnable, boolean aMayActivateRequestor,
                                       boolean aMayRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread)
  {
	  // Keeps the two permissions separate but passes a null tenant.
	  return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, aMayActivateRequestor,
              aMayRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread, null);

  }  
  
  /*
   * Obtains the requestor, locks it and runs aRunnable (an EngineRunnable or a Method) with the lock held.
   * @param aAttempts: Number of lock attempts; 0 uses PREnvironment.MAX_LOCK_ATTEMPTS, a negative value retries indefinitely.
   * @param aInterval: Time of each lock attempt; a negative value uses PREnvironment.LOCK_RETRY_INTERVAL.
   * @param tenant: Tenant on which the requestor has to be obtained.
   */
  final Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval,
                                     Object aBase1, Object aBase2, Object[] aInputs, Map aInfo,
                                     Object aRunnable, boolean aMayActivateRequestor,
                                     boolean aMayRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread,
                                     TenantIdentifier tenant)
  {
    // Stays false until getLockOnRequestor succeeds; performPostProcessingAction relies on it to
    // decide whether any lock must be released.
    boolean gotLock = false;

    // Lock extent
    boolean threadDumpIfLockFails = true;
    int lockAttempts = aAttempts;
    long lockInterval = aInterval;

    //If the number of lock attempts is set to 1 and the interval is set to N, this translates to a maximum wait of N milliseconds.
    if ( lockAttempts == 1 )
    {
      // The test runs before normalization, so only an explicit 1 turns dumps off; aAttempts 0,
      // mapped to MAX_LOCK_ATTEMPTS, keeps them. For example aAttempts 1 with aInterval 5000 gives
      // one 5000 ms attempt and then an exception with no thread dump.
      threadDumpIfLockFails = false;
    }

    if (lockAttempts <= -1)
    {
      lockAttempts = Integer.MAX_VALUE; // Some large number; effectively forever
    }
    else if (lockAttempts == 0)
    {
      lockAttempts = PREnvironment.MAX_LOCK_ATTEMPTS;
    }

    if (lockInterval <= -1)
    {
      // Any negative interval falls back to LOCK_RETRY_INTERVAL. Zero is kept and passed to
      // lockAttempt as is, and Long.MAX_VALUE makes getLockOnRequestor block without a timeout.
      lockInterval = PREnvironment.LOCK_RETRY_INTERVAL;
    }

    // Save the current thread context
    PRThread savedContextThread = preserveOldThreadContext();

    try
    {
      // Obtain the requestor information
      IPRRequestor borrowedRequestor = null;
      IPRRequestor theRequestor = null;
      // Borrowing is allowed here; the borrowed flag is kept so post-processing can return the
      // requestor instead of only unlocking it.
      RequestorInfo requestorInfo = obtainRequestor(aRequestor, aMayActivateRequestor,
              aMayRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread, true, tenant);

      if (requestorInfo != null)
      {
        theRequestor = requestorInfo.getRequestor();
        borrowedRequestor = requestorInfo.isBorrowed() ? theRequestor : null;
      }
      if (theRequestor == null)
      {
        // Reached when obtainRequestor left the requestor null, for example for a missing ID when
        // activation is not allowed but recreation is.
        throw new ObtainRequestorException("Requestor not found : " + aRequestor.toString());
      }

      int originalLockCount = 0;
      int readLocksHeldByCurrThread = 0;
      String requestorName = "";
      // The ID and the number of read locks this thread holds are read before locking. The
      // read-lock count is needed because they are released before the exclusive lock is taken and
      // reacquired during post-processing.
      try
      {
        requestorName = theRequestor.getId();
        readLocksHeldByCurrThread = theRequestor.getReadLocksHeldByCurrentThread();
      }
      catch (StaleRequestorError err)
      {
        // A StaleRequestorError here is logged to the lifecycle trace and turned into
        // RequestorLockException, so callers see a lock failure rather than the error.
        String warnMsg = "Invalid requestor found - requestor may have been passivated";
        oLifeCycle.warn(warnMsg);
        throw new RequestorLockException(warnMsg);
      }

      try
      {
        gotLock = getLockOnRequestor(gotLock, lockAttempts, lockInterval, threadDumpIfLockFails, theRequestor, readLocksHeldByCurrThread);
        // Recorded after acquisition, so it includes holds from outer calls on the same thread: a
        // nested call sees 2 where an outermost call sees 1.
        originalLockCount = theRequestor.lockGetHoldCount();
        // The processing thread is set only once the lock is held.
        setProcessingThreadOnRequestor(aBase1, aCreateLightWeightRequestorWithoutStandardThread, theRequestor);

        // Perform the target action...
        return performTargetActionWithLock(aBase1, aBase2, aInputs, aInfo, aRunnable, theRequestor);
      }
      catch (InterruptedException ie)
      {
        // An interrupt during the lock wait surfaces as RequestorLockException.
        throw new RequestorLockException(ie);
      }
      finally
      {
        // Runs whether the runnable returned or threw, releasing exactly the holds this call
        // added, returning a borrowed requestor and acting on stop or timeout flags.
        performPostProcessingAction(gotLock, lockInterval, borrowedRequestor, theRequestor, requestorName,
                originalLockCount, readLocksHeldByCurrThread);
      }
    }
    finally
    {
      resetToOldThreadContext(savedContextThread);
      // These thread-local counters are updated on every exit, including after exceptions.
      StackFrameFactoryImpl.getInstance().updateGlobalCountsForThread();
      PREngineProvider.getExec().getThreadLocalExecutionLinkFactory().updateGlobalCountsForThread();
      PREngineProvider.getExec().getThreadLocalExecutionChainFactory().updateGlobalCountsForThread();
    }
  }
  
  private void resetToOldThreadContext(PRThread savedContextThread)
  {

    // No saved context means the thread ends with an empty context.
    if (savedContextThread == null)
    {
      ThreadContainer.clear();
    }
    // Only restore the saved thread context if it is still valid.
    else if (((PRThreadImpl) savedContextThread).isValid())
    {
      // A saved thread is put back only while PRThreadImpl.isValid reports it usable; otherwise
      // the context is cleared.
      ThreadContainer.put(savedContextThread);
    }
    else
    {
      ThreadContainer.clear();
    }

  }
  
  private PRThread preserveOldThreadContext()
  {
    // Returns whatever context was present, possibly null, and leaves the thread with none.
    PRThread savedContextThread = ThreadContainer.get();
    ThreadContainer.clear();
    return savedContextThread;
  }

  protected void performPostProcessingAction(boolean gotLock, long lockInterval, 
          IPRRequestor borrowedRequestor, IPRRequestor theRequestor, String requestorName, 
          int originalLockCount, int readLocksHeldByCurrThread) {
    try
    {

      // Stop and timeout flags are acted on only when this call obtained the lock.
      if (gotLock)
      {

        if (theRequestor.isDestroyed())
        {
          // A requestor destroyed during the run is dropped, which also makes the finally block
          // skip unlocking and returning it.
          theRequestor = null;
        }
        // Flags are examined only while some lock hold remains; the runnable may already have
        // released them all.
        if (theRequestor != null && theRequestor.lockGetHoldCount() > 0)
        {
          // The requestor's last thread is looked up, and its page is checked for a thread-level
          // stop request.
          IPRThread theThread = (IPRThread) theRequestor.getThread(theRequestor.getLastThreadName(), false, false);
          boolean shouldAssociateRequestorBeDestroyed = false;
          boolean bStopPending;

          if (theThread != null)
          {
             // The flag counts as set only when the string equals "true", ignoring case; a missing
             // value reads as not set.
             bStopPending = "true".equalsIgnoreCase(
                      ((ClipboardPageAPI) theThread.getThreadPage()).getString(true, "pxStopPending", true));

              if (bStopPending)
              {
              // On a thread stop the associate requestor manager for the main requestor ID is
              // asked to drop the associate bound to this thread. A true answer makes the whole
              // requestor count as stop pending below. The thread is destroyed whether or not a
              // manager exists.
              Optional<AssociateRequestorManager> arManager = PRModulesProvider.get().getWeb().
                  getAssociateRequestorManagerContainer().getAssociateRequestorManager(
                    theThread.getRequestor().getMainRequestorId(), null, null, false, Collections.emptyMap());
            if (arManager.isPresent()) {
              shouldAssociateRequestorBeDestroyed = arManager.get().removeAssociateRequestor(theThread.getName());
            }
                theRequestor.destroyThread(theThread.getName());
                theThread = null;
              }
          }

          // Requestor-level flags come from the pxRequestor page, and the stop flag also picks up
          // the associate result from above.
          ClipboardPage requestorPage = theRequestor.getPage("pxRequestor");
          if (requestorPage != null)
          {
            boolean stopPending = "true".equalsIgnoreCase(
                    ((ClipboardPageAPI) requestorPage).getString(true, "pxStopPending", true)) || shouldAssociateRequestorBeDestroyed;
            boolean timeoutPending = "true".equalsIgnoreCase(
                    ((ClipboardPageAPI) requestorPage).getString(true, "pxTimeoutPending", true));

            if (stopPending || timeoutPending)
            {
              // Needs to handle requestor quiesce and timeout processing.
              if (timeoutPending)
              {
                // Timeout is checked before stop, so when both are set the requestor is queued for
                // passivation rather than returned. All holds are released, including those of
                // outer calls.
                PRNodeImpl.addRequestorToPassivationQueue(theRequestor);
                theRequestor.lockReleaseAll();
                theRequestor = null;        
              }
              else
              {
                // A stop removes the requestor from the queue, releases every hold and hands it to
                // returnRequestor, which returns it to its pool or destroys it.
                PRNodeImpl.getInstance().removeRequestorFromQueue(theRequestor, null);
                theRequestor.lockReleaseAll();
                returnRequestor(theRequestor);
                theRequestor = null;
              }
            }
          }
        }
      }

    }
    finally
    {
      // Check and see if we really have any remaining requestor left to unlock.
      // The target action may have destroyed the requestor, and as a result, had
      // unlocked the requestor also (by the container layer).
      if (theRequestor != null)
      {
        // A borrowed requestor that is still alive and not marked keep-after-borrow goes back
        // through returnRequestor instead of having its holds released here.
        if (borrowedRequestor != null && !borrowedRequestor.isDestroyed() && !borrowedRequestor.isKeepAfterBorrow())
        {
          returnRequestor(borrowedRequestor);
        }
        else if (gotLock)
        {
          // Release lock(s)
          if (originalLockCount == 1)
          {
            // Single hold: the read locks given up before locking are reacquired first, then every
            // exclusive hold is released. With two read locks held, readLockAttempt runs twice
            // before lockReleaseAll.
            acquireReqReadLock(lockInterval, theRequestor, readLocksHeldByCurrThread);
            theRequestor.lockReleaseAll();
            // Lifecycle debug output skips IDs starting with 'B'.
            if (PREnvironment.oLifeCycle.isDebugEnabled() && theRequestor.getId().charAt(0) != 'B')
              PREnvironment.oLifeCycle.debug(
                      StringUtils.concat(0, "doWithRequestorLocked(); Requestor: ",
                              mRequestorIdMasker.mask(theRequestor.getId()),
                              "; Lock released"));
          }
          // Must have nested doWithRequestorLocked invocations.
          else
          {
            // Check to see if we're already unlocked.
            int currentLockCount = theRequestor.lockGetHoldCount();
            // Fewer holds than recorded means a lock was released during the run, which is logged
            // with a stack trace instead of releasing more.
            if (currentLockCount < originalLockCount)
            {
              // IDs starting with "A" are logged only when warn is enabled; all others are logged
              // with warnForced.
              if (requestorName.startsWith("A"))
              {
                if (PREnvironment.oLog.isWarnEnabled())
                  PREnvironment.oLog.warn("Lock on requestor " + mRequestorIdMasker.mask(requestorName) +
                          " was (unexpectedly) released during processing, expected lock count of " +
                          originalLockCount + ", actual " + currentLockCount, new Throwable());
              }
              else
              {
                PREnvironment.oLog.warnForced("Lock on requestor " + mRequestorIdMasker.mask(requestorName) +
                        " was (unexpectedly) released during processing, expected lock count of " +
                        originalLockCount + ", actual " + currentLockCount, new Throwable());
              }
            }
            else
            {
              // Release the lock(s) we acquired and check our work.
              while (originalLockCount <= currentLockCount--)
              {
                acquireReqReadLock(lockInterval, theRequestor, readLocksHeldByCurrThread);
                theRequestor.lockRelease();
                if (PREnvironment.oLifeCycle.isDebugEnabled() && theRequestor.getId().charAt(0) != 'B')
                  PREnvironment.oLifeCycle.debug( StringUtils.concat(0, "doWithRequestorLocked(); Requestor: ", mRequestorIdMasker.mask(theRequestor.getId()), "; Lock released"));
              }

              // Check last lock
              currentLockCount = theRequestor.lockGetHoldCount();
              // After the loop the hold count must be one less than recorded: 3 recorded means 2
              // expected. Any other value is logged as an error with a stack trace.
              if (--originalLockCount != currentLockCount)
              {
                PREnvironment.oLog.error("Failed to reduce lock count on requestor " + requestorName +
                        " to original state, expected lock count of " + originalLockCount +
                        ", actual " + currentLockCount, new Throwable());
              }
            }
          }
        }
      }
    }
  }



  protected Object performTargetActionWithLock(Object aBase1,
                                             Object aBase2, Object[] aInputs, Map aInfo, Object aRunnable, IPRRequestor theRequestor)
  {
    Object result;

    // Do target action with the requestor locked (PRThread is intended to be
    // non-null if needed).
    final Thread curThread = Thread.currentThread();
    // The current context class loader is saved so it can be restored after the engine loader
    // PREnvironment.gUseCL has been in place during the run.
    final ClassLoader oldCtxCL = curThread.getContextClassLoader();
    PREngineProvider.getSession().setThreadContextClassLoader(curThread, PREnvironment.gUseCL);

    try
    {
      // Same dispatch as in doUnsafeAccessToUnlockedRequestor: an EngineRunnable first, then a
      // Method, and any other class is rejected.
      Class theRunnableClass = aRunnable.getClass();
      if (EngineRunnable.class.isAssignableFrom(theRunnableClass))
      {
        return ((EngineRunnable) aRunnable).run(theRequestor, aBase1, aBase2, aInputs, aInfo);
      }
      else if (Method.class.isAssignableFrom(aRunnable.getClass()))
      {
        Object[] args = ObjectArrayFactory.acquire(5);
        args[0] = theRequestor;
        args[1] = aBase1;
        args[2] = aBase2;
        args[3] = aInputs;
        args[4] = aInfo;
  
        // Invoke the target action 
        try
        {
          // aBase1 is the target object; the pooled argument array is released in finally even
          // when invoke fails.
          result = ((Method) aRunnable).invoke(aBase1, args);
        }
        catch (Exception e)
        {
          throw new PRRuntimeException("Method Invocation exception", e);
        }
        finally
        {
        ObjectArrayFactory.release(args);
        }
        
        return result;
      }
      else
      {
        throw new PRRuntimeException("Invalid class for method invocation: " + aRunnable.getClass().getName(), new Throwable());
      }
    }
    finally
    {
      // Restored on every exit, so the caller never keeps the engine class loader.
      PREngineProvider.getSession().setThreadContextClassLoader(curThread, oldCtxCL);
    }
  }

  private void setProcessingThreadOnRequestor(Object aBase1,
                                             boolean aCreateLightWeightRequestorWithoutStandardThread,
                                             IPRRequestor theRequestor) {
    String lastThread;
    PRThread thread;
    // aBase1 is compared by identity with the SKIP_SET_PROCESSING_THREAD sentinel; passing it
    // leaves the current processing thread as it is.
    boolean skipSetProcessingThread = ((aBase1 != null) && (aBase1 == SKIP_SET_PROCESSING_THREAD));

    if( !skipSetProcessingThread && !aCreateLightWeightRequestorWithoutStandardThread )
    {
      // The last thread used becomes the processing thread, falling back to STANDARD when none is
      // recorded.
      lastThread = theRequestor.getLastThreadName();
      if( lastThread == null )
      {
        lastThread = "STANDARD";
      }

      thread = theRequestor.getThread(lastThread, false, true);
      theRequestor.setProcessingThread(thread);

    }
  }

  public boolean getLockOnRequestor(boolean gotLock, int lockAttempts,
          long lockInterval, boolean threadDumpIfLockFails, IPRRequestor theRequestor, int readLocksHeldByCurrThread) throws
          InterruptedException {
    // Acquire a lock on the requestor
    String requestorName = getRequestorName(theRequestor);
    Thread origHolderLock = null;
    Thread finalHolderLock = null;
    // Copied so tracing can raise the limit once without changing lockAttempts.
    int maxAttempts = lockAttempts;
    int numTries = 0;
    boolean firstTraceNotice = false;
    while( !gotLock )
    {
      // Get the lock on the requestor
      if (lockInterval == Long.MAX_VALUE)
      {
        // Read locks held by this thread are released before the exclusive lock is requested;
        // acquireReqReadLock restores the same count during post-processing.
        if (readLocksHeldByCurrThread > 0)
        {
            theRequestor.readLockReleaseAll();
            theRequestor.lockAcquire();
        }
         else {
            theRequestor.lockAcquire();
        }
        gotLock = true;
      }
      // Wait for lock request timeout interval for the requestor lock.
      else
      {
          if ( readLocksHeldByCurrThread > 0) {
              theRequestor.readLockReleaseAll();
              gotLock = theRequestor.lockAttempt(lockInterval);
          }
          else {
              gotLock = theRequestor.lockAttempt(lockInterval);
          }
      }

      if( gotLock )
      {
        // While we are here, make sure the requestor is valid
        if (theRequestor.isDestroyed())
        {
          throw new RequestorLockException(StringUtils.concat(0, "Requestor ", requestorName, " has been destroyed, processing not possible"));
        }
        else if (theRequestor.getState() == IPRRequestor.RequestorState.PENDING_ACTIVATION)
        {
          PRNodeImpl.getInstance().activateRequestorFromPassivatePage(theRequestor, null);
          theRequestor.clearWasRestoredFromPassivatedData();
        }
      }
      // Bump extents
      else
      {
        // Bump number of attempts
        if( ++numTries == 1 )
        {
          // Grab lock holder on first attempt
          origHolderLock = theRequestor.getLockOwner();
        }

        // Are we out of tries?
        if (numTries >= maxAttempts)
        {
          // With a tracer session on this requestor the limit is raised once to twice
          // lockAttempts. For example 10 attempts become 20, and the continue skips the clean-up
          // call for that pass.
          if (PREngineProvider.getMon().getTracerSessionRack().isTracing(requestorName)
                  && !firstTraceNotice)
          {
            PREnvironment.oLog.debug("Tracer session active, give more time in case of breakpoint.");
            maxAttempts = lockAttempts * 2;
            firstTraceNotice = true;
            continue;
          }

          // Grab final lock holder to show who still had the lock
          finalHolderLock = theRequestor.getLockOwner();

          // Seconds are computed with integer division of the interval: 10 tries of 2000 ms give
          // 10 * 2 = 20 for both the time taken and the threshold.
          long totalTimeTaken = numTries * (lockInterval / 1000);
          long thresholdTime = maxAttempts * (lockInterval / 1000);

          // Test if we should do a thread dump
          if (threadDumpIfLockFails)
          {
            // Determine if we should really request a thread dump
            long curTime = System.currentTimeMillis();
            // With dumps enabled, an alert carrying the timings and both lock holders is logged on
            // every exhausted wait, whether or not a dump follows.
            RequestorLockAlertGenerator reqLockAlertGenerator = new RequestorLockAlertGenerator();
            reqLockAlertGenerator.logAlert(theRequestor, requestorName, totalTimeTaken,
                                           thresholdTime, origHolderLock, finalHolderLock);

            // Rate limit: with an interval of 60000 and the last dump at T, a failure at T+30000
            // only logs the skip, while one at T+60000 requests a dump and moves the timestamp.
            if( (gLastThreadDumpTimestamp + (long) getThreadDumpTimestampInterval()) <= curTime )
            {
              // Only the first thread will win this race. Others will skip
              // the dump.
              gLastThreadDumpTimestamp = curTime;

              // Request a thread dump
              EnvironmentDiagnostics.requestThreadDump();
            }
            else
            {
              if( PREnvironment.oLog.isInfoEnabled() )
              {
                PREnvironment.oLog.info("Skipping thread dump as one has already occurred within "
                        + "the configured interval: initialization/httplockthreaddumpinterval = "
                        + getThreadDumpTimestampInterval());
              }
            }
          }

          // Generate exception message
          String originalLockHolderName = UNKNOWN;
          String finalLockHolderName = UNKNOWN;

          if (origHolderLock != null)
          {
            originalLockHolderName = origHolderLock.getName();
          }

          if (finalHolderLock != null)
          {
            finalLockHolderName = finalHolderLock.getName();
          }

          // This call always throws, so an exhausted wait never leaves the loop normally.
          throwRequestorLockException(originalLockHolderName, finalLockHolderName, requestorName, String.valueOf(totalTimeTaken));
        }
      }

      // Do thread local string map resource clean up before retry
      PREngineProvider.getExec().getThreadLocalStringMapFactory().updateGlobalCountsForThread();
    }
    return gotLock;
  }

  private void throwRequestorLockException(String originalLockHolderName, String finalLockHolderName, String requestorName, String totalTimeTaken)
  {
    String thisThreadName = Thread.currentThread().getName();
    // The time is reported in whole seconds and the requestor ID is masked.
    String errorMsg = StringUtils.concat(0, "Unable to synchronize on requestor ", mRequestorIdMasker.mask(requestorName), " within ", totalTimeTaken, " seconds: ");
    errorMsg = StringUtils.concat(0, errorMsg, "(thisThread = ", thisThreadName, ") (originally locked by = ", originalLockHolderName, ") (finally locked by = ", finalLockHolderName, ")");
    throw new RequestorLockException(errorMsg);
  }

  private String getRequestorName(IPRRequestor aTheRequestor)
  {
    // Get the requestor ID
    String requestorName = "";
    try
    {
      // StaleRequestorError becomes RequestorLockException, which carries no ID because the ID
      // could not be read.
      requestorName = aTheRequestor.getId();
    }
    catch (StaleRequestorError err)
    {
      throw new RequestorLockException("Requestor no longer valid, processing not possible");
    }
    return requestorName;
  }

  protected RequestorInfo obtainRequestor(Object aRequestor, boolean aMayActivateRequestor,
          boolean aMayRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread, boolean aMayBorrowRequestor) throws StaleRequestorError
  {
      return obtainRequestor(aRequestor,aMayActivateRequestor,
          aMayRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread, aMayBorrowRequestor, null);
  }
  
  protected RequestorInfo obtainRequestor(Object aRequestor, boolean aMayActivateRequestor,
          boolean aMayRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread, boolean aMayBorrowRequestor, TenantIdentifier tenant) throws StaleRequestorError
  {
    // Returns a RequestorInfo even when the requestor is null; the borrowed flag is set only on
    // the three borrowing paths.
    IPRRequestor theRequestor = null;
    IPRRequestor borrowedRequestor = null;
    boolean isBorrowed = false;

    if (aRequestor instanceof IPRRequestor)
    {
      theRequestor = (IPRRequestor) aRequestor;
    }
    else if (aRequestor instanceof RequestDescriptor)
    {
      // A descriptor is always borrowed, whatever aMayBorrowRequestor says.
      borrowedRequestor = (IPRRequestor) borrowRequestor((RequestDescriptor) aRequestor, aCreateLightWeightRequestorWithoutStandardThread);
      theRequestor = borrowedRequestor;
      isBorrowed = true;
    }
    else if (aRequestor instanceof String)
    {
      String requestorCharacteristics = (String) aRequestor;
      RequestDescriptor requestorDescriptor = null;
      
      // Only strings shaped like a request type become descriptors, and the tenant is attached to
      // them here.
      if (canConstructRequestDescriptor(requestorCharacteristics))
      {
        requestorDescriptor = RequestDescriptor.toRequestDescriptor(requestorCharacteristics, tenant);
      }

      // A descriptor string is borrowed only when borrowing is allowed; otherwise it is looked up
      // as if it were a requestor ID.
      if( requestorDescriptor != null && aMayBorrowRequestor)
      {
        borrowedRequestor = (IPRRequestor) borrowRequestor(requestorDescriptor, aCreateLightWeightRequestorWithoutStandardThread);
        theRequestor = borrowedRequestor;
        isBorrowed = true;
      }
      else
      {
        theRequestor = (IPRRequestor) PRNodeImpl.retrieveRequestor(requestorCharacteristics, false);
        if (theRequestor == null && aMayActivateRequestor && aMayRecreateRequestor)
        {
          String typeName = getTypeNameFromReqId(requestorCharacteristics);

          // rehydrate
          theRequestor = (IPRRequestor) PREnvironment.gNode.recreateRequestor(new RequestDescriptor(PRRequestor.RequestorType.toEnum(typeName),null,tenant),
            requestorCharacteristics, true, null, true, null);

          if (theRequestor != null && theRequestor.getWasRestoredFromPassivatedData())
          {
            PRNodeImpl.getInstance().activateRequestorFromPassivatePage(theRequestor, null);
            theRequestor.clearWasRestoredFromPassivatedData();

          }
        }
        else if (theRequestor == null && aMayActivateRequestor && !aMayRecreateRequestor)
        {
          // With activation only, recreation is requested by type name with false in place of the
          // true used above.
          String typeName = getTypeNameFromReqId(requestorCharacteristics);
          theRequestor = (IPRRequestor) PREnvironment.gNode.recreateRequestor(typeName, requestorCharacteristics, false, 
            null, true, null);

          if (theRequestor != null && theRequestor.getWasRestoredFromPassivatedData())
          {
            PRNodeImpl.getInstance().activateRequestorFromPassivatePage(theRequestor, null);
            theRequestor.clearWasRestoredFromPassivatedData();
          }
        }
        else if (theRequestor == null && !aMayActivateRequestor && !aMayRecreateRequestor)
        {
          // With neither permission a missing requestor raises StaleRequestorError. Activation
          // denied with recreation allowed leaves it null without an error.
          throw new StaleRequestorError("Requestor does not exist, it may have been terminated: " + aRequestor);
        }
      }
    }
    else if (aRequestor == null && aMayBorrowRequestor)
    {
      // No requestor given, but borrowing allowed: a BATCH requestor is borrowed, with no tenant
      // or lightweight option.
      borrowedRequestor = (IPRRequestor) borrowRequestor("BATCH");
      theRequestor = borrowedRequestor;
       isBorrowed = true;
    }
    else
    {
      // A null with borrowing disallowed, or any unsupported type, is rejected with its class
      // name, or "null".
      throw new InvalidParameterException("Invalid datatype for Requestor parameter: "
          + (aRequestor == null ? "null" : aRequestor.getClass().getName()));
    }
    
    return new RequestorInfo(theRequestor, isBorrowed);
  }
  
  private boolean canConstructRequestDescriptor(String aRequestorCharacteristics)
  {
    // True when the string is exactly a RequestorType name, or starts with a type's display value
    // followed by ";". A plain requestor ID matches neither and gives false. The string must not
    // be null.
    for (PRRequestor.RequestorType type : PRRequestor.RequestorType.values())
    {
      if (type.toString().equals(aRequestorCharacteristics) ||
          aRequestorCharacteristics.startsWith(type.getDisplayValue() + ";"))
      {
        return true;
      }
    }

    return false;
  }
  
  /**
   * Finds, activates, recreates or borrows a requestor as permitted by the flags.
   */
  @Override
  public IPRRequestor findRequestor(Object aRequestor, boolean aMayActivateRequestor, 
      boolean aMayRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread,
      boolean aMayBorrowRequestor) throws StaleRequestorError
  {
    // The tenant is null and the borrowed flag is dropped, so the caller cannot tell whether the
    // returned requestor was borrowed.
    RequestorInfo requestorInfo = obtainRequestor(aRequestor, aMayActivateRequestor, aMayRecreateRequestor,
       aCreateLightWeightRequestorWithoutStandardThread, aMayBorrowRequestor, null);             
    IPRRequestor theRequestor = null;

    if (requestorInfo != null)
    {
      theRequestor = requestorInfo.getRequestor();
    }
    return theRequestor;
  }

  /**
   * Pairs the obtained requestor with whether it was borrowed, which tells post-processing to
   * return it rather than only unlock it.
   */
  protected class RequestorInfo
  {
    IPRRequestor theRequestor;
    boolean isBorrowed;

    /**
     * Returns requestor.
     * @return requestor
     */
    public IPRRequestor getRequestor()
    {
      return theRequestor;
    }

    /**
     * Checks if requestor is borrowed.
     * @return true if borrowed
     */
    public boolean isBorrowed()
    {
      return isBorrowed;
    }

    RequestorInfo(IPRRequestor aRequestor, boolean aIsBorrowed)
    {
      theRequestor = aRequestor;
      isBorrowed = aIsBorrowed;
    }
  }

  private void acquireReqReadLock(long lockInterval, IPRRequestor theRequestor,
                                  int readLocksHeldByCurrThread) {
    // Reacquires as many read locks as the thread held before locking, each attempt waiting up to
    // lockInterval. Results are not checked, and an interrupt becomes RequestorLockException.
    if (readLocksHeldByCurrThread > 0)
    {
      try
      {
        for (int i = 0; i < readLocksHeldByCurrThread; i++)
            theRequestor.readLockAttempt(lockInterval);
      }
      catch (InterruptedException ie)
      {
        throw new RequestorLockException(ie);
      }
    }
  }
  @Override
  public final Object doUnsafeAccessToUnlockedRequestor(Object aRequestor, 
                                                  Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, 
                                                  EngineRunnable aRunnable)
  {
    // Allows both activation and recreation for a missing requestor.
    return doUnsafeAccessToUnlockedRequestor(aRequestor, 
                aBase1, aBase2, aInputs, aInfo, (Object)aRunnable, true);

  }

  @Override
  public void acquireLockOnThread(Object aRequestor, IPRThread prThread ,
                                  long minInterval, long maxInterval, boolean threadDumpIfLockFails)
  {
    boolean gotLock = false;
    IPRRequestor theRequestor = (IPRRequestor)aRequestor;
    // The ID is read before the loop, so a stale requestor fails here with whatever getId throws.
    String requestorName = theRequestor.getId();
    try
    {
      Thread origHolderLock = null;
      Thread finalHolderLock = null;
      int numTries = 0;
      // Intervals double after each failure. With 160 and 160000, attempts wait 160, 320, and so
      // on up to 81920 ms; after the tenth failure the interval reaches 163840 and the wait ends
      // after about 163.7 seconds in total.
      long newLockInterval = minInterval;
      boolean firstTraceNotice = false;
      String prThreadName = prThread.getName();
      while(!gotLock)
      {
        // Logged before every attempt, including the first, with the interval about to be used.
        oLog.info("Waited for " + newLockInterval/1000 + " seconds at " + new Date(System.currentTimeMillis()));

        // Long.MAX_VALUE blocks on the thread lock without a timeout.
        if (newLockInterval == Long.MAX_VALUE)
        {
          prThread.lockAcquire();
          gotLock = true;
        }
        else
        {
          gotLock = prThread.lockAttempt(newLockInterval);
        }

        if( gotLock )
        {
          // While we are here, make sure the requestor is valid
          if (prThread.isDestroyed())
          {
            throw new PRThreadLockException(StringUtils.concat(0, "PRThread ",prThreadName, " has been destroyed, processing not possible"));
          }
          else
          {
            if (theRequestor.isDestroyed())
            {
              throw new PRThreadLockException(StringUtils.concat(0, "Requestor ", requestorName, " has been destroyed, processing not possible"));
            }
            else if (theRequestor.getState() == IPRRequestor.RequestorState.PENDING_ACTIVATION)
            {
              // Activate requestor
              PRNodeImpl.getInstance().activateRequestorFromPassivatePage(theRequestor, null);
              theRequestor.clearWasRestoredFromPassivatedData();
            }
          }
        }
        else
        {
          // Bump number of attempts
          numTries++;

          //Increase the lock attempt interval geometrically to a max of maxInterval.
          newLockInterval *= 2;

          //Check if this is the first attempt.
          if( numTries == 1 )
          {
            // Grab lock holder on first attempt
            origHolderLock = prThread.getLockOwner();
          }

          // Are we past the maxInterval time?
          if (newLockInterval >= maxInterval)
          {
            // Tracing allows one more attempt with the already doubled interval; a later failure
            // then throws.
            if (PREngineProvider.getMon().getTracerSessionRack().isTracing(requestorName)
                  && !firstTraceNotice)
          {
            PREnvironment.oLog.debug("Tracer session active, give more time in case of breakpoint.");
            //We don't extend the number of attempts here, we just continue waiting.
            firstTraceNotice = true;
            continue;
          }

            // Grab final lock holder to show who still had the lock
            finalHolderLock = prThread.getLockOwner();

            String thisThreadName =  Thread.currentThread().getName();
            String origNameLock = UNKNOWN;
            String finalNameLock = UNKNOWN;

            if (origHolderLock != null)
            {
              origNameLock = origHolderLock.getName();
            }

            if (finalHolderLock != null)
            {
              finalNameLock = finalHolderLock.getName();
            }

            // The reported seconds come from the doubled interval, for example 163840 gives 163,
            // not from the total time waited.
            String msg1 = StringUtils.concat(0, "Unable to synchronize on thread ",prThread.getName() ," within " , String.valueOf(newLockInterval/1000) , " seconds: ");
            String msg = StringUtils.concat(0, msg1,"(thisThread = ",thisThreadName,") (originally locked by = ",origNameLock,") (finally locked by = ", finalNameLock, ")");

            // Test if we should do a thread dump
            if (threadDumpIfLockFails)
            {
              // Determine if we should really request a thread dump
              long curTime = System.currentTimeMillis();
              // Same rate-limited dump as in getLockOnRequestor, sharing the same timestamp field.
              if( (gLastThreadDumpTimestamp + (long) getThreadDumpTimestampInterval()) <= curTime )
              {
                // Only the first thread will win this race.  Others will skip
                // the dump.
                gLastThreadDumpTimestamp = curTime;

                // Request a thread dump
                EnvironmentDiagnostics.requestThreadDump();
              }
              else
              {
                if( PREnvironment.oLog.isInfoEnabled() )
                {
                  PREnvironment.oLog.info("Skipping thread dump as one has already occurred within " +
                     "the configured interval: initialization/httplockthreaddumpinterval = " + getThreadDumpTimestampInterval() );
                }
              }
            }

            throw new PRThreadLockException(msg);
          }
        }
      }
    }
    catch(InterruptedException ie)
    {
      // An interrupt during the wait surfaces as PRThreadLockException.
      throw new PRThreadLockException(ie);
    }
  }

  @Override
  public final void setThreadDumpTimestampInterval(int aThreadDumpTimestampInterval)
  {
    // Milliseconds, shared by the dump checks of both lock loops.
    gThreadDumpTimestampInterval = aThreadDumpTimestampInterval;
  }

  public final int getThreadDumpTimestampInterval()
  {
    return gThreadDumpTimestampInterval;
  }

  @Override
  public final String getRuleMessage(String aMsgDescr, Database aDB)
  {
    // The Database must be an EngineDatabase; the message is resolved by the message evaluator of
    // its thread, with no dependency information.
    return ((EngineDatabase) aDB).getThread().getMessageEvaluator().getRuleMessage(aMsgDescr,
                                                                               (RuleDependencyInformation) null);
  }

  @Override
  public final String getRuleMessage(String aMsgDescr, Database aDB, String messageClass)
  {
    return ((EngineDatabase) aDB).getThread().getMessageEvaluator().getRuleMessage(aMsgDescr,
            (RuleDependencyInformation) null, messageClass);
  }

  /**
   * @return the Queue Manager enabled/disabled status.
   */
  @Override
  public final boolean getQueueManagerEnabled()
  {
    return QueueManagerImpl.gEnabled;
  }
  
  @Override
  public final IHandleInput ctorHandleInput(IPRThread aThread)
  {
    // Same as the two-argument form with aAlternateEntry false.
    return new HandleInput(aThread, false);
  }
  @Override
  public final IHandleInput ctorHandleInput(IPRThread aThread, boolean aAlternateEntry)
  {
    return new HandleInput(aThread, aAlternateEntry);
  }  
  
  /**
   * @return The executable object
   */
  @Override
  public final IExecutable getInitialExecutable(IPRThread aThread)
  {
    return Executable.getInitial(aThread);
  }
  
  /**
   * Retrieves the current executable that corresponds to a thread.
   * @return The executable object
   */
  @Override
  public final IExecutable getExecutableInstance(IPRThread aThread)
  {
    return Executable.getInstance(aThread);
  }
  
  /**
   * Returns a new service package.
   * @param packagePage -may be null if not already available
   * @return new service package
   */
  @Override
  public ServicePackage ctorServicePackage(ClipboardPage packagePage)
  {
    return new ServicePackageImpl(packagePage);
  }
  
  
  @Override
  public final StreamBuilderTools ctorStreamBuilderTools(IExecutable aCaller)
  {
    return new StreamBuilderTools(aCaller);
  }
  
  
  /**
   * @return The executable object
   */
  @Override
  public final IExecutable ctorExecutable(IExecutable aCaller)
  {
    return new Executable(aCaller);
  }
  
  
  @Override
  public final IAuthorizationContextManager static_AuthorizationContextManager()
  {
    return AuthorizationContextManagerImpl.getInstance();
  }
  
  /**
   * Returns a IRequestorPoolManager object.
   */
  @Override
  public final IRequestorPoolManager static_RequestorPoolManager()
  {
    return RequestorPoolManager.getInstance();
  }
  
  
  /**
   * Returns the {@code Method} reflection object for the specified class and method names.
   *
   * @param aClass
   * @param aName
   */
  @Override
  public final Method getRunnableMethod(Class aClass, String aName)
  {
    Method method = null;
    try
    {
      // Only public methods whose parameter types equal PREnvironment.gStdArgs are found.
      method = aClass.getMethod(aName, PREnvironment.gStdArgs);
    }
    catch (Exception ex)
    {
      // Failures are logged and null is returned, so callers must check the result before using it
      // as a runnable.
      PREnvironment.oLog.error("Unable to get EngineRunnable method for " + aClass.getName() + "."
                              + aName, ex);
    }
    return method;
  }




  /**
   * Return reference to the line-separator string as set in this environment. This value is the
   * value returned by System.getProperty("line.separator") during initialization.
   *
   * @return string containing line separator on this system
   */
  @Override
  public final String getSLineSeparator()
  {
    return sLineSeparator;
  }


  /**
   * Return the file and directory separator string used in the current environment. This is always
   * the String "/".
   *
   * @return the file separator string used by the current environment
   */
  @Override
  public final String getSFileSeparator()
  {
    return sFileSeparator;
  }


  /**
   * Return the path separator string used in the current environment. This is always the String
   * ';'. The value is stored as a String instead of a char.
   *
   * @return the path separator string used by the current environment
   */
  @Override
  public final String getSPathSeparator()
  {
    return sPathSeparator;
  }


  /**
   * Determine if the operating system in use is Unix-like, i.e. the system path separator is not ';'.
   *
   * @return true for a Unix-like operating system
   */
  @Override
  public final boolean isUnixOsFlag()
  {
    return gUnixOsFlag;
  }


  /**
   * Return datetime utils
   * @return datetime utils
   */
  @Override
  public final DateTimeUtils getODateTimeUtils()
  {
    return oDateTimeUtils;
  }
  
  
  public void _setThreadContextClassLoader_privact(Thread aTarget, ClassLoader aNewClassLoader)
  {
    // Applies the change directly; setThreadContextClassLoader calls this when no security manager
    // is installed.
    aTarget.setContextClassLoader(aNewClassLoader);
  }
  
  
    /**
     * Change the context class loader for a thread.
     *
     * @param aTarget the target thread.
     */
    @Override
    public final void setThreadContextClassLoader(Thread aTarget, ClassLoader aNewClassLoader)
    {
        // With a security manager installed the change is made inside a privileged action.
        if( System.getSecurityManager() == null )
        {
            _setThreadContextClassLoader_privact(aTarget, aNewClassLoader);
        }
        else
        {
            // The target, loader and this provider are handed to PRSessionProviderImplClosure,
            // which runs under AccessController.doPrivileged.
            AccessController.doPrivileged(new PRSessionProviderImplClosure(this, aTarget, aNewClassLoader));
        }
    }

  @Override
  public final void setEnvironmentInitialized(boolean gEnvironmentInitialized)
  {
    this.gEnvironmentInitialized = gEnvironmentInitialized;
  }


  @Override
  public final boolean isEnvironmentInitialized()
  {
    return gEnvironmentInitialized;
  }
  
  
  @Override
  public final void setAllowInitialization(boolean allowInitialization)
  {
    mAllowInitialization = allowInitialization;
  }


  @Override
  public final boolean isAllowInitialization()
  {
    return mAllowInitialization;
  }
  
  
    /**
    * Returns an instance of IBackgroundProcessingStatus 
    */
    @Override
    public final IBackgroundProcessingStatus getBackgroundProcessingStatus() 
    {
        return BackgroundProcessingStatus.getInstance();
    }
  /**
   * Provide a reference to the WebAllowedActivities singleton.
   *
   * @return WebAllowedActivities singleton
   */
    @Override
    public final IWebAllowedActivities static_WebAllowedActivities()
    {
        return WebAllowedActivities.getInstance();
    }
    
    /** 
     * Provide a new InputPropertiesImpl to facilitate manipulation of HTTP request properties.
     *  @return new InputPropertiesImpl instance
     */
    @Override
    public final InputProperties ctorInputProperties()
    {
      return new InputPropertiesImpl();
    }
    
    
    @Override
    public final StackFrameFactory getStackFrameFactory()
    {
      return StackFrameFactoryImpl.getInstance();
    }

  
  /**
   * @return The Etier environment
   */
  @Override
  public final EtierEnvironment getEtierEnvironment()
  {
    return EtierEnvironmentImpl.getInstance();
  }  


  /** 
   * Utility method to format the provided string into the provided target.
   *  @return the result of StreamBuilderTools.formatInto
   */
  @Override
  public final String StreamBuilderTools_formatInto(StringBuilder aTarget, String aSource, byte aFormat)
  {
    return StreamBuilderTools.formatInto(aTarget, aSource, aFormat);
  }  
  

  /**
   * Return true if client-side traceback rendering is enabled.
   * @return true if client-side traceback rendering is enabled
   */
  @Override
  public final boolean isClientTracebackRenderingEnabled()
  {
    return Executable.isClientTracebackRenderingEnabled();
  }


  @Override
  public final PRThread getThreadAndInitialize(InitializationParameters aStartupParams)
  {
    return PREnvironment.getThreadAndInitialize(aStartupParams);
  }
  
  
  @Override
  public final IPassivationDaemon getPassivationDaemon()
  {
    return PassivationDaemon.getInstance();
  }
  
  @Override
  public final String getThisNode()
  {
    String tname = null;

    try
    {
      // Any UnknownHostException is logged and gives null, as does a null address.
      InetAddress addr = InetAddress.getLocalHost(); 

      if (addr == null)
      {
        tname = null;
      }
      else
      {
        tname = addr.getHostName();
      }
    }
    catch (UnknownHostException e)
    {
      oLog.warn("Couldn't resolve the server host name.", e);
      tname = null;
    }

    return tname;
  }
  
  @Override
  public IAccessEvaluator getAccessEvaluator()
  {
    return AccessEvaluator.getInstance();
  }


  /**
   * Returns the ICEPCachedInfo instance.
   * @return - ICEPCachedInfo instance
   */
  @Override
  public ICEPCachedInfo getCEPCacheInfo()
  {
    return CEPCachedInfoImpl.getInstance();
  }

  /**
   * Logic to decide whether to write to Ruleset index or not. 
   */
  @Override
  public boolean isRuleSetIndexActive()
  {
      return RulesetIndexWriter.isRuleSetIndexActive();
  }

  @Override
  public void populateRuleSetIndexTableAndCache(RulesetList aRuleSetList){
     // The name, version and list map is filled from the full list, personal ruleset included.
     RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(aRuleSetList, true);
     RulesetList rslRef = aRuleSetList;
     // Remove the personal ruleset before writing the list hash to the database
     if(aRuleSetList.hasPersonal()){
         RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
         rslRef = aRuleSetList.copy();
         rslRef = builder.delete(rslRef, rslRef.getPersonalRuleset());
    }
    // The hash is written from the list without the personal ruleset whenever one was present.
    RulesetIndexWriter.writeRuleSetListHashToDB(rslRef);
  }
  
  /**
   * Checks if an input Hash value exists in the database table
   * @param aRulesetListHash hash to check if exists in db
   * @return true if hash value is present in db, else false
   */
  @Override
  public boolean isRulesetListInDatabase(String aRulesetListHash){
      return RulesetIndexWriter.isRulesetListInDatabase(aRulesetListHash);
  }
  

  /**
   * Tracks changes that may cause AJAX drift.
   */
  @Override
  public boolean maybeTrackChangeForAjaxDrift(ClipboardObject aObject)
  {
     return StreamChangeTracker.maybeTrackChangeForAjaxDrift(aObject);
  }

  /**
   * Tracks a property change for AJAX drift.
   */
  @Override
  public void trackChangeForAjaxDrift(ClipboardProperty aProperty,
      String aPropName, String aOldValue, String aNewValue,
      ClipboardPage aParentPage, ClipboardProperty aParentProperty,
      List<ReferenceAndContext> aAllRefsBeforeDeletion, boolean isAddRemove)
  {
      StreamChangeTracker.trackChangeForAjaxDrift(aProperty, aPropName, aOldValue, aNewValue,
    	      aParentPage, aParentProperty, aAllRefsBeforeDeletion, isAddRemove);
  }

  @Override
  public final Object doUnsafeAccessToUnlockedRequestor(Object aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, EngineRunnable aRunnable, boolean aMayActivateOrRecreateRequestor)
  {
    return doUnsafeAccessToUnlockedRequestor(aRequestor, aBase1, aBase2, aInputs, aInfo, (Object) aRunnable, aMayActivateOrRecreateRequestor);
  }

  @Override
    public final Object doUnsafeAccessToUnlockedRequestor(Object aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, 
                                                  EngineRunnable aRunnable, boolean aMayActivate, boolean aMayRecreateRequestor)
    {
        return doUnsafeAccessToUnlockedRequestor(aRequestor, aBase1, aBase2, aInputs, aInfo, (Object) aRunnable, aMayActivate, aMayRecreateRequestor);
    }

  @Override
  @Deprecated
    public final Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, EngineRunnable aRunnable, boolean aMayActivateOrRecreateRequestor)
  {
    return doWithRequestorLocked(aRequestor, aAttempts, aInterval,  aBase1, aBase2, aInputs, aInfo, aRunnable, aMayActivateOrRecreateRequestor,
        aMayActivateOrRecreateRequestor,false, null);
  }  
  
  @Override
  public IPegaMultiTenantUtils getMultiTenantUtils()
  {
	return MultiTenantUtilsImpl.getInstance();
  }
  
  @Override
  public ITenantInformationCache getTenantInformationCache()
  {
	  return TenantInformationCacheImpl.getInstance();
  }
  
  @Override
  public IPegaHighAvailabilityUtils getHighAvailabilityUtils()
  {
	  // Built from system settings on the first call, then reused.
	  if (highavailabilityUtils == null) {
		  highavailabilityUtils = new HighAvailabilityUtilsImpl(PREngineProvider.getExec().getSystemSettings());
	  }
	  return highavailabilityUtils;
  }
  
  @Override
  public IQuiesceManager getQuiesceManager()
  {
	  return PRNodeImpl.getQuiesceManager();
  }
  
  /*
   * Locks the requestor, or for a multi-threaded requestor the named thread, and runs aRunnable.
   * @param aThreadName: Thread Name which needs to be locked, if set to null defaults to the STANDARD thread.
   */
  @Override
  public final Object doWithRequestorOrThreadLocked(Object aRequestor, int aAttempts, long aInterval,
                                             Object aBase1, Object aBase2, Object[] aInputs, Map aInfo,
                                             Object aRunnable, boolean aMayActivateRequestor,
                                             boolean aMayRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread,
                                             String aThreadName)
  {
	  return doWithRequestorOrThreadLocked(aRequestor, aAttempts, aInterval,
              aBase1, aBase2, aInputs, aInfo,
              aRunnable, aMayActivateRequestor,
              aMayRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread,
              aThreadName, null);
  }
  
  
  /*
   * Locks the requestor, or for a multi-threaded requestor the named thread, and runs aRunnable.
   * @param aRequestor: Requestor that needs to be borrowed/locked.
   * @param aAttempts: Number of lock attempts; 0 uses PREnvironment.MAX_LOCK_ATTEMPTS, a negative value retries indefinitely.
   * @param aInterval: Time of each lock attempt; a negative value uses PREnvironment.LOCK_RETRY_INTERVAL.
   * @param aThreadName: Thread Name which needs to be locked, if set to null defaults to the STANDARD thread.
   * @param tenant: Tenant on which the requestor has to be obtained.
   */
  @Override
  public final Object doWithRequestorOrThreadLocked(Object aRequestor, int aAttempts, long aInterval,
                                             Object aBase1, Object aBase2, Object[] aInputs, Map aInfo,
                                             Object aRunnable, boolean aMayActivateRequestor,
                                             boolean aMayRecreateRequestor, boolean aCreateLightWeightRequestorWithoutStandardThread,
                                             String aThreadName, TenantIdentifier tenant)
  {
    // Guardrail that makes sure the requestor and any dependent threads are locked before issuing
    // the 'run' command.
    boolean gotLock = false;

    // Lock extent
    boolean threadDumpIfLockFails = true;
    int lockAttempts = aAttempts;
    long lockInterval = aInterval;

    //If the number of lock attempts is set to 1 and the interval is set to N, this translates to a maximum wait of N milliseconds.
    if( lockAttempts == 1 )
    {
      // As in doWithRequestorLocked, only an explicit 1 turns dumps off, and the attempt and
      // interval defaults are applied the same way.
      threadDumpIfLockFails = false;
    }

    if (lockAttempts <= -1)
    {
      lockAttempts = Integer.MAX_VALUE; // Some large number; effectively forever
    }
    else if (lockAttempts == 0)
    {
      lockAttempts = PREnvironment.MAX_LOCK_ATTEMPTS;
    }

    if (lockInterval <= -1)
    {
      lockInterval = PREnvironment.LOCK_RETRY_INTERVAL;
    }

    // Save the current thread context
    PRThread savedContextThread = preserveOldThreadContext();
    // Set only on the multi-threaded path; the finally block uses it to merge thread-local changes
    // and release the thread lock.
    IPRThread curProcThread = null;

    // Try...
    try
    {
      // Obtain the requestor information
      IPRRequestor borrowedRequestor = null;
      IPRRequestor theRequestor = null;
      RequestorInfo requestorInfo = obtainRequestor(aRequestor, aMayActivateRequestor,
              aMayRecreateRequestor, aCreateLightWeightRequestorWithoutStandardThread, true, tenant);

      if (requestorInfo != null)
      {
        theRequestor = requestorInfo.getRequestor();
        borrowedRequestor = requestorInfo.isBorrowed() ? theRequestor : null;
      }
      if (theRequestor == null)
      {
        throw new ObtainRequestorException("doWithRequestorOrThreadLocked could not obtain requestor instance from " + aRequestor.toString());
      }
      String requestorName = theRequestor.getId();

      // Lock acquisition and processing
      Object result = null;
      int originalLockCount = 0;
      // Read before locking, as in doWithRequestorLocked, so the single-threaded path can release
      // and later restore these read locks.
      int readLocksHeldByCurrThread = theRequestor.getReadLocksHeldByCurrentThread();
      try
      {

        // Establish a lock
        try
        {
          if (theRequestor.isMultiThreadRequestor())
          {
            // A null thread name falls back to STANDARD, and the thread is looked up with both
            // flags true.
            String threadName = aThreadName == null ? "STANDARD" : aThreadName;
            IPRThread prThread = (IPRThread) theRequestor.getThread(threadName, true, true);
            // Fixed 160 ms start and 160000 ms limit are used; aAttempts and aInterval apply only
            // to the single-threaded path. gotLock stays false, so post-processing releases no
            // requestor lock and checks no flags, but still returns a borrowed requestor.
            acquireLockOnThread(theRequestor, prThread, 160L, 160000L, true);
            curProcThread = prThread;

            if (MultiThreadHelper.mtLog.isInfoEnabled())
            {
              MultiThreadHelper.mtLog.info("Acquired lock on PRThread, " + threadName + " in StaticContentResolver method");
            }

            theRequestor.setProcessingThread(curProcThread);
            // The runnable works on a thread-local copy of the requestor data, which the finally
            // block merges back.
            MultiThreadHelper.getInstance().makeThreadLocalCopyofRequestorData(curProcThread);
          }
          else
          {
            // Single-threaded requestors are locked exactly as in doWithRequestorLocked.
            gotLock = getLockOnRequestor(gotLock, lockAttempts, lockInterval, threadDumpIfLockFails, theRequestor, readLocksHeldByCurrThread);
            originalLockCount = theRequestor.lockGetHoldCount();
            setProcessingThreadOnRequestor(aBase1, aCreateLightWeightRequestorWithoutStandardThread, theRequestor);
          }

          // Perform the target action...
          result = performTargetActionWithLock(aBase1, aBase2, aInputs, aInfo, aRunnable, theRequestor);
        }
        catch (InterruptedException ie)
        {
          // The interrupt may have broken us out of the lock attempt
          throw new RequestorLockException(ie);
        }
        // Finalization...
      } // try
      finally
      {
        // Merging and the thread-lock release are skipped when the requestor was destroyed or no
        // thread was locked. The release sits in its own finally so it happens even if the merge
        // throws.
        if (!theRequestor.isDestroyed() && theRequestor.isMultiThreadRequestor() && curProcThread != null)
        {
          try
          {
            MultiThreadHelper.getInstance().mergeThreadLocalChangesToRequestor(curProcThread);
          }
          finally
          {
            curProcThread.lockRelease();

            if (MultiThreadHelper.mtLog.isInfoEnabled())
            {
              MultiThreadHelper.mtLog.info("Released lock on PRThread, " + curProcThread.getName() + " in StaticContentResolver method");
            }
          }
        }
        // Requestor post-processing runs after the thread lock has been released.
        performPostProcessingAction(gotLock, lockInterval, borrowedRequestor, theRequestor, requestorName,
                originalLockCount, readLocksHeldByCurrThread);
      }
      
      
      return result;
    }
    finally
    {
      resetToOldThreadContext(savedContextThread);
      StackFrameFactoryImpl.getInstance().updateGlobalCountsForThread();
      PREngineProvider.getExec().getThreadLocalExecutionLinkFactory().updateGlobalCountsForThread();
      PREngineProvider.getExec().getThreadLocalExecutionChainFactory().updateGlobalCountsForThread();
    }
  }
  
  /*
   * Restarts the defrag system locks daemon on the node of the given thread's requestor.
   */
  @Override
  public void reInitializeDefragDaemon(PRThread thread){
    // The daemon is shut down before being initialized again on the node of the given thread's
    // requestor.
    DefragSysLocksDaemon.getInstance().shutdown();
    DefragSysLocksDaemon.getInstance().initialize((IPRNode)thread.getRequestor().getNode());
  }
  
  @Override
  public String obfuscateSegment(String aData, byte[] aKey)
  {
    return URLObfuscation.obfuscateSegment(aData, aKey, true);
  }

  @Override
  public byte[] formatKey(String aKey)
  {
    return URLObfuscation.formatKey(aKey);
  }
  
  @Override
  public PRMarkupEmitter getMarkupEmitter(String aEmitterImplType) {
    
   return PRMarkupEmitterFactory.getMarkupEmitter(aEmitterImplType);

  }
  
  @Override
   public PRDocumentConverter getDocumentConverter(String ruleType) {
    
    return PRDocumentConverterFactory.getInstance(ruleType);
    
  }
  
  @Override
  public PushComponent getPushComponent()
  {
    return PushComponentProvider.getInstance();
  }
  
   @Override
   public PushService getPushService() throws PushException
   {
     // Both push accessors can throw PushException from the factory.
     return PushServerFactory.INSTANCE.getService();
   }

   @Override
   public PushLifecycle getPushLifecycle() throws PushException 
   {
     return PushServerFactory.INSTANCE.getLifecycle();
   }

   
   @Override
   public PushEngineSettings getPushSettings()
   {
     return DefaultPushSettings.getInstance();
   }
  
  @Override
  public boolean isPushStarted() {
    return PushServerFactory.INSTANCE.isStarted();
  }
  
  @Override
  public NavigationGadget getEBNavigationGadget() {
      return new ExpressionBuilderNavigationGadget();
  }

  /**
   * Returns an instance of the IRequestorManagementExtUtils
   *
   * @return IRequestorManagementExtUtils instance
   */
  @Override
  public IRequestorManagementExtUtils getRequestorManagementUtils()
  {
    return PRRequestorManagementUtilsImpl.getInstance();
  }

  /**
   * Provide a reference to the IRequestorManagementUtils singleton.
   *
   * @return IRequestorManagementUtils singleton
   */
  @Override
  public IPRRequestorManagementUtils getPRRequestorManagementUtils()
  {
    return PRRequestorManagementUtilsImpl.getInstance();
  }

  @Override
  public ConcurrentSessionService getConcurrentSessionService() {
    return PRModulesProvider.get().getOperatorPresence().getConcurrentSessionService();
  }

  @Override
  public PresenceServiceInternal getPresenceService() {
    return PRModulesProvider.get().getOperatorPresence().getPresenceService();
  }

  /**
   * @param aRequestorId - Requestor ID
   * @return String - Operator ID of the requestor
   */
  @Override
  public String getOperatorIdOfRequestor(String aRequestorId)
  {
    // Blank IDs return null without touching any requestor.
    if(StringUtils.isBlank(aRequestorId))
    {
      return null;
    }
    String operatorId = "";
    // Goes through the session provider with both permissions false, so a missing requestor is
    // never recreated. The empty operatorId is passed as aBase1.
    operatorId = (String) PREngineProvider.getSession().doUnsafeAccessToUnlockedRequestor(aRequestorId, operatorId, null, null, null, new PRSessionProviderImplClosure2(this), false, false);
    return operatorId;
  }

  private static ISecurityCacheProvider oSecurityCacheProvider;
  
  @Override
  public ISecurityCacheProvider getSecurityCacheProvider(){
    return oSecurityCacheProvider;
  }


  @Override
  public boolean isURLEncryptionEnabled(boolean isSecureFeatureEnabled)
  {
    return URLObfuscation.isURLObfuscationEnabled(isSecureFeatureEnabled);
  }
  
  @Override
  public String obfuscateSegmentForRemoteTrace(String aData)
  {
    return URLObfuscation.obfuscateRemoteTraceSegment(aData);
  }
  
  @Override
  public ISecurityEventLogger getSecurityEventLogger()
  {
    return SecurityEventLogger.getInstance();
  }
  
  @Override
  public SimpleURLService getSimpleURLService()
  {
    return SimpleURLServiceFactory.INSTANCE.getService();
  }

  @Override
  public ClassLoader getEnvClassLoader()
  {
    return PREnvironment.gUseCL;
  }

  /**
   * Return the registered ConcurrentBrowserRequestorsService.
   */
  @Override
  public ConcurrentBrowserRequestorsService getConcurrentBrowserRequestorsService() {
    return PRModulesProvider.get().getOperatorPresence().getConcurrentBrowserRequestorsService();
  }

  @Override
  public IStartupJobUtils getStartupJobUtils() {
    return StartupJobUtils.getInstance();
  }

  @Override
  public boolean isAuthServiceAliasPresentInResourcePath(HttpServletRequest aRequest)
  {
    return AuthServiceAliasHelper.isAuthServiceAliasPresentInResourcePath(aRequest);
  }
 
  @Override
  public String adjustPathIfAuthServiceAliasPresent(Map aMap)
  {
    return AuthServiceAliasHelper.adjustPathIfAuthServiceAliasPresent(aMap);
  }

  @Override
  public ThreadSwitchHelperForModules getThreadSwitchHelper()
  {
    return ThreadSwitchHelper.threadSwitchHelper;
  }

  @Override
  public IPegaDeserializationFilter getDeserializationFilter() {
    return PegaDeserializationFilter.getDeserializationFilter();
  }
  
  //  Returns the client IP Address from the HttpRequestServlet.
  @Override
  public String getClientAddress (HttpServletRequest request)
  {
    String ipAddress = "";

    // The forwarding header takes priority over the socket address.
    String addresses = request.getHeader("X-FORWARDED-FOR");

    if (StringUtils.isNotBlank(addresses))
    {     
      String[] addressesList = addresses.split(",");
      // Only the first comma-separated entry is used, untrimmed: "first, second" gives "first".
      ipAddress = addressesList[0];
    }
    else
    {
      // Without the header, the servlet's remote address is returned.
      ipAddress = request.getRemoteAddr();
    }

    return ipAddress;
  }

  @Override
  public String getBrowserType()
  {
    // "H" on an INTRANET node and "W" otherwise; getTypeNameFromReqId uses this letter to spot
    // browser requestor IDs.
    return (static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.INTRANET ? "H" : "W");
  }

}
