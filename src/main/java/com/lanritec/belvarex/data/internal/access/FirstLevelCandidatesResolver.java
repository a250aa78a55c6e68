/*
 * Narrows a stream of rule candidates to an ordered list of first-level candidates for rule
 * resolution. A caller runs init() on a fresh or cleared instance, passes each candidate to
 * consider() directly or through a resolve overload, then calls close(); reads are rejected before
 * close and consider() is rejected after it. consider() discards unavailable candidates,
 * candidates outside the ruleset list and candidates of unrelated classes, keeps withdrawing rules
 * apart, and appends the rest to a growable array while collecting sort-order votes and possible
 * circumstance conflicts. close() sets the shared comparator from the votes, removes candidates
 * matched by withdrawn rules, sorts, re-checks circumstance properties when a conflict was
 * flagged, and cuts off candidates ranked after the default. clearObject() resets every field so
 * one instance can be initialised and resolved again, as the JUnit helper does.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateQuery;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.SingleCandidateRuleCallback;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.util.RuleSet;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirstLevelCandidatesResolver<T extends RuleCandidate> implements FirstLevelCandidateResults<T>, FirstLevelCandidateQuery<T>
{

  private static final LogHelper oLog = new LogHelper(FirstLevelCandidatesResolver.class);
  /**
   * Trace output goes to the logger shared with RuleResolver; the debug check is captured once per
   * init() into mIsTraceEnabled.
   */
  private static final LogHelper oRRTrace = RuleResolver.oRRTrace;
  private static final String VERSION = ModuleVersion.register("$Id: FirstLevelCandidatesResolver.java 187847 2016-04-15 10:03:59Z AlexSample $");
  /**
   * Ranges of up to this many slots are sorted by insertionSort; larger ranges go to Arrays.sort
   * with the same comparator.
   */
  private static final int INSERTION_SORT_THRESHOLD = 14;

  /**
   * These fields are set only by init() and nulled or falsified by clearObject().
   */
  private boolean                            mUsesVirtualPages;
  private SingleCandidateRuleCallback        mSingleCandidateRuleCallback;
  private EngineClassDefinition.I            mResolveOnClass;
  private boolean                            mAreCandidatesFiltered;
  private EngineDatabase                     mDatabase;
  private RulesetList                        mRuleSetList;
  private boolean                            mIsTraceEnabled;

  /**
   * Slots 0..mSize-1 hold every candidate ever accepted since the last reset; rejected slots
   * become null and mAccepted counts the remaining ones, so mAccepted <= mSize. After close() the
   * first mAccepted slots hold the result in rank order.
   */
  private T[] mCandidates;
  private int    mAccepted;
  private int    mSize;

  /**
   * Each state/value pair records a vote: INITIAL means no candidate voted, SET means the value
   * came from the first voter, FORCED means voters disagreed and the value came from a
   * compatibility setting, after which later votes are ignored.
   */
  private ForceFlagState  mSortDateCircumstancesWithinMajorVersionState;
  private boolean         mSortDateCircumstancesWithinMajorVersion;
  private ForceFlagState  mSortBaseRulesAsHidingRulesState;
  private boolean         mSortBaseRulesAsHidingRules;
  /**
   * Reused across resolutions; records whether candidates came from more than one object class and
   * which circumstance name the first qualified candidate used.
   */
  private final ReusableStats mInternalStats;
  private ClassDefinition mLastClassEncountered;
  /**
   * Withdrawing (deleting) rules never enter mCandidates; close() uses them to remove matching
   * candidates and, after a flagged conflict, to reject qualified candidates that have an equally
   * good withdrawn sibling.
   */
  private final List<T>   mWithdrawns;
  private final ReusableComparator mComparator;
  private boolean mIsResolutionComplete;
  private boolean mIsSingleCandidateRule;
  /**
   * Live view over mCandidates, so its contents change with any later clearObject() or resolution.
   */
  private final Collection<T> mCollectionView = new CandidateCollection();
  /**
   * Becomes true once any accepted, non-withdrawing candidate is qualified; it forces the
   * revalidation and default-truncation steps in close() even for a single candidate.
   */
  private boolean mSawCircumstancedRule ;
  /**
   * Built lazily during close() by checkCircumstanceProperties, one collector per object class
   * plus ruleset name.
   */
  private Map<String,FirstLevelCandidatesResolver<T>.CircumstanceMetaDataCollector> mCircumstanceCandidates;
  /**
   * This flag and the four fields below keep one record across all candidates during consider();
   * unlike the per-key collectors they only flag a possible conflict and never throw.
   */
  private boolean mCircumstancingExceptionDetected;
  private Date mCircumstanceDatePropertyValue;
  private int mStartOrEndDateWithDateProperty;
  /**
   * First non-null value seen, kept until clearObject().
   */
  private String mCircumstanceDateProperty;
  private String mCircumstanceProperty;



  /**
   * Resets the inherited statistics to their starting values: candidates on one class, no
   * circumstance type and no circumstance name.
   */
  static class ReusableStats extends RuleResolutionStatistics
  {
    ReusableStats() {
      clearObject();
    }

    void clearObject() {
      mWereCandidatesDefinedOnSingleClass   = true;
      mCircumstanceType   = RuleResolutionStatistics.CircumstanceType.NONE;
      mCircumstanceName   = null;
    }
  }

  /**
   * Adds null handling and reset/bind steps to the base comparator so one instance serves many
   * resolutions; close() may override its two sort orders through setters.
   */
  static class ReusableComparator extends RuleCandidateComparator
  {
    ReusableComparator() {
      clearObject();
    }

    /**
     * Defaults: date circumstances sort within the major ruleset version and base rules sort after
     * circumstanced rules; these hold unless setComparatorSortOrders sees a vote.
     */
    void clearObject() {
      mDateCircumstanceOrder  = RuleResolutionFieldComparator.DateCircumstanceOrdering.SORT_WITHIN_MAJOR_RULESET_VERSION;
      mBaseRuleOrder          = RuleResolutionFieldComparator.BaseRuleOrdering.SORT_AFTER_CIRCUMSTANCED_RULES;
      mDefinedOnClass         = null;
      mRuleSetList            = null;
    }

    /**
     * Binds the ruleset list and the class the base comparison measures candidates against; init()
     * passes the resolve-on class here.
     */
    void init(RulesetList aRulesetList, ClassDefinition aDefinedOnClass) {
      mDefinedOnClass         = aDefinedOnClass;
      mRuleSetList            = aRulesetList;
    }

    /**
     * Identical references are equivalent and a null candidate ranks below any non-null one, which
     * lets sorts run over ranges that still contain rejected null slots.
     */
    public int compare(RuleCandidate aRule1, RuleCandidate aRule2) {

      if (aRule1 == aRule2)
        return RuleResolutionFieldComparator.RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT.intValue();

      if (aRule1 == null)
        return RuleResolutionFieldComparator.RuleCompareResult.RULE2_IS_BETTER_THAN_RULE1.intValue();

      if (aRule2 == null)
        return RuleResolutionFieldComparator.RuleCompareResult.RULE1_IS_BETTER_THAN_RULE2.intValue();

      return super.compare(aRule1, aRule2);
    }

  }

  /**
   * Unmodifiable collection view of the accepted candidates; it relies on close() having packed
   * them into the first mAccepted slots.
   */
  class CandidateCollection extends java.util.AbstractCollection<T>
  {
    public Iterator<T> iterator()
    {
      return new Iterator<T>() {

        private int mIndex = 0;

        public boolean hasNext() {
          return mIndex < mAccepted;
        }

        public T next() {
          while (mCandidates[mIndex] == null) mIndex++;
          RuleCandidate next = mCandidates[mIndex];
          mIndex++;
          return (T)next;
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    /**
     * Reports mAccepted, so the view is only meaningful once close() has finalised that count.
     */
    public int size()
    {
      return mAccepted;
    }
  }

  /**
   * Starts with room for eight candidates and two withdrawn rules; clearObject() sets the
   * defaults, but init() is still needed before consider() can check rulesets.
   */
  FirstLevelCandidatesResolver()
  {
    mCandidates = (T[])new RuleCandidate[8];
    mComparator = new ReusableComparator();
    mInternalStats = new ReusableStats();
    mWithdrawns = new ArrayList<T>(2);
    clearObject();
  }

  /**
   * A database is required only with virtual pages, because consider() then loads each candidate's
   * page through it. The resolve-on class is also given to the comparator as its defined-on class.
   */
  void init(EngineDatabase aDatabase, RulesetList aRuleSetList, EngineClassDefinition.I aResolveOnClass, boolean aAreCandidatesFiltered
      , boolean aUseVirtualPages, SingleCandidateRuleCallback aSingleCandidateCallback) {
    Preconditions.checkArgument(aUseVirtualPages?aDatabase!=null:true, "A database must be provided when using Virtual Pages.");

    mSingleCandidateRuleCallback = aSingleCandidateCallback;
    mAreCandidatesFiltered    = aAreCandidatesFiltered;
    mComparator.init(aRuleSetList, aResolveOnClass);
    mIsTraceEnabled           = oRRTrace.isDebugEnabled();
    mUsesVirtualPages         = aUseVirtualPages;
    mResolveOnClass           = aResolveOnClass;
    mRuleSetList              = aRuleSetList;
    mDatabase                 = aDatabase;
  }

  /**
   * Nulling only slots below mSize is enough, since no slot at or above mSize was written since
   * the last reset; the grown array capacity is kept. The two sort booleans are left as they are,
   * but with their states back at INITIAL setComparatorSortOrders ignores them.
   */
  void clearObject() {
    mUsesVirtualPages              = false;
    mSingleCandidateRuleCallback   = null;
    mResolveOnClass                = null;
    mAreCandidatesFiltered         = false;
    mDatabase                      = null;
    mRuleSetList                   = null;

    Arrays.fill(mCandidates, 0, mSize, null);
    mSortDateCircumstancesWithinMajorVersionState  = ForceFlagState.INITIAL;
    mSortBaseRulesAsHidingRulesState               = ForceFlagState.INITIAL;
    mInternalStats.clearObject();
    mLastClassEncountered = null;
    mWithdrawns.clear();
    mComparator.clearObject();
    mIsResolutionComplete = false;
    mIsSingleCandidateRule = false;
    mSawCircumstancedRule = false;
    mIsTraceEnabled = false;
    mAccepted = 0;
    mSize = 0;

    /* clear out circumstance data collector */
    mCircumstanceCandidates = null;
    mCircumstancingExceptionDetected = false;
    mCircumstanceDatePropertyValue = null;
    mStartOrEndDateWithDateProperty = 0;
    mCircumstanceDateProperty = null;
    mCircumstanceProperty = null;
  }

  /**
   * Each resolve overload passes every element to consider() in order and then closes; elements
   * must be non-null because consider() dereferences each one, and an exception from consider()
   * leaves the resolver open.
   */
  void resolve(T[] aCandidates) throws DatabaseException
  {
    for(int i = 0; i < aCandidates.length; i++)
      consider(aCandidates[i]);
    close();
  }

  void resolve(List<T> aCandidates) throws DatabaseException
  {
    for(int i=0; i < aCandidates.size(); i++) {
      consider(aCandidates.get(i));
    }
    close();
  }

  void resolve(Iterator<T> aCandidates) throws DatabaseException
  {
    while (aCandidates.hasNext()) {
      consider(aCandidates.next());
    }
    close();
  }

  /**
   * Valid only after close(). The view is copied into an unmodifiable list so a later
   * clearObject() on this resolver cannot change the returned candidates. Only the multiple-class
   * flag and one circumstance name are merged into aStatsToUse, a template name being taken in
   * preference to a property name.
   */
  RuleResolutionCandidates toRuleResolutionCandidates(RuleResolutionStatistics aStatsToUse)
  {
    Preconditions.checkState(mIsResolutionComplete, "Attempt to read from open FirstLevelCandidatesQuery");

    List<RuleCandidate> candidatesCopy = new ArrayList<RuleCandidate>(getInternalCollection());
    if (! mInternalStats.wereCandidatesDefinedOnSingleClass()) {
      aStatsToUse.setMultipleDefinedOnClasses();
    }
    if (mInternalStats.hasAnyWithTemplateCircumstance()) {
      aStatsToUse.setCircumstanceTemplateName(mInternalStats.getTemplateName());
    }
    else if(mInternalStats.hasAnyWithPropertyCircumstance()) {
      aStatsToUse.setCircumstancePropertyName(mInternalStats.getPropertyName());
    }

    boolean hasPersonalRules = checkForPersonalRules();

    return new RuleResolutionCandidates(Collections.unmodifiableList(candidatesCopy), aStatsToUse, mIsSingleCandidateRule,hasPersonalRules);
  }

  boolean isClosed()
  {
    return mIsResolutionComplete;
  }

  @SuppressWarnings("unchecked")
  public boolean consider(T aInstance) throws DatabaseException
  {
    Preconditions.checkState(! mIsResolutionComplete, "Cannot consider more candidates after close() has been called.");

    // rule candidate weeding
    String instanceAvailability = aInstance.getAvailability();
    if (instanceAvailability == null || instanceAvailability.equals("No")) {
      if (mIsTraceEnabled) {
        oRRTrace.debug("\t... discarded on Availibility: " + aInstance.toDebugString());
      }
      return false;
    }

    RuleSet ruleset = aInstance.getRuleset();
    if (ruleset == null) {
      if (mIsTraceEnabled) {
        oRRTrace.debug("\t... discarded due to NULL rule set: " + aInstance.toDebugString());
      }
      return false;
    }
    // The ruleset list decides membership, including rulesets it includes.
    if (!mRuleSetList.containsIncludingRuleset(ruleset)) {
      if (mIsTraceEnabled) {
        oRRTrace.debug("\t... discarded on Ruleset: " + aInstance.toDebugString());
      }
      return false;
    }

    // Object-class filtering applies only when the candidate's instance class uses inheritance;
    // other candidates pass regardless of the resolve-on class.
    if (aInstance.getInstanceClass().usesInheritance()) {
      EngineClassDefinition.I thisVersionObjectClass = (EngineClassDefinition.I) aInstance.getObjectClass();
      if (thisVersionObjectClass == null) {
        // An unknown object class also marks the stats as spanning multiple classes before the
        // candidate is discarded.
        mInternalStats.setMultipleDefinedOnClasses();
        if (mIsTraceEnabled) {
          oRRTrace.debug("\t... discarded on unknown object class: " + aInstance.toDebugString());
        }
        return false;
      }
      // The resolve-on class is validated only here, so resolving candidates without inheritance
      // never needs one.
      if (mResolveOnClass == null || mResolveOnClass.getName() == null) {
        throw new IllegalArgumentException("Trying to resolve on null Apply-To class.");
      }
      // A candidate defined on the resolve-on class itself or on one of its ancestors is kept; any
      // other class is discarded.
      if (!thisVersionObjectClass.equals(mResolveOnClass) && !thisVersionObjectClass.isAncestorOf(mResolveOnClass)) {
        mInternalStats.setMultipleDefinedOnClasses();
        if (mIsTraceEnabled) {
          oRRTrace.debug("\t... discarded on unrelated object class: " + aInstance.toDebugString());
        }
        return false;
      }

      //check circumstance properties so that this can be dealt with when filtering exceptions are thrown during close()
      //we do this after we have weeded out unrelated candidates
      checkCircumstancePropertiesForPossibleConflict(aInstance);

      // Compares with the object class of the last accepted non-withdrawing candidate to detect
      // candidates spread over several classes.
      if (mLastClassEncountered != null && !mLastClassEncountered.equals(thisVersionObjectClass)) {
        mInternalStats.setMultipleDefinedOnClasses();
      }
    }

    if (mIsTraceEnabled) {
      oRRTrace.debug("\t... accepted: " + aInstance.toDebugString());
    }

    // With virtual pages the candidate is replaced by a page-backed wrapper, and from here on
    // (withdrawn list and array alike) only the wrapper is stored.
    if (mUsesVirtualPages) {
      ClipboardPage selectedPage = ((RuleCandidate)aInstance).getPage(mDatabase);
      aInstance = (T)new PageRuleCandidateImpl((ClipboardPageAPI)selectedPage);
    }

    if (aInstance.isDeletingRule()) {
      mWithdrawns.add(aInstance);
    } else {

      boolean isInstanceQualified = aInstance.isQualified();
      mSawCircumstancedRule = mSawCircumstancedRule || isInstanceQualified;
      mLastClassEncountered = aInstance.getObjectClass();
      accept(aInstance);

      // Candidates with a date circumstance vote on date ordering. Example: votes true, true,
      // false give SET/true, then at the third vote FORCED with the compatibility setting (default
      // true); any fourth vote is ignored.
      if (aInstance.hasDateCircumstance() ) {
        switch (mSortDateCircumstancesWithinMajorVersionState) {
          case INITIAL:
            mSortDateCircumstancesWithinMajorVersion = aInstance.sortDateCircumstanceWithinMajorVersion();
            mSortDateCircumstancesWithinMajorVersionState = ForceFlagState.SET;
            break;
          case SET:
            if (mSortDateCircumstancesWithinMajorVersion != aInstance.sortDateCircumstanceWithinMajorVersion()) {
              mSortDateCircumstancesWithinMajorVersion = PREngineProvider.getExec().getSettings().getAsBoolean( "compatibility/SortDateCircumstancesWithinMajorVersion", true);
              mSortDateCircumstancesWithinMajorVersionState = ForceFlagState.FORCED;
            }
            break;
          default:
              break;
        }
      } else if (!isInstanceQualified) {
        switch (mSortBaseRulesAsHidingRulesState) {
          case INITIAL:
            mSortBaseRulesAsHidingRules = aInstance.isHidingRule();
            mSortBaseRulesAsHidingRulesState = ForceFlagState.SET;
            break;
          case SET:
            if (mSortBaseRulesAsHidingRules != aInstance.isHidingRule()) {
              mSortBaseRulesAsHidingRules = ! PREngineProvider.getExec().getSettings().getAsBoolean( "compatibility/SortBaseRulesBelowCircumstancedRules", false);
              mSortBaseRulesAsHidingRulesState = ForceFlagState.FORCED;
            }
            break;
          default:
              break;
        }
      }
    }

    return true;
  }


  public void close() throws MultipleCircumstancePropertiesException
  {
    // A second close() is rejected because the steps below mutate the array and cannot be
    // repeated.
    Preconditions.checkState(! mIsResolutionComplete, "Logic error; there were multiple calls to close");
    // Comparator orders are set before any removal or sort compares candidates.
    setComparatorSortOrders();

    if (mIsTraceEnabled) {
    oRRTrace.debug(" -- Begin Sort with Sort base as hiding ? [%s], Sort date circum in major? [%s]",
      mSortBaseRulesAsHidingRules, mSortDateCircumstancesWithinMajorVersion);
    }

    boolean deletedRules = false;
    if (mWithdrawns.size() > 0) {
      deletedRules = removeDeletedRules();
    }
    // Removal can leave a null in slot 0 even with one candidate left (two accepted, first
    // removed), so sorting also runs after a removal to move nulls behind the survivors.
    if (deletedRules || mAccepted > 1) {
      sortCandidates();
    }
    // A single unqualified candidate needs no revalidation or truncation.
    if(mSawCircumstancedRule || mAccepted > 1){
      revalidateQualifiedCandidates();
      truncateAfterDefault();
    }

    // The callback is consulted only when exactly one candidate remains.
    mIsSingleCandidateRule = (mAccepted == 1) && getSingleCandidateRuleCallback().isSingleCandidateRule();

    // Set last, so if any step above throws, reads stay blocked.
    mIsResolutionComplete = true;
  }
  
 /* During consider() candidates with non-identical circumstance properties are let through and
  * checkCircumstancePropertiesForPossibleConflict() only flags a possible conflict. When one was flagged,
  * every remaining candidate is checked here and an exception is thrown only if the conflict is real.
  */
  private void revalidateQualifiedCandidates() throws MultipleCircumstancePropertiesException{
    // Every non-null slot of the array is checked per class and ruleset, and against the withdrawn
    // rules; the first real conflict throws.
    if(mCircumstancingExceptionDetected){
      for (int i = 0; i < mCandidates.length; i++) {
        if(mCandidates[i] != null){
          checkCircumstanceProperties(mCandidates[i]);
          checkIfQualifiedWithdrawnHaveSibling((RuleCandidate)mCandidates[i]);
        }
      }
    }
  }
/**
 * Throws PRRuntimeException naming the candidate's instance when any withdrawn rule is as good as
 * the candidate according to RuleChooserImpl.rulesAreAsGood.
 */
private void checkIfQualifiedWithdrawnHaveSibling(RuleCandidate ruleCandidate) {
	  for(RuleCandidate  withDrawn : mWithdrawns){
		  if(RuleChooserImpl.rulesAreAsGood(withDrawn, ruleCandidate)){
			  final String instanceName = PREngineProvider.getData().getInstanceName().getInsNameFromHandle(ruleCandidate.getInstanceClass(), ruleCandidate.getHandle());
			  throw new PRRuntimeException("InstanceAlreadyExists " + instanceName);
		  }
	  }
}
  public int getAcceptedCount()
  {
    Preconditions.checkState(mIsResolutionComplete, "Attempt to read from open FirstLevelCandidatesQuery");
    return mAccepted;
  }

  public T getCandidate(int aIndex)
  {
    Preconditions.checkState(mIsResolutionComplete, "Attempt to read from open FirstLevelCandidatesQuery");
    // Valid indexes are 0..mAccepted-1; anything else raises IndexOutOfBoundsException.
    Preconditions.checkElementIndex(aIndex, mAccepted);
    return mCandidates[aIndex];
  }

  public RuleResolutionStatistics getInternalStats()
  {
    Preconditions.checkState(mIsResolutionComplete, "Attempt to read from open FirstLevelCandidatesQuery");
    // Returns the reused statistics object itself, which clearObject() will reset.
    return mInternalStats;
  }

  public Collection<T> getInternalCollection()
  {
    Preconditions.checkState(mIsResolutionComplete, "Attempt to read from open FirstLevelCandidatesQuery");
    return mCollectionView;
  }

  
/**
 * Applies the conflict checks per key, formed by concatenating the object class's string form with
 * the ruleset name, and throws MultipleCircumstancePropertiesException on the first real mismatch.
 * The first non-null circumstance property per key is kept; a later different non-null one is a
 * property conflict.
 */
private void checkCircumstanceProperties(RuleCandidate aCandidate) throws MultipleCircumstancePropertiesException {
	if(mCircumstanceCandidates == null){
		mCircumstanceCandidates =new HashMap<String,FirstLevelCandidatesResolver<T>.CircumstanceMetaDataCollector>();
	}
	String key = aCandidate.getObjectClass() + aCandidate.getRuleset().getName();
	CircumstanceMetaDataCollector relatedCandidate = mCircumstanceCandidates.get(key);
	if(relatedCandidate == null){
		relatedCandidate = new CircumstanceMetaDataCollector();
		mCircumstanceCandidates.put(key,relatedCandidate);
	}
	String circumstanceProperty = aCandidate.getCircumstanceProperty();
	if(relatedCandidate.getCircumstanceProperty() == null){
		relatedCandidate.setCircumstanceProperty(circumstanceProperty);
	}else if((circumstanceProperty != null) && !circumstanceProperty.equals(relatedCandidate.getCircumstanceProperty())){
		handleInvalidCombination(aCandidate, circumstanceProperty, relatedCandidate.getCircumstanceProperty(), 'p');
	}

	// While the key has no date property, the candidate's date property and date value are
	// recorded; once one is set, a different name, or the same name with a date value present on
	// one side and missing on the other, is a date-property conflict.
	String circumstanceDateProperty = aCandidate.getCircumstanceDateProperty();
	if(relatedCandidate.getCircumstanceDateProperty() == null){
		relatedCandidate.setCircumstanceDateProperty(circumstanceDateProperty);
		relatedCandidate.setCircumstanceDatePropertyValue(aCandidate.getCircumstanceDate());
	}else if(circumstanceDateProperty != null){
		if(!circumstanceDateProperty.equals(relatedCandidate.getCircumstanceDateProperty())){
			handleInvalidCombination(aCandidate, circumstanceDateProperty, relatedCandidate.getCircumstanceDateProperty(), 'd');
		}
		if((aCandidate.getCircumstanceDate() != null) && relatedCandidate.getCircumstanceDatePropertyValue() == null
				|| (aCandidate.getCircumstanceDate() == null) && relatedCandidate.getCircumstanceDatePropertyValue() != null){
			String instanceClassName = aCandidate.getInstanceClass().getName();
			String handle = aCandidate.getHandle();
			String instanceName = PREngineProvider.getData().getInstanceName().getInsNameFromHandle(aCandidate.getInstanceClass(), handle);
			throw MultipleCircumstancePropertiesException.createMultipleCircumstanceDatePropertyException(instanceClassName, instanceName, relatedCandidate.getCircumstanceDateProperty());
		}
	}

	// start/end dates must consistently come either with or without a date property
	if (((aCandidate.getStartDate() != null) || (aCandidate.getEndDate() != null))
			&& (aCandidate.getCircumstanceDate() == null)) {
		if (relatedCandidate.getStartOrEndDateWithDateProperty() == 0) {
			if (aCandidate.getCircumstanceDate() == null) {
				relatedCandidate.setStartOrEndDateWithDateProperty( (aCandidate.getCircumstanceDateProperty() == null) ? 1 : 2);
			}
		} else {
			if ((relatedCandidate.getStartOrEndDateWithDateProperty() != 0)
					&& ((relatedCandidate.getStartOrEndDateWithDateProperty() == 1 && aCandidate.getCircumstanceDateProperty() != null)
							|| ((relatedCandidate.getStartOrEndDateWithDateProperty() == 2 && aCandidate
									.getCircumstanceDateProperty() == null)))) {
				handleInvalidCombination(aCandidate, circumstanceDateProperty, null, 'd');
			}
		}
	}
}

/* Only detects that a circumstancing conflict could exist and sets mCircumstancingExceptionDetected,
 * so that checkCircumstanceProperties is run for every candidate during close().
 */
private void checkCircumstancePropertiesForPossibleConflict(RuleCandidate aCandidate) {
	
	String circumstanceProperty = aCandidate.getCircumstanceProperty();
	if(mCircumstanceProperty == null){
		mCircumstanceProperty = circumstanceProperty;
	}else if((circumstanceProperty != null) && !circumstanceProperty.equals(mCircumstanceProperty)){
		mCircumstancingExceptionDetected = true;
	}

	String circumstanceDateProperty = aCandidate.getCircumstanceDateProperty();
	if(mCircumstanceDateProperty == null){
		mCircumstanceDateProperty = circumstanceDateProperty;
		mCircumstanceDatePropertyValue = aCandidate.getCircumstanceDate();
	}else if(circumstanceDateProperty != null){
		if(!circumstanceDateProperty.equals(mCircumstanceDateProperty)){
			mCircumstancingExceptionDetected = true;
		}
		if((aCandidate.getCircumstanceDate() != null) && mCircumstanceDatePropertyValue == null
				|| (aCandidate.getCircumstanceDate() == null) && mCircumstanceDatePropertyValue != null){
			mCircumstancingExceptionDetected = true;
		}
	}

	// start/end dates must consistently come either with or without a date property
	if (((aCandidate.getStartDate() != null) || (aCandidate.getEndDate() != null))
			&& (aCandidate.getCircumstanceDate() == null)) {
		if (mStartOrEndDateWithDateProperty == 0) {
			if (aCandidate.getCircumstanceDate() == null) {
				mStartOrEndDateWithDateProperty  = ((aCandidate.getCircumstanceDateProperty() == null) ? 1 : 2);
			}
		} else {
			if ((mStartOrEndDateWithDateProperty != 0)
					&& ((mStartOrEndDateWithDateProperty == 1 && aCandidate.getCircumstanceDateProperty() != null)
							|| ((mStartOrEndDateWithDateProperty == 2 && aCandidate.getCircumstanceDateProperty() == null)))) {
				mCircumstancingExceptionDetected  = true;
			}
		}
	}
}

/**
 * Always throws: exceptionType 'd' gives the date-property variant, any other value the property
 * variant. The third argument is the previously recorded value (null from the start/end check) and
 * the second is the candidate's own value.
 */
private void handleInvalidCombination(RuleCandidate aCandidate,
		String circumstanceDateProperty, String relatedCandidate, char exceptionType)
		throws MultipleCircumstancePropertiesException {
	String instanceClassName = aCandidate.getInstanceClass().getName();
	String handle = aCandidate.getHandle();
	String instanceName = PREngineProvider.getData().getInstanceName().getInsNameFromHandle(aCandidate.getInstanceClass(), handle);
	if(exceptionType == 'd'){		
		throw MultipleCircumstancePropertiesException.createMultipleCircumstanceDatePropertyException(instanceClassName, instanceName,relatedCandidate,circumstanceDateProperty);
	}else{
		throw MultipleCircumstancePropertiesException.createMultipleCircumstancePropertyException(instanceClassName, instanceName,relatedCandidate,circumstanceDateProperty);
	}
}
  
  
  /**
   * Doubles capacity when full, for example 8 slots becoming 16, and appends at mSize.
   */
  private void accept(T aInstance) {
    if (mCandidates.length == mSize) {
      RuleCandidate[] expanded = new RuleCandidate[mSize*2];
      System.arraycopy(mCandidates, 0, expanded, 0, mSize);
      mCandidates = (T[])expanded;
    }
    mCandidates[mSize] = aInstance;
    mAccepted += 1;
    mSize += 1;
  }


  /**
   * The slot stays counted in mSize, so loops over mSize see and skip the null.
   */
  private void reject(int aIndex)
  {
    mCandidates[aIndex] = null; // otherwise the GC can't take it away
    mAccepted --;
  }


  /**
   * A state still at INITIAL leaves the comparator's default from clearObject() in place.
   */
  private void setComparatorSortOrders() {
    switch (mSortDateCircumstancesWithinMajorVersionState) {
      case INITIAL:
        break;
      case SET:
      case FORCED:
        mComparator.setSortDateCircumstancesWithinMajorVersion(mSortDateCircumstancesWithinMajorVersion);
        break;
    }

    switch (mSortBaseRulesAsHidingRulesState) {
      case INITIAL:
        break;
      case SET:
      case FORCED:
        mComparator.setSortBaseRulesAsHidingRules(mSortBaseRulesAsHidingRules);
        break;
    }
  }

  /**
   * Remove rule candidates whose rule resolution fields are equivalent to those of a withdrawn rule.
   *
   * @return true if any candidate was removed
   */
  private boolean removeDeletedRules() {

    if (mIsTraceEnabled) {
      oRRTrace.debug("Attempting to match these withdrawn rules:") ;
      for (int i = 0; i < mWithdrawns.size(); i++) {
        oRRTrace.debug( "\t\t" + mWithdrawns.get(i).toDebugString()) ;
      }
    }

    boolean removed = false;
    // Each withdrawn rule is compared with every remaining slot, so one withdrawn rule can remove
    // several candidates.
    for (int d = 0; d < mWithdrawns.size(); d++) {
      for (int c = 0; c < mSize; c++) {

        RuleCandidate currentCandidate = mCandidates[c] ;
        if (currentCandidate == null)
          continue;

        RuleResolutionFieldComparator.RuleCompareResult compareResult = mComparator.compareRuleResolutionFields(currentCandidate, mWithdrawns.get(d)) ;

        if (compareResult == RuleResolutionFieldComparator.RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT) {
          if (mIsTraceEnabled) {
            oRRTrace.debug( "Rule candidate removed from first level candidates by Deleted rule:") ;
            oRRTrace.debug( "   Rule Candidate deleted: " + currentCandidate.toDebugString()) ;
            oRRTrace.debug( "   Rule that deleted it: " + mWithdrawns.get(d).toDebugString()) ;
          }
          removed = true;
          reject(c);
        }

      }
    }

    return removed;
  }

  /**
   * Checks to see if any of the candidates is actually a personal rule instance.
   *
   * @return true if any accepted candidate belongs to a personal ruleset
   */
  private boolean checkForPersonalRules() {
    boolean hasPersonalRules = false;

    // Scans the first mAccepted slots, which close() has packed with non-null candidates.
    for (int c = 0; c < mAccepted; c++) {
      RuleCandidate currentCandidate = mCandidates[c] ;

      if (currentCandidate.getRuleset() != null && currentCandidate.getRuleset().isPersonal()) {
        hasPersonalRules = true;
        break;
      }
    }

    return hasPersonalRules;
  }

  private void sortCandidates() {
    // The whole range up to mSize is sorted, including null slots left by removals; the comparator
    // ranks nulls last.
    if (mSize <= INSERTION_SORT_THRESHOLD) {
      insertionSort(0, mSize);
    }
    else { // probably too big for insertion sort
      Arrays.sort(mCandidates, 0, mSize, mComparator);
    }

    if (mIsTraceEnabled) {
      oRRTrace.debug("Post rule resolved sort order:");
      for (int i = 0; i < mAccepted; i++) {
        oRRTrace.debug( "\t\t" + mCandidates[i].toDebugString()) ;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void insertionSort(int aStart, int aEnd) {
    for (int i = aStart + 1; i < aEnd; i++) {
      T insertMe = mCandidates[i];
      if (insertMe == null)
        continue;
      int j = i;
      // Stops at slot 0 or at the first earlier non-null element that does not rank below
      // insertMe.
      while (j > 0 && ((mCandidates[j-1] == null) || (mComparator.compare(insertMe, mCandidates[j-1]) < 0))) {
        mCandidates[j] = mCandidates[j-1];
        j--;
      }
      mCandidates[j] = insertMe;
    }
  }

  /**
   * Walks the sorted candidates to find the default, the first unqualified one, and cuts off
   * candidates ranked after it. With circumstanced candidates, the first qualified one sets the
   * circumstance name in the stats, and each later qualified one is rejected when an earlier
   * survivor has equivalent circumstance fields and equal availability. Without circumstanced
   * candidates slot 0 is the default.
   */
  private void truncateAfterDefault() throws MultipleCircumstancePropertiesException
  {
    RuleCandidate defaultCandidate = null;
    boolean foundFirstQualified = false;

    final int origAccepted = mAccepted;

    int c = -1;
    boolean createdGaps = false;

    if (mSawCircumstancedRule) {

      // c ends on the default's index, or on origAccepted when every candidate is qualified, which
      // also skips the loop below.
      while (++c < origAccepted) {
        final RuleCandidate candidate = mCandidates[c];
        if (!candidate.isQualified()) {
          defaultCandidate = candidate;
          break;
        }

        if (!foundFirstQualified) {
          RuleResolutionStatistics.CircumstanceType circumType = candidate.getCircumstanceType();
          String circumProp = candidate.getCircumstanceProperty();

          switch (circumType) {
            case TEMPLATE:
              mInternalStats.setCircumstanceTemplateName(circumProp);
              break;

            case NONE:
            default:
              mInternalStats.setCircumstancePropertyName(circumProp);
              break;
          }

          foundFirstQualified = true;
          continue;
        }

        // Note: if there are two circ rules with same prop + value,
        //       and one of them has a higher availability, then the
        //       "worse" one is not eliminated
        for (int i = 0; i < c; i++) {
          RuleCandidate previousCandidate = mCandidates[i];

          // Candidates rejected earlier in this loop leave null entries; skip them.
          if (previousCandidate == null) {
            continue;
          }

          final RuleResolutionFieldComparator.RuleCompareResult candAna = RuleResolutionFieldComparator.compareCircumstanceFields(candidate, previousCandidate);

          if (candAna==RuleResolutionFieldComparator.RuleCompareResult.RULE1_AND_RULE2_ARE_EQUIVALENT &&
              candidate.getAvailability().equals(previousCandidate.getAvailability())) {

            if (mIsTraceEnabled) {
              oRRTrace.debug( "Qualified rule candidate removed from first level candidates because another qualified rule is hiding it:") ;
              oRRTrace.debug( "   Rule candidate deleted: " + candidate.toDebugString()) ;
              oRRTrace.debug( "   Rule that hides it: " + previousCandidate.toDebugString()) ;
            }

            createdGaps = true;
            reject(c);
            break;
          }
        }
      }

    }
    else if (++c < origAccepted) {
      defaultCandidate = mCandidates[c];
    }

    // After the default, unqualified candidates from the default's ruleset and object class are
    // kept; the first qualified one or the first difference marks where the cut begins.
    while (++c < origAccepted) {
      RuleCandidate candidate = mCandidates[c];
      if (candidate.isQualified())
        break;

      boolean rulesetsEqual = false;
      boolean classesEquals = false;

      if (defaultCandidate != null) {
        rulesetsEqual = candidate.getRuleset().equals(defaultCandidate.getRuleset());
        classesEquals = Objects.equals(candidate.getObjectClass(), defaultCandidate.getObjectClass());
      }

      if (!rulesetsEqual || !classesEquals)
        break;
    }

    // Example: four candidates without circumstances, slot 1 sharing the default's ruleset and
    // class and slot 2 from another ruleset, stop the walk at c = 2, so mAccepted drops from 4 to
    // 2.
    if (c < origAccepted) {
      if (mIsTraceEnabled) {
        oRRTrace.debug( "Rejecting the following candidates because they are strictly worse than the default: ");
        oRRTrace.debug( "   Default candidate : " + ((defaultCandidate != null) ? defaultCandidate.toDebugString() : ""));
        oRRTrace.debug( "   Worse candidates  : ") ;
        for (int i = c; i < origAccepted; i++) {
         oRRTrace.debug( "\t\t" + mCandidates[i].toDebugString()) ;
        }
      }
      // Lowering the count is enough, since the cut entries lie after the kept ones; rejections
      // made above have already lowered mAccepted by themselves.
      mAccepted -= (origAccepted - c);
    }

    // Only rejections made in this method leave holes inside the kept range; removal gaps were
    // already sorted to the end.
    if (createdGaps) {
      collapseGaps();
    }

  }

  /**
   * i is the write index and j the read index; the first mAccepted non-null entries are moved
   * forward in order and vacated slots are nulled, so [A, null, B] with mAccepted 2 becomes [A, B,
   * null].
   */
  private void collapseGaps() {
    for (int i=0, j=0; i < mAccepted; j++) {
      if (mCandidates[j] != null) {
        mCandidates[i] = mCandidates[j];
        if (i != j) {
          mCandidates[j] = null;
        }
        i++;
      }
    }
  }

  /**
   * An explicit callback wins; without one a candidate is a single-candidate rule only when
   * candidates were not filtered and exactly one was accepted.
   */
  private SingleCandidateRuleCallback getSingleCandidateRuleCallback() {
    if (mSingleCandidateRuleCallback != null) {
      return mSingleCandidateRuleCallback;
    }
    else if (mAreCandidatesFiltered || mAccepted != 1) {
      return SingleCandidateRuleCallback.NOT_SINGLE_CANDIDATE_RULE;
    }
    else {
      return SingleCandidateRuleCallback.SINGLE_CANDIDATE_RULE;
    }
  }


  /**
   * Test helper that checks ranking is independent of input order: it resolves the pages, records
   * the result, resets and re-initialises the same resolver, resolves the reversed list and
   * compares the two results by handle.
   */
  public static class JUnit
  {

    public static boolean doRulesRankDeterministically(List<ClipboardPage> aList, RulesetList aRulesetList, ClassDefinition aClassToOpen) throws DatabaseException {
      List<RuleCandidate> pagesAsCandidates = new LinkedList<RuleCandidate>();

      for (ClipboardPage page : aList) {
        pagesAsCandidates.add(new PageRuleCandidateImpl(page));
      }

      FirstLevelCandidatesResolver resolver = UnifiedFirstLevelCandidatesFactory.acquire(RuleCandidate.class, null, aRulesetList,(EngineClassDefinition.I) aClassToOpen, false, false, null);

      try {
        resolver.resolve(pagesAsCandidates);
        List<RuleCandidate> forward = new ArrayList<RuleCandidate>(resolver.getInternalCollection());

        // A closed resolver cannot consider again, so it is cleared and re-initialised with the
        // same arguments before the second pass.
        resolver.clearObject();
        resolver.init(null, aRulesetList, (EngineClassDefinition.I) aClassToOpen, false,false, null);

        Collections.reverse(pagesAsCandidates);
        
        resolver.resolve(pagesAsCandidates);
        List<RuleCandidate> backward = new ArrayList<RuleCandidate>(resolver.getInternalCollection());

        if (forward.size() != backward.size()) return false;

        for (int i=0; i < forward.size(); i++) {
          if (!forward.get(i).getHandle().equals(backward.get(i).getHandle())) return false;
        }

        return true;
      }
      finally {
        // The pooled resolver is released even when resolution throws.
        UnifiedFirstLevelCandidatesFactory.release(resolver);
      }
    }

  }

  
  enum ForceFlagState { INITIAL, SET, FORCED }
  
  /**
   * Per-key record used by checkCircumstanceProperties, with the same meanings as the four global
   * fields, including start/end codes 0 (unset), 1 and 2.
   */
  private class CircumstanceMetaDataCollector{
	private Date mCircumstanceDatePropertyValue;
	private int mStartOrEndDateWithDateProperty;
	private String mCircumstanceDateProperty;
	private String mCircumstanceProperty;
	public Date getCircumstanceDatePropertyValue() {
		return mCircumstanceDatePropertyValue;
	}
	public void setCircumstanceDatePropertyValue(Date aCircumstanceDatePropertyValue) {
		this.mCircumstanceDatePropertyValue = aCircumstanceDatePropertyValue;
	}
	public int getStartOrEndDateWithDateProperty() {
		return mStartOrEndDateWithDateProperty;
	}
	public void setStartOrEndDateWithDateProperty(int aStartOrEndDateWithDateProperty) {
		this.mStartOrEndDateWithDateProperty = aStartOrEndDateWithDateProperty;
	}
	public String getCircumstanceDateProperty() {
		return mCircumstanceDateProperty;
	}
	public void setCircumstanceDateProperty(String aCircumstanceDateProperty) {
		this.mCircumstanceDateProperty = aCircumstanceDateProperty;
	}
	public String getCircumstanceProperty() {
		return mCircumstanceProperty;
	}
	public void setCircumstanceProperty(String aCircumstanceProperty) {
		this.mCircumstanceProperty = aCircumstanceProperty;
	}
	  
  }

}
