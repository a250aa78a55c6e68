package com.lanritec.belvarex.session.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.management.nodeclassification.NodeClassificationUtils;
import com.lanritec.belvarex.nonblockingui.service.IServiceHeartbeatManager;
import com.lanritec.belvarex.priv.IPassivationCleanerUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authentication.RequestFacade;
import com.lanritec.belvarex.priv.context.IPegaMultiTenantUtils;
import com.lanritec.belvarex.priv.document.PRDocumentConverter;
import com.lanritec.belvarex.priv.markupgen.PRMarkupEmitter;
import com.lanritec.belvarex.priv.navigationgadget.NavigationGadget;
import com.lanritec.belvarex.priv.session.IPegaHighAvailabilityUtils;
import com.lanritec.belvarex.priv.usagemetrics.IUsageEvent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.context.IRequestorManagementExtUtils;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.security.IPegaDeserializationFilter;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.JavaInjectionHandler;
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
import com.lanritec.belvarex.session.external.authorization.context.IContextUtils;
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
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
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
import com.lanritec.belvarex.session.internal.simpleurl.SimpleURLService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class represents the javaservices that belvarex.exe needs as a SubSystem provider.
 * The pegasession module will export the implementers for these services.
 */
public interface PRSessionProvider extends SubsystemProvider
{
    /**
     * Registers this file's revision string with ModuleVersion once, when the interface is first
     * initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: PRSessionProvider.java 208008 2016-08-22 17:03:49Z jdoe $");

    /**
     * Setting name that switches agent processing on or off for this node.
     */
    public static final String RUN_AGENT_SETTING               = "agent/enable";

    /**
     * Setting name that switches the master agent on or off; it is separate from
     * RUN_AGENT_SETTING.
     */
    public static final String RUN_MASTERAGENT_SETTING         = "agent/masteragentenable";

    /** The name of the Startup Agent running setting */
    public static final String RUN_STARTUPAGENT_SETTING        = "agent/startupagentenable";

    /**
     * Setting name that controls whether daemons start during initialization.
     */
    public static final String RUN_DAEMONS_SETTING             = "initialization/daemonenable";

    /** The name of the Async Services execution setting */
    public static final String RUN_ASYNC_SERVICES_SETTING      = "asyncservices/enable";

    /**
     * The name of the Max Thread Pool Size setting. This value is used by the
     * Async Service framework for the maximum number of threads that can
     * be created to service requests to process Async Services.
     */
    public static final String ASYNC_SERVICES_EXECUTOR_MAX_THREADPOOL_SIZE = "asyncservices/executor/maxthreadpoolsize";
    /**
     * The name of the Core Thread Pool Size setting. This value is used by the
     * Async Service framework for the core number of threads that will be
     * created to service requests to process Async Services.
     */
    public static final String ASYNC_SERVICES_EXECUTOR_CORE_THREADPOOL_SIZE = "asyncservices/executor/corethreadpoolsize";
    /**
     * The name of the SThread Keep Alive Time Settings. This value is used by the
     * Async Service framework as the time in seconds that the thread will be alive when
     * it is idle.
     */
    public static final String ASYNC_SERVICES_EXECUTOR_THREAD_KEEP_ALIVE_TIME = "asyncservices/executor/threadkeepalivetime";
    /**
     * Shared singleton instance for use by the agent and ServiceEngine implementations.
     */
    public static final Object SKIP_SET_PROCESSING_THREAD = new Object();


    //The following MUST be defined for the EngineRequestor
    //used to get an instance of the variables on an EngineRequestor.
    public static final int     LOCK_ATTEMPTS_DEFAULT        = 0;      //do not attempt to lock node
    /**
     * Lock-attempt value meaning keep trying with no limit, unlike LOCK_ATTEMPTS_DEFAULT of 0,
     * which makes no attempt.
     */
    public static final int     LOCK_ATTEMPTS_INFINITE       = -1;     //always lock node
    /**
     * A wait interval of -1 means use the default wait, so callers pass this instead of a real
     * duration.
     */
    public static final long    LOCK_WAIT_INTERVAL_DEFAULT   = -1;     //use default wait value

    /**
     * Multiplier on lock retries when the thread is traced; for example, 5 normal attempts become
     * 10.
     */
    public static final int     TRACED_RETRY_FACTOR  = 2;   //factor of how many times to retry locking on requestors if a thread is being traced

    /**
     * Computed once when the interface is initialized, from the thread that loads it, and fixed
     * after that; it is true when that thread is not in the e-tier.
     */
    public static final boolean bWebTier      = !ThreadInEtier.get();
    //The following are for the v-table and specify options
    //when classes are being found or loaded.
    public static final int     bInitExtractLibraries       = 0x80000000;   //if binary libraries must be extracted
    /**
     * The high bits (0x80000000 down to 0x04000000) are independent flags that may be ORed
     * together with the low-numbered requestor kinds below.
     */
    public static final int     bInitExtractLibraries4Junit = 0x40000000;   //extraction for junit tests, extract into persistent folder shared by rest of rules engine (performance reason)
    /**
     * Flag bit 0x20000000; it extracts web content only when the files are newer than the cached
     * copies.
     */
    public static final int     bInitExtractWebContent      = 0x20000000;   // extract web content if file are younger than the cached ones
    /**
     * Flag bit 0x10000000 for a service requestor; it must stay distinct from every other bit in
     * this set.
     */
    public static final int     bInitServices               = 0x10000000;   //if this is an indell service requestor
    /**
     * Flag bit 0x08000000 for an agent requestor.
     */
    public static final int     bInitAgents                 = 0x08000000;   //if this is an Agent requestor
    /**
     * Flag bit 0x04000000 for a requestor used during a database load.
     */
    public static final int     bInitForDBLoad              = 0x04000000;   //if this is requestor is being used for database load

    /**
     * The requestor kinds use the low values 1 and 2, so they never overlap the high flag bits.
     */
    public static final int     bInitAppRequestor           = 1;    //if this is an application requestor
    /**
     * The batch kind has value 2; it is combined with the JUnit bit in bInitJUnitBatch.
     */
    public static final int     bInitBatchRequestor         = 2;    //if this is a batch requestor
    //Used to setup UniqueIdentifier values for junit testing 
    public static final int     bInitJUnitBatch = (0x40000000 | bInitBatchRequestor);
    /**
     * Equals 0x40000001, the JUnit extraction bit plus the application kind; it repeats the
     * literal value of bInitExtractLibraries4Junit.
     */
    public static final int     bInitJUnitApp   = (0x40000000 | bInitAppRequestor);

    public String getBrowserType();

    /**
     * Builds an authentication object from a plain user name and password.
     */
    public IAuthenticationInterface ctorBasicCredentials(String szUserName, String szPassword);

    public ProcessingStatus ctorProcessingStatusImpl(PRThread thread);

    public IMessageEvaluator ctorMessageEvaluator(PRThread thread);

    /**
     * Builds a request facade from raw header and parameter maps.
     */
    public RequestFacade ctorRequestFacade(HashMap headers, HashMap parameterMap);

    public ParameterPage ctorParameterPage();

    public ServicePackage ctorServicePackage(ClipboardPage page);

    /**
     * Methods prefixed static_ return the shared implementation of a utility rather than a fresh
     * instance.
     */
    public IAuthenticationUtil static_AuthenticationUtil();

    public IAuthorizationUtils static_AuthorizationUtils();

    public IAccessEvaluator getAccessEvaluator();

    public IContextMap static_ContextMap();

    public boolean disableFieldValueLookups();

    public IAgent static_Agent();

    public IBackgroundProcessingStatus getBackgroundProcessingStatus();

    /**
     * Returns the agent for the given node; the no-argument overload takes no node.
     */
    public IAgent static_Agent(PRNode nodeObject);

    public AgentUtils getAgentUtils();

    public AgentTracingUtils getAgentTracingUtils();

    public NodeClassificationUtils getNodeClassificationUtils();

    public IBatchUtils static_BatchUtils();

    public IContextUtils static_ContextUtils();

    /**
     * Used to return an instance of IServiceHeartbeatManager to support inline requestor death detection.
     * 
     * @return An instance of IServiceHeartbeatManager
     */
    public IServiceHeartbeatManager getServiceHeartbeatManager();

    /**
     * Returns the manager that stores and restores passivated requestor data.
     */
    public IPassivationStorageManager static_PassivationStorageManager();

    /**
     * Used to retrieve the Class that manages the clean up of passivated data
     * 
     * @return An instance of IPassivationCleanerUtils
     */
    public IPassivationCleanerUtils static_PassivationCleaner();

    /*
     * Methods used by other RULES Engine code (ex. PROC, DTS) to allocate and deallocate threads and requestors.
     * All calls to these methods must be paired.
     * The responsibility of the caller of these methods is to return the thread back using "returnThread".
     * The "returnThread" method is responsible to returning requestor to the communal pool.
     */
    public PRThread borrowThread(String requestorType);

    /**
     * Returns null when no requestor string is registered yet for the package.
     */
    public String getRequestorInfoForPackage(String packageName);	// Return the requestorStr if already exist, null otherwise.

    /**
     * This method is marked as deprecated and will be removed in a future release
     * IMPORTANT: Please use borrowRequestor(RequestDescriptor descriptor)
     * 
     */
    @Deprecated
    public PRRequestor borrowRequestor(String requestorType);

    /**
     * Borrow a requestor from a pool of released requestors
     * available to the application through the PRRequestor Facade.
     * The pool allows a particular instance of a requestor to be reused by future calls.
     * The implementation defaults to the existing algorithm if a RequestDescriptor is not specified
     * 
     * @param descriptor the descriptor associated with the requestor to borrow.
     */
    public PRRequestor borrowRequestor(RequestDescriptor descriptor);

    /**
     * Each borrowRequestor call must be paired with a return so the requestor goes back to the
     * pool; the boolean reports the outcome.
     */
    public boolean returnRequestor(PRRequestor requestor);

    /**
     * Returns the requestor like returnRequestor and also publishes an event.
     */
    public boolean returnRequestorAndPublishEvent(PRRequestor requestor);

    /**
     * Must be called once for every borrowThread; it also sends the requestor back to the communal
     * pool.
     */
    public void returnThread(PRThread thread);

    public PRNode getNodeContainer();

    /**
     * Converts a requestor type string to normal form, so equivalent spellings resolve to the same
     * pool.
     */
    public String normalizeRequestorType(String requestorType);

    /*
     * Methods used by other RULES Engine code (ex. PROC, DTS) to execute code on a requestor or thread while it is updated.
     * This ensures only one thread has access to a requestor on this node but there is no contention for requestors
     * in general as requestor data is pushed to storage after being updated.
     *
     * Typically, clients should use the objectToSynchronizeOn and objectForConcurrency
     * parameters. For example, if a client calls this method to update a
     * PRThread (old behavior), objectToSynchronizeOn should be the PRThread
     * instance.
     *
     * In some cases however, the work done to update a PRThread uses persistent data
     * that should not be updated by a another thread. For example, flow callout instance
     * page must not be updated simultaneously by two different threads. In that
     * case the flow callout scheduler site is updating the flow callout instance
     * page corresponding to the specified ID. In this scenario objectToSynchronizeOn
     * and objectForConcurrency should be the same flow callout instance ID.
     */
    @Deprecated
    public Object doWithRequestorLocked(Object objectToSynchronizeOn
            , int valueToSetLockAttempts
            , long valueToSetWaitInterval
            , Object requestorToLock
            , Object nullValueToPassThrough
            , Object[] argsToCallClassWithon
            , Map configurationOverrideMap
            , EngineRunnable javaCallbackInterface
            , boolean bDeferRuntimeError);

    /**
     * This overload adds requestorOnly to the nine-argument form.
     */
    @Deprecated
    public Object  doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface,
            boolean bDeferRuntimeError,
            boolean requestorOnly);

    /**
     * The preferred overload; it takes an explicit tenant, and all other overloads with these
     * parameters minus tenantInfo are deprecated.
     */
    public Object  doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface,
            boolean bDeferRuntimeError,
            boolean requestorOnly,
            TenantIdentifier tenantInfo);

    /**
     * isIsolationManager variant; it is still available without deprecation through
     * doWithRequestorOrThreadLocked.
     */
    @Deprecated
    public Object  doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface,
            boolean bDeferRuntimeError,
            boolean requestorOnly,
            boolean isIsolationManager);

    /**
     * Overload without bDeferRuntimeError, so the default error handling applies.
     */
    @Deprecated
    public Object  doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface);

    /**
     * The tenant-aware form of the eight-argument callback overload.
     */
    public Object  doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface,
            TenantIdentifier tenantInfo);

    /**
     * The callback is a reflected Method invoked with argsToCallClassWithon, rather than an
     * EngineRunnable.
     */
    @Deprecated
    public Object  doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            Method javaCallbackMethod);

    /**
     * The tenant-aware reflective-callback form.
     */
    public Object  doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            Method javaCallbackMethod,
            TenantIdentifier tenantInfo);

    /**
     * Reflective callback with control over deferring runtime errors.
     */
    @Deprecated
    public Object  doWithRequestorLocked(Object  objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            Method javaCallbackMethod,
            boolean bDeferRuntimeError);

    /*
     * Method allows callers to change requestor data while not on the locked requestor thread.
     * This should be used with EXTREME CAUTION!
     *
     * Callers should read requestor data while the requestor is not locked, creating
     * a copy of the data. This data should not be stored for much more than 60 seconds, which
     * is the default time for a requestor look keep-alive.
     *
     * Later, when changing requestor data, this method should be used.
     *
     * For example, in PRAsTableIO, this method is used to update the requestor summary after the
     * requestor was created by the PRAsTableIO loader - after initial logon loads, the PRAsTableIO
     * creates the requestor summary but cannot leave the requestor as busy, else further logons
     * would not occur. However the PRAsTableIO loader cannot actually verify that the requestor is still
     * busy or has been locked by an expiry agent. It can only check after the requestor business data
     * is saved and the requestor saved to storage.
     *
     * Afterwards, the code checks to see if the requestor has been locked in the meantime or not.
     * If it has been locked, the PRAsTableIO loader listener stops working as the expiry process
     * has already saved the business data to requestor storage and did processing while it was locked.
     *
     * After verifying the requestor is not locked, the PRAsTableIO loader listener then updates the
     * requestor business data with this method.
     *
     * CAVEAT EMPTOR
     */
    public Object  doUnsafeAccessToUnlockedRequestor(Object  objectToSynchronizeOn,
            Object  valueToPassThroughToCallback,
            Object  requestorToLock,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface,
            boolean bDeferRuntimeError);

    /**
     * Adds requestorOnly to the unlocked-access form; the same caveats as above apply.
     */
    public Object  doUnsafeAccessToUnlockedRequestor(Object  objectToSynchronizeOn,
            Object  valueToPassThroughToCallback,
            Object  requestorToLock,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface,
            boolean bDeferRuntimeError,
            boolean requestorOnly);

    /**
     * Shortest unlocked-access overload, with default error and scope handling.
     */
    public Object  doUnsafeAccessToUnlockedRequestor(Object  objectToSynchronizeOn,
            Object  valueToPassThroughToCallback,
            Object  requestorToLock,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            EngineRunnable javaCallbackInterface);

    /**
     * A count of 0 means the requestor identified by the key is not currently held.
     */
    public int getRequestorLockHoldCount(String requestorKey);

    public boolean isRequestorLocked(String requestorKey);

    /**
     * Resolves a requestor key that is not recognized to the requestor it is mapped to.
     */
    public String getMappedRequestorForUnknownRequestor(String unmappedRequestorKey);

    /*
     * Methods used by other RULES Engine code (ex. PROC, DTS) to control requestor trace lines when locked.
     * The value sets the timstamp trace interva in minutes for threads locked on nodes.
     *
     * Normally the thread dump trace is only printed on the node the lock if functioning on.
     * If the thread dump interval  is set every some number of minutes the thread dump trace is printed on all
     * locked nodes so the thread can be traced on all nodes.  This set of threads can be
     * be grep for in multiple logs from the easily.
     */
    public void setThreadDumpTimestampInterval(int iInterval);


    /*
     * Methods used by other RULES Engine code (ex. PROC, DTS) to show rule messages.
     * This locates a rule by its message key and then gets the java, message page values and 
     * performs the substitution on the page.
     */	    
    public String getRuleMessage(String strMsgKey, Database databaseFromPRThread4Messages);
    /**
     * Locale-specific form; the two-argument overload takes no locale.
     */
    public String getRuleMessage(String strMsgKey, Database databaseFromPRThread4Messages, String strLocale);


    /* Method is used to test auto enable. */
    public boolean getQueueManagerEnabled();

    /**
     * Returns the shared node implementation.
     */
    public IPRNode static_PRNodeImpl();

    public IHandleInput ctorHandleInput(IPRThread thread);

    /**
     * isLockEnabled controls whether input handling takes requestor locks.
     */
    public IHandleInput ctorHandleInput(IPRThread thread, boolean isLockEnabled);

    /**
     * Returns the first executable for the thread, as opposed to getExecutableInstance.
     */
    public IExecutable getInitialExecutable(IPRThread thread);

    /**
     * The tools are bound to the given executable.
     */
    public IStreamBuilderTools ctorStreamBuilderTools(IExecutable executable);

    /**
     * Returns the executable instance for the thread.
     */
    public IExecutable getExecutableInstance(IPRThread thread);

    /**
     * Builds a new executable that is hosted by execHost.
     */
    public IExecutable ctorExecutable(IExecutable execHost);

    public IAuthorizationContextManager static_AuthorizationContextManager();

    public IRequestorPoolManager static_RequestorPoolManager();

    /**
     * Find a method by name on a target class.
     * @param targetClass  The class to find the method on.
     * @param szMethodName  The name of the method to find on the class.
     * @return A method object representation of the name and parameters.
     */
    public Method getRunnableMethod(Class targetClass, String szMethodName);

    /**
     * Gets the system line separator.
     * @return the system line separator.
     */
    public String getSLineSeparator();

    /**
     * Gets the file separator.
     * @return the file separator.
     */
    public String getSFileSeparator();

    /**
     * Gets the path separator.
     * @return the path separator.
     */
    public String getSPathSeparator();

    /**
     * Flag to indicate type of operating system.
     * @return true if Unix operating system; false if not.
     */
    public boolean isUnixOsFlag();


    /**
     * Returns the date and time utilities for the session.
     */
    public DateTimeUtils getODateTimeUtils();

    /**
     * Sets the context class loader on the given thread, which need not be the calling thread.
     */
    public void setThreadContextClassLoader(Thread thread, ClassLoader loader);

    /**
     * Set the boolean indicating a valid environment has been initialized.
     * @param bInit  true if there is a valid environment. 
     * 	false otherwise.
     */
    public void setEnvironmentInitialized(boolean bInit);

    /**
     * Return the boolean indicating a valid environment has been initialized.
     * @return boolean  true if there is a valid environment. 
     *              false otherwise.
     */
    public boolean isEnvironmentInitialized();

    /**
     * Set the boolean used to allow initialization when running.
     * Usually used from within JUnits to allow initializing requestors
     * after cleaning requestor storage.
     * @param bAllow  true to allow. false to not allow (default)
     */
    public void setAllowInitialization(boolean bAllow);

    /**
     * Return the boolean indicating it is ok to reinitialize the environment.
     * Determines whether ok to hande recycling of requestors when running inside jUnits.
     * These are run with a couple different mechanisms so re-initializing
     * after the environment and requestors have been initialized is 
     * generally not allowed. The normal error case is a jUnit that cleans the requestor
     * storage after processing and needs to initialize the requestors again after they
     * are released by dieing and recycling.
     * @return boolean  true if ok to reinitialize. false otherwise.
     */
    public boolean isAllowInitialization();

    /**
    * Used to return an instance of IWebAllowedActivities to support checkFileAccess method of html_servlet.
    *
    * @return An instance of IWebAllowedActivities
    */
    public IWebAllowedActivities static_WebAllowedActivities();

    /**
     * Creates a new, empty set of input properties.
     */
    public InputProperties ctorInputProperties();

    public StackFrameFactory getStackFrameFactory();

    public EtierEnvironment getEtierEnvironment();

    /**
     * Used to format the specified header and framing into the given builder
     *
     * @param stringBuilder the builder to format into
     * @param strHeaderAndFraming the header and framing text
     * @param lowByte the byte to include in the representation
     * @return the formatted String representation
     */
    public String StreamBuilderTools_formatInto(StringBuilder stringBuilder, String strHeaderAndFraming, byte lowByte);

    /**
    * Used to get whether client traceback rendering is enabled or disabled
    *
    * @return true if client traceback rendering is enabled; false otherwise
    */
    public boolean isClientTracebackRenderingEnabled();

    /**
     * Borrows a thread and initializes it in one call, using the given parameters.
     */
    public PRThread getThreadAndInitialize(InitializationParameters initParams);

    /**
    * Used to get an instance of IPassivationDaemon
    * @return An instance of the Passivation Daemon
    */
    public IPassivationDaemon getPassivationDaemon();

    /**
     * @return the this node identifier string.
     */
    public String getThisNode();

    /**
     * Returns cached information used for event processing.
     */
    public ICEPCachedInfo getCEPCacheInfo();

    /**
     * When this is false, the ruleset index methods below may have no effect.
     */
    public boolean isRuleSetIndexActive();

    /**
     * Checks whether the ruleset list string is already stored in the database.
     */
    public boolean isRulesetListInDatabase(String rulesetList);

    /**
     * Writes the ruleset list to the index table and to the cache together.
     */
    public void populateRuleSetIndexTableAndCache(RulesetList rulesetList);

    /**
     * Returns true when the change to source was tracked for Ajax drift.
     */
    public boolean maybeTrackChangeForAjaxDrift(ClipboardObject source);

    /**
     * rootReferences and tableRowReplacement are used when a changed value must be mapped back to
     * its rendered locations.
     */
    public void trackChangeForAjaxDrift(ClipboardProperty clipboardPropertySource, String value,
            String pageReference, String relativePropertyName, ClipboardPage page, ClipboardProperty propertyDestination,
    		List<ReferenceAndContext> rootReferences, boolean tableRowReplacement);

    /**
     * Returns the utilities for multi-tenant operation.
     */
    public IPegaMultiTenantUtils getMultiTenantUtils();

    public ITenantInformationCache getTenantInformationCache();

    /**
     * Returns the utilities for high-availability operation.
     */
    public IPegaHighAvailabilityUtils getHighAvailabilityUtils();

    /**
     * Used to retrieve an instance of IQuiesceManager, utility to access data 
     * and enforce functionality for quiesce state on the node
     * 
     * @return an instance of IQuiesceManager utility
     */
    public IQuiesceManager getQuiesceManager();

    /**
     * Gets the requestor type name out of a requestor ID string.
     */
    public String getTypeNameFromReqId(String strRequestorId);

    /**
     * timeSleepZeroTimeWait is the sleep period used when timeWait is zero.
     */
    public void acquireLockOnThread(Object objectToSynchronizeOn, IPRThread threadToLock, long timeWait, long timeSleepZeroTimeWait, boolean returnFlag);

    /**
     * Lower-level lock entry point; it accepts either a requestor or a PRThread, and either an
     * EngineRunnable or a Method as the callback.
     */
    public Object doWithRequestorOrThreadLocked(Object objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorOrPRThreadToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            Object javaCallbackInterfaceOrMethod,
            boolean bDeferRuntimeError,
            boolean requestorOnly,
            boolean isIsolationManager,
            String operatorID);

    /**
     * The same as the overload above, plus an explicit tenant.
     */
    public Object doWithRequestorOrThreadLocked(Object objectToSynchronizeOn,
            int     valueToSetLockAttempts,
            long    valueToSetWaitInterval,
            Object  requestorOrPRThreadToLock,
            Object  nullValueToPassThrough,
            Object[] argsToCallClassWithon,
            Map configurationOverrideMap,
            Object javaCallbackInterfaceOrMethod,
            boolean bDeferRuntimeError,
            boolean requestorOnly,
            boolean isIsolationManager,
            String operatorID,
	    	TenantIdentifier tenantInfo);

    /**
     * createIfNotFound may create a continuation requestor; the flags are described on the
     * module-facing findRequestor.
     */
    public IPRRequestor findRequestor(Object requestorIDOrClipboardPage, boolean createIfNotFound, boolean asPartialPage,
            boolean lockedExplicitly, boolean updateRequestorFreshness);

    /**
     * Reinitializes the defragmentation daemon on the given thread.
     */
    public void reInitializeDefragDaemon(PRThread defragPRThread);

    /**
     * This method is used to check if encryption is enabled or disabled for URL/servlet
     * 
     * @param updateAjaxQueryParameters true, if method called to update ajax query parameters; false otherwise
     * @return true if enabled, false otherwise
     */
    public boolean isURLEncryptionEnabled(boolean updateAjaxQueryParameters);

    /**
     * This method is used to obfuscate query parameter which is passed as a segment value within Ajax URL
     * 
     * @param segmentValStr segment value string
     * @return obfuscated segment value string
     */
    public String obfuscateSegmentForRemoteTrace(String segmentValStr);    

    /**
     * Call to user exit to obfuscate a string encoded as bytes using UTF-8
     * 
     * @param name the name of the segment, usually the query param name
     * @param segmentBytes the bytes of the segment, usually the query param value
     */
    public String obfuscateSegment(String name, byte[] segmentBytes);

    /**
     * Used to restore the keyname for segment obfuscation.
     *
     * @return the key(byte) used to encrypt url segment
     */
    public byte[] formatKey(String szKeyName); 

    /**
     * This method returns an object implementing PRMarkupEmitter.
     *
     * @param strMarkupWriterType Either "dhtml", "xhtml", "xhtml-compact", or "xhtml-strict"
     */
    public PRMarkupEmitter getMarkupEmitter(String strMarkupWriterType);

    /**
     * This method returns an object implementing PRDocumentConverter.
     *
     * @param strMarkupType Either "xhtml" or "fo" for DHTML or PDF
     */
    public PRDocumentConverter getDocumentConverter(String strMarkupType);

    /**
     * Returns the push component; getPushService and getPushLifecycle may throw PushException.
     */
    public PushComponent getPushComponent();

    public PushService getPushService() throws PushException;

    public PushLifecycle getPushLifecycle() throws PushException;

    public PushEngineSettings getPushSettings();

    public boolean isPushStarted();

    /**
     * Returns the navigation gadget.
     */
    public NavigationGadget getEBNavigationGadget();

    public IRequestorManagementExtUtils getRequestorManagementUtils();

    /**
     * Returns the requestor management utilities from the session package, as distinct from
     * getRequestorManagementUtils.
     */
    public IPRRequestorManagementUtils getPRRequestorManagementUtils();

    /**
     * Returns the ConcurrentSessionService instance.
     * Responsibility of the caller is to make sure that the service is available
     * and started.
     *
     * @return The ConcurrentSessionService instance.
     */
    public ConcurrentSessionService getConcurrentSessionService();

    /**
     * Returns the ConcurrentBrowserRequestorService instance.
     * @return The ConcurrentBrowserRequestorService instance
     */
    public ConcurrentBrowserRequestorsService getConcurrentBrowserRequestorsService();

    /**
     * Returns the PresenceService instance.
     * Responsibility of the caller is to make sure that the service is available
     * and started.
     *
     * @return The PresenceService instance.
     */
    public PresenceServiceInternal getPresenceService();

    /**
     * Returns the operatorId of a given requestorKey
     *
     * @return The operatorId of the operator on the Requestor.
     */
    public String getOperatorIdOfRequestor(String requestorKey);

    /**
     * Returns an instance of ISecurityCacheProvider corresponding to a package with security enhancements.
     * Responsibility of the caller is to make sure that the corresponding security enhancements are turned on i.e ISecurityCacheProvider.java
     *
     * @return ISecurityCacheProvider instance
     */
    public ISecurityCacheProvider getSecurityCacheProvider();

    /**
     * Returns an instance of ISecurityEventLogger corresponding to a package with security enhancements.
     * Responsibility of the caller is to make sure that the corresponding security enhancements are turned on i.e ISecurityCacheProvider.java
     *
     * @return ISecurityEventLogger instance
     */
    public ISecurityEventLogger getSecurityEventLogger();

    /**
     * Returns the SimpleURLService instance.
     * @return The SimpleURLService instance.
     */
    public SimpleURLService getSimpleURLService();

    /**
     * Returns the environment class loader.
     */
    public ClassLoader getEnvClassLoader();

    /**
     * Returns an instance implementing the IStartupJobUtils interface.
     * @return an instance implementing the IStartupJobUtils interface.
     */
    public IStartupJobUtils getStartupJobUtils();

    /**
     * This method returns whether auth service alias is present in source URL
     */
    public boolean isAuthServiceAliasPresentInResourcePath (HttpServletRequest request);

    /**
     * This method adjust authService alias and returns adjusted URL
     */
    public String adjustPathIfAuthServiceAliasPresent(Map servletMappingsMap);

    /**
     * Returns the helper used to switch the current requestor thread.
     */
    public ThreadSwitchHelperForModules getThreadSwitchHelper();

    /**
     * Returns an instance implementing the IPegaDeserializationFilter interface.
     *
     * @return an instance implementing the IPegaDeserializationFilter interface.
     */
    public IPegaDeserializationFilter getDeserializationFilter();
    
    /**
     * Returns client IP address of the request
     * @param request the request to be processed
     * @return IP address
     */
	public String getClientAddress(HttpServletRequest request);

    /**
     * Return the java injection handler.
     */
    public JavaInjectionHandler getJavaInjectionHandler();

    /**
     * Used to return an instance of IUsageEvent.
     *
     * @return An instance of IUsageEvent.
     */
    public IUsageEvent getUsageEventObj();
}
