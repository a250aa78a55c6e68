/*
 * A node contract that combines PegaNode, ClipboardObject, INodePassivation and
 * QuiesceNodeManager. It activates, retrieves, interrupts, times out and passivates requestors,
 * and serves and clears declarative pages. It also reports index flags, run states, upgrade state
 * and codeset versions, and holds the compiler pool and replicated page map. Shared int constants
 * name the passivation modes and a requestor type count, and a shared LogHelper serves quiesce
 * logging.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.generation.external.assembly.PRCompilerPool;
import com.lanritec.belvarex.monitor.external.PerfTimer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageMap;

import java.util.List;
import java.util.Map;

public abstract interface IPRNode extends PegaNode, ClipboardObject, INodePassivation, QuiesceNodeManager
{
	static final String VERSION = ModuleVersion.register("$Id: IPRNode.java 205507 2016-07-27 11:31:42Z JordanHayes $");

	/**
	 * Passivation modes as distinct ints in ascending order from -1 to 2. Because they are plain
	 * ints, any int value type-checks where a mode is expected.
	 */
	static final int gPassivateDefault = -1;
	static final int gPassivateMap = 0;
	static final int gPassivateSerialized = 1;
	static final int gPassivateZipped = 2;

	/**
	 * The count of requestor types, 5, shared by every implementer.
	 */
	final static int REQUESTOR_TYPES = 5;
	/**
	 * One LogHelper instance is shared by all implementers and callers and is built when the
	 * interface is initialized. A constructor call is not a compile-time constant, so the first
	 * access triggers that initialization.
	 */
	public final static LogHelper quiesceLog = new LogHelper("com.lanritec.highavailability.quiesce");

	/**
	 * Both activation methods accept an existing IPRRequestor. The second also takes a thread name
	 * and returns an IPRThread, not a requestor.
	 */
	public abstract IPRRequestor activateRequestor(Object key, IPRRequestor useThis, PerfTimer timer, Object logPerfProps);

	public abstract IPRThread activateRequestorFromPassivatePage(IPRRequestor useThis, String aThreadToActivate);

	public abstract String[] getRequestorNames();

	public abstract boolean interruptRequestor(String requestorName);

	public abstract void profileRequestor(String requestorName, boolean aValue);

	public abstract void passivateRequestor(String aReqName);

	public abstract int[] getRequestorCreationStats();

	public abstract void noteChange(String aClassName, Object aKey);

	public abstract ClassLoader getClassLoader();

	public abstract int getSystemLockExpirationInterval();

	public abstract String getName();

	public abstract void setName(String name);

	public abstract boolean isPassivationOfApplicationRequestorsEnabled();
	
	public abstract boolean isContextAutoDiscoveredForAsyncRequestor();
	
	/**
	 * An overall index flag, followed by separate rule, work and data flags.
	 */
	public abstract boolean getIndexEnabled();

	public abstract boolean getRuleIndexEnabled();

	public abstract boolean getWorkIndexEnabled();

	public abstract boolean getDataIndexEnabled();

	public abstract void refreshCompileTimePaths();

	public abstract boolean isUsable();

	public abstract boolean isStarted();

	public abstract boolean getConnectionsList(ClipboardPage aListPage);

	/**
	 * Redeclares an inherited member. getNodeType returns a char, whereas getNodeTypeChar returns
	 * the NodeType enum.
	 */
	@Override
	public abstract String getNodeUniqueID();

	/**
	 * The two overloads differ only by a ParameterPage. Both take the thread, page name,
	 * auto-populate flag and DeclarativePageDefinition.
	 */
	public abstract ClipboardPage findDeclarativePage(IPRThread aThread, String aPageName, boolean aFromAutoPopulate, DeclarativePageDefinition aDPDef);

	public abstract ClipboardPage findDeclarativePage(IPRThread aThread, String aPageName, ParameterPage aParameterPage, boolean aFromAutoPopulate, DeclarativePageDefinition aDPDef);

	public abstract int getDeclarativePageNameCount();

	public abstract long getDeclarativePageSize();

	public abstract StringMap getDeclarativePageDiagnostics(String aKey);

	public abstract Map getDeclarativePageCacheDescription();

	public abstract void clearDeclarativePages();

	@Override
	public abstract char getNodeType();

	public abstract boolean useAsynchBeans();

	public String getShortDescription();

	public String getNodeUrl();

	/**
	 * As a member of an interface, this enum is implicitly public and static. It has three
	 * constants.
	 */
	enum NodeType {
		INTRANET, WEB, WEBTESTING
	}

	public abstract NodeType getNodeTypeChar();

	public abstract String getWebAllowedHash();

	public abstract String getSystemType();

	public abstract String getRequestorTypeName(int aTypeIndex);

	/**
	 * RequestorState is a type nested in IPRRequestor. The method reports the outcome as a
	 * boolean.
	 */
	public abstract boolean removeRequestorFromQueue(IPRRequestor requestor, IPRRequestor.RequestorState state);

	/**
	 * recreateRequestor returns the public PRRequestor type, while retrieveActiveRequestor returns
	 * IPRRequestor.
	 */
	public abstract PRRequestor recreateRequestor(RequestDescriptor descriptor, String aName, boolean aMayCreate, String aRequestorCreateStatus,
			boolean aNoAuthenticateOnActivate, Object aStats);

	public abstract IPRRequestor retrieveActiveRequestor(String aRequestorId, boolean aUpdateAccess, String aRequestorCreateStatus, boolean aNoAuthenticateOnActivate);

	public abstract String getMajorGCCollectionCount();

	public abstract boolean timeoutRequestor(String name, IPRThread thread);

	/**
	 * The annotation silences the raw Map warning. The no-argument form returns a raw Map, and the
	 * String overloads below return raw Lists.
	 */
	@SuppressWarnings("rawtypes")
	public abstract Map getAuthFailureTimestamps();

	public abstract List getAuthFailureTimestampsInitializeIfRequired(String mapKey);

	public abstract List getAuthFailureTimestamps(String userid);

	public abstract String generateTermReqRequestParams(String aRequestorID, String aUserID);

	public abstract StringMap getDeclarativePageInstanceCacheSetting();

	/**
	 * setRunState and getRunState share the RunState type. getRunStates comes in a no-argument
	 * form and one that takes node names, and both return String-to-String maps.
	 */
	public abstract void setRunState(RunState runState);

	public abstract void updateActiveUserCount(int userCount);

	/**
	 * Updates the node address.
	 */
	public abstract void updateNodeAddress();

	public abstract boolean checkClusterConsistency();

	public abstract boolean waitForQuiesceComplete();

	public abstract boolean isClusterUpgrading();

	public abstract void setClusterUpgrading(boolean isUpgrading);

	/**
	 * These methods cover upgrade handling: a query for zero-downtime mode, plus a flag with
	 * separate query, disable and enable methods for background processes.
	 */
	public abstract boolean isZeroDowntimeUpgrade();

	public abstract boolean areBackgroundProcessesDisabledForUpgrade();

	public abstract void disableBackgroundProcessesForUpgrade();

	public abstract void enableBackgroundProcessesForUpgrade();

	public abstract RunState getRunState();

	public abstract boolean isInRunningState();

	public abstract Map<String, String> getRunStates();

	public abstract Map<String, String> getRunStates(List<String> nodeNames);

	public abstract List<String> getNodesByRunState(PegaNode.RunState runState);

	/**
	 * Returns the same Map<String, String> type that CodesetMismatchException takes for its
	 * initial and current maps.
	 */
	public Map<String, String> getCodesetVersionMap();

	public void modifyNodeIdWhenTempPathChanges();

	public void InitializeSearchLandingPageSetiings();

	// get and set the PRCompilerPool
	public abstract PRCompilerPool getCompilerPool();

	/**
	 * The compiler pool is held through this getter and setter pair.
	 */
	public abstract void setCompilerPool(PRCompilerPool compilerPool);

	public abstract boolean isMultiThreadEnabled();

	/**
	 * Returns a long rather than a boolean; requestorID is passed in with the check.
	 */
	public abstract long isLockedForPassivation(String requestorID);

	public abstract boolean isArchiveVersionAtLeast(int minimumWarVersion, String featureName);

	public abstract void addDataPageAccessListener();

	public abstract void removeDataPageAccessListener();

	public abstract com.lanritec.belvarex.session.external.mgmt.QuiesceStrategy getQuiesceDrainStrategyMode();

	public abstract IReplicatedPageMap getReplicatedPageMap();

	/**
	 * Retrieval by name or ID. retrieveActiveRequestor above adds access-update and authentication
	 * flags.
	 */
	public abstract IPRRequestor retrieveActiveRequestorIfActive(String name);

	public abstract IPRRequestor retrieveRequestor(String requestorID);

	public boolean isNodeReadyForDeclarativeProcessing();
}
