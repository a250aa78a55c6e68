package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassMap;
import com.lanritec.belvarex.engine.database.DeclareChangesHelper;
import com.lanritec.belvarex.engine.infengine.ChainingEngine;
import com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.INetworkContext;
import com.lanritec.belvarex.engine.infengine.IVariableDesignation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A network encompassing the {@link ChainingRuleDesignation} and {@link SyncVariableDesignationImpl} objects
 * derived from a set of legacy declarative rules run against a given top-level {@link ClipboardPage}.  
 **/

public class LegacyNetwork implements INetworkContext
{
  static final public String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: LegacyNetwork.java,v 1.5.2.1 2007/05/21 23:09:20 devuser Exp $");
  static final private LogHelper oLog = new LogHelper(LegacyNetwork.class);
  
  final private PRThreadImpl mThread;
  final private int mFlavor;
  final private ClipboardPage mTopLevelPage;
  /**
   * Filtered variable key to its designation. A null designation is also stored, but get() cannot
   * tell it from a miss, so that key is recomputed on the next request.
   */
  private HashMap mVarDesigCache = new HashMap ();
  /**
   * Source rule to its designations, so repeated requests for one rule share the same designation
   * objects.
   */
  private HashMap mRuleCache = new HashMap ();
  /**
   * Stack of filtered variable keys currently being resolved. Each push is matched by a pop of the
   * same key, last in, first out.
   */
  private List mEvaluationList = new ArrayList ();
  
  protected LegacyNetwork(PRThreadImpl aThread, int aFlavor, ClipboardPage aTopLevelPage)
  {
    mThread = aThread;
    mFlavor = aFlavor;
    mTopLevelPage = aTopLevelPage;
  }
  
  
  public PRThreadImpl getThread()
  {
    return(mThread);
  }
  
  public ClipboardPage getSourceTopLevelPage()
  {
    return(mTopLevelPage);
  }
  
  /**
   * With aFailOnContainedNote set, a note that is already on the stack means the same key is being
   * resolved inside itself, so the call throws instead of recursing forever. The note is pushed
   * only when no exception is thrown.
   */
  public void addEvaluationNote(String aNote, boolean aFailOnContainedNote)
  {
    if ( aFailOnContainedNote && mEvaluationList.contains(aNote) )
    {
      throw (new DeclarativeInfinineLoopException("Detected infinte loop: " +
                                                  mEvaluationList + " -> " +
                                                  aNote));
    }
    mEvaluationList.add(aNote);
  }
  
  /**
   * Pops the newest note and requires it to equal aNote. Notes must be removed in reverse order of
   * addition. Calling this on an empty stack throws IndexOutOfBoundsException.
   */
  public void removeEvaluationNote(String aNote)
  {
    String sValue = (String)mEvaluationList.remove(mEvaluationList.size()-1);
    if ( ! sValue.equals(aNote) )
    {
      throw (new IllegalStateException("push/pop mismatch; found \"" + sValue + "\", expected \"" + aNote + "\""));
    }
  }
  
  /**
   * Throws unless the calling thread's PRThread is the one this network was built for. The caches
   * and note stack are unsynchronized.
   */
  private void validateUse()
  {
    PRThreadImpl prtiCurrent = (PRThreadImpl)ThreadContainer.get();
    if ( prtiCurrent != mThread )
    {
      throw (new java.lang.IllegalStateException());
    }
  }

  /**
   * Builds, or returns from the cache, the designation listing the rules that compute and the
   * rules that use the variable aVarKey. It returns null when no class, change reference or
   * applicable rule applies.
   */
  public IVariableDesignation getVariableDesignation(String aVarKey)
  {
     validateUse();
     // Cache and loop keys use the filtered key, so references that filterSubscripts maps to the
     // same string share one designation.
     String sFilteredKey = ChainingEngine.filterSubscripts(aVarKey);
     SyncVariableDesignationImpl svdResult = null;
     
     // Special Case: If we already have a variable designation for this reference, then simply return it.
     svdResult = (SyncVariableDesignationImpl)mVarDesigCache.get(sFilteredKey);
     if ( svdResult != null )
     {
       return(svdResult);
     }
     
     // Core Algorithm (prepare for the string!):
     //
     //   1) Attempt to generate an abstract (pre-processed) reference from the user-supplied input
     //   2) Figure out the designated class and property of the last element in the abstract reference
     //   3) Grab the list of rule objects (via the reference to change) that should fire when 
     //      that designated property changes
     //   4) Iterate through that list of rule objects, and for each one that ran, pull out the
     //      link designations and updated variable designations
     //   5) Consolidate the these designations and variable designations into a single 
     //      SyncVariableDesignationImpl
     //   6) Return that object, or if nothing was built, then return null.
     
     // Guard against endless recursion; the note is removed again when this method exits
     addEvaluationNote(sFilteredKey, true);
     try
     {
     // Step 1: Attempt to generate an abstract (pre-processed) reference from the user-supplied input
     ReferenceEmitter reCollector = null;
     try
     {
       reCollector = new ReferenceEmitter(null, mTopLevelPage.getClassName(), "", mTopLevelPage.getClassName(), aVarKey, null);
     }
     catch ( DatabaseException dbEx)
     {
       oLog.error("Unable to parse reference",dbEx);
       // Returning here still runs the finally block, so the evaluation note is popped on every
       // exit path.
       return(null);
     }
     PropertyReference prVarKey = PropertyReferencePool.get(aVarKey, true);

     List lstRefParts = reCollector.getReferenceParts();
     
     // Step 2; Figure out the designated class and property of the last element in the abstract reference
    ReferencePart rpLeaf = (ReferencePart)lstRefParts.get(lstRefParts.size()-1);
    String sLeafClass = ReferenceEmitter.getClassByWalking(mThread, mTopLevelPage, prVarKey, false);
    RuntimeDeclarativeClass rdcRequested = DeclarativeCacheManager.getRuntimeClass(mThread, sLeafClass);
    if ( rdcRequested == null )
    {
      return(null);
    }
    String sNormalizedPropName = DeclarativeCommon.normalizeChangeProperty(rpLeaf.getLeafProperty());
    List lstChangeRefs = rdcRequested.getChangeRefsForProperty(mThread, sNormalizedPropName);
    if ( lstChangeRefs == null )
    {
      return(null);
    }
    
    // Step 2.1: Pre-process the list of change references and see if there are any expression-rules that target
    //          the variable in question.  Select the "best" expression match and throw all other expressions out.
    ExpressionRule erBestMatch = null;
    int nBestMatchIndex = -1;
    // Every removal at index i, or at the earlier best-match index, is followed by --i so that the
    // next iteration reaches the element that shifted into place. nBestMatchIndex becomes i-1
    // because removing the earlier best match moves the candidate down by one.
    for (int i = 0 ; i < lstChangeRefs.size() ; i++ )
    {
      AtomicChangeReference acrEntry = (AtomicChangeReference)lstChangeRefs.get(i);
      if ( ! (acrEntry.getRule() instanceof ExpressionRule) )
      {
        continue;
      }
      List lstResults = acrEntry.getAllApplicableRules(mThread, mTopLevelPage, prVarKey);
      if ( lstResults == null || lstResults.size() == 0 )
      {
        continue;
      }
      if ( lstResults.size() != 1 )
      {
        // An expression change reference is expected to resolve to exactly one rule.
        throw (new IllegalStateException("Implementation error: There should be only one ExpressionRule match"));
      }
      ExpressionRule erRef = (ExpressionRule)acrEntry.getRule();
      ITrackableReference itrTarget = erRef.getTargetReference(acrEntry);
      if ( itrTarget == null )
      {
        continue;
      }
      
      // Does the target reference specifically match the variable we're looking for?
      // In the case of inherited Bound Expressions, it is possible that we may see the target reference of
      // an expression as something much more abstract that our variable of interest.  We should not
      // include those references in our analysis here.
      
      if ( itrTarget instanceof BoundReference )
      {
        // Inherited bound expressions can target a broader reference than this variable.
        // Non-matching entries are dropped from the list entirely, so Step 3 also skips them.
        if (  ! ((BoundReference)itrTarget).isTargetMatch(mThread, mTopLevelPage, prVarKey) )
        {
          lstChangeRefs.remove(i);
          --i;
          continue;
        }
      }
      else if ( itrTarget instanceof FlexibleReference )
      {
        if (  ! ((FlexibleReference)itrTarget).isTargetMatch(mThread, mTopLevelPage, prVarKey) )
        {
          lstChangeRefs.remove(i);
          --i;
          continue;
        }
      }
      else
      {
        oLog.error("Implementation error: attempted to use non-bound/flex reference as target");
        continue;
      }
      
      if ( erBestMatch == null )
      {
        erBestMatch = erRef;
        nBestMatchIndex = i;
        continue;
      }
      // Tie-break order: bound beats non-bound. Between two bound rules, the rule on the page's
      // own class wins, otherwise the nearer ancestor. Between two rules of the same kind, the
      // longer target property wins.
      boolean bBestMatchIsBound = (erBestMatch.getContextBehavior().equals("Bound"));
      boolean bCandidateIsBound = (erRef.getContextBehavior().equals("Bound"));
      if ( bBestMatchIsBound && bCandidateIsBound )
      {
         
        String sPageClass = mTopLevelPage.getClassName();
        boolean bBestMatchWins = erBestMatch.getAppliesTo().equals(sPageClass);
        boolean bCandidateWins = erRef.getAppliesTo().equals(sPageClass);
        if ( !bBestMatchWins && !bCandidateWins )
        {
          // The is the scenario where two bound expressions are inherited.  We prefer the expression that is on the closer-ancestor
          int nBestMatchDist = ClassMap.getClassMap().getRelationshipDistance(erBestMatch.getAppliesTo(), sPageClass);
          int nCandidateDist = ClassMap.getClassMap().getRelationshipDistance(erRef.getAppliesTo(), sPageClass);
          // A distance of -1 or equal distances leaves no single winner, so this is treated as an
          // error rather than an arbitrary choice.
          if ( nBestMatchDist == -1 || nCandidateDist == -1 || nBestMatchDist == nCandidateDist )
          {
            // This would be weird
            throw (new IllegalStateException("Implementation error: Encountered unexpected class relationship scenario. Top-Level Class = " + sPageClass + ", BM Class = " + erBestMatch.getAppliesTo() + ", CN Class = " + erRef.getAppliesTo() + " BM Dist = " + nBestMatchDist + ", CN Dist = " + nCandidateDist));
          }
          // Reached when neither rule is on the page class. Smaller distance means nearer
          // ancestor; for example, 1 against 2 keeps the best match.
          bBestMatchWins = (nBestMatchDist < nCandidateDist);
        }

        // If both rules apply to the page class itself, bBestMatchWins is true and the earlier
        // best match is kept.
        if ( bBestMatchWins )
        {
          // Delete the candidate reference and continue processing on what is still the bestmatch
          lstChangeRefs.remove(i);
        }
        else
        {
          // Discard the best-match candidate, then shuffle the candidiate down into the best-match position
          lstChangeRefs.remove(nBestMatchIndex);
          erBestMatch = erRef;
          nBestMatchIndex = i-1; // That's this candidate's future position
        }
        --i;
        continue;
      }
      if ( bBestMatchIsBound == bCandidateIsBound )
      {
        int nBestMatchTargetSize = erBestMatch.getTargetProperty().length();
        int nCandidateTargetSize = erRef.getTargetProperty().length();
        // Equal target lengths give no ordering, so this is rejected.
        if ( nBestMatchTargetSize == nCandidateTargetSize )
        {
          throw (new IllegalStateException("Implementation error: encountered two expressions with the same target property size"));
        }
        if ( nBestMatchTargetSize > nCandidateTargetSize )
        {
          // Kill the candidate
          lstChangeRefs.remove(i);
        }
        else
        {
          // We have a new best munched reference.  Kill the old one and retain the new (which has already shuffled down into it's new position)
          lstChangeRefs.remove(nBestMatchIndex);
          erBestMatch = erRef;
          nBestMatchIndex = i-1;
        }
        --i;
        continue;
      }
      // Otherwise, exactly one of the two is bound; the bound expression wins
      if ( bBestMatchIsBound )
      {
        lstChangeRefs.remove(i);
      }
      else
      {
        lstChangeRefs.remove(nBestMatchIndex);
        erBestMatch = erRef;
        nBestMatchIndex = i-1;
      }
      --i;
    }   // for
    
    
    // Step 3: Grab the list of rule objects (via the reference to change) that should fire when 
    //         that designated property changes
    for ( int i = 0 ; i < lstChangeRefs.size() ; i++ )
    {
      AtomicChangeReference acrEntry = (AtomicChangeReference)lstChangeRefs.get(i);
      List lstResults = acrEntry.getAllApplicableRules(mThread, mTopLevelPage, prVarKey);
      if ( lstResults == null )
      {
        continue;  // move along .. nothing to see here
      }
      for ( int j = 0 ; j < lstResults.size() ; j++ )
      {
        DeclarativeRule drMatch = (DeclarativeRule)lstResults.get(j);
        PropertyReference prLoadContext = null;
        // Only rules of this network's legacy flavor contribute.
        if ( drMatch.getLegacyFlavorConst() != mFlavor )
        {
          continue;
        }
        // Short-circuit out when the rule is marked for deletion
        if ( DeclareChangesHelper.isMarkedForDeletion(mThread, drMatch.getInsKey()) )
        {
          continue;
        }
        if ( drMatch instanceof ExpressionRule )
        {
          // Grab the load context
          prLoadContext = ((ExpressionRule)drMatch).extractLoadContext(prVarKey, acrEntry);
        }
        
        // Short-circuit out when there is a context sensitive rule and the load-context does not
        // match it's target reference.
        
        ChainingRuleDesignation[] crdRules = getRuleDesignations(drMatch, prLoadContext);
        // When an expression has no target reference here, its single output variable must already
        // list this rule among its computing rules; otherwise the rule is skipped.
        if ( prLoadContext != null )
        {
          ITrackableReference itrTarget = ((ExpressionRule)drMatch).getTargetReference(acrEntry);
          if ( itrTarget == null )
          {
            if ( crdRules.length != 1 )
            {
              throw (new IllegalStateException("Implementation Error: An ExpressionRule has one and only one ChainingRuleDesignation"));
            }
            ListOfObject looTarget = crdRules[0].getOutputVariables();
            if ( looTarget.size() != 1 )
            {
              throw (new IllegalStateException("An expression can only have at most one target"));
            }
            SyncVariableDesignationImpl svdiTarget = (SyncVariableDesignationImpl)looTarget.get(0);
            ListOfObject looComputeRules = svdiTarget.getRulesThatCompute();
            boolean bFoundMatch = false;
            for ( int k = 0 ; k < looComputeRules.size() && !bFoundMatch ; k++ )
            {
              ChainingRuleDesignation crdEntry = (ChainingRuleDesignation)looComputeRules.get(k);
              if ( crdEntry.getSourceRule().getInsKey().equals(drMatch.getInsKey()) )
              {
                bFoundMatch = true;
              }
            }
            if ( ! bFoundMatch )
            {
              continue;  // Nothing to do with this rule
            }
          }     
        }     // ( prLoadContext != null )
        
        // The designation is created only once some rule qualifies, so a variable with no
        // qualifying rules yields null.
        if ( svdResult == null )
        {
          // Lazy initialization
          svdResult = new SyncVariableDesignationImpl(this, mThread, sFilteredKey, sLeafClass, rpLeaf.getLeafProperty(), mFlavor);
        }
        // A "Will" change marks rules that compute the variable. Every other change type marks
        // rules that use it.
        if ( acrEntry.getChangeType().equals("Will") )
        {
          for ( int k = 0 ; k < crdRules.length ; k++ )
          {
            svdResult.addRuleThatComputes(crdRules[k]);
          }
        }
        else
        {
          for ( int k = 0 ; k < crdRules.length ; k++ )
          {
            svdResult.addRuleThatUses(crdRules[k]);
          }
        }
      }   // for (j)
    }   // for (i)
    mVarDesigCache.put(sFilteredKey, svdResult);
    return(svdResult);
     }
     finally
     {
       removeEvaluationNote(sFilteredKey);
     }
  }
  
  private final ChainingRuleDesignation[] getRuleDesignations(DeclarativeRule aSourceRule, PropertyReference aLoadContext)
  {
    ChainingRuleDesignation[] crdResults = null;
    
    // Check the cache for the previously constructed set of Chaining Rule Designations.  For non-constraint rules,
    // only a single entry is constructed, but for constraint rules there is one rule designation per entry
    crdResults = (ChainingRuleDesignation[])mRuleCache.get(aSourceRule);
    if (crdResults != null)
    {
      return(crdResults);
    }
    
    // A constraint rule gets one designation per entry. Entries 1..n-1 are derived from entry 0.
    // An entry count of 0 makes the assignment to index 0 throw.
    if ( aSourceRule instanceof ConstraintRule )
    {
      ConstraintRule crSource = (ConstraintRule)aSourceRule;
      crdResults = new ChainingRuleDesignation[crSource.getEntryCount()];
      crdResults[0] = new ChainingRuleDesignation(this, aSourceRule, aLoadContext);
      for ( int i = 1 ; i < crdResults.length ; i++ )
      {
        crdResults[i] = new ChainingRuleDesignation(crdResults[0], i);
      }
    }
    else
    {
      crdResults = new ChainingRuleDesignation[1];
      crdResults[0] = new ChainingRuleDesignation(this, aSourceRule, aLoadContext);
    }
    mRuleCache.put(aSourceRule, crdResults);
    return(crdResults);
  }
  
  /**
   * Breadth-first walk from the top-level page class over watched properties. It builds abstract
   * references such as ".A", ".L()" and ".L().B", and returns a map from each reference to its
   * designation, or null when none exist.
   */
  public Map getVariableDesignations()
  {
    // Only flavor 1 is supported.
    if ( mFlavor != 1 )
    {
      throw (new IllegalStateException("Unimplemented for flavors other than expressions"));
    }
    PRThreadImpl prtiCurrent = (PRThreadImpl)ThreadContainer.get();
    if ( prtiCurrent == null )
    {
      throw (new IllegalStateException("Not running in the context of a runtime PRThread"));
    }
    Map mapResults = null;
    ArrayList alAbstractStack = new ArrayList();
    // The two lists act as parallel queues and are always added to and removed from together. The
    // root context "" pairs with the top-level class.
    alAbstractStack.add("");  // Entries are taken from the front of the list
    ArrayList alClassStack = new ArrayList();
    RuntimeDeclarativeClass rdcStartingPoint = DeclarativeCacheManager.getRuntimeClass(prtiCurrent, mTopLevelPage.getClassName());
    if ( rdcStartingPoint == null )
    {
      return(null);
    }
    alClassStack.add(rdcStartingPoint);
    while ( alAbstractStack.size() != 0 )
    {
      String sAbstractContext = (String)alAbstractStack.remove(0);
      RuntimeDeclarativeClass rdcEntry = (RuntimeDeclarativeClass)alClassStack.remove(0);
      List lstWatchProps = rdcEntry.getWatchedPropertiesForClass(prtiCurrent);
      ClassInfo ciLookup = prtiCurrent.getDictionary().getClassInfo(rdcEntry.getClassName());
      for ( int i = 0 ; i < lstWatchProps.size() ; i++ )
      {
        String sWatchedProp = (String)lstWatchProps.get(i);
        ImmutablePropertyInfo ipiMeta = ciLookup.getImmutablePropertyInfo(sWatchedProp);
        boolean bContainsChildren = false; // Child pages and page lists have watched children.  Other properties do not
        if ( ipiMeta == null )
        {
          oLog.warn("Unable to locate class information for " + ciLookup.getClassName() + "." + sWatchedProp);
          continue;
        }
        // Example: context ".Order" with property "Items" gives ".Order.Items". A page list or
        // page group adds "()" to give ".Order.Items()".
        String sAbstractRef = sAbstractContext + "." + sWatchedProp;
        if ( ipiMeta.isModePageList() || ipiMeta.isModePageGroup() )
        {
          sAbstractRef = sAbstractRef + "()";
          bContainsChildren = true;
        }
        else if ( ipiMeta.isModePage() )
        {
          bContainsChildren = true;
        }
        IVariableDesignation ivdEntry = getVariableDesignation(sAbstractRef);
        if ( ivdEntry != null )
        {
          if ( mapResults == null )
          {
            mapResults = new HashMap();
          }
          mapResults.put(sAbstractRef, ivdEntry);
          // Embedded pages are queued only when the property itself has a designation and its
          // class has a runtime declarative class.
          if ( bContainsChildren )
          {
            RuntimeDeclarativeClass rdcChild = DeclarativeCacheManager.getRuntimeClass(prtiCurrent, ipiMeta.getEmbeddedPageClass());
            if ( rdcChild != null )
            {
              alAbstractStack.add(sAbstractRef);
              alClassStack.add(rdcChild);
            }
          }
        }
      }
    }
    return(mapResults);
  }

}
