/*
 * Turns changed or requested clipboard properties into an ordered list of declarative fragments
 * for the inference engine. Forward planning starts from variable changes and follows each
 * fragment's outputs to the fragments that read them. Backward planning starts from a target
 * property and collects the fragments that write it. ExecutionChain holds the collected fragments
 * and the changes that triggered them, merges chains built for separate starting points, and can
 * reorder the list by dependency. ExecutionLink performs the walk, using instances pooled by a
 * thread-local factory and a shared list of fragments already seen; convertToChainingEngineStyle
 * needs a chain, so isThereWorkToDo must be true first.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.factory.NetworkNodeFactory;
import com.lanritec.belvarex.engine.infengine.IVariableDesignation;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.NetworkNode;
import com.lanritec.belvarex.engine.infengine.VariableChange;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Responsible for assembling a collection of associated
 * ExecutionLinks into an ExecutionChain with the latter
 * being much more specific in scope.
 */
public class ExecutionPlanner {

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: ExecutionPlanner.java,v 1.4 2007/04/20 14:08:31 jdoe Exp $");
  
  /**
   * Shared by the nested classes: optimize logs leftover fragments as fatal, and dumpToLog writes
   * each planned fragment at debug level.
   */
  protected final static LogHelper oLog = new LogHelper(ExecutionPlanner.class);

  /**
   * Shared zero-length array given to every backward link as its next-link table, so
   * getAllChildrenLinks loops over nothing without a null check.
   */
  protected final static Map[] oEmptyMapArray;
  
  protected final static boolean oVerboseLookup;
  
  static {
  
    oEmptyMapArray = new Map[] {};
    oVerboseLookup = false;
  }
  
  /**
   * Combined plan for every starting point; it stays null when no fragment qualifies, which is
   * exactly what isThereWorkToDo reports.
   */
  private ExecutionChain mExecutionChain;
  
  /**
   * Builds a forward plan from a batch of changes: each change yields its own chain from the
   * forward-chaining fragments registered for its property path, and the per-change chains are
   * merged in iteration order before a single optimize pass.
   */
  public ExecutionPlanner(PRThreadImpl aThread, int aFlavorConst, Collection aVarChanges) {
 
    Iterator iterVarChanges = aVarChanges.iterator();
    while (iterVarChanges.hasNext()) {
      
      VariableChange vcEntry = (VariableChange)iterVarChanges.next();

      // The top-level page comes from the property first and from the change's parent page when
      // the property gives none; every fragment lookup and the whole network walk are scoped to
      // that page.
      ClipboardPage cpTopLevelPage = ((ClipboardPropertyAPI)vcEntry.getProperty()).getTopLevelPage("Code-");
      if (cpTopLevelPage == null) {
        
        cpTopLevelPage = ((ClipboardPageAPI)(vcEntry.getParentPage())).getTopLevelPage("Code-");
      }
      
      FragmentCollection fcEntry = DeclarativeCacheManager.getFragmentCollection(aThread, cpTopLevelPage, vcEntry.getPropertyPath());
      
      ExecutionChain ecChainForChange = null;
      
      // A null list means no fragments of this flavor are registered for the path, so this change
      // contributes no chain.
      List lstFragments = fcEntry.getCollectionForFlavor(aFlavorConst);
      if (lstFragments != null) {
        
        for (int j=0; j<lstFragments.size(); j++) {
          
          ContextualExecutionFragment cefEntry = 
            (ContextualExecutionFragment)lstFragments.get(j);
          
          // Only forward-chaining fragments are chained from a change
          if (!cefEntry.getLegacyForm().getSourceRule().isForwardChaining()) {
            
            continue;
          }
          
          // Each qualifying fragment gets its own chain carrying this change, and merging keeps
          // the earlier chain's fragments ahead of the later ones.
          if (ecChainForChange == null) {
        
            ecChainForChange = new ExecutionChain(aThread, true, aFlavorConst, cefEntry, cpTopLevelPage, vcEntry);
          }
          else {
            
            ExecutionChain ecMergeWith = new ExecutionChain(aThread, true, aFlavorConst, cefEntry, cpTopLevelPage, vcEntry);
            ecChainForChange = ecChainForChange.merge(ecMergeWith);
          }
        }
      }
      
      // The first change always sets the field, even to null; while the field stays null, the next
      // change's chain is taken as is, and merging starts only once it is non-null.
      if (mExecutionChain == null) {

        mExecutionChain = ecChainForChange;
        continue;
      }
      
      if (ecChainForChange != null) {

        mExecutionChain = mExecutionChain.merge(ecChainForChange);
      }
    }
    
    // Ordering runs once over the whole merged set, after all changes are in, because dependencies
    // can cross chains built for different changes.
    if (mExecutionChain != null) {

      mExecutionChain.optimize();
      if (oLog.isDebugEnabled()) {

        mExecutionChain.dumpToLog();
      }
    }
  }

  /**
   * Builds a backward plan for one target property: only fragments whose output paths resolve to
   * the target's reference are used, and no triggering change is attached to the chain.
   */
  public ExecutionPlanner(PRThreadImpl aThread, int aFlavorConst, ClipboardProperty aTargetProperty) {

    ClipboardPage cpTopLevelPage = ((ClipboardPropertyAPI)aTargetProperty).getTopLevelPage("Code-");
    String sReference = ((ClipboardPropertyAPI)aTargetProperty).getReferenceObject(cpTopLevelPage).toString();
    // A reference of the form Page.A.B becomes .A.B, matching the leading-dot form used for
    // lookups; a reference with no dot is left untouched.
    if (sReference.charAt(0) != '.') {

      // Drop the leading page name so the reference starts at the first property
      int nFirstSep = sReference.indexOf('.');
      if (nFirstSep != -1) {

        sReference = sReference.substring(nFirstSep);
      }
    }
    
    FragmentCollection fcEntry = 
      DeclarativeCacheManager.getFragmentCollection(aThread, cpTopLevelPage, sReference);
   
    ExecutionChain ecChainForChange = null;

    List lstFragments = fcEntry.getCollectionForFlavor(aFlavorConst);
    if (lstFragments != null) {
      
      for (int j=0; j<lstFragments.size(); j++) {
        
        ContextualExecutionFragment cefEntry = 
          (ContextualExecutionFragment)lstFragments.get(j);
        
        boolean bIsOutput = false;
        // A fragment qualifies when any one of its output paths resolves, through the reference
        // pool, to the same reference as the target; the loop stops at the first match.
        String[] lstEnsureIsOutput = cefEntry.getOutputPaths();
        for (int i=0; i<lstEnsureIsOutput.length && !bIsOutput; i++) {
          
          bIsOutput = 
            PropertyReferencePool.get(lstEnsureIsOutput[i], true).equals(
              PropertyReferencePool.get(sReference));
        }
        
        if (!bIsOutput) {
          
          continue;
        }
        
        if (ecChainForChange == null) {
      
          ecChainForChange = new ExecutionChain(aThread, false, aFlavorConst, cefEntry, cpTopLevelPage, null);
        }
        else {
          
          ExecutionChain ecMergeWith = new ExecutionChain(aThread, false, aFlavorConst, cefEntry, cpTopLevelPage, null);
          ecChainForChange = ecChainForChange.merge(ecMergeWith);
        }
      }
    }
   
    // A null result simply means there is no work; unlike the forward constructor, nothing is
    // dumped to the log here.
    mExecutionChain = ecChainForChange;
    if (mExecutionChain != null) {

      mExecutionChain.optimize();
    }
  }
  
  public boolean isThereWorkToDo() {
    
    return mExecutionChain != null;
  }
  
  /**
   * Throws a NullPointerException when no chain was built.
   */
  public ListOfObject convertToChainingEngineStyle() {
    
    return mExecutionChain.getLegacyForm();
  }

  /**
   * One step of the network walk: a fragment plus, for each evaluated path, a map from
   * fragment-collection key to links. Instances are acquired from and released to
   * ThreadLocalExecutionLinkFactory, so their state must be cleared between uses.
   */
  static class ExecutionLink {
    
    private ContextualExecutionFragment mFragment;
    private Map[] mNextLinks;

    /**
     * Drops both references so a pooled link neither keeps a fragment reachable nor carries it
     * into its next use.
     */
    void cleanForReuse() {

      mFragment = null;
      mNextLinks = null;
    }
    
    /**
     * Walks forward from aFragment: for each output path it finds the fragment collections on the
     * pages holding that property and takes every unseen fragment that reads the path, adding it
     * to aUniqueFragments before walking from it too. The shared list both records the plan and
     * blocks revisits, which keeps the walk finite when fragments feed each other.
     */
    void initialize(PRThreadImpl aThread, int aFlavorConst, boolean aForward,
      ContextualExecutionFragment aFragment, ClipboardPage aTopLevelPage, List aUniqueFragments) {

      mFragment = aFragment;
      // Backward links explore nothing further, so from here a backward walk adds nothing to
      // aUniqueFragments.
      if (!aForward) {
        
        mNextLinks = ExecutionPlanner.oEmptyMapArray;
        return;
      }
      
      // Past the early return aForward is true, so this is always the output paths.
      String[] lstEvalThese = aForward ? 
        mFragment.getOutputPaths() : mFragment.getInputPaths();
        
      // One result map per output path, in the same order as the paths.
      mNextLinks = new Map[lstEvalThese.length];
  
      for (int i=0; i<lstEvalThese.length; i++) {
    
        Map mapResults = new HashMap();
        mNextLinks[i] = mapResults;
        
        PropertyReference prCheck = null;
        
        PropertyReference prStartWith = PropertyReferencePool.get(lstEvalThese[i], true);
        if (aForward) {
          
          // Check the page that holds the output property
          prCheck = prStartWith.subReference(0, prStartWith.size() - 1);
        }
        else {
          
          prCheck = prStartWith;
        }
        
        // An empty holding-page reference means the output sits directly on the top-level page, so
        // the path itself is the lookup key.
        if (prCheck.size() == 0) {
          
          FragmentCollection fcSubnet = DeclarativeCacheManager.getFragmentCollection(aThread, aTopLevelPage, lstEvalThese[i]);
          if (mapResults.containsKey(fcSubnet.getKey())) {
            
            continue;
          }
          
          List lstFragments = fcSubnet.getCollectionForFlavor(aFlavorConst);
          List lstLinks = null;
          if (lstFragments != null) {
          
            for (int j=0; j<lstFragments.size(); j++) {
            
              ContextualExecutionFragment cefCandidate = 
                (ContextualExecutionFragment)lstFragments.get(j);  

              boolean bAddThis = false;
              
              if (aForward) {
                
                String[] sCandidateInputs = cefCandidate.getInputPaths();
                for (int k=0; k<sCandidateInputs.length && !bAddThis; k++) {
                  
                  if (sCandidateInputs[k].equals(lstEvalThese[i])) {
                    
                    bAddThis = true;
                  }
                }
              }
              else {
              
                String[] sCandidateOutputs = cefCandidate.getOutputPaths();
                for (int k=0; k<sCandidateOutputs.length && !bAddThis; k++) {
                  
                  if (sCandidateOutputs[k].equals(lstEvalThese[i])) {
                    
                    bAddThis = true;
                  }
                }
              }
              
              // Candidates that do not consume this path, or that are already in the plan, are
              // skipped; this check is also what bounds the recursion.
              if (!bAddThis || aUniqueFragments.contains(cefCandidate)) {
                
                continue;
              }
              
              aUniqueFragments.add(cefCandidate);
              
              // Only the side effect matters: the nested acquire receives the same list, so the
              // candidate's successors are gathered as well, and the link goes back to the pool at
              // once.
              ExecutionLink elLinkForChange = 
                
                ThreadLocalExecutionLinkFactory.acquire(
                  aThread, aFlavorConst, aForward, cefCandidate, aTopLevelPage, aUniqueFragments);
              
              ThreadLocalExecutionLinkFactory.release(elLinkForChange);
            }
          }
          
          // Recording the key lets a later match that resolves to the same collection be skipped
          // by the containsKey check.
          mapResults.put(fcSubnet.getKey(), lstLinks);
        }
        
        // Every property on the top-level page that matches the holding-page reference is visited,
        // so a path matching several pages is resolved once for each of them.
        ClipboardPropertyCollection cpcMatches = prCheck.filter(aTopLevelPage);
        if (cpcMatches != null) {
        
          Iterator iterMatches = cpcMatches.iterator();
          while (iterMatches.hasNext()) {
            
            ClipboardProperty propMatch = (ClipboardProperty)iterMatches.next();
            
            FragmentCollection fcSubnet = null;
            
            // The match's reference is taken relative to the top-level page and trimmed to the
            // leading-dot form, as in the backward constructor.
            String sNormalizedReference = ((ClipboardPropertyAPI)propMatch).getReferenceObject(aTopLevelPage).toString();
            
            if (sNormalizedReference.charAt(0) != '.') {
              
              // Drop the leading page name so the reference starts at the first property
              sNormalizedReference = sNormalizedReference.substring(sNormalizedReference.indexOf('.'));
            }
            
            if (aForward) {
              
              // The key is the matched page's reference plus the output property name: for an
              // output path .Order.Total, prCheck covers .Order, and getNodeName(prCheck.size())
              // gives Total, so a match .Order looks up .Order.Total.
              fcSubnet =
                DeclarativeCacheManager.
                  getFragmentCollection(aThread, aTopLevelPage, 
                    StringUtils.concat(0, sNormalizedReference, ".", prStartWith.getNodeName(prCheck.size())));

            }
            else {
              
              fcSubnet =
                  DeclarativeCacheManager.
                    getFragmentCollection(aThread, aTopLevelPage, sNormalizedReference);
            }
              
            if (mapResults.containsKey(fcSubnet.getKey())) {
              
              continue;
            }
            
            List lstFragments = fcSubnet.getCollectionForFlavor(aFlavorConst);
            List lstLinks = null;
            if (lstFragments != null) {
              
              for (int j=0; j<lstFragments.size(); j++) {
                
                ContextualExecutionFragment cefCandidate = 
                  (ContextualExecutionFragment)lstFragments.get(j);  

                boolean bAddThis = false;
                
                if (aForward) {
                  
                  String[] sCandidateInputs = cefCandidate.getInputPaths();
                  for (int k=0; k<sCandidateInputs.length && !bAddThis; k++) {
                    
                    // The candidate's inputs are compared with the declared path lstEvalThese[i],
                    // not with the per-page key used for the lookup.
                    if (sCandidateInputs[k].equals(lstEvalThese[i])) {
                      
                      bAddThis = true;
                    }
                  }
                }
                else {
                
                  String[] sCandidateOutputs = cefCandidate.getOutputPaths();
                  for (int k=0; k<sCandidateOutputs.length && !bAddThis; k++) {
                    
                    if (sCandidateOutputs[k].equals(lstEvalThese[i])) {
                      
                      bAddThis = true;
                    }
                  }
                }
                
                if (!bAddThis || aUniqueFragments.contains(cefCandidate)) {
                  
                  continue;
                }
                
                aUniqueFragments.add(cefCandidate);
                
                ExecutionLink elLinkForChange = 
                  
                  ThreadLocalExecutionLinkFactory.acquire(
                    aThread, aFlavorConst, aForward, cefCandidate, aTopLevelPage, aUniqueFragments);
                
                ThreadLocalExecutionLinkFactory.release(elLinkForChange);
              }
            }

            // Keyed per collection, so two matches that lead to the same subnet are explored once
            // for this path.
            mapResults.put(fcSubnet.getKey(), lstLinks);
          }
        }
      }
    }
    
    ContextualExecutionFragment getSourceFragment() {

      return mFragment;
    }
    
    /**
     * Flattens every non-null, non-empty link list from all result maps into one list; it returns
     * null rather than an empty list when nothing is found, so callers must check for null.
     */
    List getAllChildrenLinks() {
      
      ArrayList alResults = null;
      
      for (int i=0; i<mNextLinks.length; i++) {

        Map mapEntries = mNextLinks[i];
        if (mapEntries == null) {

          continue;
        }
        
        Iterator iterLists = mapEntries.values().iterator();
        while (iterLists.hasNext()) {

          List lstLinks = (List)iterLists.next();
          if (lstLinks == null || lstLinks.size() == 0) {
            
            continue;
          }
          
          if (alResults == null) {
            
            alResults = new ArrayList();
          }
          
          alResults.addAll(lstLinks);
        }
      }
      
      return alResults;
    }
  }
  
  /**
   * Ordered fragments for one flavor and direction, plus the changes that triggered each starting
   * fragment, keyed by that fragment; two chains can only be merged when both flavor and direction
   * match.
   */
  static class ExecutionChain {

    private final int mFlavorConst;
    private final boolean mForward;
    
    /**
     * Plan order: walk order at first, dependency order after optimize.
     */
    private final List mUniqueFragments;
    
    /**
     * Maps a starting fragment to the list of VariableChange objects that led to it; only chains
     * built from a change add entries.
     */
    private final Map mAssociatedChanges;
    
    /**
     * Empty chain used only as the result of merge.
     */
    private ExecutionChain(int aFlavorConst, boolean aForward) {
      
      mAssociatedChanges = new HashMap();
      
      mFlavorConst = aFlavorConst;
      mForward = aForward;
      mUniqueFragments = new ArrayList();
    }

    ExecutionChain(PRThreadImpl aThread, boolean aForward, int aFlavorConst, 
      ContextualExecutionFragment aStartingPoint, ClipboardPage aEvaluateOn, VariableChange aSourceChange) {

      mAssociatedChanges = new HashMap();

      mForward = aForward;
      mFlavorConst = aFlavorConst;

      mUniqueFragments = new ArrayList();
      // The starting fragment goes in first, so the walk treats it as already seen and never adds
      // it a second time.
      mUniqueFragments.add(aStartingPoint);
      
      // Acquiring the link walks the network and fills mUniqueFragments
      ExecutionLink elStartingPoint = ThreadLocalExecutionLinkFactory.acquire(
        aThread, aFlavorConst, aForward, aStartingPoint, aEvaluateOn, mUniqueFragments);
      
      // Backward chains pass null here and record no change.
      if (aSourceChange != null) {

        List lstChanges = (List)mAssociatedChanges.get(elStartingPoint.getSourceFragment());
        if (lstChanges == null) {
          
          lstChanges = new ArrayList();
          mAssociatedChanges.put(elStartingPoint.getSourceFragment(), lstChanges);
        }
        
        lstChanges.add(aSourceChange);
      }

      ThreadLocalExecutionLinkFactory.release(elStartingPoint);
    }

    /**
     * With the optimizer off, the walk order is kept as it is.
     */
    void optimize() {

      if (!InferenceEngine.isOptimizerEnabled()) {
        
        return;
      }
      
      /* Repeatedly move over the fragments that depend on no other remaining
       * fragment, so the result is in dependency order.  Whatever is left
       * when no progress is made is appended as is.
       */
      ArrayList alNewList = new ArrayList();
      // For A writing .X, B reading .X and writing .Y, and C reading .Y, a list [C, B, A] moves A
      // on the first pass, B on the second and C on the third, giving [A, B, C]; the fourth pass
      // moves nothing and ends the loop.
      for(;;) {
          
        int nProgress = alNewList.size();
        
        for (int x=0; x<mUniqueFragments.size(); x++) {
          
          ContextualExecutionFragment cefEntry =
            (ContextualExecutionFragment)mUniqueFragments.get(x);
          
          // Backward chains swap roles: a fragment waits while any other remaining fragment reads
          // a path it writes.
          String[] lstInputs = 
            mForward ? cefEntry.getInputPaths() : cefEntry.getOutputPaths();
          
          boolean bFoundRelationship = false;
          
          for (int i=0; i<mUniqueFragments.size() && !bFoundRelationship; i++) {

            ContextualExecutionFragment cefCompareTo =
              (ContextualExecutionFragment)mUniqueFragments.get(i);
            
            // The comparison uses equals, so a fragment equal to the entry is never treated as its
            // producer.
            if (cefCompareTo.equals(cefEntry)) {
              
              continue;
            }
            
            String[] lstOutputs = mForward ? cefCompareTo.getOutputPaths() : cefCompareTo.getInputPaths();
            for (int j=0; j<lstOutputs.length && !bFoundRelationship; j++) {
              
              for (int k=0; k<lstInputs.length && !bFoundRelationship; k++) {
                
                if (lstOutputs[j].equals(lstInputs[k])) {
                  
                  bFoundRelationship = true;
                }
              }
            }
          }
          
          if (!bFoundRelationship) {
              
            // Removing during the pass means later fragments in the same pass no longer count this
            // one as a producer; x-- keeps the index on the element that shifted into this slot.
            mUniqueFragments.remove(x);
            x--;
            
            alNewList.add(cefEntry);
          }
        }
        
        nProgress = alNewList.size() - nProgress;  
        if (nProgress == 0) {
          
          // Fragments left here all wait on one another, as in a cycle, and are appended in their
          // current relative order.
          if (mUniqueFragments.size() != 0) {
            
            oLog.fatal("Just dumped on a collection of changes...debug this!");
            alNewList.addAll(mUniqueFragments);
          }    

          mUniqueFragments.clear();
          mUniqueFragments.addAll(alNewList);
          
          break;
        }
      }
    }
    
    /**
     * Returns a new chain holding this chain's fragments first and then the other's; neither input
     * chain's fragment list is changed.
     */
    ExecutionChain merge(ExecutionChain aAnotherChain) {

      if (mFlavorConst != aAnotherChain.mFlavorConst 
          || mForward != aAnotherChain.mForward) {

        throw new IllegalStateException(
          "Implementation error: attempting to mix declarative execution chains!");
      }
      
      ExecutionChain ecResult = new ExecutionChain(mFlavorConst, mForward);
      ecResult.mUniqueFragments.addAll(mUniqueFragments);
      // putAll copies only the list references, so adding the other chain's changes under a shared
      // key also extends the list held by this chain.
      ecResult.mAssociatedChanges.putAll(mAssociatedChanges);

      Iterator iterEntriesToMerge = aAnotherChain.mAssociatedChanges.entrySet().iterator();
      while (iterEntriesToMerge.hasNext()) {
       
        Map.Entry mePair = (Map.Entry)iterEntriesToMerge.next();
        List lstChanges = (List)ecResult.mAssociatedChanges.get(mePair.getKey());
        if (lstChanges != null) {
          
          lstChanges.addAll((List)mePair.getValue());
        }
        else {
          
          ecResult.mAssociatedChanges.put(mePair.getKey(), mePair.getValue());
        }
      }
      
      // With the optimizer on, fragments already present are not added again; with it off, every
      // fragment from the other chain is appended, duplicates included.
      if (InferenceEngine.isOptimizerEnabled()) {
        
        for (int i=0; i<aAnotherChain.mUniqueFragments.size(); i++) {
          
          ContextualExecutionFragment cefAnother = 
            (ContextualExecutionFragment)aAnotherChain.mUniqueFragments.get(i);
          
          if (!ecResult.mUniqueFragments.contains(cefAnother)) {
            
            ecResult.mUniqueFragments.add(cefAnother);
          }
        }
      }
      else {
  
      	ecResult.mUniqueFragments.addAll(aAnotherChain.mUniqueFragments);
      }
      
      return ecResult;
    }
    
    /**
     * Writes each fragment at debug level in plan order.
     */
    void dumpToLog() {
      
      for (int i=0; i<mUniqueFragments.size(); i++) {
        
        oLog.debug(mUniqueFragments.get(i));
      }
    }
    
    /**
     * Produces one network node per fragment in plan order; a fragment that started from changes
     * also gets those changes attached through an extra input node.
     */
    ListOfObject getLegacyForm() {
      
      ListOfObject looRetVal = new ListOfObject();
      for (int i=0; i<mUniqueFragments.size(); i++) {
        
        ContextualExecutionFragment cefSource = 
          (ContextualExecutionFragment)mUniqueFragments.get(i);
        
        NetworkNode nnObject = NetworkNodeFactory.acquire(cefSource.getLegacyForm(), (byte) 0);

        // Only starting fragments of forward chains have entries; every other fragment yields a
        // bare node.
        List lstChanges = (List)mAssociatedChanges.get(cefSource);
        if (lstChanges != null) {
          
          // Placeholder input node that carries the triggering changes
          IVariableDesignation ivdJunk = DummyVariableDesignation.getInstance();
          NetworkNode nnInput = NetworkNodeFactory.acquire(ivdJunk, (byte) 1);
          for (int j=0; j<lstChanges.size(); j++) {
            
            nnInput.addChange((VariableChange)lstChanges.get(j));
          }
          
          nnObject.addInputNode(nnInput);
        }
        
        looRetVal.add(nnObject);
      }
      
      return looRetVal;
    }
  }
}
