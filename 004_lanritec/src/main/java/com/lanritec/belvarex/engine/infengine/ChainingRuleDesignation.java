/*
 * Describes one declarative rule as a node of a chaining network. It records the rule's page
 * context, target property and chaining key, and whether the rule forward-chains. It also collects
 * the variable designations that the rule reads and writes. A designation is built from a
 * LegacyNetwork and a DeclarativeRule, from a ParameterPage, or as an indexed copy of another
 * designation. Lists built against a source network start null and are filled on the first get, by
 * resolving the rule's watch and target references on mSourceNetwork. finishedWithLegacyNetwork
 * drops the network and leaves both lists empty and non-null, so later gets no longer query it.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.infengine.cbi.BoundReference;
import com.lanritec.belvarex.engine.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.engine.infengine.cbi.DecisionRule;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeRule;
import com.lanritec.belvarex.engine.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.engine.infengine.cbi.FlexibleReference;
import com.lanritec.belvarex.engine.infengine.cbi.ITrackableReference;
import com.lanritec.belvarex.engine.infengine.cbi.LegacyNetwork;
import com.lanritec.belvarex.engine.infengine.cbi.ReferenceEmitter;
import com.lanritec.belvarex.engine.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.engine.infengine.cbi.RuntimeDeclarativeClass;
import com.lanritec.belvarex.engine.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.engine.infengine.cbi.WalkingReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChainingRuleDesignation extends RuleDesignation
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ChainingRuleDesignation.java,v 1.28.2.1 2007/05/22 18:48:43 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(ChainingRuleDesignation.ownClass == null
          ? (ChainingRuleDesignation.ownClass = classForName("com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation"))
          : ChainingRuleDesignation.ownClass);

  /**
   * Null here is what triggers the lazy lookup in getInputVariables and getOutputVariables; a
   * non-null list, even an empty one, is returned as is.
   */
  private ListOfObject inputVariableDesignations;
  private ListOfObject outputVariableDesignations;

  private String mPageContext;

  /**
   * Identity used by equals and getKey. It is the activity keys for expression rules, the activity
   * keys plus the formula index for constraint rules and indexed copies, and the rule key
   * otherwise.
   */
  private String mChainingRuleKey;
  private boolean mForwardChain;
  private String mTargetProperty;

  private DeclarativeRule mSourceRule;
  private LegacyNetwork mSourceNetwork;

  private PropertyReference mLoadContext;

  /**
   * A TriggerRule's getCopyToMap result is stored here as returned, so later addPropertyCopy puts
   * go into that same map object.
   */
  private Map mPropertyCopyMap; // copy-to references, keyed by input variable reference

  static Class ownClass;


  public String toString()
  {
    return StringUtils.concat(0, mRuleKey, " [", mRuleSet, ":", mRuleSetVersion, "]");
  }

  /**
   * Compares only chaining keys. Because the parameter type is ChainingRuleDesignation, this
   * overloads equals, and lookups that call equals(Object) do not reach it.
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
   * Once the network is null, the lazy branches of the getters must not run. Replacing null lists
   * with empty ones ensures that, and clearing existing lists drops any designations already
   * resolved.
   */
  public void finishedWithLegacyNetwork()
  {
    mSourceNetwork = null;
    if (inputVariableDesignations == null)
      inputVariableDesignations = new ListOfObject();
    else
      inputVariableDesignations.clear();
    if (outputVariableDesignations == null)
      outputVariableDesignations = new ListOfObject();
    else
      outputVariableDesignations.clear();
  }

  ChainingRuleDesignation(ParameterPage aSettings)
  {
    super(aSettings);
    inputVariableDesignations = new ListOfObject();
    outputVariableDesignations = new ListOfObject();
    mTargetProperty = aSettings.getString("targetProperty");
    mPageContext = aSettings.getString("pageContext");
    mChainingRuleKey = aSettings.getString("chainingRuleKey");
    // A missing "forwardChain" setting means forward chaining. A present value goes through
    // StringUtils.interpretBoolean, and false means autochaining, which is logged at debug level.
    String forwardChainString = aSettings.getString("forwardChain");
    if (forwardChainString == null)
    {
      mForwardChain = true;
    }
    else
    {
      mForwardChain = StringUtils.interpretBoolean(forwardChainString);
    }
    // debugging message to see when autochaining is in effect
    if (!mForwardChain && oLog.isDebugEnabled())
      oLog.debug("rule " + mChainingRuleKey + " uses autochaining");
  }

  public ChainingRuleDesignation(LegacyNetwork aSourceNetwork, DeclarativeRule aSource,
                                 PropertyReference aLoadContext)
  {
    super(aSource);
    mSourceRule = aSource;
    mSourceNetwork = aSourceNetwork;
    mLoadContext = aLoadContext;
    // With a load context, its text is prefixed to the rule's page context and the result is
    // passed through ChainingEngine.filterSubscripts. Without one, the rule's page context is used
    // unchanged.
    if (mLoadContext != null)
    {
      mPageContext = ChainingEngine.filterSubscripts(mLoadContext.toString()+aSource.getPageContext());
    }
    else
    {
      mPageContext = aSource.getPageContext();
    }
    if (aSource instanceof ExpressionRule)
    {
      ExpressionRule erRef = (ExpressionRule)aSource;
      mTargetProperty = erRef.getTargetProperty();
      // Only the invocation mode "INPUTSCHANGE" forward-chains; any other mode selects
      // autochaining.
      mForwardChain = erRef.getInvocationMode().equals("INPUTSCHANGE") ? true : false;
      mChainingRuleKey = getActivityKeys().toString();
    }
    else
    {
      mTargetProperty = null;
      mForwardChain = true;
      // Non-expression rules have no target property and always forward-chain. Constraint rules
      // append the formula index so that each formula gets its own key; for example, activity keys
      // text "K" and formula index 2 give "K2".
      if (aSource instanceof ConstraintRule)
      {
        mChainingRuleKey = getActivityKeys().toString() + getFormulaIndex();
      }
      else
      {
        mChainingRuleKey = getRuleKey();
      }
    }

    // Checked separately from the key choice above, so a TriggerRule contributes its copy-to map
    // whatever branch set its key.
    if (aSource instanceof TriggerRule)
    {
      TriggerRule trRef = (TriggerRule)aSource;
      mPropertyCopyMap = trRef.getCopyToMap();
    }
    // debugging message to see when autochaining is in effect
    if (!mForwardChain && oLog.isDebugEnabled())
      oLog.debug("rule " + mChainingRuleKey + " uses autochaining");
  }

  /**
   * Shares network, rule, load context, target and page context with aSource. It derives its own
   * key from the activity keys and formula index set up by the superclass, and always
   * forward-chains. Its variable lists start null, so they are resolved again on first get.
   */
  public ChainingRuleDesignation(ChainingRuleDesignation aSource, int aIndex)
  {
    super(aSource, aIndex);
    mSourceNetwork = aSource.mSourceNetwork;
    mSourceRule = aSource.mSourceRule;
    mLoadContext = aSource.mLoadContext;
    mTargetProperty = aSource.mTargetProperty;
    mPageContext = aSource.mPageContext;
    mChainingRuleKey = getActivityKeys().toString() + getFormulaIndex();
    mForwardChain = true;
    // debugging message to see when autochaining is in effect
    if (!mForwardChain && oLog.isDebugEnabled())
      oLog.debug("rule " + mChainingRuleKey + " uses autochaining");
  }

  void addPropertyCopy(PropertyReference aInputVarRef,
                       String        aPropertyCopyRef)
  {
    // This is a "lazy" initialization. If we don't have any copyTo, the map
    // remains null.
    if (mPropertyCopyMap == null)
    {
      mPropertyCopyMap = new HashMap();
    }
    mPropertyCopyMap.put(aInputVarRef, aPropertyCopyRef);
  }

  /**
   * Returns "" rather than null when there is no map or no entry, so callers can test the result
   * without a null check.
   */
  String getPropertyCopy(PropertyReference aInputVarRef)
  {
    String result = null;
    if (mPropertyCopyMap != null)
    {
      result = (String)mPropertyCopyMap.get(aInputVarRef);
    }
    return result == null ? "" : result;
  }

  public String getPageContext()
  {
    return mPageContext;
  }

  public ListOfObject getInputVariables()
  {
    // Runs only while the list is null. An evaluation note keyed by the rule's insKey is added to
    // the network for the whole lookup, and the finally block removes it even if an exception
    // escapes. The list is assigned before the try, so after a throw later calls return whatever
    // was added before it.
    if (inputVariableDesignations == null)
    {
      inputVariableDesignations = new ListOfObject();
      String sEvalKey = mSourceRule.getInsKey();
      mSourceNetwork.addEvaluationNote(sEvalKey, false);
      try
      {
        List lstWatchRefs = mSourceRule.getWatchReferences();
        for(int i=0;i<lstWatchRefs.size();i++)
        {
          ITrackableReference itrEntry = (ITrackableReference)lstWatchRefs.get(i);
          IVariableDesignation ivdMatch = null;
          // Bound references are looked up by their original reference. Flexible references first
          // get the load context prefixed; for example, context "Page" and reference ".Total" look
          // up "Page.Total". Any other type throws IllegalStateException.
          if(itrEntry instanceof BoundReference)
          {
            ivdMatch = mSourceNetwork.getVariableDesignation(((BoundReference)itrEntry).getOriginalReference());
          }
          else if(itrEntry instanceof FlexibleReference)
          {
            String sVarDesigRef = ((FlexibleReference)itrEntry).getOriginalReference();
            if(mLoadContext!=null)
                sVarDesigRef = mLoadContext.toString()+sVarDesigRef;
            ivdMatch = mSourceNetwork.getVariableDesignation(sVarDesigRef);
          }
          else
          {
              throw new IllegalStateException("Unhandled ITrackableReference type");
          }

          if(ivdMatch==null)
          {
            // An unresolved reference starting with ".", "top." or "parent." (ignoring case) is
            // logged as an error with a stack trace. Any other unresolved reference is treated as
            // a named page and only warned about. In both cases nothing is added.
            String sUnmodifiedRefLC = itrEntry.getUnmodifiedReference().toLowerCase();
            if(sUnmodifiedRefLC.charAt(0)=='.' || sUnmodifiedRefLC.startsWith("top.") || sUnmodifiedRefLC.startsWith("parent."))
            {
              oLog.error("Change-Focus Network Inconsistancy; could not create IVD for INPUT trackable ref \""+itrEntry.toString()+", from rule "+ mSourceRule.getInsKey(), new Throwable());
            }

            else
            {
              if (oLog.isWarnEnabled())
              {
                oLog.warn("Detected named-page reference as input into declarative; this is not supported for change tracking purposes");
                oLog.warn("Rule = "+ mSourceRule.getInsKey()+", Reference = "+sUnmodifiedRefLC);
              }
            }
          }
          else
            inputVariableDesignations.add(ivdMatch);
        }

        // now, process our rule references; we need to handle transitive
        // closure of expressions etc. that are referenced from within this
        // declarative rule in order to ensure those that are interested in
        // -this- declarative rule are notified when a referenced WATCH match occurs instead

        // 1) Get our list; if none, then we are done with processing this declarative rule
        List lstRuleRefs = mSourceRule.getRuleReferences();
        // Referenced rules are drained from the front of a work list, and each matched decision
        // rule's own references are appended at the end. This makes the walk breadth-first and
        // makes watch references of transitively referenced rules inputs of this rule too.
        if(lstRuleRefs!=null)
        {
          // 2) Create a copy of our rule references list which we can consume through
          ArrayList alProcessThese = new ArrayList(lstRuleRefs);

          // additionally, we keep track of what we've already processed to avoid infinite loop issues
          ArrayList alAlreadyProcessed = new ArrayList();

          // 3) Now start to consume
          // NOTE: the IVD references below are built by prefixing the Watch references
          // with the page context of this rule
          String sVarDesigRef = getPageContext();
          // The runtime class is found by walking from the network's top-level page along this
          // rule's page context. If DeclarativeCacheManager has no runtime class for it, rule
          // references are skipped entirely.
          String sRuntimeClass = ReferenceEmitter.getClassByWalking(
                  mSourceNetwork.getThread(),
                  mSourceNetwork.getSourceTopLevelPage(),
                  PropertyReferencePool.get(sVarDesigRef, true), true);
          RuntimeDeclarativeClass rdcCheckClass = DeclarativeCacheManager.
                  getRuntimeClass(mSourceNetwork.getThread(), sRuntimeClass);
          if(rdcCheckClass!=null)
          {
            while(alProcessThese.size()!=0)
            {
              ReferencedRule rrEntry = (ReferencedRule)alProcessThese.remove(0);
              DecisionRule drMatch =
                      rdcCheckClass.getDecisionRule(rrEntry.getObjClass(), rrEntry.getPurpose());

              // References with no decision rule for their class and purpose are skipped. Meeting
              // a decision rule's insKey a second time throws IllegalStateException, so a rule
              // reached along two paths ends the lookup just as a cycle does. For example, A
              // referencing B and C, which both reference D, throws.
              if(drMatch!=null)
              {
                if(alAlreadyProcessed.contains(drMatch.getInsKey()))
                {
                  throw new IllegalStateException("Detected infinite loop: "+alAlreadyProcessed.toString());
                }
                // add this rule to our already-processed list
                alAlreadyProcessed.add(drMatch.getInsKey());

                List lstRuleWatchRefs = drMatch.getWatchReferences();
                for(int i=0;i<lstRuleWatchRefs.size();i++)
                {
                  ITrackableReference itrEntry = (ITrackableReference) lstRuleWatchRefs.get(i);
                  // These watch references are prefixed with this rule's page context, not the
                  // load context; for example, page context "Order" and ".Qty" give "Order.Qty".
                  IVariableDesignation ivdMatch =
                          mSourceNetwork.getVariableDesignation(sVarDesigRef + ((WalkingReference)itrEntry).
                                  getOriginalReference());

                  if(ivdMatch==null)
                  {
                    oLog.error("Change-Focus Network Inconsistancy; could not create IVD for INPUT trackable"+
                            " ref \""+ itrEntry.toString() + ", from rule " + drMatch.getInsKey()+
                            ", found while checking references on " + mSourceRule.getInsKey() +
                            " for class "+sRuntimeClass, new Throwable());
                  }
                  else
                  {
                    inputVariableDesignations.add(ivdMatch);
                  }
                }

                // now, check this rule -itself- to decide if we need to further down the rabbit
                // hole
                List lstRuleRuleRefs = drMatch.getRuleReferences();
                if(lstRuleRuleRefs!=null)
                {
                  alProcessThese.addAll(lstRuleRuleRefs);
                }
              }
            }

            // The debug report lists every input gathered so far, including the direct watch
            // inputs added before the rule-reference walk.
            if (oLog.isDebugEnabled()) {
              oLog.debug("Rule Reference IVD Report for: " + mSourceRule.getInsKey());
              for (int i = 0; i < inputVariableDesignations.size(); i++) {
                IVariableDesignation ivdEntry = (IVariableDesignation)inputVariableDesignations.get(i);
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
    return inputVariableDesignations;
  }

  public ListOfObject getOutputVariables()
  {
    if (outputVariableDesignations == null)
    {
      // Outputs are collected only for ExpressionRule sources. For any other rule the list stays
      // empty but non-null, so the lookup does not repeat.
      outputVariableDesignations = new ListOfObject();
      String sEvalKey = mSourceRule.getInsKey();
      mSourceNetwork.addEvaluationNote(sEvalKey, false);
      try
      {
        if(mSourceRule instanceof ExpressionRule)
        {
          ExpressionRule erSource = (ExpressionRule)mSourceRule;
          List lstTargetRefs = erSource.getTargetReferences();

          // drop target references that are a prefix of another target reference
          for(int i=0;i<lstTargetRefs.size();i++)
          {
            ITrackableReference itrEntry = (ITrackableReference)lstTargetRefs.get(i);
            boolean bDeleteEntry = false;

            for(int j=0; j<lstTargetRefs.size() && !bDeleteEntry;j++)
            {
              if(i!=j)
              {
                ITrackableReference itrCompareTo = (ITrackableReference)lstTargetRefs.get(j);
                if(itrCompareTo.getOriginalReference().
                   startsWith(itrEntry.getOriginalReference()))
                {
                  bDeleteEntry = true;
                }
              }
            }

            if(bDeleteEntry)
            {
              // Lists that are not an ArrayList are copied before removal, while an ArrayList
              // returned by the rule is edited in place. i-- revisits the index that now holds the
              // next entry.
              if(!(lstTargetRefs instanceof ArrayList))
              {
                lstTargetRefs = new ArrayList(lstTargetRefs);
              }

              lstTargetRefs.remove(i);
              i--;
            }
          }

          for(int i=0;i<lstTargetRefs.size();i++)
          {
            ITrackableReference itrEntry = (ITrackableReference)lstTargetRefs.get(i);
            IVariableDesignation ivdMatch = null;

            if(itrEntry instanceof BoundReference)
            {
              ivdMatch = mSourceNetwork.getVariableDesignation(((BoundReference)itrEntry).getOriginalReference());
            }
            else if(itrEntry instanceof FlexibleReference)
            {
              String sVarDesigRef = ((FlexibleReference)itrEntry).getOriginalReference();
              if(mLoadContext!=null)
                sVarDesigRef = mLoadContext.toString()+sVarDesigRef;
              ivdMatch = mSourceNetwork.getVariableDesignation(sVarDesigRef);
            }
            else
            {
                throw new IllegalStateException("Unhandled ITrackableReference type");
            }

            // Unlike inputs, unresolved outputs are always logged as errors, with no named-page
            // exemption.
            if(ivdMatch==null)
            {
              oLog.error("Change-Focus Network Inconsistancy; could not create IVD for OUTPUT trackable ref \""+itrEntry.toString()+", from rule "+ mSourceRule.getInsKey(), new Throwable());
            }
            else
              outputVariableDesignations.add(ivdMatch);
          }
        }
      }
      finally
      {
        mSourceNetwork.removeEvaluationNote(sEvalKey);
      }
    }
    return outputVariableDesignations;
  }

  /**
   * Precondition: the input list must be non-null, so a designation built from a source network
   * needs getInputVariables or finishedWithLegacyNetwork first. The scan reads ListOfObject's
   * elementSize and valueTable directly and skips a designation already present by equals.
   */
  void addInputVariable(IVariableDesignation var)
  {
    boolean add = true;
    int size = inputVariableDesignations.elementSize;
    for (int i=0; i<size; i++)
    {
      IVariableDesignation existingVd = (IVariableDesignation)inputVariableDesignations.valueTable[i];
      if (existingVd != null && existingVd.equals(var))
      {
          add = false;
          break;
      }
    }

    if( add )
      inputVariableDesignations.add(var);
  }

  /**
   * Unlike addInputVariable, this adds without checking for duplicates.
   */
  void addOutputVariable(IVariableDesignation var)
  {
    outputVariableDesignations.add(var);
  }

  String getKey()
  {
    return mChainingRuleKey;
  }

  boolean forwardChain()
  {
    return mForwardChain;
  }

  public DeclarativeRule getSourceRule()
  {
    return mSourceRule;
  }

    /**
     * Static field initializers can call this; a missing class surfaces as an unchecked
     * NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // translate checked Exception to unchecked Error
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
