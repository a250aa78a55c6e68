package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * To record a context-free reference representing part of a watch list. This class represents context-free references : where the entire reference is made available.
 * 
 */
public class FlexibleReference extends EagerDeclarativeCacheManagerMember implements ITrackableReferenceAPI
{
  private static final String VERSION = ModuleVersion.register("$Id: FlexibleReference.java 172964 2016-01-28 09:22:26Z jsmith $");
  private static final LogHelper oLog = new LogHelper(FlexibleReference.class);

  // non-static state
  private final BaseRuleImpl mRule;
  private final String mAppliesToClass;
  private final String mReference;
  private final String mFullDesignatedPath;
  private final String mUnmodifiedPath;
  private final String mChangeClass;
  private final String mChangeProperty;
  private final String mChangeType;
  private final PropertyReference.I mMaterializedReference;
  private String mStringRep;
  private final List mMatchingRule;
  private final int mHashcode;

  /**
   * Create a trackable reference given rule details.
   */
  public FlexibleReference(BaseRuleImpl aRule, String aAppliesToClass, ClipboardPage aChangeDesignationPage, String aChangeType, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);

    mRule = aRule;
    mAppliesToClass = aAppliesToClass;
    mReference = aChangeDesignationPage.getString(".pyDesignatedClassPath");

    mFullDesignatedPath = aChangeDesignationPage.getString(".pyFullDesignatedClassPath");
    mUnmodifiedPath = aChangeDesignationPage.getString(".pyUnmodifiedPath");
    mChangeClass = aChangeDesignationPage.getString(".pyDesignatedClass");
    mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeDesignationPage.getString(".pyDesignatedProperty"));
    // The reference is pooled once at construction so each match test compares against the same
    // materialized form instead of reparsing the path string.
    mMaterializedReference = PropertyReferencePool.get(mReference, true);
    mChangeType = aChangeType;
    List alMatchingRule = new ArrayList();
    alMatchingRule.add(mRule);
    // The matching list always holds exactly this one rule and is unmodifiable, so it can be
    // returned directly to callers without copying.
    mMatchingRule = Collections.unmodifiableList(alMatchingRule);
    // Hash sums the hashes of the applies-to class, materialized reference, paths, leaf class,
    // leaf property and change type; every one of these must be non-null or construction fails
    // here.
    mHashcode = mAppliesToClass.hashCode() + mMaterializedReference.hashCode() + mFullDesignatedPath.hashCode() + mUnmodifiedPath.hashCode() + mChangeClass.hashCode()
      + mChangeProperty.hashCode() + mChangeType.hashCode();
  }

  /**
   * Set up reference from a DeclarativeReference object.
   * 
   * @param aRule
   *          Rule under consideration.
   * @param aAppliesToClass
   *          The class that the rule applies to.
   * @param aDecRef
   *          The DeclarativeReference that is associated with the rule.
   */
  public FlexibleReference(BaseRuleImpl aRule, String aAppliesToClass, DeclarativeReference aDecRef, String aChangeType, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);

    mRule = aRule;
    mAppliesToClass = aAppliesToClass;
    mReference = aDecRef.getDesignatedClassPath();
    mFullDesignatedPath = aDecRef.getFullDesignatedClassPath();
    mUnmodifiedPath = aDecRef.getUnmodifiedPath();
    mChangeClass = aDecRef.getDesignatedClass();
    mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aDecRef.getDesignatedProperty());
    mMaterializedReference = PropertyReferencePool.get(mReference, true);
    mChangeType = aChangeType;
    ArrayList alMatchingRule = new ArrayList();
    alMatchingRule.add(mRule);
    mMatchingRule = Collections.unmodifiableList(alMatchingRule);
    mHashcode = mAppliesToClass.hashCode() + mMaterializedReference.hashCode() + mFullDesignatedPath.hashCode() + mUnmodifiedPath.hashCode() + mChangeClass.hashCode()
      + mChangeProperty.hashCode() + mChangeType.hashCode();
  }

  public final boolean equals(Object aInput)
  {
    if (aInput == null)
    {
      return false;
    }
    // Equality compares the same fields that make up the hash.
    if (!(aInput instanceof FlexibleReference))
    {
      return false;
    }
    FlexibleReference other = (FlexibleReference) aInput;
    return this.mHashcode == other.mHashcode && mAppliesToClass.equals(other.mAppliesToClass) && mMaterializedReference.equals(other.mMaterializedReference)
      && mFullDesignatedPath.equals(other.mFullDesignatedPath) && mUnmodifiedPath.equals(other.mUnmodifiedPath) && mChangeClass.equals(other.mChangeClass)
      && mChangeProperty.equals(other.mChangeProperty) && mChangeType.equals(other.mChangeType);
  }

  public final int hashCode()
  {
    return this.mHashcode;
  }

  public String getChangeType()
  {
    return mChangeType;
  }

  public String getLeafChangeClass()
  {
    return mChangeClass;
  }

  public String getLeafChangeProperty()
  {
    return mChangeProperty;
  }

  /**
   * Locate certain special declarative rules - forward-chains.
   * 
   * @param aThread
   *          Thread to provide context.
   * @param aTopLevelPage
   *          Page in which the change occurred.
   * @param aChangeReference
   *          Property reference in use for the change
   * @return List of matching rules
   */
  public List getMatchingForwardChaininingRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    // Only forward-chaining rules are answered here, and the runtime cache check is skipped for
    // them.
    if (!mRule.isForwardChaining())
      return null;

    if (isReferenceValid(aThread, aTopLevelPage, aChangeReference, true))
    {
      return mMatchingRule;
    }
    return null;
  }
  
  /**
   * Check if special chaining rules should be applied but are not.
   * @param aThread
   * @param aTopLevelPage
   * @param aChangeReference
   * @return true if the rule should be used, false otherwise
   */
  public boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    // Forward-chaining rules are excluded from auto-chaining unless they are first-match-in-parent
    // expressions or new rules.
    if (mRule.isForwardChaining() && !isExpressionWithFirstMatchInParent() && !mRule.isNewRule())
    {
      return false;
    }
    if (isReferenceValid(aThread, aTopLevelPage, aChangeReference))
      return true;
    return false;
  }

  private boolean isExpressionWithFirstMatchInParent() {
	  return mRule instanceof ExpressionRule && ((ExpressionRuleImpl)mRule).usesFirstMatchInParent();
  }
  
  public boolean isTargetMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    // Only "Will" change types can be targets.
    if (!mChangeType.equals("Will"))
      return false;
    if (isReferenceValid(aThread, aTopLevelPage, aChangeReference))
      return true;
    return false;
  }

  private boolean isReferenceValid(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    return isReferenceValid(aThread, aTopLevelPage, aChangeReference, false);
  }

  /*
   * Determine whether this reference is applicable for the context of the current page set and property change.
   */
  private boolean isReferenceValid(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference, boolean aSkipRunTimeCacheCheck)
  {
    // a minimum guarantee is that one reference must be resident to the right of the other

    if (!aChangeReference.endsWith(mMaterializedReference, false))
      return false;

    // The context is the change reference with the trailing elements matched by the rule's
    // reference dropped; for a change reference of size 5 and a materialized reference of size 2
    // this is subReference(1, 4).
    PropertyReference.I prEvalThis = aChangeReference.subReference(1, aChangeReference.size() - mMaterializedReference.size() + 1);

    String sClassCheck = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prEvalThis, true);
    if (StringUtils.isBlank(sClassCheck))
      return false;

    String sRuleAppliesTo = PREngineProvider.getExec().getDeclareChangesHelper().getAppliesToClass(mRule.getHandle());

    // The walked class and the rule's applies-to class must be equal, ignoring case, or one must
    // be an ancestor of the other; unrelated classes reject the reference.
    if (!sClassCheck.equalsIgnoreCase(sRuleAppliesTo))
    {
      if (!aThread.getDatabase().getClassDef(sRuleAppliesTo).isAncestorOf(sClassCheck) && !aThread.getDatabase().getClassDef(sClassCheck).isAncestorOf(sRuleAppliesTo))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("isReferenceValid: rule class " + sRuleAppliesTo + " in not in the hierarchy of reference class " + sClassCheck + "; Hence reference not valid");
        }
        return false;
      }
    }

    // The runtime class cache is consulted unless the caller skips it or the rule is a
    // first-match-in-parent expression; a missing runtime class or one that does not consider this
    // rule rejects the reference.
    if (!aSkipRunTimeCacheCheck && !isExpressionWithFirstMatchInParent())
    {
      RuntimeDeclarativeClass rdcCheck = this.mManager.getRuntimeClass(aThread, sClassCheck);
      if (rdcCheck == null)
        return false;

      if (rdcCheck.considersInsKey(mRule.getHandle()) == false)
        return false;
    }
    if (mRule.isCompatibleWithTopLevelPageClass(aThread, aTopLevelPage.getClassName()))
    {
      return true;
    }
    return false;
  }

  public boolean matches(AtomicChangeReferenceImpl aChangeRef)
  {
    return mChangeClass.equals(aChangeRef.getChangeClass())
      && mChangeProperty.equals(DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeRef.getChangeProperty()));
  }

  public final String toString()
  {
    // The string form is built on first use and cached; it is left out of the hash, so caching it
    // does not change equality.
    if (mStringRep == null)
    {
      mStringRep = "[Context-Free] Applies-To Class: " + mAppliesToClass + "\nFull Reference: " + mReference + "\nLeaf Class: " + mChangeClass + "\nLeaf Property: " + mChangeProperty;
    }
    return mStringRep;
  }

  public List getAllApplicableRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    // Without a top-level page there is nothing to walk, so no rules apply.
    if (aTopLevelPage == null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("No top-level page available to perform reference walk with: " + aChangeReference);
      }
      return null;
    }
    if (isReferenceValid(aThread, aTopLevelPage, aChangeReference))
      return mMatchingRule;
    return null;
  }

  public PropertyReference.I getBaseContext(PropertyReference.I aChangeReference)
  {
    // trimming elements off the front of the changeReference produces the context
    if (mMaterializedReference.size() == aChangeReference.size())
      return null;

    return aChangeReference.subReference(1, aChangeReference.size() - mMaterializedReference.size() + 1);
  }

  public String getOriginalReference()
  {
    return mReference;
  }

  public String getRelativeQualifiedReference()
  {
    return mFullDesignatedPath;
  }

  public String getUnmodifiedReference()
  {
    return mUnmodifiedPath;
  }

  public boolean fitsReference(PropertyReference.I aConsiderRef)
  {
    return aConsiderRef.endsWith(mMaterializedReference, false);
  }

  /**
   * @return list of chaining rules to execute: single element list
   */
  public List produceChainingRuleDesignations(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    // currently designed for expression rules only - could be expanded for more general use

    List lstApplicableRules = getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);
    if (lstApplicableRules == null)
      return null;

    // at this point, we should only be seeing expression rules in this collection
    if (!(mRule instanceof ExpressionRule))
      throw new PRRuntimeException("shouldn't be here");

    // now, was this rule over-ridden by another?
    PropertyReference.I prBaseContext = getBaseContext(aChangeReference);
    // An empty base context makes the target property resolve against the top-level page itself.
    String sBaseContext = prBaseContext == null ? "" : prBaseContext.toString();
    PropertyReference.I prWalkThis = PropertyReferencePool.get(sBaseContext + ((ExpressionRuleImpl) mRule).getTargetProperty());

    String sLeafClass = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prWalkThis, false);
    String sLeafProperty = prWalkThis.getLastProperty();
    List lstCandidates = PREngineProvider.getExec().getProcessingSupport().getPropertyCandidates(aThread, sLeafClass, sLeafProperty);
    if (lstCandidates != null)
    {
      for (int i = 0; i < lstCandidates.size(); i++)
      {
        AtomicChangeReference acrEntry = (AtomicChangeReference) lstCandidates.get(i);
        // Another "Will" expression rule targeting the same leaf property may dominate this one;
        // this rule is skipped when that rule validates against the same walked path.
        if (acrEntry.getRule() instanceof ExpressionRule && acrEntry.getChangeType().equals("Will"))
        {
          ExpressionRuleImpl erMatch = (ExpressionRuleImpl) acrEntry.getRule();
          if (erMatch == mRule)
            continue;

          // we need to do a forward-chain check: only pass this through if we can achieve the same effect
          if (acrEntry.validateAsExpressionTarget(aThread, aTopLevelPage, prWalkThis))
          {
            // other rule is a clear dominator
            // covers all the same territory
            if (erMatch.getContextBehavior().equals("Bound") || !erMatch.getContextBehavior().equals("Bound") && erMatch.getTargetProperty().length() > ((ExpressionRuleImpl) mRule).getTargetProperty().length())
            {
              return null;
            }
            // TODO - should also check here if both have same context behavior (Bound) and the context (we HAVE that) would be the same.
          }

        }
      }
    }

    ArrayList alResult = new ArrayList();
    // now walk down the path to the source context
    String className = null;
    // The designation is built only when the class of the context page can be found; otherwise an
    // empty list is returned, which differs from the null returned when the rule does not apply.
    if (sBaseContext.equals(""))
    {
      className = aTopLevelPage.getClassName();
    }
    else
    {
      ClipboardProperty contextProp = aTopLevelPage.getIfPresent(sBaseContext);
      if (contextProp != null)
      {
        className = contextProp.getPageValue().getClassName();
      }
    }
    if (className != null)
      alResult.add(new ChainingRuleDesignation(aThread, (ExpressionRuleImpl) mRule, prBaseContext, className, this.mManager));
    return alResult;
  }

  public int estimateSize()
  {
    int size = 0;
    // Size of primitive members 
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 12;

    // References
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mAppliesToClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeProperty, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeType, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFullDesignatedPath, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mReference, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringRep, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mUnmodifiedPath, true, false);

    // Size of List
    size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead() + PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
    size += PREngineProvider.getExec().getMemoryEstimator().estimatePropertyReference(mMaterializedReference);

    return size;
  }

  public PropertyReference.I getMaterializedReference()
  {
    return mMaterializedReference;
  }
}
