package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeCommon;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingEngine;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingEngineFactory;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingEngineUtilImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.NetworkNode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LegacyNetwork extends EagerDeclarativeCacheManagerMember
{
  private static final String VERSION = ModuleVersion.register("$Id: LegacyNetwork.java 114160 2014-11-25 06:49:06Z jdoe $");
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(LegacyNetwork.class);
  
  private final IPRThread mThread;
  private final int mFlavor;
  private final ClipboardPage mTopLevelPage;
  
  private HashMap mVarDesigCache = new HashMap();   // Dictionary<String[filtered key], IVariableDesignation>
  private HashMap mRuleCache = new HashMap();       // Dictionary<DeclarativeRuleImpl, ChainingRuleDesignation[]>
  
  // verify we don't end up in an infinite loop as part of our recursive analysis
  private List mEvaluationList = new ArrayList();
  
  protected LegacyNetwork(IPRThread aThread, int aFlavor, ClipboardPage aTopLevelPage, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);
    mThread = aThread;                        // data was derived from this thread
    mFlavor = aFlavor;                        // for only this flavor
    mTopLevelPage = aTopLevelPage;            // from this initial page
  }
  
  public IPRThread getThread()
  {
    return mThread;
  }
  
  public ClipboardPage getSourceTopLevelPage()
  {
    return mTopLevelPage;
  }
  
  public void addEvaluationNote(String aNote, boolean aFailOnContainedNote)
  {
    // A note that is already on the stack means the same key is being evaluated again inside its
    // own evaluation, so the recursion would never end. Callers that pass false may push
    // duplicates on purpose.
    if (aFailOnContainedNote && mEvaluationList.contains(aNote)) {
        throw new DeclarativeInfinineLoopException("Detected infinte loop: "+mEvaluationList+" -> "+aNote);
    }
    mEvaluationList.add(aNote);
  }
  
  
  public void removeEvaluationNote(String aNote)
  {
    // Notes are popped strictly last-in first-out. Every add must be matched by a remove of the
    // same note in reverse order, or this throws. Calling it on an empty stack fails at the index
    // lookup.
    String sValue = (String) mEvaluationList.remove(mEvaluationList.size() - 1);
    if (!sValue.equals(aNote)) {
        throw new IllegalStateException("push/pop mismatch; found \""+sValue+"\", expected \""+aNote+"\"");
    }
  }
  
  // confirms the prti of the requestor is the thread that initiated the original processing (its the correct data)
  private void validateUse()
  {
    // Identity comparison: the cached designations were derived on mThread's clipboard, so any
    // other thread, or none, is rejected.
    IPRThread prtiCurrent = (IPRThread) ThreadContainer.get();
    if (prtiCurrent != mThread) {
      throw new IllegalStateException();
    }
  }

  public IVariableDesignation getVariableDesignation(String aVarKey)
  {
    return getVariableDesignation(aVarKey, null);
  }

  public IVariableDesignation getVariableDesignation(String aVarKey, RulesetContext aContext)
  {
    PropertyReference.I prVarKey;
    String sFilteredKey;
    List lstRefParts;
    String sLeafClass;
    ReferenceEmitter reCollector;
    SyncVariableDesignationImpl svdResult;
    RuntimeDeclarativeClass rdcRequested;
    String sNormalizedPropName;
    List lstChangeRefs;
    List lstResults;
    ExpressionRuleImpl erRef;
    ExpressionRuleImpl erBestMatch;
    int nBestMatchIndex;
    boolean bBestMatchIsBound;
    boolean bCandidateIsBound;
    boolean bBestMatchWins;
    boolean bCandidateWins;
    int nBestMatchDist;
    int nCandidateDist;
    int nBestMatchTargetSize;
    int nCandidateTargetSize;
    ChainingRuleDesignation[] crdRules;
    ListOfObject looTarget;
    ListOfObject looComputeRules;
    
    
    // Only the owning thread may read the caches, which are plain HashMaps.
    validateUse();
    
    svdResult = null;
    // filter out the instance subscripts
    sFilteredKey = ChainingEngineUtilImpl.getInstance().filterSubscripts(aVarKey);  
    svdResult = (SyncVariableDesignationImpl)mVarDesigCache.get(sFilteredKey);
    if (svdResult != null) {
      return svdResult;
    }
    
    // add the reference we are evaluating; seeing it again means a cycle
    addEvaluationNote(sFilteredKey, true);
    try {
      try {
        reCollector = new ReferenceEmitter(aContext, mTopLevelPage.getClassName(), "", mTopLevelPage.getClassName(), aVarKey, null, false);
      }
      catch (DatabaseException dbEx) {
        oLog.error("Unable to parse reference", dbEx);
        return null;
      }
      prVarKey = PropertyReferencePool.get(aVarKey, true);
      lstRefParts = reCollector.getReferenceParts();
      
      // The last reference part is the leaf property being asked for. A reference with no parts
      // would fail here.
      ReferencePart rpLeaf = (ReferencePart)lstRefParts.get(lstRefParts.size()-1);       // target leaf of reference
      
      // if the leaf class has no runtime declarative class, return null
      sLeafClass = ReferenceEmitter.getClassByWalking(mThread, mTopLevelPage, prVarKey, false);
     
      rdcRequested = mManager.getRuntimeClass(mThread, sLeafClass);
      if (rdcRequested == null) {
        return null;
      }
      
      // normalize the requested property to match all incoming changes
      sNormalizedPropName = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(rpLeaf.getLeafProperty());
      lstChangeRefs = rdcRequested.getChangeRefsForProperty(mThread, sNormalizedPropName);

      if (lstChangeRefs == null) {
        return null;
      }
      
      erRef = null;         // candidate expression rule
      erBestMatch = null;   // best-match expression rule
      nBestMatchIndex = -1; // property index of the best match rule
      
      // first we process all expressions, keeping only the best-matching one in the list
      for (int i = 0; i < lstChangeRefs.size(); i++) {
          AtomicChangeReferenceImpl acrEntry = (AtomicChangeReferenceImpl) lstChangeRefs.get(i);
          
          if (!(acrEntry.getRule() instanceof ExpressionRule)) {
            continue;
          }
          
          lstResults = acrEntry.getAllApplicableRules(mThread, mTopLevelPage, prVarKey);
          if (lstResults == null || lstResults.size() == 0) {
            continue;
          }
          
          // only one rule per atomic change is expected
          if (lstResults.size() != 1) {
            throw new IllegalStateException("Implementation error: There should be only one ExpressionRule match");
          }
          
          erRef = (ExpressionRuleImpl)acrEntry.getRule();
          
          ITrackableReference itrTarget = erRef.getTargetReference(acrEntry);
          if (itrTarget == null) {
            continue;
          }
          
          if (itrTarget instanceof BoundReference) {
            if (!((BoundReference)itrTarget).isTargetMatch(mThread, mTopLevelPage, prVarKey)) {
              // The entry is dropped from the shared list and i is stepped back, so the element
              // that shifts into slot i is not skipped. The second pass then sees only the entries
              // that survive.
              lstChangeRefs.remove(i);
              i--;
              continue;
            }
          }
          else if (itrTarget instanceof FlexibleReference) {
            if (!((FlexibleReference)itrTarget).isTargetMatch(mThread, mTopLevelPage, prVarKey)) {
              lstChangeRefs.remove(i);
              i--;
              continue;
            }
          }
          else {
            // not for us
            oLog.error("Implementation error: attempted to use non-bound/flex reference as target");
            continue;
          }

          // From here on, exactly one surviving ExpressionRule entry is kept. Every losing entry
          // is removed from lstChangeRefs.
          if (erBestMatch == null) {
            // first matching expression becomes the best match
            erBestMatch = erRef;
            nBestMatchIndex = i;
            continue;
          }
          
          // the same rule may be seen again; nothing to compare
          if (erBestMatch == erRef) {
            continue;
          }
         
          // A rule counts as bound only when its context behavior is exactly "Bound".
          bBestMatchIsBound = erBestMatch.getContextBehavior().equals("Bound");
          bCandidateIsBound = erRef.getContextBehavior().equals("Bound");
          // both expression rules are bound: prefer the exact class, then the nearer class, then by circumstance
          if (bBestMatchIsBound && bCandidateIsBound) {
            // first just see if one is exact class
            String sPageClass = mTopLevelPage.getClassName();
            // An appliesTo class equal to the top-level page class wins outright. If both match,
            // the best match keeps its place.
            bBestMatchWins = erBestMatch.getAppliesTo().equals(sPageClass);
            bCandidateWins = erRef.getAppliesTo().equals(sPageClass);
            if (!bBestMatchWins && !bCandidateWins) {
              // neither is exact, so find distance of each
              nBestMatchDist = PREngineProvider.getData().getClassMap().getRelationshipDistance(erBestMatch.getAppliesTo(), sPageClass);
              nCandidateDist = PREngineProvider.getData().getClassMap().getRelationshipDistance(erRef.getAppliesTo(), sPageClass);
              // A distance of -1 means no relationship is known. Equal distances cannot decide
              // either, so both cases fall through to the circumstance check.
              if (nBestMatchDist != -1 && nCandidateDist != -1 && nBestMatchDist != nCandidateDist) {
                bBestMatchWins = (nBestMatchDist < nCandidateDist);
              }
              else {
                // no distance metric; only circumstances can still make the difference
                if (!haveSameKeys(erBestMatch.getActivityKeys(0), erRef.getActivityKeys(0))
                    || (!erBestMatch.hasCircumstance() && !erRef.hasCircumstance())) {
                  throw new IllegalStateException("Implementation error: Encountered unexpected class relationship scenario. Top-Level Class = "+sPageClass+", BM keys = "+erBestMatch.getActivityKeys(0)+", BM Class = "+erBestMatch.getAppliesTo()+", CN keys = "+erRef.getActivityKeys(0)+", CN Class = "+erRef.getAppliesTo()+" BM Dist = "+nBestMatchDist+", CN Dist = "+nCandidateDist);
                }
                // At this point the candidate wins only when it has no circumstance.
                bBestMatchWins = true;
                if (!erRef.hasCircumstance()) {
                  bBestMatchWins = false;
                }
              }
            }
            if (bBestMatchWins) {
              lstChangeRefs.remove(i);
            }
            else {
              // remove erBestMatch
              // start over -- and eventually erBestMatch just won't be in the list
              lstChangeRefs.remove(nBestMatchIndex);
              erBestMatch = erRef;          // our new best match expression
              // Removing the earlier best-match entry shifts the candidate down one slot, so its
              // new index is i-1. For example, best match at 2 and candidate at 5: after the
              // removal the candidate sits at 4.
              nBestMatchIndex = i-1;
            }
            // Either branch removed one entry at or before i, so i is stepped back to avoid
            // skipping the next entry.
            i--;
          } // both bound
          else if (bBestMatchIsBound != bCandidateIsBound) {
            // bound rules are chosen over unbound ones as they are more specific
            if (bBestMatchIsBound) {
                // BM bound, CN unbound - choose BM
                lstChangeRefs.remove(i);
            }
            else {
                // CN bound, BM unbound - choose CN
                lstChangeRefs.remove(nBestMatchIndex);
                erBestMatch = erRef;          // our new best match expression
                nBestMatchIndex = i-1;
            }
            i--;
          }
          else {
            // both rules are unbound -- we pick the one with the longer target property
            nBestMatchTargetSize = erBestMatch.getTargetProperty().length();
            nCandidateTargetSize = erRef.getTargetProperty().length();
            // A tie in length is allowed only for same-keyed rules where at least one has a
            // circumstance. With a tie, the candidate replaces the best match.
            if (nBestMatchTargetSize == nCandidateTargetSize) {
              // equal sizes are only tolerated for same-keyed rules where a circumstance decides
              if (!(haveSameKeys(erBestMatch.getActivityKeys(0), erRef.getActivityKeys(0)) && (erBestMatch.hasCircumstance() || erRef.hasCircumstance()))) {
                throw new IllegalStateException("Implementation error: encountered two expressions with the same target property size");
              }
            }
            if (nBestMatchTargetSize > nCandidateTargetSize) {
              // best match wins
              lstChangeRefs.remove(i);
            }
            else {
              // erRef wins
              // remove erBestMatch
              // start over -- and eventually erBestMatch just won't be in the list
              lstChangeRefs.remove(nBestMatchIndex);
              erBestMatch = erRef;          // our new best match expression
              nBestMatchIndex = i-1;
            }
            i--;
          } // both unbound
      } // for each atomic change by property index
      
      // second we collect the rule designations that compute or use this property
      for (int i = 0; i < lstChangeRefs.size(); i++) {
          AtomicChangeReferenceImpl acrEntry = (AtomicChangeReferenceImpl) lstChangeRefs.get(i);
          // Second pass: every entry that survived the first pass contributes its applicable
          // rules, not only expressions.
          lstResults = acrEntry.getAllApplicableRules(mThread, mTopLevelPage, prVarKey);
          if (lstResults == null || lstResults.size() == 0) {
            continue;
          }
          
          for (int j = 0; j < lstResults.size(); j++) {
            DeclarativeRuleImpl drMatch = (DeclarativeRuleImpl)lstResults.get(j);


            PropertyReference.I prLoadContext = null;
            
            // only rules of this network's flavor
            if (drMatch.getLegacyFlavorConst() != mFlavor) {
              continue;
            }

            // rule is being deleted
            if (PREngineProvider.getExec().getDeclareChangesHelper().isMarkedForDeletion(mThread, drMatch.getHandle())) {
              continue;
            }

            if (drMatch instanceof ExpressionRule) {
                // Only expressions get a load context. For other rule types it stays null.
                prLoadContext = ((ExpressionRuleImpl)drMatch).extractLoadContext(prVarKey, acrEntry);       // context to normalize the condition - if it exists...
            }

            
            crdRules = getRuleDesignations(drMatch, prLoadContext);
            
            // If the expression has a load context but no target reference, it is kept only if its
            // single designation's single output lists this same rule, matched by handle, among
            // the rules that compute it. Otherwise the rule is skipped for this key.
            if (prLoadContext != null) {
              // without a target reference, make sure the target of this expression is computed by this rule
              ITrackableReference itrTarget = ((ExpressionRule)drMatch).getTargetReference(acrEntry);
              
              if (itrTarget == null) {
                  if (crdRules.length != 1) {
                      throw new IllegalStateException("Implementation Error: An ExpressionRule has one and only one ChainingRuleDesignation");
                  }
                  looTarget = crdRules[0].getOutputVariables();
                  if (looTarget.size() > 1) {
                      throw new IllegalStateException("An expression can only have at most one target");
                  }
                  boolean bFoundMatch = false;
                  if (looTarget.size() == 1) {
                      SyncVariableDesignationImpl svdiTarget = (SyncVariableDesignationImpl)looTarget.get(0);
                      looComputeRules = svdiTarget.getRulesThatCompute();
                      for (int k = 0; k < looComputeRules.size() && !bFoundMatch; k++) {
                          ChainingRuleDesignation crdEntry = (ChainingRuleDesignation)looComputeRules.get(k);
                          if (crdEntry.getSourceRule().getHandle().equals(drMatch.getHandle())) {
                            bFoundMatch = true;
                            break;
                          }
                      }
                  }
                  if (!bFoundMatch) {
                    continue;
                  }
              }
            }
            
            if (svdResult == null) {
              // The designation is created only once a qualifying rule is found, so a key with no
              // rules yields null.
              svdResult = new SyncVariableDesignationImpl(mThread, sFilteredKey, sLeafClass, rpLeaf.getLeafProperty(), mFlavor, mManager);
            }
            
            // A "Will" change type registers the designations as computing this property. Any
            // other change type registers them as using it.
            if (acrEntry.getChangeType().equals("Will")) {
              for (int k = 0; k < crdRules.length; k++) {
                if (drMatch instanceof ExpressionRule) {
                  // an expression only computes its own target property
                  if (crdRules[k].getTargetProperty().endsWith(rpLeaf.getLeafProperty())) {
                    svdResult.addRuleThatComputes(crdRules[k]);
                  }
                }
                else {
                  svdResult.addRuleThatComputes(crdRules[k]);
                }
              }
            }
            else {
              for (int k = 0; k < crdRules.length; k++) {
                svdResult.addRuleThatUses(crdRules[k]);
              }
            }
          } // rule designations loaded per atomic change reference
      }     // cached atomic change reference loop
      
      // A null result is stored as well. Because get returns null for it, the lookup is redone on
      // the next call.
      mVarDesigCache.put(sFilteredKey, svdResult);
      return svdResult;
    }
    finally {
      removeEvaluationNote(sFilteredKey);
    }
  }
  
  private boolean haveSameKeys(StringMap bmKeys, StringMap cnKeys)
  {
    Object objKey;
      
    // Same map instance, or both null, counts as equal.
    if (bmKeys == cnKeys) {
      return true;
    }
    
      // every key of bmKeys except pxAspect must have the same value in cnKeys
      for (Iterator iter = bmKeys.keySet().iterator(); iter.hasNext();) {
        if ((((objKey = iter.next()).equals("pxAspect")))) {
          continue;
        }
        if (bmKeys.get(objKey) == null) {
          if (cnKeys.get(objKey) != null || !cnKeys.containsKey(objKey)) {
            return false;
          }
        }
        else if (!bmKeys.get(objKey).equals(cnKeys.get(objKey))) {
          return false;
        }
      }
      
      return true;
    }
    
  private final ChainingRuleDesignation[] getRuleDesignations(DeclarativeRuleImpl aSourceRule, PropertyReference.I aLoadContext)
  {
    ChainingRuleDesignation[] crdResults;
    crdResults = null;
         
    crdResults = (ChainingRuleDesignation[])mRuleCache.get(aSourceRule);
    // A cached array is reused only when a load context is given and it equals the one cached in
    // entry 0. A null context always rebuilds the array and replaces the cache entry.
    if (crdResults != null && aLoadContext != null) {
      // verify the context is cross-matching
      PropertyReference.I loadContext = crdResults[0].getLoadContext();
      if (aLoadContext.equals(loadContext)) {
        return crdResults;
      }
    }
              
    if (aSourceRule instanceof ConstraintRule) {
        // assign an entry per constraint entry
        ConstraintRuleImpl crSource = (ConstraintRuleImpl)aSourceRule;
        // One designation per constraint entry. Entry 0 is built from the rule, and the others are
        // derived from entry 0 by index. A rule with zero entries fails at index 0.
        crdResults = new ChainingRuleDesignation[crSource.getEntryCount()];
        crdResults[0] = new ChainingRuleDesignation(this, aSourceRule, aLoadContext, mManager);
        for (int i = 1; i < crdResults.length; i++) {
            crdResults[i] = new ChainingRuleDesignation(crdResults[0], i, mManager);
        }
    }
    else {
        // assume 1 entry per rule
        crdResults = new ChainingRuleDesignation[1];
        crdResults[0] = new ChainingRuleDesignation(this, aSourceRule, aLoadContext, mManager);
    }
    mRuleCache.put(aSourceRule, crdResults);
    
    return crdResults;
  }
  
  
  
  // walks the watched properties from the top-level page class down through embedded pages
  // and collects the variable designations that have rules, keyed by abstract reference
  public Map getVariableDesignations()
  {
    ArrayList alAbstractStack;
    ArrayList alClassStack;           
    String sAbstractContext;
    RuntimeDeclarativeClass rdcEntry;
    List lstWatchProps;
    String sWatchedProp;
    boolean bContainsChildren;
    ClassInfo ciLookup;
    ImmutablePropertyInfo ipiMeta;
    IVariableReference ivdEntry;
    String sAbstractRef;
        
    Map mapResults;
    Set<RuntimeDeclarativeClass> visited = new HashSet<RuntimeDeclarativeClass>();

    // only the expression flavor (1) is supported
    if (mFlavor != 1) {
        throw new IllegalStateException("Unimplemented for flavors other than expressions");
    }
    
    IPRThread prtiCurrent = (IPRThread)ThreadContainer.get();
    if (prtiCurrent == null) {
        throw new IllegalStateException("Not running in the context of a runtime PRThread");
    }
    
    
    mapResults = null;
    
    alAbstractStack = new ArrayList();
    // The two lists are kept in step as a FIFO queue, so the walk is breadth-first. The empty
    // string is the abstract path of the top-level page itself.
    alAbstractStack.add("");
    alClassStack = new ArrayList();             // runtime class of each entry of alAbstractStack
    RuntimeDeclarativeClass rdcStartingPoint = mManager.getRuntimeClass(prtiCurrent, mTopLevelPage.getClassName());
    if (rdcStartingPoint == null) {
        return null;
    }
    
    alClassStack.add(rdcStartingPoint); 
    
    while (alAbstractStack.size() != 0) {
      sAbstractContext = (String)alAbstractStack.remove(0);
      rdcEntry = (RuntimeDeclarativeClass)alClassStack.remove(0);
      // A class is marked as visited when it is dequeued, not when it is queued, so it may be
      // queued more than once before its first visit.
      visited.add(rdcEntry);
      
      lstWatchProps = rdcEntry.getWatchedPropertiesForClass(prtiCurrent);
      
      ciLookup = prtiCurrent.getDictionary().getClassInfo(rdcEntry.getClassName());
      
      for (int i = 0; i < lstWatchProps.size(); i++) {
        sWatchedProp = (String)lstWatchProps.get(i);
        ipiMeta = ciLookup.getImmutablePropertyInfo(sWatchedProp);
        if (ipiMeta == null) {
          oLog.warn("Unable to locate class information for "+ciLookup.getClassName()+"."+sWatchedProp);
          continue;
        }
        
        bContainsChildren = false;      // assume leaf
        // For example, context ".Order" and property "Items" give ".Order.Items". A page list or
        // page group adds "()" to make ".Order.Items()".
        sAbstractRef = sAbstractContext + "." + sWatchedProp;
        if (ipiMeta.isModePageList() || ipiMeta.isModePageGroup()) {
            // Format EXAMPLE: .ItemizedExpenses()
            sAbstractRef += "()";
            bContainsChildren = true;
        }
        else if (ipiMeta.isModePage()) {
            bContainsChildren = true;
        }
        
        // This recursive lookup also fills mVarDesigCache, so later lookups of the same filtered
        // key are cache hits.
        ivdEntry = getVariableDesignation(sAbstractRef);
        if (ivdEntry != null) {
            // rule exists on this child
            if (mapResults == null) {
                mapResults = new HashMap();
            }
            mapResults.put(sAbstractRef, ivdEntry);
            
            if (bContainsChildren) {
              RuntimeDeclarativeClass rdcChild = mManager.getRuntimeClass(prtiCurrent, ipiMeta.getEmbeddedPageClass());
              
              if (rdcChild != null) {
                  // An already visited class is queued again only when some rule using this
                  // reference has no load context. Otherwise the walk does not go down this path
                  // again, which keeps recursive page structures from looping.
                  if (visited.contains(rdcChild)) {
                      // revisit a class only if a rule without load context uses this reference
                      boolean foundBoundRule = false;
                      ListOfObject crdlist = ((SyncVariableDesignationImpl)ivdEntry).getRulesThatUse();
                      if (oLog.isDebugEnabled()) {
                          oLog.debug("Evaluating visited RuntimeDeclarativeClass "+rdcChild.getClassName()+" again");
                      }
                      for (int l = 0; l < crdlist.size(); l++) {
                          ChainingRuleDesignation crd = (ChainingRuleDesignation) crdlist.get(l);
                          if (crd.getLoadContext() != null) {
                              continue;
                          }
                          foundBoundRule = true;
                          if (oLog.isDebugEnabled()) {
                              oLog.debug("Found a bound rule for RDC "+rdcChild.getClassName()+" with context " + sAbstractRef);
                          }
                          break;
                      }
                      if (!foundBoundRule) {
                          if (oLog.isDebugEnabled()) {
                              oLog.debug("BUG-35080 fix: Prevent adding already visited RuntimeDeclarativeClass "+rdcChild.getClassName()+" back to the list.");
                          }
                          continue;
                      }
                      
                  }
                  
                  alAbstractStack.add(sAbstractRef);
                  alClassStack.add(rdcChild);
              }
            }
        }
      }
    }
    
    return mapResults;
  }
  
  public Map<String, List<String>> getExpressionMetaTree() {
    String pClassName = mTopLevelPage.getClassName();
    DeclarativeCommon declarativeCommon = DeclarativeCommonImpl.getInstance();
    // The engine is pooled, and it is returned in the finally even on exceptions.
    ChainingEngine ce = ChainingEngineFactory.acquire(mThread.getPublicAPI(), mManager);
    try {
        Map<String, List<String>> inputsToOutputsMap = new HashMap<String, List<String>>();
        // Step 1: get all inputs
        Map vdMap = getVariableDesignations();
        
        if (vdMap == null) {
            oLog.info(mThread.getRequestor().getDiagID() + ": getExpressionMetadata(): No variable designations found in dependency network "+pClassName);
            return inputsToOutputsMap;
        }
        // iterate over all the input variables
        for (String key : (Set<String>)vdMap.keySet()) {
            if (key == null) {
                continue;
            }
            // entry handle of the input relative to the top-level class
            String entryKeyHandle = declarativeCommon.path2RelativeEntryHandle(pClassName, key, mThread.getDictionary()); 
            
            if (entryKeyHandle == null) {
                continue;
            }
          
            IVariableDesignation inputVd = (IVariableDesignation)vdMap.get(key); 
            char mode = inputVd.getPropertyMode();
            // only these property modes are considered as inputs
            if (mode == '?' ||
                mode == 's' ||
                mode == 'l' ||
                mode == 'g' ||
                mode == 'r' ||
                mode == 'L' ||   
                mode == 'G') {}
            else
               continue;
            
            // skip reserved or special property names
            if (PropertyReference.reservedOrSpecialPropertyName(inputVd.getPropertyName())) {
                continue;
            }

            List<String> targets = new ArrayList<String>();
            // The engine is reused across keys, and the helper clears and reinitializes it each
            // time so that no nodes carry over from the previous key.
            ListOfObject nodes = getTempSortedNodeList(key, ce);
            for (int tIdx = 0; tIdx < nodes.size(); tIdx++) {
                // add the computes entries to targets
                NetworkNode nn = (NetworkNode)nodes.get(tIdx);
                if (nn == null) {
                    continue;
                }
                // 1: the node holds a variable designation
                if (nn.getObjectType() != 1) {
                    continue;
                }
                IVariableDesignation vd = (IVariableDesignation)nn.getObject();
                char targetMode = vd.getPropertyMode();
                // Only '?' and 's' mode properties are reported as outputs.
                if (targetMode != '?' &&
                    targetMode != 's')
                    continue;
                
                String path = vd.getPropertyPath();
                // we don't want to put self targets in
                if (path.equals(key))
                    continue;
                
                // target handle relative to the top-level class
                String targetHandle = declarativeCommon.path2RelativeEntryHandle(pClassName, path, mThread.getDictionary());
                
                if (targetHandle != null) {
                    targets.add(targetHandle);
                }
            }
            if (targets.size() > 0) {
                inputsToOutputsMap.put(entryKeyHandle, targets);
            } else {
                // Two keys can convert to the same handle. An input with no targets drops any
                // entry an earlier key left under that handle.
                inputsToOutputsMap.remove(entryKeyHandle);
            }
          } 
        return inputsToOutputsMap;
    }
    finally {
        ChainingEngineFactory.release(ce);
    }
  }

   // sorted node list of the change network seeded at aKey
   private ListOfObject getTempSortedNodeList(String aKey, ChainingEngine ce) {
       // clear and initialize must both come before addChangeTree, or nodes from the previous seed
       // would mix into this sort.
       ce.clear();
       ce.initialize(mThread.getPublicAPI(), mManager);
       ce.addChangeTree(aKey, this.getVariableDesignation(aKey));
       return ce.getTempSortedNodeList();
   }
    
    
}
