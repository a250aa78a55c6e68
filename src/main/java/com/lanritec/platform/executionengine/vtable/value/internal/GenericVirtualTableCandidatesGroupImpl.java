/*
 * Holds the candidate rules for one virtual table key and turns them into a rule container on
 * request. resolve filters the candidates by instance id (and optionally drops circumstanced
 * ones). It then either uses a small per-group cache of resolved candidates or asks the resolver
 * directly. On RuleNotFoundException, or on an UnresolvedAssemblyError caused by a
 * MultipleRuleVersionException, it reloads the visible rules from the virtual table and retries
 * once. updatedCandidates merges fresh query results with the existing candidates, marks this
 * group invalid and invalidates generated classes that no surviving candidate still uses. The
 * caching decision is fixed at construction.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * This class keeps track of the Virtual Table Candidates for a particular table key and resolves
 * rule containers from them, optionally caching the resolved candidate per ruleset list and object class.
 *
 */
public class GenericVirtualTableCandidatesGroupImpl implements VirtualTableCandidatesGroup {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Serves both as the caching threshold (caching needs more than one candidate) and as the
	 * initial capacity of the resolved-candidate cache.
	 */
	private static final int INITIAL_SIZE = 1;

	/**
	 * Cache entry cap used when the configuration gives no caching size.
	 */
	private static final int DEFAULT_MAX_CACHING_LIMIT = 25;

	public static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

	protected static final LogHelper oLog = new LogHelper(VirtualTableCandidatesGroup.class);

	protected final VirtualTableCandidateRuleResolver mResolver;

	protected final VirtualTableDependencyTracker mDepTracker;

	protected final VirtualTableImpl virtualTable;

	protected final VirtualTableConfig mConfig;

	protected final boolean trackedDependency;

	protected final RuleSpecificStrategy currentStrategy;

	protected final VirtualTableCandidateList candidateList;

	/**
	 * Volatile so a call to invalidate on one thread is seen by isValid on others; within this
	 * class it only goes from true to false.
	 */
	private volatile boolean mIsValid;

	/**
	 * Maps the encoded ruleset list plus object class to the resolved candidate and its hit count.
	 * It is created lazily on the first cacheable resolve and stays null until then.
	 */
	private ConcurrentHashMap<String, Pair<VirtualTableCandidate, Long>> mResolvedCache;

	private boolean hasCircumstancedCandidate;

	private boolean cachingEnabled;

	private int maxCachingLimit;

	public GenericVirtualTableCandidatesGroupImpl(VirtualRuleKey aTableKey,
			Collection<VirtualTableCandidate> candidateList, VirtualTableCandidateRuleResolver resolver,
			VirtualTableImpl virtualTable, VirtualTableConfig virtualTableConfig,
			VirtualTableDependencyTracker dependencyTracker, RuleSpecificStrategy aCurrentStrategy) {
		this.mConfig = virtualTableConfig;
		this.mDepTracker = dependencyTracker;
		// Decided once from the table key; verifyStateToken only issues tokens when this is true.
		this.trackedDependency = mDepTracker.isTrackedDependency(aTableKey);
		// A null or empty collection is stored as null, so the rest of the class tests for null
		// rather than emptiness.
		if (null != candidateList && !candidateList.isEmpty()) {
			this.candidateList = new VirtualTableCandidateList(candidateList);
		} else {
			this.candidateList = null;
		}
		mIsValid = true;
		mResolver = resolver;
		this.virtualTable = virtualTable;
		this.currentStrategy = aCurrentStrategy;

		// Order matters: this scan reads candidateList, and isCachingRequired reads this flag and
		// maxCachingLimit, so both must be set before cachingEnabled.
		this.hasCircumstancedCandidate = hasCircumstancedCandidate();
		// A configured size of zero or less switches caching off through isCachingRequired.
		this.maxCachingLimit = mConfig.getCachingCandidateCachingSize() == null ? DEFAULT_MAX_CACHING_LIMIT : mConfig.getCachingCandidateCachingSize();
		this.cachingEnabled = isCachingRequired();
	}

	/**
	 * Example: three candidates, limit 25, multi-tenant off, every circumstance type NONE gives
	 * true; a single candidate gives false because the size must exceed INITIAL_SIZE (1).
	 */
	protected boolean isCachingRequired() {
		return this.candidateList != null && this.mConfig != null
			&& this.maxCachingLimit > 0 &&
			candidateList.size() > INITIAL_SIZE &&
			!mConfig.isMultiTenantEnabled() &&
			!hasCircumstancedCandidate;
	}

	private boolean hasCircumstancedCandidate() {
		if (candidateList != null) {
			for (VirtualTableCandidate candidate : candidateList) {
				if (candidate.getCircumstanceType() != RuleResolutionStatistics.CircumstanceType.NONE) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps a candidate that matches the instance id; when ignoreCircumstancing is set it must
	 * also have circumstance type NONE, otherwise circumstancing is not looked at.
	 */
	private boolean filterInsIdAndCircumstancing(boolean ignoreCircumstancing, String filteredInsId, VirtualTableCandidate candidate) {

		return (ignoreCircumstancing ? candidate.getCircumstanceType() == RuleResolutionStatistics.CircumstanceType.NONE : true) && candidate.matchesInsId(filteredInsId);
	}

	@Override
	public VirtualRuleContainer resolve(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys, String aInsId,
			String aObjectClass, String aAspect, AssemblyParameters assemblyParameters, boolean ignoreCircumstancing) throws FirstUseAssemblerException {

		// Filter the candidates by insId and, if requested, drop circumstanced ones
		VirtualTableCandidateList candidates = this.candidateList;
		// May throw InvalidParameterException before any resolution is attempted.
		String filteredInsId = getInstanceId(aInsId,aTableKey);

		if(null != candidates){
			Collection<VirtualTableCandidate> virtualTableCandidates = new LinkedList<VirtualTableCandidate>();
			for (VirtualTableCandidate candidate : candidates) {
				if (filterInsIdAndCircumstancing(ignoreCircumstancing, filteredInsId, candidate)) {
					virtualTableCandidates.add(candidate);
				}
			}
			// The filtered list may be empty but is not null, so the resolvability check below
			// runs only when the group has no candidates at all.
			candidates = new VirtualTableCandidateList(virtualTableCandidates);
		}

		if(oVTableTrace.isDebugEnabled()) {
			oVTableTrace.debug("The cache size for table key : '%s' is %s" , aTableKey, this.mResolvedCache != null ? this.mResolvedCache.size() : null);
		}

		VirtualRuleContainer container = null;
		try {
			// Throw the same message as the normal resolver if there are no candidates at all
			if (null == candidates) {
				RuleResolver.checkIsRuleResolvable(aExecutable, aTableKey.getObjClassDefinition(), aAspect, this.mConfig);
			}

			if(oVTableTrace.isDebugEnabled()) {
				oVTableTrace.debug("Number of candidates for %s %s is %s" , aInsId, aObjectClass, (candidates == null) ? 0 : candidates.size() );
			}

			/*
			 * If no object class was given, derive it from the step page.
			 */
			if (StringUtils.isBlank(aObjectClass)) {
				// If the resolver finds no class, the blank value is kept, and shouldCache then
				// returns false, so the uncached route is taken.
				aObjectClass = fixUpObjectClass(aExecutable, aTableKey, aObjectClass);
			}

			if (shouldCache(aObjectClass, aRuleKeys)) {
				if(oVTableTrace.isDebugEnabled()) {
					oVTableTrace.debug("Trying to find the candidate in the cache for %s %s" , aInsId, aObjectClass);
				}

				// Callers with the same encoded ruleset list and object class share one cache
				// entry; the instance id and aspect are not part of the key.
				String key = aExecutable.getThread().getAuthorization().getEncodedRuleSetList() + aObjectClass;

				final VirtualTableCandidateList finalCandidates = candidates;
				initResolvedCacheIfRequired();

				Pair<VirtualTableCandidate, Long> resolvedCandidatePair = this.mResolvedCache.get(key);
				VirtualTableCandidate resolvedCandidate = (resolvedCandidatePair != null ?  resolvedCandidatePair.getLeft() : null);
				// Cache miss: resolve from the filtered candidates. A null result is not stored,
				// so the next call resolves again.
				if (resolvedCandidate == null) {
					resolvedCandidate = this.mResolver.resolveRuleAndGetCandidate(aExecutable, aTableKey, aRuleKeys,
							aObjectClass, aAspect, finalCandidates, assemblyParameters);

					if(oVTableTrace.isDebugEnabled()) {
						oVTableTrace.debug("Did not find the candidate in the cache for %s %s. Adding it with handle  '%s'. Key : '%s'" , aInsId, aObjectClass, resolvedCandidate != null ? resolvedCandidate.getHandle() : null, key);
					}

					if(resolvedCandidate != null) {
						putIfAbsent(key, resolvedCandidate);
					}
				} else {
					if(oVTableTrace.isDebugEnabled()) {
						oVTableTrace.debug("Found the candidate in the cache for %s %s. Key : '%s'" , aInsId, aObjectClass, key);
					}

					// The hit count is what putIfAbsent uses to choose an entry to evict.
					increamentAccessCount(resolvedCandidatePair);
				}

				logCachedCandidates(aTableKey);

				aAspect = this.mResolver.sanatizeAspect((IPRThread) aExecutable.getThread(), aTableKey.getObjClassDefinition(), aAspect);
				// getHandleIfTransient yields null here, since shouldCache only allows this branch
				// when it does.
				container = this.mResolver.getContainerFromCandidate((IPRThread) aExecutable.getThread(), aTableKey, this.mResolver.getHandleIfTransient(aRuleKeys), aAspect, assemblyParameters, resolvedCandidate);
			} else {
				if (oVTableTrace.isDebugEnabled()) {
					oVTableTrace.debug("Taking old route of resolving rule for %s %s. Configured cache size: %s" , aInsId, aObjectClass,  maxCachingLimit);
				}

				// Uncached route, taken when caching is off, the object class is blank or the rule
				// keys carry a transient handle.
				container = this.mResolver.resolveRule(aExecutable, aTableKey, aRuleKeys,
						aObjectClass, aAspect, candidates, assemblyParameters);
			}

		} catch (RuleNotFoundException e) {
			// Reload the visible rules and retry the resolution
			candidates = this.virtualTable.reloadVisibleRulesWithInsId((IPRThread) aExecutable.getThread(), aTableKey, filteredInsId);
			// The retry uses the reloaded candidates and bypasses the cache; a second
			// RuleNotFoundException propagates to the caller.
			container = this.mResolver.resolveRule(aExecutable, aTableKey, aRuleKeys,
					aObjectClass, aAspect, candidates, assemblyParameters);
		} catch (UnresolvedAssemblyError e) {

			Throwable t = e;
			// If the error was caused by a MultipleRuleVersionException, reload the visible rules and retry

			boolean isMultipleRuleVersionException = false;
			// Walks the cause chain of the error, not the error itself. For example, an error
			// caused by X, which is caused by MultipleRuleVersionException, triggers the reload
			// and retry.
			while (null != t.getCause()) {
				if (t.getCause() instanceof MultipleRuleVersionException) {
					isMultipleRuleVersionException = true;
					break;
				}
				t = t.getCause();
			}
			if (isMultipleRuleVersionException) {
				candidates = this.virtualTable.reloadVisibleRulesWithInsId((IPRThread) aExecutable.getThread(), aTableKey, filteredInsId);
				try {
					// If the retry fails with UnresolvedAssemblyError again, the first error e is
					// rethrown; other exceptions from the retry propagate unchanged.
					container = this.mResolver.resolveRule(aExecutable, aTableKey, aRuleKeys,
							aObjectClass, aAspect, candidates, assemblyParameters);
				} catch (UnresolvedAssemblyError ae) {
					// We failed twice for this reason, we want to show the original problem to the customer
					throw e;
				}
			} else {
				throw e;
			}
		}

		// Runs after every successful path, including the retries.
		RuleResolver.trackUsageIfNeeded(aExecutable, aTableKey, container, this.mDepTracker);

		return container;

	}

	private void increamentAccessCount(Pair<VirtualTableCandidate, Long> cand) {
		// MutablePair.setValue replaces the right element, the hit count.
		cand.setValue(cand.getRight() + 1L);
	}

	/**
	 * When the cache is full, evicts the entry with the lowest hit count, keeping the first
	 * minimum found in iteration order. Example: limit 2, entries a=5 and b=1, so b is removed and
	 * the new entry starts at 1. New entries therefore tend to be the next ones evicted. If
	 * another thread has already stored the key, the existing pair is kept.
	 */
	private void putIfAbsent(String key, VirtualTableCandidate resolvedCandidate) {

		int size = mResolvedCache.size();
		if (size >= maxCachingLimit) {
			// Evict the least accessed entry
			Long minAccessCount = Long.MAX_VALUE;
			// The cache can reach this point only when maxCachingLimit is above zero, so the map
			// is non-empty and a minimum key is found.
			String keyMin = null;
			Iterator<Map.Entry<String, Pair<VirtualTableCandidate, Long>>> itr = mResolvedCache.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Pair<VirtualTableCandidate, Long>> next = itr.next();
				if (next.getValue().getRight() < minAccessCount) {
					keyMin = next.getKey();
					minAccessCount = next.getValue().getRight();
				}
			}
			mResolvedCache.remove(keyMin);
		}
		final Pair<VirtualTableCandidate, Long> pair = new MutablePair<>(resolvedCandidate, 1L);

		this.mResolvedCache.putIfAbsent(key, pair);
	}

	private void initResolvedCacheIfRequired() {
		if (this.mResolvedCache == null) {
			this.mResolvedCache = new ConcurrentHashMap<>(INITIAL_SIZE);
		}
	}

	private void logCachedCandidates(VirtualRuleKey tableKey) {
		// The string is only built when trace logging is on, because it walks the whole cache.
		if(oVTableTrace.isTraceEnabled()){
			StringBuilder result = new StringBuilder();
			Iterator<Map.Entry<String, Pair<VirtualTableCandidate, Long>>> itr = mResolvedCache.entrySet().iterator();
			result.append(String.format("Resolved Candidates for Key: '%s'\n", tableKey.getGroupByKey()));
			while (itr.hasNext()) {
				Map.Entry<String, Pair<VirtualTableCandidate, Long>> candidate = itr.next();
				result.append(String.format("Key : '%s' , Value : '%s'", candidate.getKey(), candidate.getValue()));
				if (itr.hasNext()) {
					result.append("\n");
				}
			}
			oVTableTrace.trace(result);
		}
	}


	private String fixUpObjectClass(IExecutable aExecutable, VirtualRuleKey aTableKey, String aObjectClass) {
		// The resolver derives the class from the table key's class definition and the
		// executable's step page.
		EngineClassDefinition.I objectClass = this.mResolver.fixupObjectClass(aTableKey.getObjClassDefinition(), aExecutable.getStepPage(), aObjectClass);
		if(oVTableTrace.isDebugEnabled()) {
			oVTableTrace.debug("Object Class : '%s'" , objectClass != null ? objectClass.getName() : null);
		}
		if (null != objectClass) {
			aObjectClass = objectClass.getName();
		}
		return aObjectClass;
	}

  /**
   * Rule keys that yield a transient handle always bypass the cache.
   */
  protected boolean shouldCache (String aObjectClass, StringMap aRuleKeys) {
    return cachingEnabled && StringUtils.isNotBlank(aObjectClass)
    		&& this.mResolver.getHandleIfTransient(aRuleKeys) == null;
  }

  protected String getInstanceId (String aInsId, VirtualRuleKey tableKey) {

    String insId = aInsId;
    // Example: with a blank insId and no custom table key maker, the table key's group-by key is
    // used; with a custom maker the call fails instead.
    if (Strings.isNullOrEmpty(insId)) {
      // If we have nothing better, use the group-by key of the table key
      if (this.currentStrategy.getTableKeyMaker() != null) {
        throw new InvalidParameterException("Rules which customized the getTableKeyMaker cannot resolve without aRuleKeys");
      }
    insId = tableKey.getGroupByKey();
    }
    return insId;
  }

	/**
	 * Result order: query results first, then the existing candidates the predicate does not
	 * match. Existing candidates that the predicate matches are treated as replaced. Returns null
	 * when the merged list is empty.
	 */
	@Override
	public Collection<VirtualTableCandidate> updatedCandidates(final VirtualRuleKey aTableKey,
			final Collection<VirtualTableCandidate> aQueryResults,
			final Predicate<VirtualTableCandidate> aQueryInclusionPredicate, final AssemblyHandler assemblyHandler) {
		ArrayList<VirtualTableCandidate> valid = null;
		ArrayList<VirtualTableCandidate> invalid = null;
		final List<VirtualTableCandidate> existing = (this.candidateList != null) ? this.candidateList
				: Collections.<VirtualTableCandidate>emptyList();
		Collection<VirtualTableCandidate> update = null;

		final boolean trace = oVTableTrace.isDebugEnabled();
		if (trace) {
			oVTableTrace.debug("... Entries fectched for " + aTableKey + " from database (may not include all candidates): " + aQueryResults);
		}

		// existing falls back to an empty list, so this block runs on every call and the group is
		// always invalidated.
		if (null != existing) { // invalidate the refresh candidates that already exist
			final int sizeGuess = aQueryResults.size() + existing.size();
			valid = new ArrayList<>(sizeGuess);
			valid.addAll(aQueryResults);

			if (trace) {
				oVTableTrace.debug("... Analyzing existing entries for key " + aTableKey + " with values: " + existing);
			}
			for (int i = 0; i < existing.size(); i++) {
				final VirtualTableCandidate candidate = existing.get(i);
				if (aQueryInclusionPredicate.test(candidate)) {
					if (null == invalid) {
						invalid = new ArrayList<>(sizeGuess);
					}
					invalid.add(candidate);
					if (trace) {
						oVTableTrace.debug("...... Existing candidate " + candidate + " is no longer valid for key " + aTableKey);
					}
				} else {
					valid.add(candidate);
					if (trace) {
						oVTableTrace.debug("...... Existing candidate " + candidate + " is still valid for key " + aTableKey);
					}
				}

			}

			if (!valid.isEmpty()) {
				update = valid;
			}
			if (trace) {
				oVTableTrace.debug("... Merged new candidates and existing candidtes for " + aTableKey + "; will update table with: " + update);
			}
			if (trace) {
				oVTableTrace.debug("... Key " + aTableKey + " is a stateful entry and will be invalidated.");
			}
			this.invalidate();
		}

		// Runs after the merge so that class names still used by a valid candidate are spared.
		this.invalidateGeneratedClasses(valid, invalid, assemblyHandler);

		return update;
	}

	/**
	 * Example: invalid candidates using classes {A, B} and valid ones using {B} invalidate only
	 * {A}; nothing is called when the invalid set is empty.
	 */
	void invalidateGeneratedClasses(List<VirtualTableCandidate> aValidCandidates,
			List<VirtualTableCandidate> aInvalidCandidates, final AssemblyHandler mAssemblyHandler) {
		final Set<String> invalidClassNames = this.collectClassNames(aInvalidCandidates);
		if (!invalidClassNames.isEmpty()) {
			invalidClassNames.removeAll(this.collectClassNames(aValidCandidates));
			// invalidate only if there is no longer a matching candidate
			mAssemblyHandler.invalidate(invalidClassNames);
		}
	}

	/**
	 * A null list gives an immutable empty set; the caller only mutates the set built from a
	 * non-null list.
	 */
	Set<String> collectClassNames(List<VirtualTableCandidate> aCandidates) {
		Set<String> result;
		if (null != aCandidates) {
			result = new HashSet<String>(aCandidates.size() * 2);
			for (int i = 0; i < aCandidates.size(); i++) {
				aCandidates.get(i).collectClassNames(result);
			}
		} else {
			result = Collections.emptySet();
		}
		return result;
	}

	/**
	 * Returns this group as the token only when dependencies are tracked and the resolved
	 * candidate's checksum equals aChecksum; otherwise it returns null, and untracked groups
	 * always return null.
	 */
	@Override
	public VirtualRuleKeyStateToken verifyStateToken(IPRThread aThread, StringMap aRuleKey, int aChecksum,
			VirtualTableCandidateRuleResolver resolver, VirtualRuleKey virtualRuleKey) {
		VirtualRuleKeyStateToken token = null;

		if (this.trackedDependency) {
			final VirtualTableCandidateList candidates = this.candidateList;
			final VirtualTableCandidate target = resolver.resolveCandidate(aThread, aRuleKey, virtualRuleKey, candidates);

			if (null != target && target.getChecksum() == aChecksum) {
				token = this;
			} else if (oLog.isDebugEnabled()) {
				if (null == target) {
					oLog.debug(
							"Checksum mismatch for keys '%s' with checksum %d because the keys were not found in VTable.",
							aRuleKey, aChecksum);
				} else {
					oLog.debug("Checksum mismatch for %s. Expected %d but found %d in the table", target.getHandle(), aChecksum,
							target.getChecksum());
				}
			}
		}
		return token;
	}

	@Override
	public void invalidate() {
		this.mIsValid = false;
	}

	/**
	 * Collects the class names of every candidate whose handle and tenant do not match the stale
	 * one, and invalidates the stale class only when none of them still use it.
	 */
	@Override
	public void invalidateDueToStateTokenChange(VirtualTableCandidate aStaleCandidate,
			Class<GeneratedJava> aStaleClass, AssemblyHandler aAssemblyHandler) {
		if (null != this.candidateList) {
			final Set<String> classNames = new HashSet<>(this.candidateList.size() * 2);

			for (int i = 0; i < this.candidateList.size(); i++) {
				final VirtualTableCandidate candidate = this.candidateList.get(i);
				if (!aStaleCandidate.matchesHandleAndTenant(candidate.getHandle())) {
					candidate.collectClassNames(classNames);
				}

			}
			if (!classNames.contains(aStaleClass.getName())) {
				aAssemblyHandler.invalidate(Collections.singleton(aStaleClass.getName()));
			}

		}
	}

	@Override
	public VirtualTableCandidateList getCandidateList() {
		return this.candidateList;
	}

	@Override
	public boolean isValid() {
		return this.mIsValid;
	}

	/**
	 * Returns the live map, which is null until the first cacheable resolve.
	 */
	public ConcurrentMap<String, Pair<VirtualTableCandidate, Long>> getResolvedCache() {
		return this.mResolvedCache;
	}
}
