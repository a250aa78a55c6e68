/*
 * Represents decision-style rules (decision table, decision tree, map value, when, circumstance
 * template) as a mutable wrapper plus an immutable part. The wrapper computes the rule family name
 * once at construction and delegates purpose and reference checks to a `DecisionRuleImmut`, which
 * it always builds fresh. The immutable keeps the rule type and purpose, extracts watch references
 * from `.pyWhenChange` and target references from `.pyWillChange`, and dedupes each list with
 * `contains`. A summed hash of rule, watch and target references lets two rules be compared
 * cheaply through `hasSameReferencesInfo`.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DecisionRule;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.exec.internal.declare.DeclareChangesHelperImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;

public class DecisionRuleImpl extends BaseRuleImpl  implements DecisionRule
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: DecisionRuleImpl.java 0 2019-10-10 14:59:00Z - $");

  private final String mFamilyName;

  public DecisionRuleImpl(IPRThread aThread,StringMap aDefinition,DeclarativeCacheManagerImpl aManager) throws DatabaseException
  {
    this(aThread,aDefinition,false,aManager);
  }

  public DecisionRuleImpl(IPRThread aThread,StringMap aDefinition,boolean aTempDecisionRule,DeclarativeCacheManagerImpl aManager) throws DatabaseException
  {
    super(aThread,aDefinition,aTempDecisionRule,aManager);

    // Resolves the class definition for this rule type, gets the instance name for the handle,
    // then reduces it to a family. This runs after the super constructor, so `getObjClass` and
    // `getHandle` must already work.
    mFamilyName = DeclareChangesHelperImpl.getFamilyFromInsName(PREngineProvider.getData().getInstanceName().getInsNameFromHandle(PREngineProvider.getData().getClassMap().getDef(getObjClass()),getHandle()));
  }

  @Override
  protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager) throws DatabaseException
  {
    // Unlike the declarative rules, a new immutable replaces any existing one on each call.
    DecisionRuleImmut immut = new DecisionRuleImmut(this, aThread, aDefinition, aTempDecisionRule, aManager);
    setImmutable(immut);

  }

  /**
   * @return name of family
   */
  String getFamilyName()
  {
    return mFamilyName;
  }

  @Override
  public String getPurpose()
  {
    return ((DecisionRuleImmut)getImmutable()).getPurpose();
  }

  @Override
  public int estimateDataSize()
  {
    int iSz = super.estimateDataSize();

    iSz += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFamilyName, true, true);

    return(iSz);
  }

  public int getReferencesHashCode()
  {
    return ((DecisionRuleImmut)getImmutable()).getReferencesHashCode();
  }

  public boolean hasSameReferencesInfo(DecisionRuleImpl aInput)
  {
    return ((DecisionRuleImmut)getImmutable()).hasSameReferencesInfo(aInput);
  }

  public static class DecisionRuleImmut extends BaseRuleImmut implements DecisionRule
  {
    public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: DecisionRuleImpl.java 0 2019-10-10 14:59:00Z - $");

    /*
     * Taken from pxRuleObjClass for System-Declare-Changes definitions and from pxObjClass otherwise;
     * reset from pxObjClass when the full definition is applied.
     */
    private String mRuleType;

    private String mRulePurpose;

    /**
     * -1 marks "not yet computed"; it is volatile so readers on other threads see the stored sum.
     */
    private volatile int mReferencesHashCode = -1;

    public DecisionRuleImmut(DecisionRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException
    {
      this(aOwningRule,aThread,aDefinition,false,aManager);
    }

    public DecisionRuleImmut(DecisionRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager) throws DatabaseException
    {
      super(aOwningRule,aThread,aDefinition,aTempDecisionRule,aManager);
      // For `System-Declare-Changes` definitions the decision rule's own class is in
      // `pxRuleObjClass`, not `pxObjClass`.
      if (aDefinition.getString("pxObjClass").equals("System-Declare-Changes"))
        mRuleType = aDefinition.getString("pxRuleObjClass");
      else
        mRuleType = aDefinition.getString("pxObjClass");
    }


    @Override
    protected boolean isForwardChaining()
    {
      return(false);
    }

    protected ArrayList extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition)
    {
      ArrayList alResults = new ArrayList();

      // Only these three types yield target references. Any other type returns an empty list.
      if(mRuleType.equals("Rule-Declare-DecisionTable") || mRuleType.equals("Rule-Declare-DecisionTree") || mRuleType.equals("Rule-Obj-MapValue"))
      {
        // Clipboard list pages are 1-based, hence `j+1` below.
        ClipboardProperty propCollection = aDefinition.getProperty(".pyWillChange");
        for(int j = 0; j < propCollection.size(); j++)
        {
          FlexibleReference thisRef = new FlexibleReference(aOwningRule,getAppliesTo(), propCollection.getPageValue(j+1),"Will",mManager);
          // `contains` uses `FlexibleReference.equals`, so equal references are kept once, at
          // their first position.
          if(!alResults.contains(thisRef))
            alResults.add(thisRef);
        }
      }
      return(alResults);
    }


    @Override
    public String getObjClass()
    {
      return(mRuleType);
    }

    @Override
    protected void applyFullDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition)
    {
      // The purpose property name depends on the rule type and is looked up in the declarative key
      // dictionary.
      mRuleType = aDefinition.getString("pxObjClass");
      mRulePurpose = aDefinition.getString(DictionaryName.oDeclarativeKeyNames.getString(mRuleType));
    }

    @Override
    public String getPurpose()
    {
      // Runs the base class's use check before returning the purpose set by `applyFullDefinition`.
      validateUse();
      return mRulePurpose;
    }



    @Override
    protected ArrayList extractWatchReferencesForRuleType(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition) throws DatabaseException
    {
      ArrayList alResults = new ArrayList();

      ClipboardProperty propCollection = aDefinition.getProperty(".pyWhenChange");

      for(int j = 0; j < propCollection.size(); j++)
      {
        // The cast requires the owning rule to be a `DecisionRuleImpl`.
        WalkingReference thisRef = new WalkingReference((DecisionRuleImpl)aOwningRule,getAppliesTo(), propCollection.getPageValue(j+1),mManager);
        if(!alResults.contains(thisRef))
          alResults.add(thisRef);
      }
      return(alResults);
    }

    @Override
    protected List extractTargetReferencesForRuleType(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) throws DatabaseException
    {
      return extractTargetReferences(aOwningRule,aDefinition);
    }

    /**
     * Each known type has its own marker property whose absence means a stub. An unlisted
     * `pxObjClass` throws.
     */
    @Override
    protected boolean isStubDefinition(ClipboardPage aDefinition)
    {
      String sObjClass = aDefinition.getString("pxObjClass");
      if(sObjClass.equals("Rule-Declare-DecisionTable"))
        return(!aDefinition.containsKey(".pyColumns"));
      else if(sObjClass.equals("Rule-Declare-DecisionTree"))
        return(!aDefinition.containsKey(".pyLogic"));
      else if(sObjClass.equals("Rule-Obj-MapValue"))
        return(!aDefinition.containsKey(".pyTable"));
      else if(sObjClass.equals("Rule-Obj-When"))
        return(!aDefinition.containsKey(".pyCondition"));
      else if(sObjClass.equals("Rule-Circumstance-Template"))
        return(!aDefinition.containsKey(".pyPropertyList"));

      throw(new IllegalStateException("Implementation error: Unknown decision rule type"));
    }

    @Override
    public int estimateDataSize()
    {
      int iSz = super.estimateDataSize();

      MemoryEstimation oEstimator = PREngineProvider.getExec().getMemoryEstimator();

      // One field each for `mRulePurpose` and `mRuleType`.
      iSz += oEstimator.getSizeOfField();
      iSz += oEstimator.getSizeOfField();

      iSz += oEstimator.estimateString(mRulePurpose, true, false);
      iSz += oEstimator.estimateString(mRuleType, true, false);

      return(iSz);
    }

    private void computeReferencesHashCode()
    {
      // Computed only once the full definition is no longer required and while the sentinel is
      // still in place. The sum starts from the -1 sentinel, so reference hashes 5 and 7 give 11.
      // Null lists are skipped.
      if(!requiresFullDefinition() && mReferencesHashCode == -1)
      {
        List ruleReferences = getRuleReferences();
        if(ruleReferences!=null)
          for(Object ruleRef:ruleReferences)
            mReferencesHashCode+=ruleRef.hashCode();

        List watchReferences= getWatchReferences();
        if(watchReferences!=null)
          for(Object watchRef:watchReferences)
            mReferencesHashCode+=watchRef.hashCode();

        if(mTargetReferences!=null)
          for(Object targetRef:mTargetReferences)
              mReferencesHashCode+=targetRef.hashCode();
      }
    }

    public int getReferencesHashCode()
    {
      computeReferencesHashCode();
      return mReferencesHashCode;
    }

    public boolean hasSameReferencesInfo(DecisionRuleImpl aInput)
    {
      // A null input, or either rule still needing its full definition, always compares as
      // different.
      if(aInput == null || aInput.requiresFullDefinition() || requiresFullDefinition())
        return false;

      // Equal sums are taken as matching reference information.
      return getReferencesHashCode() == aInput.getReferencesHashCode();
    }


    @Override
    protected boolean canHaveLegacyNonUpgradedInstances()
    {
      return(false);
    }

  }

}
