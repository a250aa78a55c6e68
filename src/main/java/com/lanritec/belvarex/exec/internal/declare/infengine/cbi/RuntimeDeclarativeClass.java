/*
 * Wraps a shared core of rule data for one class and requires key, together with the global class
 * entry and the set of class names it depends on. The constructor builds a core, records it with
 * the cache manager, then adopts whichever instance the manager has cached, so threads building
 * the same class at once share one core. Two session statistics time the build. Most queries
 * forward to the core, while getRule first checks which class the rule is defined on and hands off
 * when it differs.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Contains information about rules for a given class, and includes a reference
 * to a GlobalDeclarativeClass object.
 * 
 * 
 */
public class RuntimeDeclarativeClass implements ICacheClassDetails {

	private static final String VERSION = ModuleVersion
			.register("$Id: RuntimeDeclarativeClass.java 76667 2013-12-20 09:32:15Z JordanBlake $");

	private static final LogHelper oLog = new LogHelper(
			RuntimeDeclarativeClass.class);

	private final GlobalDeclarativeClass mGlobalRef;
	/**
	 * Holds this class's name plus every ancestor name from the class definition; dependsUpon
	 * checks it before asking the core.
	 */
	private final Set<String> mDependencies = new HashSet<String>(8);
	private final RuntimeDeclarativeClassCore mCore;

	/**
	 * Leaves both references null, so methods that forward to mCore or read mGlobalRef would fail
	 * on such an instance; estimateSize reads neither.
	 */
	RuntimeDeclarativeClass() {

		mGlobalRef = null;
		mCore = null;
	}

	protected RuntimeDeclarativeClass(IPRThread aThread, String aRequiresKey,
			String aClassName, DeclarativeCacheManagerImpl aManager) {
		IPAL piSession = (IPAL) aThread.getPAL();
		PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
		// Both timers start before any build work and stop in the finally blocks below, so they
		// cover core construction and the ancestor walk even when these throw.
		PALDuration totalNtwkBuildTime = 
			(PALDuration) piSession.getStatVal(psf.getDeclarativeNtwksBuildHLTime());
		totalNtwkBuildTime.startRecursiveTiming();
		PALDuration ntwkConstTime = 
			(com.lanritec.belvarex.monitor.external.pal.PALDuration) 
			piSession.getStatVal(psf.getDeclarativeNtwksBuildConstTime());
		ntwkConstTime.startRecursiveTiming();
		try {
			mGlobalRef = aManager.getGlobalClass(aThread, aClassName);
			RuntimeDeclarativeClassCore core = 
				new RuntimeDeclarativeClassCore(
						aThread, aRequiresKey, aClassName, aManager);
			// The new core is recorded before the exchange; mCore may end up as a different,
			// already cached instance, so later queries must not assume it is the core built here.
			aManager.recordRuntimeClassBuild(aRequiresKey, aClassName, core);
			// Ensure that the final reference does point to the
			// instance that's in there, in case of competing threads.
			mCore = aManager.exchangeRuntimeDeclarativeClassForCachedInstance(core);
			mDependencies.add(mGlobalRef.getClassName());
			// Adding every ancestor makes dependsUpon true for superclass names too; for a class
			// with two ancestors the set ends with three names.
			for (Iterator iterAncestors = aThread.getDatabase().getClassDef(
					mGlobalRef.getClassName()).getAncestorIter(); iterAncestors
					.hasNext();) {
				mDependencies.add(((ClassDefinition) iterAncestors.next())
						.getName());
			}
		} finally {
			// Nested finally so the total timer still stops if stopping the construction timer
			// throws.
			try {
				if (ntwkConstTime != null) 
					ntwkConstTime.stopTiming();
			} finally {
				if (totalNtwkBuildTime != null) 
					totalNtwkBuildTime.stopTiming();
			}
		}
	}

	/**
	 * 
	 * @return An estimate of the number of bytes consumed by this object.
	 */
	public int estimateSize() {

		int size = 0;

		// Sums field overhead, one map overhead, and for each dependency an entry overhead plus
		// the string's estimate: with three dependencies that is 3 fields + map + 3 × (entry +
		// string).
		size += 3 * PREngineProvider.getExec().getMemoryEstimator().getSizeOfField(); // three fields

		if (mDependencies != null) {

			size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead(); // mDependencies

			for (String dep : mDependencies) {
				size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
				size += PREngineProvider.getExec().getMemoryEstimator().estimateString(dep, true, false);
			}
		}

		return size;

	}

	public final String getDigestedKey() {
		return mCore.getDigestedKey();
	}

	/**
	 * True when the name is this class or an ancestor, otherwise when the core reports a
	 * dependency; the set test runs first.
	 */
	protected boolean dependsUpon(String aClassName) {
		return mDependencies.contains(aClassName)
				|| mCore.dependsUpon(aClassName);
	}

	protected boolean considersInsKey(String aInsKey) {
		return mCore.considersInsKey(aInsKey);
	}

	public final String toString() {
		return mCore.toString(mGlobalRef.getClassName());
	}

	protected final List<AtomicChangeReference> getChangeRefsForProperty(
			IPRThread aThread, String aPropertyName) {
		return mCore.getChangeRefsForProperty(aThread, aPropertyName);
	}

	protected List getWatchedPropertiesForClass(IPRThread aThread) {
		return mCore.getWatchedPropertiesForClass(aThread);
	}

	protected List getRulesThatRequire(IPRThread aThread, String aObjClass,
			String aPurpose) {
		return mCore.getRulesThatRequire(aThread, aObjClass, aPurpose);
	}

	protected final List getTriggersForAction(String aAction) {
		return mCore.getTriggersForAction(aAction);
	}

	protected final List getIndexesForClass() {
		return mCore.getIndexesForClass();
	}

	public String getClassName() {
		return mGlobalRef.getClassName();
	}

	protected boolean hasRulesDefinedOn(String aClassName) {
		return mCore.hasRulesDefinedOn(mGlobalRef, aClassName);
	}

	public DecisionRuleImpl getDecisionRule(String aRuleType, String aPurpose) {
		return mCore.getDecisionRule(aRuleType, aPurpose);
	}
	
	protected ExpressionRuleImpl getExpression(String aTargetProperty, String aPageContextPath) {
		return mCore.getExpression(aTargetProperty, aPageContextPath);
	}

	public int getRuleCount() {
		return mCore.getRuleCount();
	}

	public int getPropertyCount() {
		return mCore.getPropertyCount();
	}

	public int getRequiredRulesCount() {
		return mCore.getRequiredRulesCount();
	}

	public List getRuleKeys() {
		return mCore.getRuleKeys();
	}

	public List<String> getWatchedProperties() {
		return mCore.getWatchedProperties();
	}

	public List<String> getRulesForWatchedProperty(String aPropertyName) {
		return mCore.getRulesForWatchedProperty(aPropertyName);
	}

	public List getRequiredRules() {
		return mCore.getRequiredRules();
	}

	BaseRuleImpl getRule(IPRThread aThread,
			DeclarativeCacheManagerImpl aManager, String aInsKey) {

		// Resolves the class the instance handle is defined on and compares it case-insensitively,
		// so Alpha and ALPHA count as this class.
		InstanceNameAPI instanceName = PREngineProvider.getData().getInstanceName();
		String objClass = instanceName.getDefinedOnClassFromHandle(
				aInsKey);

		if (!objClass.equalsIgnoreCase(getClassName())) {
			// A thread is needed only for the hand-off, which fetches another class's runtime
			// entry; a same-class lookup works with a null thread.
			if (aThread == null) {
				throw new IllegalArgumentException(
						"No thread was provided, but this rule applies to a different class.");
			}

			// The other class's getRule repeats the check, which now matches and ends in its own
			// core.
			return aManager.getRuntimeClass(aThread, objClass).getRule(aThread,
					aManager, aInsKey);
		}

		return mCore.getRule(aInsKey);
	}
}
