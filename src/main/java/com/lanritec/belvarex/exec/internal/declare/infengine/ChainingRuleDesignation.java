/*
 * Describes one declarative rule for the chaining engine: the key that identifies it, whether it
 * forward-chains, and the input and output variable references that link it into a change-tracking
 * network. The first constructor fills both lists at once from the rule's watch and target
 * references, adding the references of decision rules found on the page-context class. The second
 * keeps a LegacyNetwork and leaves the lists null, so getInputVariables and getOutputVariables
 * fill them on first call by looking references up in that network. That lookup needs the network,
 * so it must run before finishedWithLegacyNetwork. Trigger rules also keep a map from reference
 * patterns to copy strings, which getPropertyCopy matches against changed references.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.BoundReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DecisionRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ExpressionRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.FlexibleReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.LegacyNetwork;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.NeverMatchReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ReferenceEmitter;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.RuntimeDeclarativeClass;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.SimpleVariableReferenceImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.TriggerRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.WalkingReference;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChainingRuleDesignation
  extends RuleDesignation
{
  private static final String VERSION = ModuleVersion.register("$Id: ChainingRuleDesignation.java 160502 2015-10-28 09:05:44Z jsmith $");
  private static final LogHelper oLog = new LogHelper(ChainingRuleDesignation.class);
  /**
   * Null after the network-based constructor until getInputVariables fills it. Holds
   * SimpleVariableReferenceImpl entries from the first constructor and IVariableReference entries
   * from the network.
   */
  private ListOfObjectImpl inputVariableDesignations;
  private ListOfObjectImpl outputVariableDesignations;
  /**
   * Load-context text joined to the rule's own page context, with subscripts filtered out, or just
   * the rule's page context when there is no load context.
   */
  private String mPageContext;
  /**
   * Identity of this designation: equals compares only this field and getKey returns it.
   */
  private String mChainingRuleKey;
  /**
   * Set to false only for expression rules whose invocation mode is not "INPUTSCHANGE"; those are
   * logged as autochaining.
   */
  private boolean mForwardChain;
  private String mTargetProperty;
  private DeclarativeRuleImpl mSourceRule;
  private LegacyNetwork mSourceNetwork;
  /**
   * Prefix for relative references. When it is null, references are used as written, and the first
   * constructor passes an empty string instead.
   */
  private PropertyReference.I mLoadContext;
  /**
   * Keys are PropertyReference.I patterns that may contain wildcards; values are the strings that
   * getPropertyCopy returns.
   */
  private Map mPropertyCopyMap;
  
  /**
   * Built from the superclass rule key, rule set and version, not from mChainingRuleKey.
   */
  public String toString()
  {
    return StringUtils.concat(0, mRuleKey, " [", mRuleSet, ":", mRuleSetVersion, "]");
  }
  
  /**
   * This overload takes a ChainingRuleDesignation, so it is only chosen when the argument's static
   * type is this class. It compares chaining keys alone.
   */
  public boolean equals(ChainingRuleDesignation aCrd)
  {
    return mChainingRuleKey.equals(aCrd.mChainingRuleKey);
  }
  
  public String getTargetProperty()
  {
    return mTargetProperty;
  }
  
  /**
   * Clears the lists in place, so callers that already hold them also see them empty.
   */
  public void finishedWithLegacyNetwork()
  {
    mSourceNetwork = null;
    inputVariableDesignations.clear();
    outputVariableDesignations.clear();
  }
  
  /**
   * Fixed estimate that does not depend on how many references the lists hold.
   */
  public int estimateSize()
  {
    return 600;
  }
  
  /**
   * Builds both variable lists eagerly. aThread and aPageContextClass are used only to look up the
   * runtime class whose decision rules contribute references.
   */
  public ChainingRuleDesignation(IPRThread aThread, DeclarativeRuleImpl aSource, PropertyReference.I aLoadContext, String aPageContextClass, DeclarativeCacheManagerImpl aManager)
  {
    super(aSource, aManager);
    mSourceRule = aSource;
    mLoadContext = aLoadContext;
    if (mLoadContext != null)
    {
      // Replaces the load context with a pooled reference parsed from its text after subscripts
      // are filtered, so later prefixes carry no subscripts.
      mLoadContext = PropertyReferencePool.get(ChainingEngineUtilImpl.getInstance().filterSubscripts(mLoadContext.toString()), true);
      mPageContext = ChainingEngineUtilImpl.getInstance().filterSubscripts(mLoadContext.toString() + aSource.getPageContext());
    }
    else
    {
      mPageContext = aSource.getPageContext();
    }
    if ((aSource instanceof ExpressionRule))
    {
      ExpressionRuleImpl erRef = (ExpressionRuleImpl)aSource;
      mTargetProperty = erRef.getTargetProperty();
      mForwardChain = erRef.getInvocationMode().equals("INPUTSCHANGE");
      // For an expression rule the key is the activity-keys text alone.
      mChainingRuleKey = getActivityKeys().toString();
    }
    else
    {
      mTargetProperty = null;
      mForwardChain = true;
      if ((aSource instanceof ConstraintRule))
      {
        // Adds the formula index, so constraint designations with the same activity keys but
        // different formulas get different keys.
        mChainingRuleKey = (getActivityKeys().toString() + getFormulaIndex());
      }
      else {
        mChainingRuleKey = getRuleKey();
      }
    }
    if ((aSource instanceof TriggerRule)) {
      mPropertyCopyMap = ((TriggerRuleImpl)aSource).getCopyToMap();
    }
    if ((!mForwardChain) && (oLog.isDebugEnabled())) {
      oLog.debug("rule " + mChainingRuleKey + " uses autochaining");
    }
    this.inputVariableDesignations = new ListOfObjectImpl();
    this.outputVariableDesignations = new ListOfObjectImpl();
    Object lstWatchRefs = mSourceRule.getWatchReferences();
    int i;
    // Each direct watch reference becomes an input, resolved against the load context. A walking
    // or never-match reference stops construction with IllegalStateException.
    if (lstWatchRefs != null) {
      for (i = 0; i < ((List)lstWatchRefs).size(); i++)
      {
        ITrackableReference itrEntry = (ITrackableReference)((List)lstWatchRefs).get(i);
        SimpleVariableReferenceImpl svrEntry = null;
        if (((itrEntry instanceof WalkingReference)) || ((itrEntry instanceof NeverMatchReference))) {
          throw new IllegalStateException("Unsupported input property reference type");
        }
        svrEntry = new SimpleVariableReferenceImpl(itrEntry, mLoadContext != null ? mLoadContext.toString() : "");
        this.inputVariableDesignations.add(svrEntry);
      }
    }
    List lstRuleRefs = mSourceRule.getRuleReferences();
    Object alWorkingList;
    RuntimeDeclarativeClass rdcPageContextClass;
    ReferencedRule rrEntry;
    int j;
    // Referenced rules are expanded through decision rules of the page-context class. The working
    // list is a copy, so appending to it leaves the rule's own list unchanged.
    if ((lstRuleRefs != null) && (lstRuleRefs.size() > 0))
    {
      alWorkingList = new ArrayList(lstRuleRefs);
      rdcPageContextClass = mManager.getRuntimeClass(aThread, aPageContextClass);
      // If the page-context class is not found, referenced rules add no inputs or outputs.
      if (rdcPageContextClass != null) {
        // The size is read again on each pass, so references appended during the loop are reached
        // too.
        for (i = 0; i < ((List)alWorkingList).size(); i++)
        {
          rrEntry = (ReferencedRule)((List)alWorkingList).get(i);
          DecisionRuleImpl drMatch = rdcPageContextClass.getDecisionRule(rrEntry.getObjClass(), rrEntry.getPurpose());
          if (drMatch != null)
          {
            Object lstWalkingRefs = drMatch.getWatchReferences();
            if (lstWalkingRefs != null) {
              for (j = 0; j < ((List)lstWalkingRefs).size(); j++)
              {
                // Watch references of decision rules are cast to WalkingReference and resolved
                // against mPageContext, not the load context.
                WalkingReference wrEntry = (WalkingReference)((List)lstWalkingRefs).get(j);
                SimpleVariableReferenceImpl svrEntry = new SimpleVariableReferenceImpl(wrEntry, mPageContext);
                this.inputVariableDesignations.add(svrEntry);
              }
            }
            lstWalkingRefs = drMatch.getTargetReferences();
            if (lstWalkingRefs != null) {
              for (j = 0; j < ((List)lstWalkingRefs).size(); j++)
              {
                ITrackableReference wrEntry = (ITrackableReference)((List)lstWalkingRefs).get(j);
                SimpleVariableReferenceImpl svrEntry = new SimpleVariableReferenceImpl(wrEntry, mPageContext);
                this.outputVariableDesignations.add(svrEntry);
              }
            }
            List lstEmbedRuleRefs = drMatch.getRuleReferences();
            if (lstEmbedRuleRefs != null) {
              for (j = 0; j < lstEmbedRuleRefs.size(); j++)
              {
                ReferencedRule rrEmbedEntry = (ReferencedRule)lstEmbedRuleRefs.get(j);
                // The contains check stops the expansion from looping. If A references B and B
                // references A, A is already in the list and is not added again.
                if (!((List)alWorkingList).contains(rrEmbedEntry)) {
                  ((List)alWorkingList).add(rrEmbedEntry);
                }
              }
            }
          }
        }
      }
    }
    // Merges the rule's own targets into the outputs, keeping the longer path where one path is a
    // prefix of another. An existing "a.b" is replaced by a new "a.b.c"; a new "a.b" is dropped
    // when "a.b.c" is present.
    lstWatchRefs = mSourceRule.getTargetReferences();
    if (lstWatchRefs != null) {
      for (i = 0; i < ((List)lstWatchRefs).size(); i++)
      {
        ITrackableReference itrEntry = (ITrackableReference)((List)lstWatchRefs).get(i);
        SimpleVariableReferenceImpl svrEntry = null;
        if (((itrEntry instanceof WalkingReference)) || ((itrEntry instanceof NeverMatchReference))) {
          throw new IllegalStateException("Unsupported input property reference type");
        }
        svrEntry = new SimpleVariableReferenceImpl(itrEntry, mLoadContext != null ? mLoadContext.toString() : "");
        boolean bAddEntry = true;
        // The scan does not stop after a replacement, so one new entry can replace several
        // existing entries that are all prefixes of it.
        for (j = 0; j < this.outputVariableDesignations.size(); j++)
        {
          SimpleVariableReferenceImpl svrCheck = (SimpleVariableReferenceImpl)this.outputVariableDesignations.get(j);
          if (svrEntry.getPropertyPath().startsWith(svrCheck.getPropertyPath()))
          {
            this.outputVariableDesignations.replace(j, svrEntry);
            bAddEntry = false;
          }
          else if (svrCheck.getPropertyPath().startsWith(svrEntry.getPropertyPath()))
          {
            bAddEntry = false;
          }
        }
        if (bAddEntry) {
          this.outputVariableDesignations.add(svrEntry);
        }
      }
    }
  }
  
  /**
   * Leaves both lists null so they are filled on demand from aSourceNetwork. Unlike the first
   * constructor, the load context is kept exactly as given.
   */
  public ChainingRuleDesignation(LegacyNetwork aSourceNetwork, DeclarativeRuleImpl aSource, PropertyReference.I aLoadContext, DeclarativeCacheManagerImpl aManager)
  {
    super(aSource, aManager);
    mSourceRule = aSource;
    mSourceNetwork = aSourceNetwork;
    mLoadContext = aLoadContext;
    if (mLoadContext != null) {
      mPageContext = ChainingEngineUtilImpl.getInstance().filterSubscripts(mLoadContext.toString() + aSource.getPageContext());
    } else {
      mPageContext = aSource.getPageContext();
    }
    if ((aSource instanceof ExpressionRule))
    {
      ExpressionRuleImpl erRef = (ExpressionRuleImpl)aSource;
      mTargetProperty = erRef.getTargetProperty();
      mForwardChain = erRef.getInvocationMode().equals("INPUTSCHANGE");
      mChainingRuleKey = getActivityKeys().toString();
    }
    else
    {
      mTargetProperty = null;
      mForwardChain = true;
      if ((aSource instanceof ConstraintRule))
      {
        mChainingRuleKey = (getActivityKeys().toString() + getFormulaIndex());
      }
      else {
        mChainingRuleKey = getRuleKey();
      }
    }
    if ((aSource instanceof TriggerRule)) {
      mPropertyCopyMap = ((TriggerRuleImpl)aSource).getCopyToMap();
    }
    if ((!mForwardChain) && (oLog.isDebugEnabled())) {
      oLog.debug("rule " + mChainingRuleKey + " uses autochaining");
    }
  }
  
  /**
   * Copies another designation for formula index aIndex. Load context and property-copy map are
   * not carried over and stay null, and mForwardChain is always true.
   */
  public ChainingRuleDesignation(ChainingRuleDesignation aSource, int aIndex, DeclarativeCacheManagerImpl aManager)
  {
    super(aSource, aIndex, aManager);
    mSourceNetwork = aSource.mSourceNetwork;
    mSourceRule = aSource.mSourceRule;
    mTargetProperty = aSource.mTargetProperty;
    mPageContext = aSource.mPageContext;
    mChainingRuleKey = (getActivityKeys().toString() + getFormulaIndex());
    mForwardChain = true;
    if ((!mForwardChain) && (oLog.isDebugEnabled())) {
      oLog.debug("rule " + mChainingRuleKey + " uses autochaining");
    }
    // If cloning fails, only a fatal log is written and both list fields stay null.
    try
    {
      this.inputVariableDesignations = ((ListOfObjectImpl)aSource.inputVariableDesignations.clone());
      this.outputVariableDesignations = ((ListOfObjectImpl)aSource.outputVariableDesignations.clone());
    }
    catch (CloneNotSupportedException cnsEx)
    {
      oLog.fatal("ListOfObject clone should work!", cnsEx);
    }
  }
  
  public LegacyNetwork getNetwork()
  {
    return mSourceNetwork;
  }
  
  void addPropertyCopy(PropertyReference.I aInputVarRef, String aPropertyCopyRef)
  {
    // The map is created on first use. Putting a key equal to an existing one replaces its value.
    if (mPropertyCopyMap == null) {
      mPropertyCopyMap = new HashMap();
    }
    mPropertyCopyMap.put(aInputVarRef, aPropertyCopyRef);
  }
  
  public PropertyReference.I getLoadContext()
  {
    return mLoadContext;
  }
  
  /**
   * Collects the values of every map key that matches aInputVarRef element by element, where a
   * wildcard element matches anything. A key "a.*.c" matches "a.x.c", but never "a.x", because the
   * lengths differ. Duplicate values collapse in the set, and the array order is unspecified.
   */
  String[] getPropertyCopy(PropertyReference.I aInputVarRef)
  {
    Set<String> stringsToCopy = new HashSet();
    for (Object aPropRef : mPropertyCopyMap.keySet())
    {
      PropertyReference.I propRef = (PropertyReference.I)aPropRef;
      boolean selectThisPropValue = false;
      if (aInputVarRef.size() == propRef.size())
      {
        selectThisPropValue = true;
        // Each element of the map key must match the changed reference, unless it is a wildcard
        for (int i = 0; i < propRef.size(); i++)
        {
          PropertyReference.I anElementFromMapKey = propRef.subReference(i, i + 1);
          PropertyReference.I anElementFromChangedRef = aInputVarRef.subReference(i, i + 1);
          if ((!anElementFromMapKey.containsWildcards()) && (!anElementFromMapKey.equals(anElementFromChangedRef)))
          {
            selectThisPropValue = false;
            break;
          }
        }
      }
      if (selectThisPropValue) {
        stringsToCopy.add((String)mPropertyCopyMap.get(aPropRef));
      }
    }
    return stringsToCopy.toArray(new String[stringsToCopy.size()]);
  }
  
  public String getPageContext()
  {
    return mPageContext;
  }
  
  public ListOfObjectImpl getInputVariables()
  {
    // Filled once. The evaluation note keyed by the rule handle surrounds the lookup and is
    // removed in the finally block, even if a lookup throws.
    if (this.inputVariableDesignations == null)
    {
      this.inputVariableDesignations = new ListOfObjectImpl();
      String sEvalKey = mSourceRule.getHandle();
      
      mSourceNetwork.addEvaluationNote(sEvalKey, false);
      try
      {
        List lstWatchRefs = mSourceRule.getWatchReferences();
        for (int i = 0; i < lstWatchRefs.size(); i++)
        {
          ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI)lstWatchRefs.get(i);
          IVariableReference ivdMatch = null;
          // Bound references are looked up by their original reference; flexible references get
          // the load-context prefix first. Any other type throws IllegalStateException.
          if ((itrEntry instanceof BoundReference))
          {
            ivdMatch = mSourceNetwork.getVariableDesignation(((BoundReference)itrEntry).getOriginalReference());
          }
          else
          {
            if (!(itrEntry instanceof FlexibleReference)) {
              throw new IllegalStateException("Unhandled ITrackableReference type");
            }
            String sVarDesigRef = ((FlexibleReference)itrEntry).getOriginalReference();
            if (mLoadContext != null) {
              sVarDesigRef = mLoadContext.toString() + sVarDesigRef;
            }
            ivdMatch = mSourceNetwork.getVariableDesignation(sVarDesigRef);
          }
          // An unresolved reference is skipped. A named-page reference only gets a warning;
          // anything else is logged as an error with a new Throwable so the stack is recorded.
          if (ivdMatch == null)
          {
            String sUnmodifiedRefLC = itrEntry.getUnmodifiedReference().toLowerCase();
            if (hasNamedPageReference(sUnmodifiedRefLC))
            {
              if (oLog.isWarnEnabled())
              {
                oLog.warn("Detected named-page reference as input into declarative; this is not supported for change tracking purposes");
                oLog.warn("Rule = " + mSourceRule.getHandle() + ", Reference = " + sUnmodifiedRefLC);
              }
            }
            else {
              oLog.error("Change-Focus Network Inconsistancy; could not create IVD for INPUT trackable ref \"" + itrEntry.toString() + ", from rule " + mSourceRule.getHandle(), new Throwable());
            }
          }
          else
          {
            this.inputVariableDesignations.add(ivdMatch);
          }
        }
        List lstRuleRefs = mSourceRule.getRuleReferences();
        if (lstRuleRefs != null)
        {
          // Queue of referenced rules processed front first. The runtime class is found by walking
          // from the network's top-level page along the page context.
          ArrayList alProcessThese = new ArrayList(lstRuleRefs);
          ArrayList alAlreadyProcessed = new ArrayList();
          String sVarDesigRef = getPageContext();
          String sRuntimeClass = ReferenceEmitter.getClassByWalking(mSourceNetwork.getThread(), mSourceNetwork.getSourceTopLevelPage(), PropertyReferencePool.get(sVarDesigRef, true), true);
          RuntimeDeclarativeClass rdcCheckClass = mManager.getRuntimeClass(mSourceNetwork.getThread(), sRuntimeClass);
          if (rdcCheckClass != null)
          {
            while (alProcessThese.size() != 0)
            {
              ReferencedRule rrEntry = (ReferencedRule)alProcessThese.remove(0);
              DecisionRuleImpl drMatch = rdcCheckClass.getDecisionRule(rrEntry.getObjClass(), rrEntry.getPurpose());
              if (drMatch != null)
              {
                // Identifies decision rules by handle. Reaching the same rule twice throws
                // IllegalStateException, whether through a cycle or through two separate reference
                // paths.
                if (alAlreadyProcessed.contains(drMatch.getHandle())) {
                  throw new IllegalStateException("Detected infinite loop: " + alAlreadyProcessed.toString());
                }
                alAlreadyProcessed.add(drMatch.getHandle());
                  
                List lstRuleWatchRefs = drMatch.getWatchReferences();
                for (int i = 0; i < lstRuleWatchRefs.size(); i++)
                {
                  ITrackableReference itrEntry = (ITrackableReference)lstRuleWatchRefs.get(i);
                  // Each walking reference is appended to the page-context text before lookup,
                  // with no load-context prefix.
                  IVariableReference ivdMatch = mSourceNetwork.getVariableDesignation(sVarDesigRef + ((WalkingReference)itrEntry).getOriginalReference());
                  if (ivdMatch == null)
                  {
                    String sUnmodifiedRefLC = itrEntry.getUnmodifiedReference().toLowerCase();
                    if (hasNamedPageReference(sUnmodifiedRefLC))
                    {
                      if (oLog.isWarnEnabled()) {
                        oLog.warn(String.format("Detected named-page reference %s as input into rule %s while checking references on %s. This is not supported for change tracking purposes", new Object[] { sUnmodifiedRefLC, drMatch.getHandle(), mSourceRule.getHandle() }));
                      }
                    }
                    else {
                      oLog.error("Change-Focus Network Inconsistancy; could not create IVD for INPUT trackable ref \"" + itrEntry.toString() + ", from rule " + drMatch.getHandle() + ", found while checking references on " + mSourceRule.getHandle() + " for class " + sRuntimeClass, new Throwable());
                    }
                  }
                  else
                  {
                    this.inputVariableDesignations.add(ivdMatch);
                  }
                }
                // Nested references are queued without checking for duplicates; a repeat is caught
                // later by the handle check.
                List lstRuleRuleRefs = drMatch.getRuleReferences();
                if (lstRuleRuleRefs != null) {
                  alProcessThese.addAll(lstRuleRuleRefs);
                }
              }
            }
            // Logs every resolved input, including those found before rule expansion.
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Rule Reference IVD Report for: " + mSourceRule.getHandle());
              for (int i = 0; i < this.inputVariableDesignations.size(); i++)
              {
                IVariableReference ivdEntry = (IVariableReference)this.inputVariableDesignations.get(i);
                if (ivdEntry != null) {
                  oLog.debug("IVD: " + ivdEntry);
                }
              }
              oLog.debug("End of IVD report");
            }
          }
        }
      }
      finally
      {
        mSourceNetwork.removeEvaluationNote(sEvalKey);
      }
    }
    return this.inputVariableDesignations;
  }
  
  // A reference is page-named unless it is relative, or starts at top or parent
  protected boolean hasNamedPageReference(String sUnmodifiedRefLC)
  {
    // Callers pass the reference lower-cased, so "Top." and "PARENT." prefixes also count as not
    // named. The string must not be empty, or charAt(0) throws.
    return (sUnmodifiedRefLC.charAt(0) != '.') && (!sUnmodifiedRefLC.startsWith("top.")) && (!sUnmodifiedRefLC.startsWith("parent."));
  }
  
  public ListOfObjectImpl getOutputVariables()
  {
    // Only expression rules produce outputs; every other rule type gets an empty list. The
    // evaluation note is handled as in getInputVariables.
    if (this.outputVariableDesignations == null)
    {
      this.outputVariableDesignations = new ListOfObjectImpl();
      String sEvalKey = mSourceRule.getHandle();
      
      mSourceNetwork.addEvaluationNote(sEvalKey, false);
      try
      {
        if ((mSourceRule instanceof ExpressionRule))
        {
          ExpressionRuleImpl erSource = (ExpressionRuleImpl)mSourceRule;
          List lstTargetRefs = erSource.getTargetReferences();
          // Drops every target whose original reference is a prefix of another target's, keeping
          // the longer paths: with "a.b" and "a.b.c" only "a.b.c" remains. With two identical
          // references, the first is removed and the second then has nothing to compare against,
          // so one copy stays.
          for (int i = 0; i < lstTargetRefs.size(); i++)
          {
            ITrackableReference itrEntry = (ITrackableReference)lstTargetRefs.get(i);
            boolean bDeleteEntry = false;
            for (int j = 0; (j < lstTargetRefs.size()) && (!bDeleteEntry); j++) {
              if (i != j)
              {
                ITrackableReference itrCompareTo = (ITrackableReference)lstTargetRefs.get(j);
                if (itrCompareTo.getOriginalReference().startsWith(itrEntry.getOriginalReference())) {
                  bDeleteEntry = true;
                }
              }
            }
            if (bDeleteEntry)
            {
              // A list that is not an ArrayList is copied before removing from it.
              if (!(lstTargetRefs instanceof ArrayList)) {
                lstTargetRefs = new ArrayList(lstTargetRefs);
              }
              lstTargetRefs.remove(i);
              // Steps back so the element that shifted into position i is checked next.
              i--;
            }
          }
          for (int i = 0; i < lstTargetRefs.size(); i++)
          {
            ITrackableReference itrEntry = (ITrackableReference)lstTargetRefs.get(i);
            IVariableReference ivdMatch = null;
            if ((itrEntry instanceof BoundReference))
            {
              ivdMatch = mSourceNetwork.getVariableDesignation(((BoundReference)itrEntry).getOriginalReference());
            }
            else
            {
              if (!(itrEntry instanceof FlexibleReference)) {
                throw new IllegalStateException("Unhandled ITrackableReference type");
              }
              String sVarDesigRef = ((FlexibleReference)itrEntry).getOriginalReference();
              if (mLoadContext != null) {
                sVarDesigRef = mLoadContext.toString() + sVarDesigRef;
              }
              ivdMatch = mSourceNetwork.getVariableDesignation(sVarDesigRef);
            }
            // Unresolved outputs are skipped and logged only at debug level, unlike inputs.
            if (ivdMatch == null)
            {
              if (oLog.isDebugEnabled()) {
                oLog.debug("Change-Focus Network Inconsistancy; could not create IVD for OUTPUT trackable ref \"" + itrEntry.toString() + ", from rule " + mSourceRule.getHandle(), new Throwable());
              }
            }
            else {
              this.outputVariableDesignations.add(ivdMatch);
            }
          }
        }
      }
      finally
      {
        mSourceNetwork.removeEvaluationNote(sEvalKey);
      }
    }
    return this.outputVariableDesignations;
  }
  
  /**
   * Skips var when an equal entry is already present, scanning the backing table up to the element
   * count and ignoring null slots. The input list must already exist.
   */
  void addInputVariable(IVariableReference var)
  {
    boolean add = true;
    for (int i = 0; i < this.inputVariableDesignations.getElementSize(); i++)
    {
      IVariableReference existingVd = (IVariableReference)this.inputVariableDesignations.getValueTable()[i];
      if ((existingVd != null) && (existingVd.equals(var)))
      {
        add = false;
        break;
      }
    }
    if (add) {
      this.inputVariableDesignations.add(var);
    }
  }
  
  /**
   * Unlike addInputVariable, this does not check for duplicates.
   */
  void addOutputVariable(IVariableReference var)
  {
    this.outputVariableDesignations.add(var);
  }
  
  public String getKey()
  {
    return mChainingRuleKey;
  }
  
  /**
   * False only for expression rules built by the first two constructors with an invocation mode
   * other than "INPUTSCHANGE".
   */
  boolean forwardChain()
  {
    return mForwardChain;
  }
  
  public DeclarativeRuleImpl getSourceRule()
  {
    return mSourceRule;
  }
}
