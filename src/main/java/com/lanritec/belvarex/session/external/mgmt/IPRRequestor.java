/*
 * Declares the requestor contract: one object holding named clipboard pages and named PRThread
 * instances, write and read locks, queued batch activities, authentication and authorization
 * handles, passivation and activation data, diagnostic traces, CSRF tokens and URL-tampering
 * settings. It extends PegaRequestor, ClipboardObject and IPRRequestorForModules, so an
 * implementation is also a clipboard object and exposes the smaller module-facing subset.
 * Lifecycle is read and written as a RequestorState value through getState and setState.
 * URLTamValidationMode's static predicates turn a configured mode into separate warn and reject
 * decisions. Apart from those predicates every member is abstract, so all behaviour lives in
 * implementations.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.data.external.PRDataRequestorState;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.deploy.external.PRDeployRequestorState;
import com.lanritec.belvarex.exec.external.PRExecRequestorState;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.PRGenRequestorState;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceController;
import com.lanritec.belvarex.monitor.external.PRMonRequestorState;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PRTimeoutExpiredException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.associaterequestor.PassivationBlocker;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.ISessionAuthorization;
import com.lanritec.belvarex.session.external.authorization.InformationSnapshot;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.autostreams.ISharedStreamChangeTracker;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageMap;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The abstract modifier is redundant on an interface. getId, getNode, getTenantName and
 * getTenantIdentifier are declared again here with the same signatures as in
 * IPRRequestorForModules, so one implementation satisfies both declarations; getTenantIDHash comes
 * only from that interface.
 */
public abstract interface IPRRequestor
  extends PegaRequestor, ClipboardObject, IPRRequestorForModules
{
  /**
   * Not a compile-time constant because it calls ModuleVersion.register, so that call runs when
   * the interface is initialized, which Java triggers on the first read of this field; reading the
   * int and long constants below does not trigger it, since they are inlined into callers at
   * compile time.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IPRRequestor.java 205507 2016-07-27 11:31:42Z AlexMorgan $");
  /**
   * Plain int values 0 and -1. setRequestorStatus takes an int status and getRequestorStatus
   * returns one, but nothing in this interface ties these constants to them.
   */
  public static final int REQUESTOR_OK = 0;
  public static final int REQUESTOR_STOP = -1;
  /**
   * A long -1L, the same type as the timeout arguments of the lock attempts and the timed wait
   * methods; what a negative timeout means is left to each implementation.
   */
  public static final long WAIT_FOREVER = -1L;
  /**
   * Four int codes, 0 to 3, of the same type as cleanup's cleanupType argument. gCleanupDestroy
   * has the same value as REQUESTOR_OK, so a bare int cannot show which set it came from; compare
   * against the named constant, not a literal.
   */
  public static final int gCleanupDestroy = 0;
  public static final int gCleanupPassivate = 1;
  public static final int gCleanupRemoveUNP = 2;
  public static final int gCleanupSaveRequestorData = 3;
  
  public abstract String getUniqueSessionId();
  
  public abstract void validateUse();
  
  public abstract ClipboardPage createPage(String aClassName, String aPageName);
  
  public abstract void putPage(String pageName, ClipboardPage page, boolean flag);
  
  public abstract boolean interrupt();
  
  public abstract boolean isChildRequestor();
  
  public abstract boolean isDestroyed();
  
  /**
   * The three getAuthentication overloads take nothing, a raw Map of parameters or a create flag;
   * the raw Map leaves keys and values unchecked.
   */
  public abstract IAuthentication getAuthentication();
  
  public abstract IAuthorization getAuthorization();
  
  public abstract IAuthentication getAuthentication(Map parameters);
  
  public abstract IAuthentication getAuthentication(boolean create);
  
  public abstract void setJSONWebToken(String token, Map<String, Object> claims);
  
  public abstract JSONWebToken getJSONWebToken();
  
  public abstract PRAuthorization getAuthorizationHandle();
  
  public abstract String getId();
  
  public abstract void setObfuscationKey(String key);
  
  public abstract void setGlobalObfuscationKey(String key);
  
  public abstract String getDiagID();
  
  public abstract Thread getJavaThread();
  
  public abstract UserSpecializations getSpecializations();
  
  public abstract String getTypeName();
  
  public abstract boolean isBatchType();
  
  /**
   * updateLastAccess takes no argument, so the time it records comes from the implementation,
   * while setPreviousAccess takes its time from the caller.
   */
  public abstract long getLastAccess();
  
  public abstract void updateLastAccess();
  
  public abstract long getPreviousAccess();
  
  public abstract void setPreviousAccess(long time);
  
  public abstract boolean getSuppressShowMethod();
  
  public abstract void setSuppressShowMethod(boolean suppress);
  
  public abstract String getClientIPAddress();
  
  public abstract void setClientIPAddress(String address);
  
  public abstract int getDeleteTimeout();
  
  public abstract void setDeleteTimeout(int timeout);
  
  public abstract boolean getShortTimeout();
  
  public abstract void setShortTimeout(boolean shortTimeout);
  
  public abstract String getLastInputForDiagnostic();
  
  public abstract String getLastActivityStepForDiagnostic();
  
  public abstract void setLastInputForDiagnostic(String input);
  
  /**
   * getDiagnosticMap and getTraceList return a raw Map and a raw List, so callers must cast the
   * elements. addTraceElement has this String overload and a PRStackFrame overload further down.
   */
  public abstract Map getDiagnosticMap();
  
  public abstract void addTraceElement(String element);
  
  public abstract void clearTraceList();
  
  public abstract List getTraceList();
  
  /**
   * getOrCreateThread has overloads with zero, one and two boolean flags, and getThread mirrors
   * them and adds a no-argument form. The flags are unnamed, so check the implementation before
   * passing true.
   */
  public abstract PRThread getOrCreateThread(String threadName);
  
  public abstract PRThread getOrCreateThread(String threadName, boolean flag);
  
  public abstract PRThread getOrCreateLastUsedThread();
  
  public abstract PRThread getThread(String threadName);
  
  public abstract PRThread getThread(String threadName, boolean flag);
  
  public abstract void destroyThread(String threadName);
  
  public abstract void timeoutThread(String threadName, IPRThread thread)
    throws PassivationException;
  
  public abstract boolean setProcessingThread(PRThread thread);
  
  public abstract void clearProcessingThread();
  
  public abstract PRNode getNode();
  
  public abstract ClipboardPage getPage(String pageName);
  
  public abstract boolean pageExists(String pageName);
  
  public abstract Set getPageNames();
  
  /**
   * Two lock families follow, lock* and readLock*. Each has an untimed acquire that can throw
   * InterruptedException, a timed attempt that returns boolean, a single release and a
   * release-all. The PAL lock family further down has attempts and releases but no untimed
   * acquire.
   */
  public abstract void lockAcquire()
    throws InterruptedException;
  
  public abstract void readLockAcquire()
    throws InterruptedException;
  
  public abstract boolean lockAttempt(long timeout)
    throws InterruptedException;
  
  public abstract boolean readLockAttempt(long timeout)
    throws InterruptedException;
  
  /**
   * Deprecated, so callers get a compiler warning, yet every implementation must still provide it;
   * lockIsHeld below answers with a boolean instead of a count.
   */
  @Deprecated
  public abstract int lockGetHoldCount();
  
  public abstract boolean lockIsHeld();
  
  public abstract void lockRelease();
  
  public abstract void readLockRelease();
  
  public abstract void lockReleaseAll();
  
  public abstract void readLockReleaseAll();
  
  /**
   * Batch work is queued by activity class and name, with a ParameterPage. This three-argument
   * form returns nothing. The forms that take a primary page return an Object and declare
   * IncompatibleClassException, and that Object has the same static type that stopBatchActivity
   * and waitOnBatchActivity accept.
   */
  public abstract void queueBatchActivity(String activityClass, String activityName, ParameterPage parameters);
  
  public abstract Object queueBatchActivity(String activityClass, String activityName, ParameterPage parameters, ClipboardPage primaryPage)
    throws IncompatibleClassException;
  
  public abstract Object queueBatchActivity(String activityClass, String activityName, ParameterPage parameters, ClipboardPage primaryPage, List pageList, boolean flag)
    throws IncompatibleClassException;
  
  /**
   * The engine batch methods form a check, reserve, release and queue group. Reserve returns a
   * boolean, and both check and reserve declare PRNoSuchChildException.
   */
  public abstract boolean isBatchActivityForEngineRunning()
    throws PRNoSuchChildException;
  
  public abstract boolean reserveBatchActivityForEngine()
    throws PRNoSuchChildException;
  
  public abstract void releaseBatchActivityForEngineReservation();
  
  public abstract Object queueBatchActivityForEngine(String activityClass, String activityName, ParameterPage parameters, ClipboardPage primaryPage)
    throws IncompatibleClassException;
  
  public abstract void stopBatchActivity(Object batchId)
    throws PRNoSuchChildException;
  
  public abstract void stopBatchActivities();
  
  /**
   * Only the timed overload declares PRTimeoutExpiredException. waitOnAllBatchActivities always
   * needs a timeout and declares only the timeout exception.
   */
  public abstract void waitOnBatchActivity(Object batchId)
    throws PRNoSuchChildException;
  
  public abstract void waitOnBatchActivity(Object batchId, long timeout)
    throws PRNoSuchChildException, PRTimeoutExpiredException;
  
  public abstract void waitOnAllBatchActivities(long timeout)
    throws PRTimeoutExpiredException;
  
  public abstract void setRequestorStatus(int status);
  
  /**
   * removePage has three overloads (name, name with parameters, page object), each returning
   * boolean, and removeDeclarativePageFromUserDir has the same shape as the second. removeAllPages
   * takes a raw Vector of names and returns nothing.
   */
  public abstract boolean removePage(String pageName);
  
  public abstract boolean removePage(String pageName, ParameterPage parameters);
  
  public abstract boolean removeDeclarativePageFromUserDir(String pageName, ParameterPage parameters);
  
  public abstract boolean removePage(ClipboardPage page);
  
  public abstract void removeAllPages(Vector pageNames);
  
  public abstract boolean renamePage(ClipboardPage page, String newName);
  
  public abstract ClipboardPage getRequestorPage();
  
  public abstract PAL getPAL();
  
  public abstract PAL getBackgroundPAL();
  
  public abstract void accumulateBackgroundPal(IPAL pal);
  
  public abstract String getLastThreadName();
  
  public abstract Set getThreadNames();
  
  public abstract int getThreadCount();
  
  public abstract String getUniqueThreadName();
  
  public abstract boolean hasPersonalRuleset();
  
  public abstract void setPublicTermination(boolean allow);
  
  public abstract boolean allowTerminate();
  
  public abstract boolean getWasRestoredFromPassivatedData();
  
  public abstract void clearWasRestoredFromPassivatedData();
  
  public abstract boolean getWasRecreated();
  
  public abstract void clearWasRecreated();
  
  /**
   * passivateRequestor returns a raw Map and activateRequestor takes one, so the first's output is
   * typed to fit the second; the two boolean flags are unnamed. saveLiveData and restoreLiveData
   * further down follow the same Map-out, Map-in shape.
   */
  public abstract Map passivateRequestor(boolean firstFlag, boolean secondFlag, IPRThread thread);
  
  public abstract void activateRequestor(Map passivatedData);
  
  /**
   * Returns an int, so a size above Integer.MAX_VALUE cannot be reported.
   */
  public abstract int estimateDataSize();
  
  public abstract boolean haveThreadsBeenPassivated();
  
  public abstract String getPassivatedStateID();
  
  /**
   * The two contexts are typed Object, so any argument compiles and a mismatch only shows at
   * runtime inside the implementation.
   */
  public abstract void setPassivatedContext(ClipboardPage page, Object firstContext, Object secondContext);
  
  public abstract ClipboardPage getPassivatedStatePage();
  
  public abstract Object getActivationTimer();
  
  public abstract ClipboardObject getParent();
  
  public abstract ClipboardPage getTopLevelPage();
  
  public abstract ClipboardPage getTopLevelPage(String pageName);
  
  public abstract PRThread getThread();
  
  public abstract boolean isSynchronized();
  
  /**
   * These four show-me setters return boolean, while setShowMeValidationEnabled further down
   * returns void; each setter has a matching is... getter.
   */
  public abstract boolean setShowMeInsertEnabled(boolean enabled);
  
  public abstract boolean setShowMePropertyEnabled(boolean enabled);
  
  public abstract boolean setShowMeDeclarativeEnabled(boolean enabled);
  
  public abstract boolean setShowMeFieldValueEnabled(boolean enabled);
  
  public abstract boolean isShowMeInsertEnabled();
  
  public abstract boolean isShowMePropertyEnabled();
  
  public abstract boolean isShowMeFieldValueEnabled();
  
  public abstract boolean isShowMeDeclarativeEnabled();
  
  public abstract boolean getProfileThisRequestor();
  
  public abstract HashMap getDiffStatistics(boolean flag);
  
  public abstract void setIgnoreDBByteGovernor(boolean ignore);
  
  public abstract boolean isIgnoreDBByteGovernor();
  
  public abstract boolean isRecording();
  
  public abstract void addCommittedPage(String pageName, ClipboardPage page);
  
  public abstract long currentTimeUnique();
  
  public abstract ISessionAuthorization getSessionAuthorization();
  
  public abstract void allocateSessionAuthorization(IPRThread thread);
  
  public abstract void setStartingActivity(String activity);
  
  public abstract InformationSnapshot getPublishedInformation(String key);
  
  public abstract void publishInformation(IPRThread thread);
  
  public abstract void setBootstrapSessionAuthorization();
  
  public abstract void setShowMeValidationEnabled(boolean enabled);
  
  public abstract boolean isShowMeValidationEnabled();
  
  public abstract boolean isKeepAfterBorrow();
  
  public abstract void setKeepAfterBorrow(boolean keep);
  
  public abstract String getServicePackagePoolName();
  
  public abstract void setServicePackagePoolName(String poolName);
  
  /**
   * getStateWithoutLock returns the same RequestorState type but declares StaleRequestorError,
   * which getState does not.
   */
  public abstract RequestorState getState();
  
  public abstract void setState(RequestorState state);
  
  public abstract RequestorState getStateWithoutLock()
    throws StaleRequestorError;
  
  public abstract PRDataRequestorState getDataRequestorState();
  
  public abstract PRExecRequestorState getExecRequestorState();
  
  public abstract PRGenRequestorState getGenRequestorState();
  
  public abstract PRMonRequestorState getMonRequestorState();
  
  public abstract PRDeployRequestorState getDeployRequestorState();
  
  @Deprecated
  public abstract Set getFamilyNames();
  
  public abstract void setTenantName(String tenantName);
  
  public abstract Set<String> getNBRequestIdsToProcess();
  
  public abstract MethodExecutionTraceController getMethodExecutionTraceController();
  
  public abstract String getTenantName();
  
  public abstract TenantIdentifier getTenantIdentifier();
  
  public abstract void setRecoverableRequestorID(String requestorId);
  
  public abstract void setWorkInProgressSaveEnabled(boolean enabled);
  
  public abstract boolean isWorkInProgressSaveEnabled();
  
  public abstract boolean isInterrupted();
  
  /**
   * Parent and main requestor links are kept as String ids, not object references:
   * getParentRequestorID here and getMainRequestorId further down, each with a setter.
   */
  public abstract String getParentRequestorID();
  
  public abstract void setParentRequestorID(String requestorId);
  
  public abstract void resetRuleSetsAndRoles(IPRThread thread);
  
  public abstract int getRequestorStatus();
  
  public abstract void setWasRestoredFromPassivatedData();
  
  public abstract void setWasRecreated();
  
  public abstract void setIsChildRequestor(boolean isChild);
  
  public abstract void noteThreadPassivated();
  
  public abstract void setIsAgent(boolean isAgent);
  
  public abstract boolean isAgent();
  
  /**
   * addCSRFToken, isValidToken, getToken and removeToken all take the same String key. The
   * push-server CSRF token has its own single-value setter and getter.
   */
  public abstract void addCSRFToken(String key, String token);
  
  public abstract byte[] getOrCreateURLEncryptionKey(String key, boolean create);
  
  public abstract void addRequestorURLEncryptionKey(byte[] key);
  
  public abstract boolean isValidToken(String key, String token);
  
  public abstract String getToken(String key);
  
  public abstract void removeToken(String key);
  
  public abstract void setPushServerCSRFToken(String token);
  
  public abstract String getPushServerCSRFToken();
  
  public abstract boolean isBrowserDisconnected();
  
  public abstract void setBrowserDisconnected(boolean disconnected);
  
  public abstract void interruptSelf();
  
  public abstract String getObfuscationKey();
  
  public abstract String getGlobalObfuscationKey();
  
  /**
   * Unlike the no-argument getSpecializations, this overload declares InvalidLocaleException, so
   * its two String arguments can lead to that exception.
   */
  public abstract UserSpecializations getSpecializations(String firstValue, String secondValue)
    throws InvalidLocaleException;
  
  public abstract void setSpecializations(UserSpecializations specializations);
  
  public abstract int getThreadTimeout();
  
  public abstract int getPageTimeout();
  
  public abstract String getStartingActivity();
  
  public abstract Thread getLockOwner();
  
  public abstract boolean hasQueuedThreads();
  
  public abstract Map saveLiveData();
  
  public abstract void restoreLiveData(Map liveData);
  
  /**
   * getDeclarativePageNames takes a PRThread. Both findDeclarativePage overloads take an IPRThread
   * and a DeclarativePageDefinition, and the longer one adds an unnamed boolean flag.
   */
  public abstract Set getDeclarativePageNames(PRThread thread);
  
  public abstract ClipboardPage findDeclarativePage(IPRThread thread, String pageName, ParameterPage parameters, boolean flag, DeclarativePageDefinition definition);
  
  public abstract PRThread getThreadWithoutLock(String threadName);
  
  @Deprecated
  public abstract void incrementThreadFamilyConsumerCount(String familyName);
  
  @Deprecated
  public abstract int decrementThreadFamilyConsumerCount(String familyName);
  
  public abstract EngineDictionary.I getDictionary();
  
  public abstract ClipboardPage findDeclarativePage(IPRThread thread, String pageName, ParameterPage parameters, DeclarativePageDefinition definition);
  
  @Deprecated
  public abstract ClipboardPage findThreadFamilyDeclarativePage(IPRThread thread, String pageName, ParameterPage parameters, boolean flag, DeclarativePageDefinition definition);
  
  /**
   * Action request registrars are looked up by thread name, with an optional create flag.
   * destroyActionRequestMaps and getHarnessIDsRegisterd take the same thread name, and
   * getActionRequestRegistrarContainer has its own create flag.
   */
  public abstract IActionRequestRegistrar getActionRequestRegistrar(String threadName);
  
  public abstract IActionRequestRegistrar getActionRequestRegistrar(String threadName, boolean create);
  
  public abstract IActionRequestRegistrarContainer getActionRequestRegistrarContainer(boolean create);
  
  public abstract void destroyActionRequestMaps(String threadName);
  
  public abstract Set<String> getHarnessIDsRegisterd(String threadName);
  
  public abstract ISharedStreamChangeTracker getStreamChangeTrackerInfo();
  
  public abstract PRThread getThread(String threadName, boolean firstFlag, boolean secondFlag);
  
  /**
   * Declares PassivationException, like timeoutThread. cleanupType is a bare int, so a value
   * outside the gCleanup codes still compiles.
   */
  public abstract void cleanup(int cleanupType, IPRThread thread)
    throws PassivationException;
  
  public abstract PRThread getOrCreateThread(String threadName, boolean firstFlag, boolean secondFlag);
  
  public abstract void addInputs(String name, String value);
  
  public abstract Set getLoadOnlyDeclarativePageNames();
  
  /**
   * Acquiring takes a key and a flag and returns a boolean, but neither release method takes a
   * key, so a release cannot name the key it frees.
   */
  public abstract boolean acquireReqSharedPagesLock(String key, boolean flag);
  
  public abstract void releaseReqSharedPagesLock();
  
  public abstract void releaseAllReqSharedPagesLock();
  
  public abstract void readPALLockReleaseAll();
  
  public abstract void readPALLockRelease();
  
  public abstract boolean readPALLockAttempt(long timeout)
    throws InterruptedException;
  
  public abstract void pALLockReleaseAll();
  
  public abstract void pALLockRelease();
  
  public abstract boolean pALLockAttempt(long timeout)
    throws InterruptedException;
  
  /**
   * Thread events are registered by name, with an IThreadEventProcessor. processStartupEvents and
   * processTerminalEvents further down take a thread but no event name.
   */
  public abstract void addThreadEvent(String eventName, IThreadEventProcessor processor);
  
  public abstract void processStartupEvents(PRThread thread);
  
  public abstract void setOriginatingNodeId(String nodeId);
  
  public abstract String getOriginatingNodeId();
  
  public abstract boolean isFromQuiescedNode();
  
  public abstract void setIsFromQuiescedNode(boolean fromQuiescedNode);
  
  public abstract DeclarativePageDefinition getDataPageDefinition(String pageName, PRThread thread);
  
  public abstract int getReadLocksHeldByCurrentThread();
  
  public abstract boolean conditionallyPerformQuiescePassivationWithLock();
  
  public abstract boolean isHTTPContextRecalculationRequired();
  
  public abstract boolean isAssertNoInvocation();
  
  public abstract void setAssertNoInvocation(boolean assertNoInvocation);
  
  public abstract boolean isAssertFlowNoInvocation();
  
  public abstract void setAssertFlowNoInvocation(boolean assertFlowNoInvocation);
  
  public abstract boolean isHasDBCommitDuringInteraction();
  
  public abstract void setHasDBCommitDuringInteraction(boolean hasCommit);
  
  public abstract List getInvocationKeys();
  
  public abstract void setRecalculateHTTPContext(boolean recalculate);
  
  /**
   * setHTTPHeaders takes a raw Map, while getHTTPHeaders returns a List for a single name, so one
   * header name can yield several values.
   */
  public abstract void setHTTPHeaders(Map headers);
  
  public abstract void clearHTTPHeaders();
  
  public abstract List getHTTPHeaders(String headerName);
  
  public abstract List getHTTPHeaderNames();
  
  public abstract void updateInteractionChangesWithRequestor();
  
  /**
   * The modified rule count has clear, increment and get methods here and setModifiedRuleCount
   * further down, all based on int.
   */
  public abstract void clearModifiedRuleCount();
  
  public abstract void incrementModifiedRuleCount();
  
  public abstract int getModifiedRuleCount();
  
  public abstract int getThreadEventPassivationCount();
  
  public abstract void setResponseThread(String threadName, Map data);
  
  public abstract String getResponseThread();
  
  public abstract Map getQueryMap();
  
  public abstract void setModifiedRuleCount(int count);
  
  public abstract void setRequiresSpecialProcessingForNodeCrash(boolean required);
  
  public abstract boolean isRequiresSpecialProcessingForNodeCrash();
  
  public abstract void setIsNodeCrashActivityRun(boolean activityRun);
  
  public abstract boolean isNodeCrashActivityRun();
  
  public abstract void setFirstActivityStart(long start);
  
  public abstract void setLastActivityStart(long start);
  
  public abstract void setFirstActivityID(String[] activityId);
  
  public abstract void setLastActivityID(String[] activityId);
  
  public abstract void setLastActivityStep(String step);
  
  public abstract void addTraceElement(PRStackFrame frame);
  
  /**
   * Returns an AtomicInteger rather than an int, so callers can use its atomic operations;
   * setSnapshotIndex takes a plain int.
   */
  public abstract AtomicInteger getSnapshotIndexAsObject();
  
  public abstract void setSnapshotIndex(int index);
  
  public abstract void setServiceRequestorCount(int count);
  
  public abstract void resetAlertSessionCount();
  
  public abstract void resetAlertSessionReported();
  
  public abstract void setStatelessAppReqRet(boolean value);
  
  public abstract boolean getStatelessAppReqRet();
  
  public abstract void processTerminalEvents(IPRThread thread);
  
  public abstract void stopThread(String threadName);
  
  public abstract void clearRequestorData();
  
  /**
   * Redirect post data is keyed by a String. The setter stores a Map and a String together, two
   * getters read them back separately, and clearPostData takes the same key.
   */
  public abstract void setPostDataFromRedirect(String key, Map postData, String postDataString);
  
  public abstract Map getPostDataMapForRedirect(String key);
  
  public abstract String getPostDataStringForRedirect(String key);
  
  public abstract void clearPostData(String key);
  
  public abstract String getQueryStringForRedirect();
  
  public abstract void setQueryStringForRedirect(String queryString);
  
  public abstract IPageChangeTracker getPageChangeTracker();
  
  public abstract String getDPIName(DeclarativePageDefinition definition, String pageName, ParameterPage parameters);
  
  public abstract boolean isQuiesceAdmin();
  
  public abstract void setQuiesceAdmin(boolean quiesceAdmin);
  
  @Deprecated
  public abstract Map getFamilyPagesDataForMgmt(String familyName);
  
  public abstract void addDataPageAccessListener();
  
  public abstract void removeDataPageAccessListener();
  
  public abstract Map<String, SubscriptionData> getPassivatedRequestorSubscriptions();
  
  public abstract IReplicatedPageMap getReplicatedPageMap();
  
  public abstract String getTracerKeyFromParent();
  
  public abstract Map getTracerSettingsFromParent();
  
  public abstract void setTracerInfo(String tracerKey, Map tracerSettings);
  
  /**
   * Takes the same arguments as the six-argument queueBatchActivity, plus operatorId and
   * accessGroup, and has the same Object result and exception.
   */
  public abstract Object queueBatchActivityForUser(String activityClass, String activityName, ParameterPage parameters, ClipboardPage primaryPage, List pageList, boolean flag, String operatorId, String accessGroup)
    throws IncompatibleClassException;
  
  public abstract void setConfigData(ConfigData configData);
  
  public abstract ConfigData getConfigData();
  
  public abstract String getMainRequestorId();
  
  public abstract void setMainRequestorId(String requestorId);
  
  public abstract String getMainRequestorThreadName();
  
  public abstract void setMainRequestorThreadName(String threadName);
  
  public abstract PassivationBlocker getPassivationBlocker();
  
  public abstract String getRecoverableRequestorID();
  
  public abstract int getMaxChildren();
  
  /**
   * Query strings are registered with a parameter Map, checked with the same Map type and an
   * unnamed flag, reset by a String key, and dumped as a String; only the dump declares
   * IOException.
   */
  public abstract void registerQueryString(String queryString, Map<String, String> parameters);
  
  public abstract boolean isQueryStringRegistered(Map<String, String> parameters, boolean flag);
  
  public abstract void resetQueryStringRegistration(String key);
  
  public abstract String dumpQueryStringRegistry(Map<String, String> parameters)
    throws IOException;
  
  public abstract PartitionedQueryParamRegistrar getQueryParamRegistrar();
  
  public abstract void setQueryParamRegistrar(PartitionedQueryParamRegistrar registrar);
  
  public abstract boolean setOrValidateBrowserFingerprint(String fingerprint);
  
  public abstract String getBrowserFingerprint();
  
  public abstract URLTamValidationMode getUrlTamValidationMode();
  
  public abstract void setUrlTamValidationMode(URLTamValidationMode mode);
  
  public abstract void setSecureFeaturesForURLTampering(boolean enabled);
  
  public abstract boolean isSecureFeaturesForURLTamperingEnabled();
  
  public abstract void enableReadOnlyDataPagesCaching(String key);
  
  public abstract void disableReadOnlyDataPagesCaching();
  
  public abstract boolean isReadOnlyDataPagesCachingEnabled();
  
  public abstract void setAccessGroupForRedirect(String accessGroup);
  
  public abstract String getAccessGroupForRedirect();
  
  public abstract void setMobileDevice(boolean mobileDevice);
  
  public abstract boolean isMobileDevice();
  
  /**
   * Nested enums in an interface are implicitly public and static. WARN_AND_REJECT is the only
   * value for which both predicates below are true. DO_NOTHING and NOT_INITIALIZED give false to
   * both and differ only in isInitialized.
   */
  public static enum URLTamValidationMode
  {
    NOT_INITIALIZED,  WARN,  REJECT,  WARN_AND_REJECT,  DO_NOTHING;
    
    private URLTamValidationMode() {}
    
    /**
     * Static rather than an instance method, so a null mode can be passed, and null matches
     * neither constant and gives false. Example: WARN gives true, REJECT gives false.
     */
    public static boolean shouldShowWarning(URLTamValidationMode mode) {
      return (mode == WARN_AND_REJECT) || (mode == WARN);
    }
    
    /**
     * Example: REJECT and WARN_AND_REJECT give true; WARN, DO_NOTHING, NOT_INITIALIZED and null
     * give false.
     */
    public static boolean shouldRejectRequest(URLTamValidationMode mode) {
      return (mode == WARN_AND_REJECT) || (mode == REJECT);
    }
    
    /**
     * Compares only against NOT_INITIALIZED, so null returns true and counts as initialized; check
     * for null separately where null must mean unset.
     */
    public static boolean isInitialized(URLTamValidationMode mode) {
      return mode != NOT_INITIALIZED;
    }
  }
  
  /**
   * Nine values in declaration order, and ordinal() and compareTo follow that order (CREATED is 0,
   * ACTIVATING is 8), so reordering the constants changes any comparison or stored ordinal that
   * relies on it.
   */
  public static enum RequestorState
  {
    CREATED,  ACTIVE,  PENDING_PASSIVATION,  PASSIVATING,  PASSIVATION_COMPLETE,  DELETING,  DELETED,  PENDING_ACTIVATION,  ACTIVATING;
    
    private RequestorState() {}
  }
}
