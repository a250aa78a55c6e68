/*
 * Finds which declarative rules should fire when a property changes under a top-level page, for
 * one path that a decision rule reads. The constructor copies the designated path, class and
 * property off a designation page and pools the path as a PropertyReference. A change qualifies
 * only when its reference ends with that path. The part in front of that tail becomes the
 * evaluation context, or the top-level page when nothing is left, and that context's runtime class
 * is asked for the rules that require the decision rule. getAllApplicableRules and
 * produceChainingRuleDesignations walk that list the same way, turning decision rules into the
 * rules that require them, and differ only in what they return.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DecisionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages a full reference from a decision rule
 */
public class WalkingReference extends EagerDeclarativeCacheManagerMember implements ITrackableReferenceAPI
{
  static private final String VERSION = ModuleVersion.register("$Id: WalkingReference.java 162559 2015-11-10 09:37:54Z BuildUser $");
  
  static private final LogHelper oLog = new LogHelper(WalkingReference.class);
  
  /**
   * Decision rule whose object class and purpose select the requiring rules. It takes no part in
   * equality or the hash.
   */
  private final DecisionRuleImpl mRule;
  private final String mTopLevelClass;

  /**
   * Designated class path as read from the page. mMaterializedReference is built from it, and
   * getOriginalReference returns it.
   */
  private final String mReference;
  private final String mFullDesignatedPath;
  private final String mUnmodifiedPath;
  private final String mChangeClass;
  private final String mChangeProperty;
  /**
   * Pooled form of mReference. It is used for the tail match against change references and for the
   * size arithmetic that splits off the evaluation context.
   */
  private final PropertyReference.I mMaterializedReference;
  /**
   * Built by toString on its first call and reused after that; null until then.
   */
  private String mStringRep;
  /**
   * Computed once in the constructor, which is possible because all six inputs are final.
   */
  private final int mHashcode;
  
  /**
   * Returns the constant "When" for every walking reference.
   */
  public String getChangeType()
  {
    return "When";
  }
  
  public WalkingReference(DecisionRuleImpl aRule, String aTopLevelClass, ClipboardPage aChangeDesignationPage, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);
    mRule = aRule;
    mTopLevelClass = aTopLevelClass;
    mReference = aChangeDesignationPage.getString(".pyDesignatedClassPath");
    mFullDesignatedPath = aChangeDesignationPage.getString(".pyFullDesignatedClassPath");
    mUnmodifiedPath = aChangeDesignationPage.getString(".pyUnmodifiedPath");
    mChangeClass = aChangeDesignationPage.getString(".pyDesignatedClass");
    // The designated property goes through the same normalization that matches applies to incoming
    // change properties, so both sides are compared in one form.
    mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeDesignationPage.getString(".pyDesignatedProperty"));
    mMaterializedReference = PropertyReferencePool.get(mReference, true);
    // The hash is the sum of six field hashes. mRule and mStringRep are left out, so walking
    // references with the same paths and classes but from different decision rules hash alike and
    // compare equal.
    mHashcode = mTopLevelClass.hashCode() + 
                mMaterializedReference.hashCode() + 
                mFullDesignatedPath.hashCode() +
                mUnmodifiedPath.hashCode() +
                mChangeClass.hashCode() + 
                mChangeProperty.hashCode();
  }

  /**
   * Equality compares the same six fields that make up the hash, so only walking references with
   * equal paths and classes are considered equal. Hash and equality must stay consistent if either
   * changes.
   */
  public final boolean equals(Object aInput)
  {
    if(aInput == this) return true;
    if(!(aInput instanceof WalkingReference)) return false;
    WalkingReference wrInput = (WalkingReference)aInput;
    // Comparing the cached hashes first rejects most unequal pairs before any string comparison
    // runs.
    return mHashcode == wrInput.mHashcode &&
           mTopLevelClass.equals(wrInput.mTopLevelClass) &&
           mMaterializedReference.equals(wrInput.mMaterializedReference) &&
           mFullDesignatedPath.equals(wrInput.mFullDesignatedPath) &&
           mUnmodifiedPath.equals(wrInput.mUnmodifiedPath) &&
           mChangeClass.equals(wrInput.mChangeClass) &&
           mChangeProperty.equals(wrInput.mChangeProperty);
  }
  
  public final int hashCode()
  {
    return mHashcode;
  }
  
  /**
   * Does the same lookup as getAllApplicableRules, then drops each rule whose isBackwardChaining
   * is true.
   */
  public List getMatchingForwardChaininingRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    List lstResults = getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);

    if(lstResults != null)
    {
      for(int i = 0; i < lstResults.size(); i++)
      {
        if(((DeclarativeRuleImpl)lstResults.get(i)).isBackwardChaining())
        {
          // The list comes freshly built from getAllApplicableRules, so removing from it leaves
          // the runtime class caches untouched. Stepping i back keeps the element that shifted
          // into slot i from being skipped: with [A, B(backward), C], removing at i=1 moves C to
          // slot 1, and i-- followed by i++ checks slot 1 again.
          lstResults.remove(i);
          i--;
        }
      }
    }
    return lstResults;
  }

  /**
   * The text is built lazily from four of the fields and cached in mStringRep.
   */
  public final String toString()
  {
    if(mStringRep == null)
    {
      mStringRep = "Top-Level Class: " + mTopLevelClass + 
                   "\nFull Reference: " + mReference + 
                   "\nLeaf Class: " + mChangeClass +
                   "\nLeaf Property: " + mChangeProperty;
    }
                   
    return mStringRep;
  }

  /**
   * {@inheritDoc}
   */
  public String getLeafChangeClass()
  {
    return mChangeClass;
  }

  /**
   * {@inheritDoc}
   */
  public String getLeafChangeProperty()
  {
    return mChangeProperty;
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean matches(AtomicChangeReferenceImpl aChangeRef)
  {
    // Only the leaf class and the normalized leaf property are compared; the path above the leaf
    // plays no part here.
    return mChangeClass.equals(aChangeRef.getChangeClass()) &&
           mChangeProperty.equals(DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeRef.getChangeProperty()));  
  }

  /**
   * {@inheritDoc}
   */
  public boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    // Walking references never report an auto-chain match.
    return false;
  }

  /**
   * Returns the applicable declarative rules for this change. It returns null when the top-level
   * page is missing, the tails differ, the context class is not visible, nothing requires the
   * decision rule, or no found rule applies. It never returns an empty list, because the result
   * list is created only on the first match.
   */
  public List getAllApplicableRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    if(aTopLevelPage == null)
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("No top-level page available to perform reference walk with: " + aChangeReference);
      }
      
      return null;
    }
    
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Validating \"" + aChangeReference + "\" against Decision Rule reference, \"" + mMaterializedReference + "\", from rule: " + mRule.getHandle());
    }
    
    // Only a change whose trailing segments match this reference can affect the value the decision
    // rule reads.
    if(!aChangeReference.endsWith(mMaterializedReference, false))
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Rejecting reference; ends don't match");
      }
      return null;
    }
    
    String sEvalContextClass = null;
    PropertyReference.I prEvalContext = null;
    
    // When the sizes are equal and the tail matches, the whole change path is the designated path,
    // so the top-level page is the context.
    if(aChangeReference.size() == mMaterializedReference.size())   // Sizes are equal, only possibility is that they are equal as well.
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("References equal in size; will use class of top-level page");
      }
      
      prEvalContext = PropertyReferencePool.get(aTopLevelPage.getReference());
      sEvalContextClass = aTopLevelPage.getClassName();
    }
    else  // By this point, size of change reference has to be larger
    {
      // Keeps the leading part that the matched tail leaves over. For a change reference of 5
      // segments and a designated reference of 2, the bounds are 1 and (5 - 2) + 1 = 4.
      // getBaseContext computes the same bounds.
      prEvalContext = aChangeReference.subReference(1, (aChangeReference.size() - mMaterializedReference.size()) + 1);
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Detected subset of reference, using the following for eval page: " + prEvalContext);
      }
      
      // The class of that intermediate page comes from walking the prefix down from the top-level
      // page.
      sEvalContextClass = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prEvalContext, true);
    }
    
    if(oLog.isDebugEnabled()) oLog.debug("Eval Context Page Class: " + sEvalContextClass);
    // The runtime class of the context page holds the rule-dependency lookups; without it no rule
    // can be resolved.
    RuntimeDeclarativeClass rdcCheck = mManager.getRuntimeClass(aThread, sEvalContextClass);
    if(rdcCheck == null) 
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("This class is not visible to this session: " + sEvalContextClass);
      }
      return null;
    }
    
    // Rules that require the decision rule, keyed by its object class and purpose. The list can be
    // a cache read, so it must not be changed in place.
    List<RequiredRuleReference> lstRulesThatRequire = rdcCheck.getRulesThatRequire(aThread, mRule.getObjClass(), mRule.getPurpose());

    // listIsFromCache stays true until the first append forces a private copy.
    // rulesThatRequireAlreadyChecked exists only after that copy and records the entries already
    // processed.
    boolean listIsFromCache = true;
    Set<RequiredRuleReference> rulesThatRequireAlreadyChecked = null;

    if(lstRulesThatRequire == null)
    {
      if(oLog.isDebugEnabled()) oLog.debug("No requiring rules found in this context, returning no results");
      return null;
    }
    
    ArrayList alResults = null;
    // The loop works as a queue. Decision rules append the rules that require them at the end, and
    // size() is read again on every pass, so the appended rules get processed in turn.
    for(int i = 0; i < lstRulesThatRequire.size(); i++)
    {
      // Check this rule entry
      RequiredRuleReference rrrEntry = lstRulesThatRequire.get(i);

      // Skipping processed entries keeps a rule reached through several decision rules from being
      // added twice. It also stops decision rules that require each other from being expanded
      // again and again.
      if (rulesThatRequireAlreadyChecked != null && rulesThatRequireAlreadyChecked.contains (rrrEntry))
        continue;

      String sSourceInsKey = rrrEntry.getSourceRuleInsKey();
      
      BaseRuleImpl brRef = rdcCheck.getRule(aThread, mManager, sSourceInsKey);
      // Every key in the dependency list has to resolve in the same runtime class; a miss means
      // the caches disagree, and the walk stops with an exception.
      if(brRef == null) throw new IllegalStateException("Runtime Class caches are unware of the rule " + sSourceInsKey);
      
      if(brRef instanceof DecisionRuleImpl)
      {
        // A decision rule is not returned itself. The rules that require it, found by its object
        // class and purpose, are queued instead.
        List lstRulesRequiringDecision = rdcCheck.getRulesThatRequire(aThread, brRef.getObjClass(), ((DecisionRule)brRef).getPurpose());
        
        if(lstRulesRequiringDecision != null)
        {
          for(int j = 0; j < lstRulesRequiringDecision.size(); j++)
          {
            RequiredRuleReference rrrWatchingDecision = (RequiredRuleReference)lstRulesRequiringDecision.get(j);            
            
            if(listIsFromCache)   // This is a cache-read; lets make our own list that we can freely edit
            {
              // The cached list is copied before the first append. Entries 0 to i-1 were already
              // processed from the cached list, so they are put into the set to have their later
              // duplicates skipped.
              lstRulesThatRequire = new ArrayList<RequiredRuleReference> (lstRulesThatRequire);
              rulesThatRequireAlreadyChecked = new HashSet<RequiredRuleReference> ();

              for (int k = 0; k < i; ++k)
                rulesThatRequireAlreadyChecked.add (lstRulesThatRequire.get (k));

              listIsFromCache = false;
            }
            
            lstRulesThatRequire.add(rrrWatchingDecision);
          }
        }
        else if(oLog.isDebugEnabled())
        {
          oLog.debug("Found no rules which require: " + brRef.getHandle());
        }
      }
      else if(brRef instanceof DeclarativeRuleInternal)
      {
        DeclarativeRuleImpl drRef = (DeclarativeRuleImpl)brRef;
        
        // Rules other than decision rules are kept only when they apply in the evaluation context.
        if(drRef.isApplicableInThisContext(aThread, aTopLevelPage, prEvalContext))
        {
          if(alResults == null) alResults = new ArrayList();
          if(oLog.isDebugEnabled()) oLog.debug("Considering as match: " + drRef.getHandle());
          alResults.add(drRef);
        }
        else if(oLog.isDebugEnabled())
          oLog.debug("Rule is not applicable in this context: " + drRef.getHandle());
      }
      else
      {
        // Internal Error!
        throw new Error("Implementation Error: Unhandled Rule Type");
      }

      // The current entry is recorded after it is handled, so a later duplicate in the queue gets
      // skipped. Before the copy exists, no set is kept.
      if (rulesThatRequireAlreadyChecked != null)
        rulesThatRequireAlreadyChecked.add (rrrEntry);
    }
    
    return alResults;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getOriginalReference()
  {
    return mReference;
  }

  public String getRelativeQualifiedReference()
  {
    return mFullDesignatedPath;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getUnmodifiedReference()
  {
    return mUnmodifiedPath;
  }

  /**
   * {@inheritDoc}
   */
  public PropertyReference.I getBaseContext(PropertyReference.I aChangeReference)
  {
    // Returns null when the designated path spans the whole change reference, which means the
    // top-level page is the context. Otherwise it returns the same prefix the lookups use. The
    // tail itself is not tested here; fitsReference does that test.
    if(mMaterializedReference.size() == aChangeReference.size()) return null;
    return aChangeReference.subReference(1, ((aChangeReference.size() - mMaterializedReference.size()) + 1));
  }
  
  public boolean fitsReference(PropertyReference.I aConsiderRef)
  {
    // This is the same tail test the two lookups apply before walking.
    return aConsiderRef.endsWith(mMaterializedReference, false);
  }
  
  /**
   * Follows the same walk as getAllApplicableRules. Each applicable rule becomes a
   * ChainingRuleDesignation tied to the context class, and a constraint rule yields one
   * designation per entry. The null cases match those of getAllApplicableRules.
   */
  public List produceChainingRuleDesignations(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    if(aTopLevelPage == null)
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("No top-level page available to perform reference walk with: " + aChangeReference);
      }
      
      return null;
    }
    
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Validating \"" + aChangeReference + "\" against Decision Rule reference, \"" + mMaterializedReference + "\", from rule: " + mRule.getHandle());
    }
    
    if(!aChangeReference.endsWith(mMaterializedReference, false))
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Rejecting reference; ends don't match");
      }
      return null;
    }
    
    String sEvalContextClass = null;
    PropertyReference.I prEvalContext = null;
    
    if(aChangeReference.size() == mMaterializedReference.size())   // Sizes are equal, only possibility is that they are equal as well.
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("References equal in size; will use class of top-level page");
      }
      
      prEvalContext = PropertyReferencePool.get(aTopLevelPage.getReference());
      sEvalContextClass = aTopLevelPage.getClassName();
    }
    else  // By this point, size of change reference has to be larger
    {
      prEvalContext = aChangeReference.subReference(1, (aChangeReference.size() - mMaterializedReference.size()) + 1);
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Detected subset of reference, using the following for eval page: " + prEvalContext);
      }
      
      sEvalContextClass = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prEvalContext, true);
    }
    
    if(oLog.isDebugEnabled()) oLog.debug("Eval Context Page Class: " + sEvalContextClass);
    RuntimeDeclarativeClass rdcCheck = mManager.getRuntimeClass(aThread, sEvalContextClass);
    if(rdcCheck == null) 
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("This class is not visible to this session: " + sEvalContextClass);
      }
      return null;
    }
    
    List lstRulesThatRequire = rdcCheck.getRulesThatRequire(aThread, mRule.getObjClass(), mRule.getPurpose());
    if(lstRulesThatRequire == null)
    {
      if(oLog.isDebugEnabled()) oLog.debug("No requiring rules found in this context, returning no results");
      return null;
    }
    
    boolean listIsFromCache = true;
    ArrayList alResults = null;
    // This walk avoids duplicates by refusing to append an entry already in the queue rather than
    // by keeping a set of processed entries. That also ends the walk when decision rules require
    // each other.
    for(int i = 0; i < lstRulesThatRequire.size(); i++)
    {
      // Check this rule entry
      RequiredRuleReference rrrEntry = (RequiredRuleReference)lstRulesThatRequire.get(i);
      String sSourceInsKey = rrrEntry.getSourceRuleInsKey();
      
      BaseRuleImpl brRef = rdcCheck.getRule(aThread, mManager, sSourceInsKey);
      if(brRef == null) throw new IllegalStateException("Runtime Class caches are unware of the rule " + sSourceInsKey);
      
      if(brRef instanceof DecisionRuleImpl)
      {
        List lstRulesRequiringDecision = rdcCheck.getRulesThatRequire(aThread, brRef.getObjClass(), ((DecisionRule)brRef).getPurpose());
        
        if(lstRulesRequiringDecision != null)
        {
          for(int j = 0; j < lstRulesRequiringDecision.size(); j++)
          {
            RequiredRuleReference rrrWatchingDecision = (RequiredRuleReference)lstRulesRequiringDecision.get(j);
            
            // contains scans the whole queue, so each candidate costs time in proportion to the
            // queue length.
            if(lstRulesThatRequire.contains(rrrWatchingDecision)) continue;
            
            if(listIsFromCache)   // This is a cache-read; lets make our own list that we can freely edit
            {
              lstRulesThatRequire = new ArrayList(lstRulesThatRequire);
              listIsFromCache = false;
            }
            
            lstRulesThatRequire.add(rrrWatchingDecision);
            if(oLog.isDebugEnabled()) oLog.debug("Adding the following to search path: " + rrrWatchingDecision);
          }
        }
        else if(oLog.isDebugEnabled())
        {
          oLog.debug("Found no rules which require: " + brRef.getHandle());
        }
      }
      else if(brRef instanceof DeclarativeRuleInternal)
      {
        DeclarativeRuleImpl drRef = (DeclarativeRuleImpl)brRef;
        
        if(drRef.isApplicableInThisContext(aThread, aTopLevelPage, prEvalContext))
        {
          if(alResults == null) alResults = new ArrayList();
          if(oLog.isDebugEnabled()) oLog.debug("Considering as match: " + drRef.getHandle());
          
          boolean bLoadContextAvailable = false;
          
          // Bound expressions and all other rule types get null, as does any change whose
          // reference is no longer than the designated path.
          if(drRef instanceof ExpressionRule && !((ExpressionRule)drRef).getContextBehavior().equals("Bound") && aChangeReference.size() > mMaterializedReference.size())
          {
            // Unbound expressions get the eval context when the change lies below the top-level page
            bLoadContextAvailable = true;
          }
          
          ChainingRuleDesignation crdMatch = new ChainingRuleDesignation(aThread, 
                                                                         drRef, 
                                                                         bLoadContextAvailable ? prEvalContext : null,
                                                                         rdcCheck.getClassName(),
                                                                         mManager);
          alResults.add(crdMatch);
          
          if(drRef instanceof ConstraintRule)
          {
            ConstraintRuleImpl crSource = (ConstraintRuleImpl)drRef;
            // The designation built above covers the rule, and the loop adds one more for each
            // entry index from 1. A constraint with 3 entries therefore yields 3 designations in a
            // row.
            for(int j = 1; j < crSource.getEntryCount(); j++)
            {
              alResults.add(new ChainingRuleDesignation(crdMatch, j, mManager));
            }
          }
        }
        else if(oLog.isDebugEnabled())
          oLog.debug("Rule is not applicable in this context: " + drRef.getHandle());
      }
      else
      {
        // Internal Error!
        throw new Error("Implementation Error: Unhandled Rule Type");
      }
    }
    
    return alResults;
  }
  
  public int estimateSize()
  {
    int size = 0;
    // Counts nine field slots, then adds the estimated size of each string field and of the pooled
    // reference.
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 9;
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeProperty, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFullDesignatedPath, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mReference, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringRep, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mTopLevelClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mUnmodifiedPath, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimatePropertyReference(mMaterializedReference);
    return size;
  }

  @Override
  public PropertyReference.I getMaterializedReference() {
    // Returns the pooled instance as held, not a fresh one.
    return mMaterializedReference;
  }
  
  
}
