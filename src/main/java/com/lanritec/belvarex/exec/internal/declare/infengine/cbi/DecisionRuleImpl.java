/*
 * Models decision-type declarative rules as a mutable rule wrapper plus a nested immutable holder.
 * DecisionRuleImpl computes a family name once at construction and forwards purpose and
 * reference-hash queries to the DecisionRuleImmut it installs through constructImmutable.
 * DecisionRuleImmut reads the rule type from the definition, builds target references from
 * .pyWillChange for table, tree and map-value types and watch references from .pyWhenChange, and
 * decides whether a definition is only a stub. It also caches an order-independent hash over all
 * its references so two rules can be compared for matching reference data without walking the
 * lists.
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

public class DecisionRuleImpl extends BaseRuleImpl implements DecisionRule
{
  private static final String VERSION = ModuleVersion . register ( "$Id: DecisionRuleImpl.java 172964 2016-01-28 09:22:26Z asmith $" );
  /**
   * Set once in the constructor and counted in estimateDataSize; it is held here rather than in
   * the immutable.
   */
  private final String mFamilyName;

  public DecisionRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager )
    throws DatabaseException
  {
    this ( aThread, aDefinition, false, aManager );
  }

  public DecisionRuleImpl(IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager )
    throws DatabaseException
  {
    super ( aThread, aDefinition, aTempDecisionRule, aManager );
    // The family name is derived from the instance name that the engine's name table returns for
    // this rule's class definition and handle.
    mFamilyName = DeclareChangesHelperImpl . getFamilyFromInsName (
        PREngineProvider . getData () . getInstanceName () . getInsNameFromHandle ( PREngineProvider . getData () . getClassMap () . getDef ( getObjClass () ), getHandle () ) );
  }

  @Override protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager)
    throws DatabaseException 
  {
    // Always builds a fresh immutable, unlike CustomDeclarativeRuleImpl, which reuses an existing
    // one; the casts in getPurpose and the reference methods rely on it being a DecisionRuleImmut.
    DecisionRuleImmut immut = new DecisionRuleImmut ( this, aThread, aDefinition, aTempDecisionRule, aManager );
    setImmutable ( immut );
  }

  String getFamilyName()
  {
    return mFamilyName;
  }

  public String getPurpose()
  {
    return ((DecisionRuleImmut)getImmutable()) . getPurpose ();
  }

  public int estimateDataSize()
  {
    int size = super . estimateDataSize ();
    MemoryEstimation estimator = PREngineProvider . getExec () . getMemoryEstimator ();
    size += estimator . estimateString ( mFamilyName, true, true );
    return size;
  }


  public int getReferencesHashCode()
  {
      return ((DecisionRuleImmut )getImmutable ()).getReferencesHashCode ();
  }

  public boolean hasSameReferencesInfo(DecisionRuleImpl aInput)
  {
     return ((DecisionRuleImmut)getImmutable ()). hasSameReferencesInfo ( aInput );
  }

  public static class DecisionRuleImmut extends BaseRuleImpl.BaseRuleImmut implements DecisionRule
  {
      private static final String VERSION = ModuleVersion . register ( "$Id: DecisionRuleImpl.java 172964 2016-01-28 09:22:26Z asmith $" );
      private String mRuleType;
      private String mRulePurpose;
      /**
       * -1 marks the hash as not yet computed; volatile so a value computed on one thread is seen
       * by others.
       */
      private volatile int mReferencesHashCode = -1;

      public DecisionRuleImmut(DecisionRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager)
              throws DatabaseException 
      {
          this ( aOwningRule, aThread, aDefinition, false, aManager );
      }

      public DecisionRuleImmut(DecisionRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager)
              throws DatabaseException 
      {
          super( aOwningRule, aThread, aDefinition, aTempDecisionRule, aManager);
          // A definition of class System-Declare-Changes names the actual rule class in
          // pxRuleObjClass; any other definition is itself of the rule class, e.g. a
          // decision-table page yields Rule-Declare-DecisionTable directly.
          if (aDefinition . getString( "pxObjClass" ).equals("System-Declare-Changes"))
          {
              mRuleType = aDefinition . getString( "pxRuleObjClass" );
          }
          else
          {
              mRuleType = aDefinition . getString( "pxObjClass" );
          }
      }

      protected boolean isForwardChaining()
      {
          return false;
      }

      protected ArrayList extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition)
      {
          ArrayList alResults = new ArrayList();
          // Only decision tables, decision trees and map values produce target references; any
          // other rule type, such as a when rule, gets an empty list.
          if ((mRuleType.equals ( "Rule-Declare-DecisionTable" )) ||
                  (mRuleType.equals ( "Rule-Declare-DecisionTree")) ||
                  (mRuleType.equals("Rule-Obj-MapValue")) )
          {
              ClipboardProperty propCollection = aDefinition . getProperty ( ".pyWillChange");
              // Entries are fetched at positions 1 through size(), so j+1 maps the zero-based loop
              // onto them; contains relies on FlexibleReference equality to drop duplicates.
              for (int j=0; j<propCollection . size (); j++)
              {
                  FlexibleReference thisRef = new FlexibleReference(aOwningRule, getAppliesTo (), propCollection . getPageValue ( j+1 ), "Will", mManager);
                  if ( !alResults . contains ( thisRef ))
                  {
                      alResults . add ( thisRef );
                  }
              }
          }
          return alResults;
      }

      public String getObjClass() {
          return mRuleType;
      }

      protected void applyFullDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) 
      {
          // Re-reads the type from pxObjClass, replacing any value taken from pxRuleObjClass in
          // the constructor, then looks up which property holds the purpose for that type in the
          // declarative key-name map.
          mRuleType = aDefinition . getString ( "pxObjClass" );
          mRulePurpose = aDefinition . getString ( DictionaryName . oDeclarativeKeyNames . getString ( mRuleType ) );
      }


      public String getPurpose()
      {
          // mRulePurpose is assigned only in applyFullDefinition; validateUse is checked before it
          // is returned.
          validateUse ();
          return mRulePurpose;
      }

      protected ArrayList extractWatchReferencesForRuleType(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition)
              throws DatabaseException 
      {
          ArrayList alResults = new ArrayList ();

          ClipboardProperty propCollection = aDefinition . getProperty ( ".pyWhenChange");
          // Every rule type gets watch references, one WalkingReference per .pyWhenChange entry
          // with duplicates dropped; the cast means aOwningRule must be a DecisionRuleImpl.
          for (int j=0; j<propCollection . size (); j++)
          {
              WalkingReference thisRef = new WalkingReference((DecisionRuleImpl )aOwningRule, getAppliesTo (), propCollection . getPageValue ( j+1 ), mManager);
              if ( !alResults . contains ( thisRef ))
              {
                  alResults . add ( thisRef );
              }
          }
          return alResults;
      }

      //extract the list of properties that will change and need to be fired when changed
      protected List extractTargetReferencesForRuleType(BaseRuleImpl aOwningRule, ClipboardPage aDefinition)
              throws DatabaseException 
      {
          return extractTargetReferences ( aOwningRule, aDefinition );
      }

      protected boolean isStubDefinition(ClipboardPage aDefinition) 
      {
          // Each known class is a stub when its main content property is missing, e.g. a decision
          // tree page without .pyLogic returns true; any other class throws IllegalStateException.
          String sObjClass = aDefinition . getString ( "pxObjClass" );
          if (sObjClass . equals ( "Rule-Declare-DecisionTable" ))
          {
              return !(aDefinition . containsKey ( ".pyColumns" ));
          }
          else if (sObjClass . equals ( "Rule-Declare-DecisionTree" ))
          {
              return !(aDefinition . containsKey ( ".pyLogic" ));
          }
          else if (sObjClass . equals ( "Rule-Obj-MapValue" ))
          {
              return !(aDefinition . containsKey ( ".pyTable" ));
          }
          else if (sObjClass . equals ( "Rule-Obj-When" ))
          {
              return !(aDefinition . containsKey ( ".pyCondition" ));
          }
          else if (sObjClass . equals ("Rule-Circumstance-Template" ))
          {
              return !(aDefinition . containsKey ( ".pyPropertyList" ));
          }
          else
          {
              throw new IllegalStateException ( "Implementation error: Unknown decision rule type" );
          }
      }

      public int estimateDataSize()
      {
          int size = super . estimateDataSize ();
          MemoryEstimation estimator = PREngineProvider . getExec () . getMemoryEstimator ();
          // Two reference slots for the string fields, then the character data of each string.
          size += estimator . getSizeOfField () * 2; // mRuleType, mRulePurpose
          size += estimator . estimateString ( mRulePurpose, true, false );
          size += estimator . estimateString ( mRuleType, true, false );
          return size;
      }

      private void computeReferencesHashCode()
      {

          // Computed only once the full definition is present and no hash is cached yet; until
          // then the field stays -1, which getReferencesHashCode returns as is.
          if (!requiresFullDefinition () && (mReferencesHashCode==-1))
          {
              // Summing makes the result independent of list order: references hashing to 5 and 7
              // give -1+5+7 = 11 either way; a sum that lands on -1 is simply recomputed on the
              // next call.
              int hash = -1;
              List ruleReferences = getRuleReferences ();
              if ( ruleReferences != null ) 
              {
                  for (Object ruleRef : ruleReferences) {
                      hash += ruleRef . hashCode ();
                  }
              }
              List watchReferences = getWatchReferences ();
              if (watchReferences != null)
              {
                  for (Object watchRef : watchReferences) {
                      hash += watchRef . hashCode ();
                  }
              }
              if (mTargetReferences != null )
              {
                  for (Object targetRef: mTargetReferences)
                      hash += targetRef . hashCode ();
              }
              mReferencesHashCode = hash;
          }

      }


      public int getReferencesHashCode()
      {
          computeReferencesHashCode ();
          return mReferencesHashCode;
      }

      public boolean hasSameReferencesInfo(DecisionRuleImpl aInput)
      {
          // Returns false whenever either side still requires its full definition, so two such
          // rules never match even though both would report -1.
          if ((aInput == null) || aInput . requiresFullDefinition ())
              return false;
          else if ( requiresFullDefinition ())
              return false;
          else
          {
              // Equal sums are taken as equal reference info; the reference lists themselves are
              // not compared.
              return getReferencesHashCode () == aInput . getReferencesHashCode ();
          }
      }

      // all decision rules are up to date
      protected boolean canHaveLegacyNonUpgradedInstances()
      {
        return false;
      }

  }
}
