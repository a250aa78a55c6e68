/*
 * Represents a declarative rule built from a definition map, split into two parts: a candidate
 * delegate that stays fixed and an immutable that can be replaced. The nested bridge parses the
 * candidate data once: ruleset, classes, availability, dates and circumstance fields. The outer
 * rule forwards each query either to that delegate or to the immutable currently held in an atomic
 * reference. setImmutable is the only writer of that reference, and subclasses build the immutable
 * in constructImmutable. An immutable starts as a stub and becomes full when prepareFullDefinition
 * applies a non-stub page; later loads are ignored unless a forced reload marks the current
 * immutable as replaceable. Every construction and load step runs with the thread's inference
 * engine switched off and restores the previous setting in a finally block.
 */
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
 * Abstract outer rule. Identity and ruleset data come from mCandidateDelegate, while reference
 * lists and circumstance details come from whichever BaseRuleImmut is current, so threads reading
 * the rule see either the old or the new immutable as a whole.
 */
public abstract class BaseRuleImpl
     extends EagerDeclarativeCacheManagerMember
     implements BaseRule
{

   /**
    * Registered with ModuleVersion only for the side effect of registration, which is why the
    * unused warning is suppressed.
    */
   @SuppressWarnings("unused")
   private static final String VERSION = ModuleVersion.register("$Id: BaseRuleImpl.java 172964 2016-01-28 09:22:26Z jdoe $");

   /**
    * Adapts a definition StringMap into a RuleCandidateImpl. Ordinary rule definitions use the
    * py-prefixed keys, and System-Declare-Changes definitions carry the same facts under
    * px-prefixed keys.
    */
   static class BaseRuleCandidateBridge
      extends RuleCandidateImpl
   {
      private static LogHelper oLog = new LogHelper(BaseRuleCandidateBridge.class);

      /**
       * Because getString folds an empty value to null, an empty value is rejected here exactly
       * like a missing key, with an IllegalStateException that shows the whole definition.
       */
      private static String getRequireNonNull(String aKey, StringMap aDefinition)
      {
         String result = getString(aKey, aDefinition);
         if ( result == null )
            throw new IllegalStateException("BaseRule definitions must have a value for the key "+aKey+" but it is missing from: "+aDefinition);
         return result;
      }
      /**
       * Clipboard pages are read through getStringIfPresent and other maps through getString.
       * Either way an empty string comes back as null, so callers only test for null; for example
       * "" gives null and "Rule-X" stays "Rule-X".
       */
      private static String getString(String aKey, StringMap aDefinition)
      {
         String result = (aDefinition instanceof ClipboardPage) ? ((ClipboardPage)aDefinition).getStringIfPresent(aKey)
                                                                : aDefinition.getString(aKey);
         return result != null && result.length()==0 ? null : result;
      }
      /**
       * Finds the class of the definition instance itself. A System-Declare-Changes definition
       * names it in pxRuleObjClass, and any other definition uses its own pxObjClass. A lookup
       * failure is rethrown as DatabaseException carrying the definition and the class name.
       */
      private static EngineClassDefinition.I readInstanceClassFromDefMap(StringMap aDefinition)
         throws DatabaseException
      {
         final String className;
         if ( !aDefinition.getString("pxObjClass").equals("System-Declare-Changes") )
            className = getString("pxObjClass", aDefinition);
         else
            className = getString("pxRuleObjClass", aDefinition);

         try
         {
            return PREngineProvider.getData().getClassMap().getDef(className);
         }
         catch (BadClassDefinitionException e)
         {
            throw new DatabaseException(e, "Bad instance class in definition {"+aDefinition+"} "+className);
         }
      }

      public BaseRuleCandidateBridge(StringMap aDefinition)
         throws DatabaseException
      {
         // The superclass constructor needs the instance class before any field is set, so it is
         // computed by a static helper inside the super call.
         super(readInstanceClassFromDefMap(aDefinition));

         String rulesetVersion, rulesetName;
         String objectClass, insKey = null;

         // Same branch as readInstanceClassFromDefMap. In both layouts the ruleset name and
         // version are mandatory, while the applies-to class and the handle key may be null.
         if ( !getString("pxObjClass", aDefinition).equals("System-Declare-Changes") )
         {
            rulesetVersion = getRequireNonNull("pyRuleSetVersion", aDefinition);
            rulesetName = getRequireNonNull("pyRuleSet", aDefinition);
            objectClass = getString("pyClassName", aDefinition);
            insKey      = getString("pzInsKey", aDefinition);
         }
         else
         {
            rulesetVersion = getRequireNonNull("pxRuleSetVersion", aDefinition);
            rulesetName    = getRequireNonNull("pxRuleSet", aDefinition);
            objectClass    = getString("pxRuleAppliesTo", aDefinition);
            insKey         = getString("pxRuleKey", aDefinition);
         }
         try
         {
            // The ruleset is resolved by name and version through the engine's ruleset
            // specification cache, and a bad ruleset is rethrown as DatabaseException naming
            // "name:version".
            this.setRuleSet((RuleSet)PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(rulesetName, rulesetVersion));
         }
         catch(BadRulesetException e)
         {
            throw new DatabaseException(e, "Bad rule set in instance {"+aDefinition+"} "+rulesetName+":"+rulesetVersion);
         }
         try
         {
            // When no applies-to class is given, the object class is left null instead of being
            // looked up.
            setObjectClass(objectClass==null ? null : PREngineProvider.getData().getClassMap().getDef(objectClass));
         }
         catch (BadClassDefinitionException e)
         {
            throw new DatabaseException(e, "Bad applies to class in instance {"+aDefinition+"} "+objectClass);
         }
         // The handle is the instance key from either layout; hashCode and equals on both classes
         // depend on it.
         this.setHandle(insKey);

         // Availability is mandatory. If it cannot be translated to a constant, the error is
         // logged and the raw text is stored, so an unrecognised availability does not abort
         // construction.
         String avail = getRequireNonNull("pyRuleAvailable", aDefinition);
         try
         {
            this.setAvailability(getAvailabilityConstant(avail));
         }
         catch (DatabaseException e)
         {
            oLog.error("Bad availability value in instance {"+aDefinition+"} "+avail, e);
            this.setAvailability(avail);
         }
         PRDateTimeUtils dtUtil = PREngineProvider.getExec().getDateTimeUtils();
         // Start, end and circumstance dates are parsed from timestamp strings with the engine's
         // date-time utilities; a missing key reaches the parser as null.
         this.setStartDate(dtUtil.parseDateTimeStamp(getString("pyRuleStarts", aDefinition)));
         this.setEndDate(dtUtil.parseDateTimeStamp(getString("pyRuleEnds", aDefinition)));
         String circumType = getString("pyCircumstanceType", aDefinition);
         this.setCircumstanceType(circumType);
         this.setCircumstanceProperty(getString("pyCircumstanceProp", aDefinition));
         this.setCircumstanceVal(getString("pyCircumstanceVal", aDefinition));
         this.setCircumstanceDateProperty(getString("pyCircumstanceDateProp", aDefinition));
         this.setCircumstanceDateVal(dtUtil.parseDateTimeStamp(getString("pyCircumstanceDate", aDefinition)));
         String isBaseRule = getString("pyBaseRule", aDefinition);
         // A missing or empty pyBaseRule counts as a base rule. Only the exact text "false" turns
         // hiding off, so "FALSE" or "no" still give true.
         this.setHidesCircumstancedRules(isBaseRule==null ? true : !isBaseRule.equals("false"));
         String sortWithinMajor = getString("pySortDateCircumWithinRSMajor", aDefinition);
         // Only the exact text "true" enables sorting date circumstances within the ruleset major
         // version; a missing value gives false.
         this.setSortDateCircumstancesWithinRulesetMajorVersion(sortWithinMajor==null ? false : sortWithinMajor.equals("true"));
      }

   }
   /**
    * Built once in the constructor and shared by reference with every BaseRuleImmut created for
    * this rule, so candidate data stays the same across reloads.
    */
   private final RuleCandidate               mCandidateDelegate;

   /**
    * Holds the current immutable; it is null until constructImmutable installs one through
    * setImmutable.
    */
   private final AtomicReference<BaseRuleImmut> mRuleImmutable =
      new AtomicReference<BaseRuleImmut>();

   /**
    * The immutable that a forced reload in progress may replace, or null
    */
   private volatile BaseRuleImmut mReloadedImmutable;

   /**
    * Convenience constructor for a rule that is not a temporary decision rule.
    */
   protected BaseRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
      throws DatabaseException
   {
      this(aThread, aDefinition, false, aManager);
   }

   /**
    * The delegate must be assigned before constructImmutable runs, because the BaseRuleImmut
    * constructor reuses aOwningRule.mCandidateDelegate when it is non-null and builds a second
    * bridge only when it is still null.
    */
   protected BaseRuleImpl(IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager)
      throws DatabaseException
   {
      super(aManager);

      // The original flag is saved so the finally block can restore it even when parsing or
      // construction throws DatabaseException.
      boolean bOrigValue = aThread.getInferenceEngineEnabled();

      try
      {
         aThread.setInferenceEngineEnabled(false);

         // Set up delegate
         mCandidateDelegate =
            new BaseRuleCandidateBridge(aDefinition);
         constructImmutable(this, aThread, aDefinition, aTempDecisionRule, aManager);
      }
      finally
      {
      	aThread.setInferenceEngineEnabled(bOrigValue);
      }
   }

   /**
    * May return null while construction is still in progress; getObjClass checks for that, and the
    * other forwarding methods dereference the result directly.
    */
   protected final BaseRuleImmut getImmutable()
   {
      return mRuleImmutable.get();
   }

   /**
    * The current immutable is replaced only while it is missing, still a stub or being force
    * reloaded, so a full definition is otherwise never overwritten. The compare-and-set means that when two threads race, the
    * first one wins and the other update is silently dropped.
    */
   protected final void setImmutable(BaseRuleImmut update)
   {
      BaseRuleImmut cur = mRuleImmutable.get();
      // Outside a forced reload mReloadedImmutable is null, so the identity test only matches
      // while prepareFullDefinition has marked the current immutable as replaceable.
      if ( cur == null || cur.isStub() || cur == mReloadedImmutable )
      {
         mRuleImmutable.compareAndSet(cur, update);
      }
   }

   /**
    * Subclass hook that builds the rule-type-specific immutable from a definition. It is called
    * both by the constructor and by prepareFullDefinition, in each case with the inference engine
    * disabled.
    */
   protected abstract void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager) throws DatabaseException;

   protected boolean isStubDefinition(ClipboardPage aDefinition)
   {
      return getImmutable().isStubDefinition(aDefinition);
   }

   public boolean canHaveLegacyNonUpgradedInstances()
   {
      return getImmutable().canHaveLegacyNonUpgradedInstances();
   }

   protected boolean isCompatibleWithTopLevelPageClass(IPRThread aThread, String aTopLevelPageClass)
   {
      return getImmutable().isCompatibleWithTopLevelPageClass(aThread, aTopLevelPageClass);
   }

   /**
    * True while the current immutable is a stub, meaning callers must supply a full definition
    * page before using references.
    */
   @Override
   public final boolean requiresFullDefinition()
   {
      return getImmutable().isStub();
   }

   /**
    * Guards methods that need the extracted reference lists, which are only filled once the
    * immutable is full.
    */
   protected void validateUse()
   {
      if ( getImmutable().isStub() )
         throw new IllegalStateException("Full rule definition not yet available");
   }

   @Override
   public final String getCircumstanceInfo()
   {
      return getImmutable().getCircumstanceInfo();
   }

   /**
    * Loads the full definition without a temporary decision rule flag and without forcing a
    * reload.
    */
   public final void prepareFullDefinition(IPRThread aThread, ClipboardPage aDefinition)
      throws DatabaseException
   {
      prepareFullDefinition(aThread, aDefinition, false, false);
   }

   /**
    * Example: with a stub immutable and a full page, the rule is rebuilt. With a full immutable,
    * no force and any page, nothing happens. With a full immutable, force and a full page, a new
    * immutable replaces the old one through setImmutable.
    */
   public final void prepareFullDefinition(IPRThread aThread, ClipboardPage aDefinition, boolean aTempDecisionRule, boolean aForceReload)
      throws DatabaseException
   {
      boolean bOrigValue = aThread.getInferenceEngineEnabled();
      try
      {
         aThread.setInferenceEngineEnabled(false);

         // Forcing a reload lets setImmutable replace the current immutable, which other threads
         // keep using until the new one is installed.
         if ( aForceReload )
            mReloadedImmutable = getImmutable();
            
         // Nothing is rebuilt when a full immutable already exists and no reload is forced, or
         // when the supplied page is itself only a stub definition.
         if ( (aForceReload || getImmutable().isStub()) && !this.isStubDefinition(aDefinition) )
         {
            // Passes the manager inherited from the cache manager member, the same one given at
            // construction.
            constructImmutable(this, aThread, aDefinition, aTempDecisionRule, mManager);
         }
      }
      finally
      {
         // Cleared so that after the reload setImmutable again refuses to overwrite a full
         // immutable; this also happens when constructImmutable throws.
         if ( aForceReload )
            mReloadedImmutable = null;
      	aThread.setInferenceEngineEnabled(bOrigValue);
      }
   }

   public boolean isForwardChaining()
   {
      return getImmutable().isForwardChaining();
   }

   @Override
   public List getTargetReferences()
   {
      return getImmutable().getTargetReferences();
   }

   public final PropertyReference.I getCircumstanceDatePropertyReference()
   {
      return getImmutable().getCircumstanceDatePropertyReference();
   }

   public final PropertyReference.I getCircumstancePropertyReference()
   {
      return getImmutable().getCircumstancePropertyReference();
   }

   /**
    * These identity accessors read the candidate delegate, not the immutable, so they work while
    * the rule is still a stub.
    */
   public final String toString()
   {
      return mCandidateDelegate.toString();
   }

   public final String getRuleSetName()
   {
      return mCandidateDelegate.getRuleset().getName();
   }

   public final String getRuleSetVersion()
   {
      return mCandidateDelegate.getRuleset().getVersionString();
   }

   public final String getAppliesTo()
   {
      return mCandidateDelegate.getObjectClass().getName();
   }

   /**
    * Throws IllegalStateException while the definition is only a stub.
    */
   public final List<ITrackableReference> getWatchReferences()
   {
      validateUse();
      return getImmutable().getWatchReferences();
   }

   /**
    * Is there a Circumstance property, start date and/or end date defined?
    */
   public final boolean hasCircumstance()
   {
      return getImmutable().hasCircumstance();
   }

   public final List<ITrackableReferenceAPI> getTrackingReferences(AtomicChangeReferenceImpl aReference)
   {
      return getImmutable().getTrackingReferences(aReference);
   }

   /**
    * Before any immutable is installed, for example during constructImmutable, the class name
    * comes from the delegate's instance class.
    */
   public String getObjClass()
   {
      return (getImmutable() == null) ?
         mCandidateDelegate.getInstanceClass().getName() :
         getImmutable().getObjClass();
   }
   
   public final List getRuleReferences()
   {
      return getImmutable().getRuleReferences();
   }

   /**
    * Counts nine field slots of this object, plus the delegate's estimate, plus the current
    * immutable's own estimate.
    */
   @Override
   public int estimateDataSize()
   {
      int size = 0;

      size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() *
         9;

      size += mCandidateDelegate.estimateDataSize();

      size += getImmutable().estimateDataSize();

      return size;
   }

   /**
    * From here through getInstanceClass, each method forwards unchanged to the candidate delegate
    * built from the definition.
    */
   public String getAvailabilityConstant(String aInput)
      throws DatabaseException
   {
      return mCandidateDelegate.getAvailabilityConstant(aInput);
   }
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
   public boolean isDeletingRule()
   {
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
   /**
    * Hashing uses the handle only, matching equals below.
    */
   @Override
   public int hashCode()
   {
      return getHandle().hashCode();
   }
   /**
    * Two rules are equal when their handles are equal, whatever their concrete classes are.
    */
   @Override
   public boolean equals(Object obj)
   {
      return ((RuleCandidate)obj).getHandle().equals(this.getHandle());
   }
   public String toDebugString()
   {
      return mCandidateDelegate.toDebugString();
   }

   /**
    * Snapshot of the data derived from one definition page. It carries the same BaseRule interface
    * as the outer rule, which forwards to it. It begins as a stub and turns full at most once,
    * through prepareFullDefinition.
    */
   public static abstract class BaseRuleImmut extends EagerDeclarativeCacheManagerMember
         implements BaseRule
   {
      @SuppressWarnings("unused")
      private static final String VERSION = ModuleVersion.register("$Id: BaseRuleImpl.java 172964 2016-01-28 09:22:26Z jdoe $");

      /**
       * Usually the owning rule's delegate, so the candidate data is not parsed again.
       */
      private final RuleCandidate               mCandidateDelegate;

      /**
       * Set to true in the constructor and to false only as the final step of a successful full
       * preparation; it never returns to true.
       */
      private boolean                           mIsStub;
      private boolean                           mHasCircumstance;
      private List<ITrackableReference>         mWatchReferences;
      private List<ReferencedRuleImpl>          mRuleReferences;
      private PropertyReference.I               mCircumstanceProperty;
      private PropertyReference.I               mCircumstanceDateProperty;
      private String                            mCircumstanceInfo;
      /**
       * Null when the subclass hook extracts no target references; otherwise an unmodifiable list.
       */
      protected List<ITrackableReferenceAPI>    mTargetReferences;
      
      public RuleCandidate getCandidateDelegate()
      {
         return mCandidateDelegate;
      }
      
      public boolean isStub()
      {
         return mIsStub;
      }
      
      public boolean isHasCircumstance()
      {
         return mHasCircumstance;
      }
      
      protected BaseRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
            throws DatabaseException {
         this(aOwningRule, aThread, aDefinition, false, aManager);
      }

      /**
       * Starts as a stub, then lets initialize decide whether the definition is already complete
       * enough to prepare fully.
       */
      protected BaseRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition,
            boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager)
            throws DatabaseException {
         super(aManager);
         boolean bOrigValue = aThread.getInferenceEngineEnabled();
         try {
            aThread.setInferenceEngineEnabled(false);

            // Set up delegate
            mIsStub = true;
            // Reuses the owner's delegate; a fresh bridge is parsed only when the owner has none
            // yet.
            mCandidateDelegate = (aOwningRule.mCandidateDelegate == null)
                  ? new BaseRuleCandidateBridge(aDefinition)
                  : aOwningRule.mCandidateDelegate;
            initialize(aOwningRule, aThread, aDefinition, aTempDecisionRule);
         }
         finally
         {
         	aThread.setInferenceEngineEnabled(bOrigValue);
         }
      }

      protected void initialize(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule) throws DatabaseException {
         // Full preparation happens here only for a ClipboardPage that is not
         // System-Declare-Changes and not a stub definition; any other map leaves the immutable as
         // a stub.
         if ( !aDefinition.getString("pxObjClass").equals("System-Declare-Changes") &&
                  (aDefinition instanceof ClipboardPage) && !this.isStubDefinition((ClipboardPage) aDefinition) )
         {
            prepareFullDefinition(aOwningRule, aThread, (ClipboardPage) aDefinition, aTempDecisionRule);
         }
      }

      /**
       * Subclasses decide whether a page carries only stub data, and that decision blocks full
       * preparation.
       */
      protected abstract boolean isStubDefinition(ClipboardPage aDefinition);

      protected abstract boolean canHaveLegacyNonUpgradedInstances();

      /**
       * Subclass hook that copies rule-type-specific fields from the full page before the
       * reference lists are extracted.
       */
      protected abstract void applyFullDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition);

      protected abstract List extractWatchReferencesForRuleType(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition)
         throws DatabaseException;
      protected abstract List extractTargetReferencesForRuleType(BaseRuleImpl aOwningRule, ClipboardPage aDefinition)
         throws DatabaseException;

      @Override
      public final boolean requiresFullDefinition() {
         return mIsStub;
      }

      protected void validateUse() {
         if (mIsStub)
            throw new IllegalStateException("Full rule definition not yet available");
      }

      @Override
      public final String getCircumstanceInfo() {
         return mCircumstanceInfo;
      }

      /**
       * Default accepts any top-level page class; subclasses may narrow it.
       */
      protected boolean isCompatibleWithTopLevelPageClass(IPRThread aThread, String aTopLevelPageClass) {
         return true;
      }

      protected final void prepareFullDefinition(BaseRuleImpl aOwningRule, IPRThread aThread,
            ClipboardPage aDefinition) throws DatabaseException {
         prepareFullDefinition(aOwningRule, aThread, aDefinition, false);
      }

      /**
       * The steps run in order: apply subclass fields, record the load, extract target, watch and
       * rule references, then derive circumstance data. mIsStub flips last, so if any step throws,
       * the immutable stays a stub and a later call can retry.
       */
      protected final void prepareFullDefinition(BaseRuleImpl aOwningRule, IPRThread aThread,
            ClipboardPage aDefinition, boolean aTempDecisionRule) throws DatabaseException {
         if (mIsStub && !this.isStubDefinition(aDefinition)) {
            applyFullDefinition(aOwningRule, aDefinition);
            // Temporary decision rules are not counted as rule loads in the manager's statistics.
            if ( !aTempDecisionRule )
            {
               mManager.recordRuleLoad();
            }
            List targetRefs = extractTargetReferencesForRuleType(aOwningRule, aDefinition);
            this.mTargetReferences = targetRefs != null ?
               Collections.unmodifiableList(targetRefs) : null;
            // Collections.unmodifiableList throws NullPointerException on null, so the
            // watch-reference hook must always return a list.
            this.mWatchReferences = Collections.unmodifiableList(
                  extractWatchReferencesForRuleType(aOwningRule, aThread, aDefinition));
            this.mRuleReferences = extractReferencedRuleChanges(aDefinition);
            String circProp = aDefinition.getString("pyCircumstanceProp");
            String circDateProp = aDefinition.getString("pyCircumstanceDateProp");
            // An empty property name gives a null reference; otherwise the shared reference comes
            // from PropertyReferencePool.
            this.mCircumstanceProperty = circProp.length() == 0 ? null : PropertyReferencePool.get(circProp);
            this.mCircumstanceDateProperty = circDateProp.length() == 0 ? null : PropertyReferencePool.get(circDateProp);
            // A circumstance exists when either property reference is set or a start or end date
            // is present. For example, a page with only pyRuleEnds filled gives mHasCircumstance
            // true along with a description.
            if (mCircumstanceProperty != null || mCircumstanceDateProperty != null
                  || !aDefinition.getString("pyRuleStarts").equals("")
                  || !aDefinition.getString("pyRuleEnds").equals("")) {
               mHasCircumstance = true;
               mCircumstanceInfo = DeclarativeCommonImpl.getInstance().getCircumstancePropertyDescription(aDefinition);
            }

            mIsStub = false;
         }
      }

      protected abstract boolean isForwardChaining();

      @Override
      public List getTargetReferences()
      {
         return mTargetReferences;    
      }

      public final PropertyReference.I getCircumstanceDatePropertyReference()
      {
         return mCircumstanceDateProperty;
      }

      public final PropertyReference.I getCircumstancePropertyReference()
      {
         return mCircumstanceProperty;
      }

      public final String toString()
      {
         return mCandidateDelegate.toString();
      }

      public final String getRuleSetName()
      {
         return mCandidateDelegate.getRuleset().getName();
      }

      public final String getRuleSetVersion()
      {
         return mCandidateDelegate.getRuleset().getVersionString();
      }

      public final String getAppliesTo()
      {
         return mCandidateDelegate.getObjectClass().getName();
      }

      public final List<ITrackableReference> getWatchReferences()
      {
         validateUse();
         return mWatchReferences;
      }

      /**
       * Is there a Circumstance property, start date and/or end date defined?
       */
      public final boolean hasCircumstance()
      {
         return mHasCircumstance;
      }

      /**
       * Scans the watch references in order and keeps those matching aReference. The list is
       * created on the first match, so the result is null, never empty, when nothing matches.
       */
      public final List<ITrackableReferenceAPI> getTrackingReferences(AtomicChangeReferenceImpl aReference)
      {
         List<ITrackableReferenceAPI> alRetVal = null;
         ITrackableReferenceAPI itrEntry;

         int nRefs = mWatchReferences.size();
         for ( int i = 0; i < nRefs; i++ )
         {
            itrEntry = (ITrackableReferenceAPI) mWatchReferences.get(i);
            if ( itrEntry.matches(aReference) )
            {
               //Found at least one match- lazily create the results container
               if ( alRetVal == null )
               {
                  alRetVal = new ArrayList<ITrackableReferenceAPI>();
               }
               alRetVal.add(itrEntry);
            }
         }

         return alRetVal;
      }

      public abstract String getObjClass();
      
      /**
       * Builds ReferencedRuleImpl entries from the pxRuleReferences page list. Entries for
       * Rule-Obj-Property and for classes without a declarative key name are skipped. Example:
       * three entries, one property, one unsupported and one supported, give a list of one.
       */
      private final List<ReferencedRuleImpl> extractReferencedRuleChanges(ClipboardPage aDefinition)
      {
         ArrayList<ReferencedRuleImpl> alResults = null;

         ClipboardProperty propRuleRefs = aDefinition.getIfPresent("pxRuleReferences");

         // Returns null instead of an empty list when the page has no rule-references property.
         if ( propRuleRefs == null )
            return null;

         String sRefObjClass, sRefObjKey, sAppliedTo, sRefFamilyKey;
         ClipboardPage cpRuleRefEntry;

         int nRuleRefs = propRuleRefs.size();
         for ( int i = 0; i < nRuleRefs; i++ )
         {
            // Page list values are read with one-based indexes, so entry i is fetched at i + 1.
            cpRuleRefEntry = propRuleRefs.getPageValue(i + 1);

            sRefObjClass = cpRuleRefEntry.getString("pxRuleObjClass");
            sAppliedTo = cpRuleRefEntry.getString("pxRuleClassName");
            sRefFamilyKey = cpRuleRefEntry.getString("pxRuleFamilyName");

            // Property rules are skipped here
            if ( !sRefObjClass.equals("Rule-Obj-Property") )
            {
               // The key name is only a membership test for supported rule types; its value is not
               // stored.
               sRefObjKey = (String) DictionaryName.oDeclarativeKeyNames.get(sRefObjClass);
               if ( sRefObjKey != null ) //Is supported rule type?
               {
                  if ( alResults == null ) //Lazily create the container
                  {
                     alResults = new ArrayList<ReferencedRuleImpl>();
                  }

                  final ReferencedRuleImpl referencedRuleImpl = new ReferencedRuleImpl(sRefObjClass, sAppliedTo, sRefFamilyKey);
                  alResults.add(referencedRuleImpl);
               }
            }
         }

         //Return an immutable list
         if ( alResults != null )
            return Collections.unmodifiableList(alResults);
         else
            return null;
      }

      /**
       * May still return null for a full definition that has no supported rule references.
       */
      public final List getRuleReferences()
      {
         validateUse();
         return mRuleReferences;
      }

      /**
       * Adds nine field slots, the circumstance text, the delegate, both property references and
       * each list's contents.
       */
      public int estimateDataSize()
      {
         int size = 0;

         final MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();

         size += estimator.getSizeOfField() *
            9; // mCandidateDelegate, mTargetReferences, mWatchReferences, mRuleReferences, mCircumstanceInfo, mCircumstanceProperty,
                // mCircumstanceDateProperty, mHasCircumstance, and mIsStub

         size += estimator.estimateString(mCircumstanceInfo, true, false);

         size += mCandidateDelegate.estimateDataSize();

         size += estimator.estimatePropertyReference(mCircumstanceDateProperty);
         size += estimator.estimatePropertyReference(mCircumstanceProperty);

         // Rule references are counted per entry as a reference plus the entry size, without list
         // overhead.
         if ( mRuleReferences != null )
         {
            for (ReferencedRule rr : mRuleReferences)
            {
               size += estimator.getSizeOfReference() + ((ReferencedRuleImpl)rr).estimateSize();
            }
         }

         // Target and watch lists each add one ArrayList overhead, plus per-entry overhead and
         // each entry's own size.
         if ( mTargetReferences != null )
         {
            size += estimator.getArrayListOverhead();
            for ( ITrackableReference itrRef : mTargetReferences )
            {
               size += estimator.getArrayListEntryOverhead() + ((ITrackableReferenceAPI) itrRef).estimateSize();
            }
         }

         if ( mWatchReferences != null )
         {
            size += estimator.getArrayListOverhead();
            for ( ITrackableReference itrRef : mWatchReferences )
            {
               size += estimator.getArrayListEntryOverhead() + ((ITrackableReferenceAPI) itrRef).estimateSize();
            }
         }
            
         return size;
      }

      /**
       * From here through getInstanceClass, each method forwards unchanged to the shared candidate
       * delegate.
       */
      public String getAvailabilityConstant(String aInput)
         throws DatabaseException
      {
         return mCandidateDelegate.getAvailabilityConstant(aInput);
      }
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
      public boolean isDeletingRule()
      {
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
      /**
       * Hashing by handle matches equals, so an immutable and its owning rule hash alike.
       */
      @Override
      public int hashCode()
      {
         return getHandle().hashCode();
      }
      /**
       * Equality compares handles only, like the outer rule.
       */
      @Override
      public boolean equals(Object obj)
      {
         return ((RuleCandidate)obj).getHandle().equals(this.getHandle());
      }
      public String toDebugString()
      {
         return mCandidateDelegate.toDebugString();
      }
   }

}
