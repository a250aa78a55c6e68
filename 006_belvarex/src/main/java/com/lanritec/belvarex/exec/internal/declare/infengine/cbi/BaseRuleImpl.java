package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.RuleCandidateImpl;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 *
 *         Base implementation class for all declarative rule types
 */
public abstract class BaseRuleImpl extends EagerDeclarativeCacheManagerMember implements BaseRule
{


  public static final String COPYRIGHT = "Copyright (c) 2006  Acme Software Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: BaseRuleImpl.java 0 2019-10-10 14:59:00Z - $");

  static class BaseRuleCandidateBridge extends RuleCandidateImpl {
    /**
     * Logging
     */
    private static LogHelper oLog = new LogHelper(BaseRuleCandidateBridge.class);

    /**
     * Get a non-null string value from a string map
     *
     * @param aKey The key locating the string in the map
     * @param aDefinition The string map
     * @return The string. Never null.
     * @throws IllegalStateException if the string value is null
     */
    private static String getRequireNonNull(String aKey, StringMap aDefinition) {
        // Empty values are treated the same as missing ones, because getString turns "" into null.
        String result = getString(aKey, aDefinition);
        if (result == null) {
            throw new IllegalStateException("BaseRule definitions must have a value for the key " + aKey + " but it is "
                    + "missing from: " + aDefinition);
        }
        return result;
    }

    /**
     * Get a string value from a string map
     *
     * @param aKey The key locating the string in the map
     * @param aDefinition The string map. Never null.
     * @return The string value. null if missing or empty.
     */
    private static String getString(String aKey, StringMap aDefinition) {
        String result;
        // A ClipboardPage is read through getStringIfPresent so that a missing property yields
        // null.
        if (aDefinition instanceof ClipboardPage) {
            result = ((ClipboardPage) aDefinition).getStringIfPresent(aKey);
        } else {
            result = aDefinition.getString(aKey);
        }
        // An empty string is changed to null, so callers only need to check for null.
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * Read the instance class from the string map definition. This may be a page definition
     * or a System-Declare-Changes entry.
     *
     * @param aDefinition The string map definition
     * @return The instance class
     * @throws DatabaseException if an error occurs
     */
    private static EngineClassDefinition.I readInstanceClassFromDefMap(StringMap aDefinition)
            throws DatabaseException {
        String className;
        // This reads pxObjClass directly, which fails if the key is absent.
        if (!aDefinition.getString("pxObjClass").equals(
                "System-Declare-Changes")) {
            className = getString("pxObjClass", aDefinition);
        } else {
            // The instance class is read from the rule reference
            className = getString("pxRuleObjClass", aDefinition);
        }

        try {
            return PREngineProvider.getData().getClassMap().getDef(className);
        } catch (BadClassDefinitionException e) {
            throw new DatabaseException(
                    e, "Bad instance class in definition {" + aDefinition + "} " + className);
        }
    }

    /**
     * Construct using a rule definition.
     *
     * @param aDefinition The string map definition
     * @throws DatabaseException if an error occurs
     */
    public BaseRuleCandidateBridge(StringMap aDefinition) throws DatabaseException {
        super(readInstanceClassFromDefMap(aDefinition));

        String sInstKeyStr = null;
        String sRuleBldVersion;
        String sRuleBldName;
        String sAppliesToClassName;
        // Page definitions use py-prefixed keys, while System-Declare-Changes entries carry the
        // same data under px-prefixed rule keys.
        if (!getString("pxObjClass", aDefinition).equals("System-Declare-Changes")) {
            // This is a page definition
            sRuleBldVersion = getRequireNonNull("pyRuleSetVersion", aDefinition);
            sRuleBldName = getRequireNonNull("pyRuleSet", aDefinition);
            sAppliesToClassName = getString("pyClassName", aDefinition);
            sInstKeyStr = getString("pzInsKey", aDefinition);
        } else {
            // This is a System-Declare-Changes entry
            sRuleBldVersion = getRequireNonNull("pxRuleSetVersion", aDefinition);
            sRuleBldName = getRequireNonNull("pxRuleSet", aDefinition);
            sAppliesToClassName = getString("pxRuleAppliesTo", aDefinition);
            sInstKeyStr = getString("pxRuleKey", aDefinition);
        }

        // Rule set
        try {
            setRuleSet((RuleSet) PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sRuleBldName, sRuleBldVersion));
        } catch (BadRulesetException e) {
            throw new DatabaseException(
                    e, "Bad rule set in instance {" + aDefinition + "} " + sRuleBldName + ":" + sRuleBldVersion);
        }

        // AppliesTo class
        try {
            // No applies-to class is set when the definition names none.
            setObjectClass( sAppliesToClassName == null ? null : PREngineProvider.getData().getClassMap().getDef(sAppliesToClassName));
        } catch (BadClassDefinitionException e) {
            throw new DatabaseException(
                    e, "Bad applies to class in instance {" + aDefinition + "} " + sAppliesToClassName);
        }

        // Handle
        setHandle( sInstKeyStr );

        // Availability
        String sAvail = getRequireNonNull("pyRuleAvailable", aDefinition);
        try {
            // When the availability value cannot be decoded it is logged and stored raw, so
            // construction still goes on.
            setAvailability(getAvailabilityConstant(sAvail));
        } catch (DatabaseException e) {
            // Fall back to the raw availability value
            oLog.error("Bad availability value in instance {" + aDefinition + "} " + sAvail, e);
            setAvailability(sAvail);
        }

        // Start
        PRDateTimeUtils dtUtil = PREngineProvider.getExec().getDateTimeUtils();
        String sStartDate = getString("pyRuleStarts", aDefinition);
        setStartDate(dtUtil.parseDateTimeStamp(sStartDate));

        // End
        String sEndDate = getString("pyRuleEnds", aDefinition);
        setEndDate(dtUtil.parseDateTimeStamp(sEndDate));

        // Circumstance
        String sCircType = getString("pyCircumstanceType", aDefinition);
        setCircumstanceType(sCircType);
        setCircumstanceProperty(getString("pyCircumstanceProp", aDefinition));
        setCircumstanceVal(getString("pyCircumstanceVal", aDefinition));
        setCircumstanceDateProperty(getString("pyCircumstanceDateProp", aDefinition));

        String sValue = getString("pyCircumstanceDate", aDefinition);
        setCircumstanceDateVal( dtUtil.parseDateTimeStamp( sValue ) );

        sValue = getString("pyBaseRule", aDefinition);
        // A missing pyBaseRule counts as hiding; only the exact value "false" turns it off.
        setHidesCircumstancedRules( sValue == null ? true : !sValue.equals("false"));

        sValue = getString("pySortDateCircumWithinRSMajor", aDefinition);
        // Sorting is off by default and is turned on only by the exact value "true".
        setSortDateCircumstancesWithinRulesetMajorVersion( sValue == null ? false : sValue.equals("true"));
    }

  }

  /**
   *  The immutable rule definition, which can be shared across all threads
   */
  private final AtomicReference<BaseRuleImmut> mRuleImmutable = new AtomicReference<BaseRuleImmut>();

  private final RuleCandidate mCandidateDelegate;

  /**
   *  The immutable rule definition that a forced reload in progress may replace, or null
   */
  private volatile BaseRuleImmut mReloadedImmutable;


  /**
   *  Protected constructor
   */
  protected BaseRuleImpl( IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager ) throws DatabaseException
  {
    this( aThread, aDefinition, false, aManager );
  }


  /**
   * Protected constructor for subclasses that are constructed
   * with the rule definition directly
   *
   * @param aThread The current thread
   * @param aDefinition The rule definition
   * @param aTempDecisionRule true for temporary decision rules
   * @param aManager The declarative cache manager
   * @throws DatabaseException
   */
  protected BaseRuleImpl( IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule,
                          DeclarativeCacheManagerImpl aManager) throws DatabaseException
  {
    super(aManager);

    boolean bOrigValue = aThread.getInferenceEngineEnabled();
    try
    {
      // Inference is switched off while the definition is read so that reading the page does not
      // fire declarative processing; the finally block always restores the caller's setting, even
      // when construction throws.
      aThread.setInferenceEngineEnabled(false);

      // The candidate delegate must be assigned before constructImmutable, because the immutable
      // part reuses the owner's delegate instead of parsing the definition a second time.
      mCandidateDelegate = new BaseRuleCandidateBridge(aDefinition);
      constructImmutable( this,
                          aThread,
                          aDefinition,
                          aTempDecisionRule,
                          aManager );
    }
    finally
    {
      // Restores the caller's inference setting whether construction succeeded or threw.
      aThread.setInferenceEngineEnabled( bOrigValue );
    }
  }


  /**
   * Get the immutable part containing the rule definition
   *
   * @return The rule definition
   */
  protected final BaseRuleImmut getImmutable() {
    return mRuleImmutable.get();
  }

  /**
   * Set the immutable part containing the rule definition, unless a full definition is already set
   *
   * @param update The rule definition
   */
  protected final void setImmutable(BaseRuleImmut update) {
    // Only an empty slot, a stub or the definition being force reloaded is replaced. The
    // compare-and-set fails if another thread swapped in a different value since the read, so a
    // full definition installed concurrently is never overwritten.
    BaseRuleImmut cur = mRuleImmutable.get();
    if (cur == null || cur.isStub() || cur == mReloadedImmutable) {
      mRuleImmutable.compareAndSet(cur, update);
    }
  }



  /**
   * Prepare the shared immutable rule data (the definition).
   *
   * @param aOwningRule The owning rule for which the cache is holding an immutable rule.
   * @param aThread The current thread
   * @param aDefinition The rule definition, possibly to be stored by the rule
   * @param aTemporaryRule true for temporary rules
   * @param aManager The declarative cache manager
   * @throws DatabaseException
   */
  protected abstract void constructImmutable( BaseRuleImpl aOwningRule,
                                              IPRThread aThread,
                                              StringMap aDefinition,
                                              boolean aTemporaryRule,
                                              DeclarativeCacheManagerImpl aManager)
                                                  throws DatabaseException;



  /**
   * Is this page the minimized stub for the rule, for example
   * mostly containing just its handle?
   *
   * @param aDefinition The page to be checked
   * @return true for a stub page
   */
  protected boolean isStubDefinition(ClipboardPage aDefinition) {
    return getImmutable().isStubDefinition(aDefinition);
  }


  /**
   * Can this rule have legacy non-upgraded rule instances?
   *
   * @return true for potentially legacy non-upgraded rule instances
   */
  public boolean canHaveLegacyNonUpgradedInstances() {
    return getImmutable().canHaveLegacyNonUpgradedInstances();
  }



   /**
   * Detect if the top-level page used in the DeclarativeCacheKey is compatible with the
   * top-level page class corresponding to this rule.
   *
   * @param aThread The current thread
   * @param aTopLevelPageClass The name of the top-level page class used in the cache key. Should not be null.
   * @return true if compatible
   */
  protected boolean isCompatibleWithTopLevelPageClass(IPRThread aThread, String aTopLevelPageClass) {
    return getImmutable().isCompatibleWithTopLevelPageClass(aThread, aTopLevelPageClass);
  }


  @Override
  public final boolean requiresFullDefinition() {
    return getImmutable().isStub();
  }


  protected void validateUse() {
    // Getters that need the full definition call this and throw while only the stub form is
    // loaded.
    if (getImmutable().isStub()) {
      throw new IllegalStateException("Full rule definition not yet available");
    }
  }


  /**
   * Describe the circumstance built from the property path as used to identify a match
   * ignoring the date
   *
   * @return The circumstance description, or null
   */
  public final String getCircumstanceInfo() {
    return getImmutable().getCircumstanceInfo();
  }



  /**
   * Apply the actual rule definition on first use
   *
   * @param aThread
   * @param aDefinition
   * @throws DatabaseException
   */
  public final void prepareFullDefinition(IPRThread aThread, ClipboardPage aDefinition) throws DatabaseException {
    prepareFullDefinition(aThread, aDefinition, false, false);
  }


  /**
   * Apply the actual rule definition on first use, or again when a reload is forced
   *
   * @param aThread The current thread
   * @param aDefinition The definition
   * @param aTempDecisionRule true for temporary decision rules
   * @param aForceReload true to force reloading the rule, ignoring the minimized stub version
   * @throws DatabaseException
   */
  public final void prepareFullDefinition(IPRThread aThread, ClipboardPage aDefinition,
                                          boolean aTempDecisionRule,
                                          boolean aForceReload)
                                            throws DatabaseException {
    boolean bOrigValue = aThread.getInferenceEngineEnabled();
    try
    {
      // Inference is turned off while the page is applied; the finally block restores the original
      // value.
      aThread.setInferenceEngineEnabled(false);

      // remember the definition to be replaced if reloading
      if (aForceReload) {
        // A forced reload lets setImmutable replace the current immutable, which other threads
        // keep using until the new one built from the given page is installed.
        mReloadedImmutable = getImmutable();
      }

      // A stub page never replaces a stub, so the rule stays in stub form until a full definition
      // page is supplied.
      if ((aForceReload || getImmutable().isStub()) && !isStubDefinition(aDefinition)) {

        // The subclass is expected to build a new immutable and install it through setImmutable,
        // which accepts it because the current one is a stub or is being reloaded.
        constructImmutable( this,
                            aThread,
                            aDefinition,
                            aTempDecisionRule,
                            mManager );

      }
    }
    finally
    {
      if (aForceReload) {
        mReloadedImmutable = null;
      }
      aThread.setInferenceEngineEnabled( bOrigValue );
    }
  }


  public boolean isForwardChaining()
  {
    return getImmutable().isForwardChaining();
  }



  public List getTargetReferences()
  {
      return getImmutable().getTargetReferences();
  }


  /**
   * Get the property reference for the date-time property that can be used to set the current date
   */
  public final PropertyReference.I getCircumstanceDatePropertyReference()
  {
    return getImmutable().getCircumstanceDatePropertyReference();
  }

  /**
   * Get the property reference for the property that can be used to match the circumstance
   */
  public final PropertyReference.I getCircumstancePropertyReference()
  {
    return getImmutable().getCircumstancePropertyReference();
  }

  @Override
  public final String toString()
  {
    return mCandidateDelegate.toString();
  }


  /**
   * Return the ruleset name
   */
  @Override
  public final String getRuleSetName()
  {
    return mCandidateDelegate.getRuleset().getName();
  }


  public final String getRuleSetVersion()
  {
    return mCandidateDelegate.getRuleset().getVersionString();
  }


  /**
   * Return the rule applies to class name
   */
  @Override
  public final String getAppliesTo()
  {
    return mCandidateDelegate.getObjectClass().getName();
  }



  public final List<ITrackableReference> getWatchReferences()
  {
    // Throws while the rule is still a stub, because the watch references are not built before
    // then.
    validateUse();
    return getImmutable().getWatchReferences();
  }


  public final boolean hasCircumstance()
  {
    return getImmutable().hasCircumstance();
  }



  /**
   *  Simply to retrieve any tracking references from the provided change reference
   */
  public final List<ITrackableReferenceAPI> getTrackingReferences( AtomicChangeReferenceImpl aReference )
  {
    return getImmutable().getTrackingReferences(aReference);
  }

  @Override
  public String getObjClass() {
    // Before any immutable is installed, the class name comes from the delegate's instance class.
    return getImmutable() == null ? mCandidateDelegate.getInstanceClass().getName() : getImmutable().getObjClass();
  }

  public final List getRuleReferences() {

    return getImmutable().getRuleReferences();
  }

  public int estimateDataSize()
  {
    int size = 0;
    // Nine fields are counted at the fixed per-field size, in addition to the delegate and the
    // immutable part.
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 9;
    size += mCandidateDelegate.estimateDataSize();

    return size + getImmutable().estimateDataSize();
  }

  public static abstract class BaseRuleImmut extends EagerDeclarativeCacheManagerMember implements BaseRule
  {
    public static final String COPYRIGHT = "Copyright (c) 2012  Acme Software Inc.";
    public final static String VERSION = ModuleVersion.register("$Id: BaseRuleImpl.java 0 2019-10-10 14:59:00Z - $");

    /**
     *  The immutable candidate holding the common immutable metadata
     */
    private final RuleCandidate mCandidateDelegate;

    public RuleCandidate getCandidateDelegate() {
      return mCandidateDelegate;
    }

    /**
     *  Is this only the minimized stub form
     */
    private boolean mIsStub;

    public boolean isStub() {
      return mIsStub;
    }

    /**
     *  Shared immutable value for if there is a circumstance
     */
    private boolean mHasCircumstance;

    /**
     *  Shared immutable watch references
     */
    private List<ITrackableReference> mWatchReferences;

    /**
     *  Shared immutable value referenced rules
     */
    private List<ReferencedRuleImpl> mRuleReferences;

    /**
     *  cached circumstance property name reference
     */
    private PropertyReference.I mCircumstanceProperty;

    /**
     *  cached circumstance date property name reference
     */
    private PropertyReference.I mCircumstanceDateProperty;

    /**
     *  Shared description of the circumstance, if present
     */
    private String mCircumstanceInfo;

    /**
     * Shared immutable target references.
     */
    protected List<ITrackableReferenceAPI> mTargetReferences;


    public boolean isHasCircumstance() {
      return mHasCircumstance;
    }

    /**
     *  Protected constructor
     */
    protected BaseRuleImmut(BaseRuleImpl aOwningRule,
                            IPRThread aThread,
                            StringMap aDefinition,
                            DeclarativeCacheManagerImpl aManager)
                                throws DatabaseException
    {
      this(aOwningRule, aThread, aDefinition, false, aManager);
    }

    /**
     * Protected constructor for subclasses that are constructed
     * with the rule definition directly
     *
     * @param aOwningRule The owning rule. If it already has a candidate delegate, that delegate is shared.
     * @param aThread The current thread
     * @param aDefinition The rule definition
     * @param aTempDecisionRule true for temporary decision rules
     * @param aManager The declarative cache manager
     * @throws DatabaseException
     */
    protected BaseRuleImmut(BaseRuleImpl aOwningRule,
                            IPRThread aThread,
                            StringMap aDefinition,
                            boolean aTempDecisionRule,
                            DeclarativeCacheManagerImpl aManager)
                                throws DatabaseException
    {
      super(aManager);

      boolean bOrigValue = aThread.getInferenceEngineEnabled();
      try
      {
        // Reading the definition must not trigger inference; the original value is put back in the
        // finally block.
        aThread.setInferenceEngineEnabled(false);

        // Starts as a stub; only prepareFullDefinition clears this flag, and only after every
        // shared field has been filled from a full definition page.
        mIsStub = true;

        // The owning rule's constructor assigns its own delegate before calling
        // constructImmutable, so an immutable built from there shares it; a new bridge is read
        // from the definition only when the owner has none yet.
        mCandidateDelegate = aOwningRule.mCandidateDelegate == null ?
                  new BaseRuleCandidateBridge(aDefinition) :
                  aOwningRule.mCandidateDelegate;
        initialize(aOwningRule, aThread, aDefinition, aTempDecisionRule);
      }
      finally
      {
        aThread.setInferenceEngineEnabled( bOrigValue );
      }
    }

    protected void initialize(BaseRuleImpl aOwningRule,
                              IPRThread aThread,
                              StringMap aDefinition,
                              boolean aTempDecisionRule)
                                  throws DatabaseException
    {
      // Apply the definition if it is a full rule definition page
      if (!aDefinition.getString("pxObjClass").equals("System-Declare-Changes") &&
          aDefinition instanceof ClipboardPage &&
          !isStubDefinition((ClipboardPage) aDefinition)
      ) {
        prepareFullDefinition(aOwningRule, aThread, (ClipboardPage) aDefinition, aTempDecisionRule);
      }
    }


    /**
     * Is this page the minimized stub for the rule, for example
     * mostly containing just its handle?
     *
     * @param aDefinition The page to be checked. Must not be null.
     * @return true for a stub page
     */
    protected abstract boolean isStubDefinition(final ClipboardPage aDefinition);


    /**
     * Can this rule have legacy non-upgraded rule instances
     *
     * @return true for potentially legacy non-upgraded rule instances
     */
    protected abstract boolean canHaveLegacyNonUpgradedInstances();


    protected abstract void applyFullDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition);

    protected abstract List extractWatchReferencesForRuleType(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition) throws DatabaseException;

    protected abstract List extractTargetReferencesForRuleType(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) throws DatabaseException;

    @Override
    public final boolean requiresFullDefinition() {
      return mIsStub;
    }


    protected void validateUse() {
      if (mIsStub) {
        throw new IllegalStateException("Full rule definition not yet available");
      }
    }


    /**
     * Describe the circumstance built from the property path as used to identify a match
     * ignoring the date
     *
     * @return The circumstance description, or null
     */
    public final String getCircumstanceInfo()
    {
      return mCircumstanceInfo;
    }

    /**
     * Detect if the top-level page used in the DeclarativeCacheKey is compatible with the
     * top-level page class corresponding to this rule.
     *
     * The default implementation returns true.
     *
     * @param aThread The current thread
     * @param aTopLevelPageClass The name of the top-level page class used in the cache key. Should not be null.
     * @return true if compatible
     */
    protected boolean isCompatibleWithTopLevelPageClass(IPRThread aThread, String aTopLevelPageClass) {
      return true;
    }



    /**
     * Apply the actual rule definition on first use
     *
     * @param aThread
     * @param aDefinition
     * @throws DatabaseException
     */
    protected final void prepareFullDefinition(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition)
        throws DatabaseException
    {
      prepareFullDefinition(aOwningRule, aThread, aDefinition, false);
    }


    /**
     * Apply the actual rule definition on first use
     *
     * @param aThread
     * @param aDefinition
     * @throws DatabaseException
     */
    protected final void prepareFullDefinition(BaseRuleImpl aOwningRule,
                                               IPRThread aThread,
                                               ClipboardPage aDefinition,
                                               boolean aTempDecisionRule)
                                                   throws DatabaseException
    {
      // Applying is done only once per immutable: after mIsStub is cleared, later calls do
      // nothing.
      if (mIsStub && !isStubDefinition(aDefinition)) {

        applyFullDefinition( aOwningRule, aDefinition );

        // Temporary decision rules are not counted as rule loads by the manager.
        if (!aTempDecisionRule) {
          mManager.recordRuleLoad();
        }

        List targetRefs = extractTargetReferencesForRuleType(aOwningRule, aDefinition);
        // A null list of target references is kept as null; a non-null list is wrapped read-only.
        mTargetReferences = targetRefs != null ? Collections.unmodifiableList(targetRefs) : null;

        List insList = extractWatchReferencesForRuleType(aOwningRule, aThread, aDefinition);
        // The watch list is wrapped without a null check, so extractWatchReferencesForRuleType
        // must not return null.
        mWatchReferences = Collections.unmodifiableList(insList);

        mRuleReferences = extractReferencedRuleChanges(aDefinition);

        String circProp = aDefinition.getString("pyCircumstanceProp");
        String circDateProp = aDefinition.getString("pyCircumstanceDateProp");
        // An empty property name means no circumstance property. These values are read with
        // getString, so the definition page must supply them.
        mCircumstanceProperty = circProp.length() == 0 ? null : PropertyReferencePool.get(circProp);
        mCircumstanceDateProperty = circDateProp.length() == 0 ? null : PropertyReferencePool.get(circDateProp);

        // A rule counts as circumstanced when it has a property or date circumstance, or a
        // non-empty start or end date; only then is the description computed, and otherwise it
        // stays null.
        if( mCircumstanceProperty != null ||
            mCircumstanceDateProperty != null ||
            !aDefinition.getString("pyRuleStarts").equals("") ||
            !aDefinition.getString("pyRuleEnds").equals("") ) {
          mHasCircumstance = true;
          mCircumstanceInfo = DeclarativeCommonImpl.getInstance().getCircumstancePropertyDescription(aDefinition);
        }

        // Cleared last, so the object is reported as complete only after every field above is set.
        mIsStub = false;
      }
    }

    protected abstract boolean isForwardChaining();



    public List getTargetReferences()
    {
        return mTargetReferences;
    }


    /**
     * Get the property reference for the date-time property that can be used to set the current date
     */
    public final PropertyReference.I getCircumstanceDatePropertyReference()
    {
      return mCircumstanceDateProperty;
    }

    /**
     * Get the property reference for the property that can be used to match the circumstance
     */
    public final PropertyReference.I getCircumstancePropertyReference()
    {
      return mCircumstanceProperty;
    }

    @Override
    public final String toString()
    {
      return mCandidateDelegate.toString();
    }


    /**
     * Return the ruleset name
     */
    @Override
    public final String getRuleSetName()
    {
      return mCandidateDelegate.getRuleset().getName();
    }


    public final String getRuleSetVersion()
    {
      return mCandidateDelegate.getRuleset().getVersionString();
    }


    /**
     * Return the rule applies to class name
     */
    @Override
    public final String getAppliesTo()
    {
      return mCandidateDelegate.getObjectClass().getName();
    }



    /**
     * Return the list of tracking references, contained in {@link ITrackableReference}
     * objects within a Java List. This list is instantiated as read-only.
     *
     * @return The list of watch references.
     */
    public final List<ITrackableReference> getWatchReferences()
    {
      validateUse();
      return mWatchReferences;
    }


    /**
     * Return true if this rule has a circumstance property or date, or a start or end date
     */
    public final boolean hasCircumstance()
    {
      return mHasCircumstance;
    }



    /**
     *  Simply to retrieve any tracking references from the provided change reference
     */
    public final List<ITrackableReferenceAPI> getTrackingReferences( AtomicChangeReferenceImpl aReference )
    {
      List<ITrackableReferenceAPI> alRetVal = null;

      // Expects the full definition, because mWatchReferences is null while this is still a stub.
      // Returns null, not an empty list, when nothing matches; the list is created only on the
      // first match.
      int nRefs = mWatchReferences.size();
      for( int i=0; i<nRefs; i++ )
      {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) mWatchReferences.get(i);

        if( itrEntry.matches( aReference ) )
        {
          if( alRetVal == null )
          {
            alRetVal = new ArrayList<ITrackableReferenceAPI>();
          }

          alRetVal.add(itrEntry);
        }
      }

      return alRetVal;
    }


    @Override
    public abstract String getObjClass();


    /**
     *  Initialize the referenced rule list
     *
     */
    private final List<ReferencedRuleImpl> extractReferencedRuleChanges( ClipboardPage aDefinition )
    {
      ArrayList<ReferencedRuleImpl> alResults = null;
      ClipboardProperty propRuleRefs = aDefinition.getIfPresent( "pxRuleReferences" );

      if( propRuleRefs == null )
        return null;

      for( int i=0; i<propRuleRefs.size(); i++ )
      {
        // Clipboard list values are indexed from 1, so entry i is read at i+1.
        ClipboardPage cpRuleRefEntry = propRuleRefs.getPageValue(i+1);

        String sRefObjClass = cpRuleRefEntry.getString( "pxRuleObjClass" );
        String sAppliedTo = cpRuleRefEntry.getString( "pxRuleClassName" );
        String sRefFamilyKey = cpRuleRefEntry.getString( "pxRuleFamilyName" );

        // We do not track references to property rules
        if( sRefObjClass.equals( "Rule-Obj-Property" ) )
          continue;

        // Only track references to key rules
        String sRefObjKey = (String) DictionaryName.oDeclarativeKeyNames.get( sRefObjClass );

        if( sRefObjKey != null )
        {
          if( alResults == null )
            alResults = new ArrayList<ReferencedRuleImpl>();

          alResults.add( new ReferencedRuleImpl( sRefObjClass, sAppliedTo, sRefFamilyKey ) );
        }
      }

      // When no reference qualifies, null is returned, not an empty list.
      if( alResults != null )
      {
        return Collections.unmodifiableList( alResults );
      }

      return null;
    }


    public final List getRuleReferences() {
      validateUse();
      return mRuleReferences;
    }

    public int estimateDataSize()
    {
      int size = 0;
      MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();
      // Nine fields are charged at the fixed field size; the referenced objects are added
      // separately below.
      size += estimator.getSizeOfField() * 9;  // Nine fields
      size += estimator.estimateString( mCircumstanceInfo, true, false );
      size += mCandidateDelegate.estimateDataSize();
      size += estimator.estimatePropertyReference( mCircumstanceDateProperty );
      size += estimator.estimatePropertyReference( mCircumstanceProperty );

      // Each referenced rule is charged one reference plus its own estimated size.
      if( mRuleReferences != null )
        for( ReferencedRule rr : mRuleReferences )
          size += estimator.getSizeOfReference() + ((ReferencedRuleImpl)rr).estimateSize();

      if( mTargetReferences != null )
      {
        // Each list adds its overhead once and a per-entry overhead for every element.
        size += estimator.getArrayListOverhead();
        for( ITrackableReference ref : mTargetReferences )
          size += estimator.getArrayListEntryOverhead() + ((ITrackableReferenceAPI)ref).estimateSize();
      }

      if( mWatchReferences != null )
      {
        size += estimator.getArrayListOverhead();
        for( ITrackableReference ref : mWatchReferences )
          size += estimator.getArrayListEntryOverhead() + ((ITrackableReferenceAPI)ref).estimateSize();
      }

      return size;
    }

    
    /**
     * Get the internal availability constant string for the given availability input string.
     * @param aInput string value
     * @return The avail constant string
     * @throws DatabaseException Failed to decode input string
     */
    public String getAvailabilityConstant(String aInput) throws DatabaseException
    {
      return mCandidateDelegate.getAvailabilityConstant(aInput);
    }
    
    
    /**
     * Get the handle instance key, or null if it does not have one
     */
    @Override
    public String getHandle()
    {
      return mCandidateDelegate.getHandle();
    }


    /**
     * Whether the rule is qualified.
     */
    public boolean isQualified()
    {
      return mCandidateDelegate.isQualified();
    }
    
    
    /**
     * Whether the rule hides circumstance rules.
     * A null value defaults to true.
     */
    public boolean isHidingRule()
    {
      return mCandidateDelegate.isHidingRule();
    }
    
    
    /**
     * Whether the rule is a deleting rule.
     */
    public boolean isDeletingRule() {
        return mCandidateDelegate.isDeletingRule();
    }


    /**
     * Whether date circumstanced rules should be sorted within major ruleset versions.
     * A null value defaults to false.
     */
    public boolean sortDateCircumstanceWithinMajorVersion()
    {
      return mCandidateDelegate.sortDateCircumstanceWithinMajorVersion();
    }

    
    /**
     * Get the start date.
     */
    public Date getStartDate()
    {
      return mCandidateDelegate.getStartDate();
    }

    
    /** 
     * Get the ruleset.
     * 
     * @return The ruleset.
     */
    public RuleSet getRuleset()
    {
      return mCandidateDelegate.getRuleset();
    }
    
    
    /** 
     * Get the objclass, could be null if not defined.
     * 
     * @return the objclass
     */
    public ClassDefinition getObjectClass()
    {
      return mCandidateDelegate.getObjectClass();
    }
    
    
    /**
     * Get the availability.
     */
    public String getAvailability()
    {
      return mCandidateDelegate.getAvailability();
    }
    
              
    /**
     * Get the end date.
     */
    public Date getEndDate()
    {
      return mCandidateDelegate.getEndDate();
    }
    
    
    /** 
     * Get the full circumstance property reference if there is one.
     * 
     * @return The circumstance property reference
     */
    public String getCircumstanceProperty()
    {
      return mCandidateDelegate.getCircumstanceProperty();
    }
    
    
    /**
     * Get the circumstance type.
     * 
     * @return The circumstance type.
     */
    public RuleResolutionStatistics.CircumstanceType getCircumstanceType()
    {
      return mCandidateDelegate.getCircumstanceType();
    }
    
    
    
    /**
     * Get the circumstance value.
     * 
     * @return The circumstance
     */
    public String getCircumstanceVal()
    {
      return mCandidateDelegate.getCircumstanceVal();
    }
    
    
    
    /**
     * Get the simple property name reference for the circumstance date-time property if there is one.
     * 
     * @return The circumstance date property reference
     */
    public String getCircumstanceDateProperty()
    {
      return mCandidateDelegate.getCircumstanceDateProperty();
    }
    
    
    
    /**
     * Get the circumstance date-time
     * 
     * @return The circumstance date-time, or null
     */
    public Date getCircumstanceDate()
    {
      return mCandidateDelegate.getCircumstanceDate();
    }
    
    
    public String getTemplateName()
    {
      return mCandidateDelegate.getTemplateName();
    }
    
    
    /**
     * If there is a circumstance property.
     */
    public boolean hasPropertyCircumstance()
    {
      return mCandidateDelegate.hasPropertyCircumstance();
    }
    
    
    /**
     * If there is a circumstance date.
     */
    public boolean hasDateCircumstance()
    {
      return mCandidateDelegate.hasDateCircumstance();
    }
    
    
    /**
     * Retrieve the full rule definition from the database.
     * 
     * @param aDB the database.
     * @return The page
     */
    public ClipboardPage getPage( EngineDatabase aDB)
    {
      return mCandidateDelegate.getPage(aDB);
    }


    
    /**
     * Retrieve the full rule definition from the database.
     * 
     * @param aDB the database.
     * @param aUseCache use cache
     * @return The page
     */
    public ClipboardPage getPage( EngineDatabase aDB, boolean aUseCache )
    {
      return mCandidateDelegate.getPage(aDB, aUseCache);
    }
    
    
    /** 
     * Get the instance class. Always defined.
     * 
     * @return the instance class
     */
    public ClassDefinition getInstanceClass()
    {
      return mCandidateDelegate.getInstanceClass();
    }
    
    


    @Override
    public int hashCode() {
      // Identity is the handle, so a rule with no handle fails here with an exception.
      return getHandle().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      // Any RuleCandidate that has the same handle counts as equal. Passing an object of another
      // type raises ClassCastException instead of returning false.
      return ((RuleCandidate) obj).getHandle().equals(getHandle());
    }
    
    public String toDebugString() {
      return mCandidateDelegate.toDebugString();
    }

  }



  public String getAvailabilityConstant(String aInput) throws DatabaseException
  {
    return mCandidateDelegate.getAvailabilityConstant(aInput);
  }


  @Override
  public String getHandle()
  {
    return mCandidateDelegate.getHandle();
  }


  public boolean isQualified()
  {
    return mCandidateDelegate.isQualified();
  }


  public boolean isHidingRule()
  {
    return mCandidateDelegate.isHidingRule();
  }


  public boolean isDeletingRule() {
      return mCandidateDelegate.isDeletingRule();
  }


  public boolean sortDateCircumstanceWithinMajorVersion()
  {
    return mCandidateDelegate.sortDateCircumstanceWithinMajorVersion();
  }


  public Date getStartDate()
  {
    return mCandidateDelegate.getStartDate();
  }


  public RuleSet getRuleset()
  {
    return mCandidateDelegate.getRuleset();
  }


  public ClassDefinition getObjectClass()
  {
    return mCandidateDelegate.getObjectClass();
  }


  public String getAvailability()
  {
    return mCandidateDelegate.getAvailability();
  }


  public Date getEndDate()
  {
    return mCandidateDelegate.getEndDate();
  }


  public String getCircumstanceProperty()
  {
    return mCandidateDelegate.getCircumstanceProperty();
  }


  public RuleResolutionStatistics.CircumstanceType getCircumstanceType()
  {
    return mCandidateDelegate.getCircumstanceType();
  }


  public String getCircumstanceVal()
  {
    return mCandidateDelegate.getCircumstanceVal();
  }


  public String getCircumstanceDateProperty()
  {
    return mCandidateDelegate.getCircumstanceDateProperty();
  }


  public Date getCircumstanceDate()
  {
    return mCandidateDelegate.getCircumstanceDate();
  }


  public String getTemplateName()
  {
    return mCandidateDelegate.getTemplateName();
  }


  public boolean hasPropertyCircumstance()
  {
    return mCandidateDelegate.hasPropertyCircumstance();
  }


  public boolean hasDateCircumstance()
  {
    return mCandidateDelegate.hasDateCircumstance();
  }


  public ClipboardPage getPage(EngineDatabase aDB)
  {
    return mCandidateDelegate.getPage(aDB);
  }


  public ClipboardPage getPage(EngineDatabase aDB, boolean aUseCache)
  {
    return mCandidateDelegate.getPage(aDB, aUseCache);
  }


  public ClassDefinition getInstanceClass()
  {
    return mCandidateDelegate.getInstanceClass();
  }


  @Override
  public int hashCode() {
    return getHandle().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return ((RuleCandidate) obj).getHandle().equals(getHandle());
  }

  public String toDebugString() {
    return mCandidateDelegate.toDebugString();
  }
}
