/*
 * Plans which declarative rule fragments must run for one flavor, either forward from a batch of
 * property changes or backward from one requested property reference. Forward planning takes the
 * fragments the cache manager returns for each change and builds a chain per fragment by following
 * its outputs to fragments that read them. It merges these chains into one and records which
 * changes led to each starting fragment. Chains are acquired from and released to a thread-local
 * factory. Callers check isThereWorkToDo, then call convertToChainingEngineStyle, then cleanup to
 * return the planner's chain.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingUtility;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.NetworkNode;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableChangeImpl;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.exec.internal.util.factory.NetworkNodeFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class ExecutionPlanner extends EagerDeclarativeCacheManagerMember
{
  /**
   * The version of this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ExecutionPlanner.java 132324 2015-04-16 05:57:26Z jdoe $");
  protected static final LogHelper oLog = new LogHelper(ExecutionPlanner.class);
  

  // instance data
  private ExecutionChain mExecutionChain;

  /**
   * Scratch key passed to every fragment-collection lookup and to each forward chain acquired
   * here, so all lookups share one instance instead of allocating a key per call.
   */
  private FragmentKey mWorkingKey = new FragmentKey();


  /**
   * Maps each starting fragment to the variable changes that led to it. Only the forward
   * constructor fills it, so backward plans stay empty; convertToChainingEngineStyle hands it to
   * getLegacyForm, which attaches these changes to the fragment's node.
   */
  private final Map<ContextualExecutionFragment,List<VariableChange>> mAssociatedChanges = new HashMap<ContextualExecutionFragment,List<VariableChange>>();
  /**
   * Set of (top-level page, fragment) pairs already expanded during forward planning; the values
   * are always null. It is used only when v63 planning is off and is cleared when the forward
   * constructor finishes.
   */
  private Map<HandledKey,Object>mHandled = new HashMap<HandledKey,Object>();
  /**
   * Reusable probe for lookups in mHandled; a copy is stored only when a new pair is inserted, so
   * lookups allocate nothing.
   */
  private HandledKey mTempHandledKey = new HandledKey();

  /**
   * Read once when the class loads and false unless the setting is present. When true, forward
   * planning skips the per-page dedup in handleOneChange and chains use the v63 search, which does
   * not group matches by class.
   */
  public static final boolean gVersion63Planning = PREngineProvider.getExec().getSettings()
	      .getAsBoolean("declarative/planner/v63", false);


  /**
   * Forward planning: each change is planned separately and every resulting chain is merged into
   * the planner's chain, which is optimized once at the end.
   */
  public ExecutionPlanner(IPRThread aThread, int aFlavorConst, List<VariableChangeImpl> aVarChanges, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);

    for (int i = 0; i < aVarChanges.size(); i++)
    {
      VariableChangeImpl variableChange = aVarChanges.get(i);
      ExecutionChain thisChangesChain = null;
      // A change without its own references falls back to those of the changed property; the flag
      // records that they were read from the property, so they are not read a second time below.
      List<ReferenceAndContext> allRefs = variableChange.getAllReferences();
      boolean revaluateRef=false;
      boolean alreadyEvalutedRef=false;
      if(allRefs==null){
	  ClipboardPropertyAPI changedProp=(ClipboardPropertyAPI)variableChange.getProperty();
	  allRefs = changedProp.getAllReferences();
	  alreadyEvalutedRef=true;
  	}
      boolean reCreateVC=false;
      // For flavor 5 a change is never split; it is planned exactly as given.
      if (aFlavorConst != 5)
      {
          ClipboardPage topPage = variableChange.getTopLevelPage();
          // A property reached through more than one reference is split into one change per
          // reference; for example three references give three changes, each planned on its own
          // top-level page.
          if (allRefs.size()>1){
              reCreateVC=true;
          }
          // A top-level page that has a parent whose class name does not start with "Code-" marks
          // the change as malformed; it is split and its references are re-read from the property.
          if(topPage!=null)
          {
              if(topPage.getParentPage()!=null){
                  if(!topPage.getParentPage().getClassName().startsWith("Code-")){
                      reCreateVC=true;
                      revaluateRef=true;
                      if (oLog.isDebugEnabled())oLog.debug("Malformed VC with reference:"+variableChange.getPropertyPath());
                  }
              }
         }
      }
      
      if(reCreateVC)
      {
          // Re-reading is skipped when the references already came from the property above.
          if(revaluateRef && !alreadyEvalutedRef){
              ClipboardPropertyAPI changedProp=(ClipboardPropertyAPI)variableChange.getProperty();
              allRefs = changedProp.getAllReferences();
          }
         
        Iterator i1 = allRefs.iterator();
        while (i1.hasNext())
        {
          ReferenceAndContext refAndContext = (ReferenceAndContext) i1.next();
          // Each reference supplies the parent page, reference and top-level page of the new
          // change, so fragment lookups run against that reference's own context.
          VariableChangeImpl thisChange = new VariableChangeImpl(variableChange, refAndContext.mParentPage, refAndContext.mReference, refAndContext.mTopLevelPage,aManager);
          thisChangesChain = handleOneChange(aThread, aFlavorConst, thisChange);
          mergeChain(thisChangesChain);
        }
      }
      else
      {
        thisChangesChain = handleOneChange(aThread, aFlavorConst, variableChange);
        mergeChain(thisChangesChain);
      }
    }

    // Optimization runs only after every change is merged, so ordering sees the whole set of
    // fragments.
    if (mExecutionChain != null)
    {
      mExecutionChain.optimize();

      if (oLog.isDebugEnabled())
      {
        mExecutionChain.dumpToLog(aThread.getPrimaryPage(), mManager.getInferenceEngine().getFlavorName(aFlavorConst));
      }
    }

    // Dedup state is only needed while planning, so it is dropped to avoid holding page
    // references.
    mHandled.clear();
  }
  
  /**
   * Prints the plan to standard output: first every fragment in chain order, then each fragment
   * with associated changes, its change count and rule key, followed by the changed property
   * paths. Does nothing when there is no chain.
   */
  public void displayExecutionPlan()
  {
      if (mExecutionChain != null)
      {
          Iterator<ContextualExecutionFragment> iter = mExecutionChain.mUniqueFragments.iterator();
          while (iter.hasNext()){
              System.out.println("             -"+iter.next());
          }
          System.out.println("         Associated Changes fragments -> list of changes");
          Iterator<Map.Entry<ContextualExecutionFragment,List<VariableChange>>> set = mAssociatedChanges.entrySet().iterator();
          while (set.hasNext()){
              Map.Entry<ContextualExecutionFragment,List<VariableChange>> entry = set.next();
              System.out.println("                  "+entry.getValue().size()+"   "+entry.getKey().getRuleKey());
              List<VariableChange> list = entry.getValue();
              Iterator<VariableChange> listif = list.iterator();
              while(listif.hasNext()){
                  VariableChange change = listif.next();
                  System.out.println("                                 "+change.getPropertyPath());
              }
          }
          
      }
  }

  /**
   * The first non-null chain is adopted as the planner's own. Later chains are copied in and then
   * released to the factory; the finally block releases them even when mergeInto throws on a
   * flavor or direction mismatch. A null chain is ignored.
   */
  private void mergeChain(ExecutionChain aChainForChange)
  {
    if (mExecutionChain == null)
    {
      mExecutionChain = aChainForChange;
    }
    else if (aChainForChange != null)
    {
      // merge the change's chain into the planner's chain and return it to the factory
      try
      {
        mExecutionChain.mergeInto(aChainForChange);
      }
      finally
      {
        ThreadLocalExecutionChainFactoryImpl.getFactory().release(aChainForChange);
      }
    }
  }

  /**
   * Dedup key pairing a top-level page, compared by identity, with a fragment, compared by equals.
   * hashCode and toString need both fields set, so keys are only hashed while populated.
   */
  static class HandledKey
  {
    ClipboardPage mTopLevelPage;
    ContextualExecutionFragment mFragment;

    public HandledKey()
    {}
    
    public void update(ClipboardPage aTopLevelPage,ContextualExecutionFragment aFragment)
    {
      mTopLevelPage = aTopLevelPage;
      mFragment = aFragment;
    }

    /**
     * Copies the mutable probe so the stored key is not changed by later update or clear calls.
     */
    public HandledKey(HandledKey that)
    {
      mTopLevelPage = that.mTopLevelPage;
      mFragment = that.mFragment;
    }

    public boolean equals(Object that)
    {
      boolean equal = false;

      if (that instanceof HandledKey)
      {
        equal = mFragment.equals(((HandledKey) that).mFragment)
          &&  mTopLevelPage == ((HandledKey) that).mTopLevelPage;
      }

      return equal;
    }

    public void clear()
    {
      mTopLevelPage = null;
      mFragment = null;
    }

    public int hashCode()
    {
      return mFragment.hashCode() ^ mTopLevelPage.hashCode();
    }

    public String toString()
    {
      return "<" + mTopLevelPage.getClassName() + "[" + mTopLevelPage.hashCode() + "]," + mFragment + ">";
    }
  }
  
  /**
   * For one change, takes the flavor's fragments for the change's page and path. Each
   * forward-chaining fragment that survives the self-output check is associated with the change
   * and, unless already expanded for this page, gets its own forward chain. Per-fragment chains
   * are merged into the first one, which is returned; null means nothing was built.
   */
  private ExecutionChain handleOneChange(IPRThread aThread, int aFlavorConst, VariableChangeImpl aVariableChange)
  {
    FragmentCollection fragmentCollection = mManager.getFragmentCollection(aThread, aVariableChange.getTopLevelPage(), aVariableChange, mWorkingKey);
    List<ContextualExecutionFragment> fragmentList = fragmentCollection.getCollectionForFlavor(aFlavorConst);
    ClipboardPage topLevelPage = aVariableChange.getTopLevelPage();

    ThreadLocalExecutionChainFactoryImpl factory = ThreadLocalExecutionChainFactoryImpl.getFactory();

    ExecutionChain thisChangesChain = null;

    if (fragmentList != null)
    {
	  PropertyReference.I changePropPathRef = aVariableChange.getPropertyPathReference();
      for (int j = 0; j < fragmentList.size(); j++)
      {
        ContextualExecutionFragment fragment = fragmentList.get(j);

        DeclarativeRuleImpl sourceRule = fragment.getLegacyForm().getSourceRule();

        if (sourceRule.isForwardChaining())
        {
          boolean processFragment = true;
          // Expression rules that use first match in parent skip this check, so they are planned
          // even when one of their outputs is the changed property.
          if (!(sourceRule instanceof ExpressionRule) || !((ExpressionRuleImpl)sourceRule).usesFirstMatchInParent())
          {
            // check whether the source rule outputs to the changed property; if so, skip the fragment
            ListOfObject looOutputs = fragment.getOutputPaths();
            for(int i = 0; i < looOutputs.size(); i++)
            {
              // A fragment that writes the changed path is not planned from this change, so a rule
              // is not scheduled again by its own output.
              if (((SimpleVariableReferenceImpl)looOutputs.get(i)).getPropertyPathReference().equals(changePropPathRef))
              {
              if (oLog.isDebugEnabled())
              {
                String message = String.format("For Property with %s execution of rule with InsKey %s is skipped since "+
                  "it targets the changed variable.", aVariableChange.toString(), sourceRule.getHandle());
                JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(
                	  aVariableChange.getProperty().getTopLevelPage(), message, mManager.getInferenceEngine().getFlavorName(aFlavorConst) );
                oLog.debug(messageObj);
              }

                processFragment = false;
                break;
              }
            }
          }

          if (processFragment)
          {
            // The association is recorded even when the chain is not rebuilt below, so every
            // change that reached the fragment is attached to its node.
            associateVarChangeWithFragment(fragment, aVariableChange);

            boolean callDown = true;
            if (!gVersion63Planning)
            {
              // build the chain only once per top-level page and fragment
              mTempHandledKey.update(topLevelPage, fragment);
              // A pair seen before, from an earlier change on the same top-level page, already has
              // its chain merged, so only the association is added.
              if (mHandled.containsKey(mTempHandledKey))
              {
                callDown = false;
              }
              else
              {
            	  mHandled.put(new HandledKey(mTempHandledKey), null);
              }
              // The probe is cleared so it holds no page reference between calls.
              mTempHandledKey.clear();
            }

            if (callDown)
            {
              // Each fragment gets a forward chain that shares the planner's working key.
              ExecutionChain thisFragmentsChain = factory.acquire(aFlavorConst, true, mWorkingKey, mManager);
              thisFragmentsChain.buildForwardChain(aThread, fragment, topLevelPage);

              if (thisChangesChain == null)
              {
                thisChangesChain = thisFragmentsChain;
              }
              else
              {
                try
                {
                  thisChangesChain.mergeInto(thisFragmentsChain);
                }
                finally
                {
                  // Merged chains are returned to the factory whether or not the merge succeeds;
                  // only the first chain is kept and returned.
                  factory.release(thisFragmentsChain);
                }
              }
            }
          }
        }
      }
    }
    return thisChangesChain;
  }

  /**
   * Appends the change to the fragment's list, creating the list on first use; the same change can
   * appear more than once if added again.
   */
  private void associateVarChangeWithFragment(ContextualExecutionFragment fragment, VariableChangeImpl aVariableChange)
  {
    List<VariableChange> startingFragmentChanges = mAssociatedChanges.get(fragment);
    if (startingFragmentChanges == null)
    {
      startingFragmentChanges = new ArrayList<VariableChange>();
      mAssociatedChanges.put(fragment,startingFragmentChanges);
    }
    startingFragmentChanges.add(aVariableChange);
  }

  /**
   * Backward planning: collects every fragment of the flavor that outputs to the requested
   * reference, in collection order, into one backward chain.
   */
  public ExecutionPlanner(IPRThread aThread, int aFlavorConst, ClipboardPage aTopLevelPage, String aRef, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);

    String sReference = aRef;

    // A reference that does not start with '.' loses everything before its first dot, so a
    // page-qualified path becomes page-relative; a reference with no dot is kept as is.
    if (sReference.charAt(0) != '.')
    {
      int nFirstSep = sReference.indexOf('.');
      if (nFirstSep != -1)
      {
        sReference = sReference.substring(nFirstSep);
      }
    }

    
    FragmentCollection fcEntry = aManager.getFragmentCollection(aThread, aTopLevelPage, sReference, mWorkingKey);

    List<ContextualExecutionFragment> lstFragments = fcEntry.getCollectionForFlavor(aFlavorConst);

    if (lstFragments != null)
    {
      for (int j = 0; j < lstFragments.size(); j++)
      {
        ContextualExecutionFragment cefEntry = lstFragments.get(j);

        // check whether this fragment outputs to the requested reference
        boolean bIsOutput = false;

        ListOfObject looOutputs = cefEntry.getOutputPaths();
        for (int i = 0; i < looOutputs.size() && !bIsOutput; i++)
        {
          // Output paths are compared against the pooled reference for the trimmed path; the loop
          // stops at the first match.
          bIsOutput = ((SimpleVariableReferenceImpl) looOutputs.get(i)).getPropertyPathReference().equals(PropertyReferencePool.get(sReference));
        }

        if (bIsOutput)
        {
          // yes it is, begin building the chain
          if (mExecutionChain == null)
          {
            // The first matching fragment starts the chain as a backward chain with no working
            // key; later matches are appended by the fragment overload of mergeInto.
            mExecutionChain = ThreadLocalExecutionChainFactoryImpl.getFactory().acquire(aFlavorConst, false, null, mManager);
            mExecutionChain.buildBackwardChain(cefEntry);
          }
          else
          {
            mExecutionChain.mergeInto(cefEntry);
          }
        }
      }
    }

    // Backward chains are optimized but not dumped to the log.
    if (mExecutionChain != null)
    {
      mExecutionChain.optimize();
    }
  }

  /**
   * A planner that matched no fragment has no chain; the other public methods then have nothing to
   * act on.
   */
  public boolean isThereWorkToDo()
  {
    return mExecutionChain != null;
  }

  /**
   * Requires a chain, so call it only after isThereWorkToDo returns true; associated changes are
   * attached as dummy input nodes.
   */
  public ListOfObject convertToChainingEngineStyle()
  {
    return mExecutionChain.getLegacyForm(mAssociatedChanges);
  }

  /**
   * Returns the chain to the factory and forgets it, so a second call does nothing.
   */
  public void cleanup()
  {
    if (mExecutionChain != null)
    {
      ThreadLocalExecutionChainFactoryImpl.getFactory().release(mExecutionChain);
      mExecutionChain = null;
    }
  }

  /**
   * Ordered, deduplicated list of fragments plus the caches used to build it; instances are reused
   * through initialize and cleanForReuse.
   */
  static class ExecutionChain extends LazyDeclarativeCacheManagerMember
  {
    private int mFlavorConst;
    private boolean mForward;
    private IPRThread mThread;
    private FragmentKey mWorkingKey;

    /**
     * Execution order of the chain; the key map alongside it gives constant-time membership for
     * the forward build and chain merges.
     */
    private final List<ContextualExecutionFragment> mUniqueFragments = new ArrayList<ContextualExecutionFragment>();
    private final Map<ContextualExecutionFragment, Object> mUniqueFragmentKeys = new HashMap<ContextualExecutionFragment, Object>();

    /**
     * Keys of fragment collections already examined during a forward build; each key is searched
     * only once.
     */
    private final Map<FragmentKey,Object> mSearchedKeys = new HashMap<FragmentKey,Object>();
    /**
     * Filter results keyed by the truncated output path string; the lists are returned to the
     * engine pool by clearFilterCache.
     */
    private final Map<String,ListOfObject> mFilterCache = new HashMap<String,ListOfObject>();
    /**
     * Scratch set of Classfn keys used by the class-based filter; mTempClassfn is its reusable
     * probe.
     */
    private final Map mTemp = new HashMap();
    private final Classfn mTempClassfn = new Classfn();

    public ExecutionChain(){}

    /**
     * Resets every list, map and cache and drops the thread and manager so a pooled chain starts
     * empty.
     */
    void cleanForReuse()
    {
      mThread = null;
      mUniqueFragments.clear();
      mUniqueFragmentKeys.clear();
      mSearchedKeys.clear();
      clearFilterCache();
      mTemp.clear();
      mTempClassfn.clear();
      clearManager();
    }

    /**
     * Every cached list goes back to the engine pool before the map is cleared, so none of them
     * stays in use.
     */
    private void clearFilterCache()
    {
      Iterator<ListOfObject> iterValues = mFilterCache.values().iterator();
      while (iterValues.hasNext())
      {
        PREngineProvider.getExec().release(iterValues.next());
      }

      mFilterCache.clear();
    }

    /**
     * Sets flavor, direction and working key; mergeInto refuses to combine chains whose flavor or
     * direction differ.
     */
    void initialize(int aFlavorConst, boolean aForward, DeclarativeCacheManagerImpl aManager, FragmentKey aWorking)
    {
      initManager(aManager);

      mFlavorConst = aFlavorConst;
      mForward = aForward;
      mWorkingKey = aWorking;
    }

    /**
     * Only records the starting fragment; a backward chain is not expanded further here.
     */
    void buildBackwardChain(ContextualExecutionFragment aStartingPoint)
    {

      mForward = false;
      mThread = null;
      mUniqueFragments.add(aStartingPoint);
      mUniqueFragmentKeys.put(aStartingPoint, null);
    }

    /**
     * Breadth-first worklist: buildOutFragment appends fragments that read this fragment's
     * outputs, and the loop re-reads the size each pass. The key map lets each fragment in only
     * once, so the loop ends. For example, if A writes .X, B reads .X and writes .Y, and C reads
     * .Y, the list grows from [A] to [A,B] to [A,B,C].
     */
    void buildForwardChain(IPRThread aThread, ContextualExecutionFragment aStartingPoint, ClipboardPage aEvaluateOn)
    {
      mForward = true;
      mThread = aThread;

      mUniqueFragments.add(aStartingPoint);
      mUniqueFragmentKeys.put(aStartingPoint, null);

      for (int nIndex = 0; nIndex != mUniqueFragments.size(); nIndex++)
	  {
        buildOutFragment(mUniqueFragments.get(nIndex), aEvaluateOn);
	  }

      // Filter lists and scratch state are released once the build ends; mSearchedKeys is kept
      // until cleanForReuse.
      clearFilterCache();
      mTemp.clear();
      mTempClassfn.clear();
      mThread = null;
    }

    /**
     * Repeatedly moves fragments that have no link to the remaining ones to a new list. In a
     * forward chain a fragment's inputs are compared with the others' outputs, and in a backward
     * chain the roles swap. Example: [B,A] where B reads A's output gives A moved on the first
     * pass and B on the second, so the result is [A,B]. Fragments still linked when a pass moves
     * nothing keep their order at the end.
     */
    void optimize()
    {
      // Move fragments that share no paths with other fragments to the front of the chain; only for flavor 1
      if (getInferenceEngine().isOptimizerEnabled() && mFlavorConst == 1)
      {
        ArrayList alNewList = new ArrayList();
        int nProgress;
        do
        {
          // Do this in a loop in case another fragment becomes removable after one gets removed
          nProgress = alNewList.size();

          for (int x = 0; x < mUniqueFragments.size(); x++)
          {
            // get these guys' inputs and outputs and see if we're the only one that touches 'em
            ContextualExecutionFragment cefEntry = mUniqueFragments.get(x);
            ListOfObject looInputs = mForward ? cefEntry.getInputPaths() : cefEntry.getOutputPaths();
            boolean bFoundRelationship = false;

            for (int i = 0; i < mUniqueFragments.size() && !bFoundRelationship; i++)
            {
              ContextualExecutionFragment cefCompareTo = mUniqueFragments.get(i);

              if (!cefCompareTo.equals(cefEntry))
              {
                ListOfObject looOutputs = mForward ? cefCompareTo.getOutputPaths() : cefCompareTo.getInputPaths();

                for (int j = 0; j < looOutputs.size() && !bFoundRelationship; j++)
                {
                  for (int k = 0; k < looInputs.size() && !bFoundRelationship; k++)
                  {
                    if (looOutputs.get(j).equals(looInputs.get(k)))
                    {
                      bFoundRelationship = true;
                    }
                  }
                }
              }
            }

            if (!bFoundRelationship)
            {
              // Removing shifts later items down, so the index steps back to visit the next one.
              mUniqueFragments.remove(x);
              x--;
              alNewList.add(cefEntry);
            }
          }

          // Number of fragments moved in this pass; a pass that moves none ends the loop.
          nProgress = alNewList.size() - nProgress;

        } while (nProgress != 0);

        if (mUniqueFragments.size() != 0)
        {
          oLog.debug("Dumped fragments in: " + mUniqueFragments);
          alNewList.addAll(mUniqueFragments);
        }

        mUniqueFragments.clear();
        mUniqueFragments.addAll(alNewList);
      }
    }

    /**
     * With the optimizer on, duplicates are skipped by a linear list search; otherwise the
     * fragment is always appended. The key map is not updated here.
     */
    void mergeInto(ContextualExecutionFragment aFragment)
    {
      if (getInferenceEngine().isOptimizerEnabled())
      {
        if (!mUniqueFragments.contains(aFragment))
        {
          mUniqueFragments.add(aFragment);
        }
      }
      else
      {
        mUniqueFragments.add(aFragment);
      }
    }

    /**
     * Throws if the two chains differ in flavor or direction. With the optimizer on, only
     * fragments new to this chain are added, in the other chain's order; otherwise all of them are
     * appended, duplicates included.
     */
    void mergeInto(ExecutionChain aAnotherChain)
    {
      if (mFlavorConst != aAnotherChain.mFlavorConst || mForward != aAnotherChain.mForward)
      {
        throw new IllegalStateException("Implementation error: attempting to mix declarative execution chains!");
      }

      if (getInferenceEngine().isOptimizerEnabled())
      {
        for (int i = 0; i < aAnotherChain.mUniqueFragments.size(); i++)
        {
          ContextualExecutionFragment cefAnother = aAnotherChain.mUniqueFragments.get(i);
          if (!mUniqueFragmentKeys.containsKey(cefAnother))
          {
            mUniqueFragmentKeys.put(cefAnother, null);
            mUniqueFragments.add(cefAnother);
          }
        }
      }
      else
      {
        // just throw the other chain's list into this one
        mUniqueFragments.addAll(aAnotherChain.mUniqueFragments);
      }
    }
    
    /**
     * Logs one debug JSON message listing every fragment, built with the pooled string builder; an
     * empty chain logs nothing.
     */
    void dumpToLog(ClipboardPage clipboardPage, String declarativeFlavor)
    {
      if (!mUniqueFragments.isEmpty())
      {
        StringBuilder sb = StringBuilderFactory.acquire();
        sb.append("Following rules are added to execution chain by Execution planner -");
        for (int i = 0; i < mUniqueFragments.size(); i++)
        {
          sb.append(getUniqueFragmentData(mUniqueFragments.get(i))).append(";");
        }
        
        JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(
        	clipboardPage, StringBuilderFactory.exchangeForString(sb), declarativeFlavor);

        oLog.debug(messageObj);
      }
    }
    
    /**
     * Formats one fragment as " RuleKey:k, Inputs:a,b, Outputs:c," with a trailing comma after
     * each item.
     */
    private String getUniqueFragmentData(ContextualExecutionFragment fragment)
    {
      StringBuilder sb = StringBuilderFactory.acquire();
      sb.append(" RuleKey:");
      sb.append(fragment.getRuleKey()).append(",");

      sb.append(" Inputs:");
      ListOfObject looInputs = fragment.getInputPaths();
      for (int j = 0; j < looInputs.size(); j++)
      {
        sb.append(looInputs.get(j)).append(",");
      }

      sb.append(" Outputs:");
      ListOfObject looOutputs = fragment.getOutputPaths();
      for (int j = 0; j < looOutputs.size(); j++)
      {
        sb.append(looOutputs.get(j)).append(",");
      }

      return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * Builds a new node list on each call: one network node per fragment in chain order. A
     * fragment with associated changes also gets a dummy input node carrying all of them, in the
     * order they were recorded.
     */
    ListOfObject getLegacyForm(Map<ContextualExecutionFragment,List<VariableChange>> aAssociatedChanges)
    {
      ListOfObject looRetVal = new ListOfObjectImpl();

      for (int i = 0; i < mUniqueFragments.size(); i++)
      {
        ContextualExecutionFragment cefSource = mUniqueFragments.get(i);
        NetworkNode nnObject = NetworkNodeFactory.acquire(cefSource.getLegacyForm(), (byte) 0);
        List<VariableChange> lstChanges = aAssociatedChanges.get(cefSource);

        if (lstChanges != null)
        {
          // attach the associated changes through a dummy input node
          IVariableReference ivdJunk = DummyVariableDesignation.getInstance();
          NetworkNode nnInput = NetworkNodeFactory.acquire(ivdJunk, (byte) 1);

          for (int j = 0; j < lstChanges.size(); j++)
          {
            nnInput.addChange(lstChanges.get(j));
          }

          nnObject.addInputNode(nnInput);
        }

        looRetVal.add(nnObject);
      }

      return looRetVal;
    }

    // ========================================================================
    // The following code is used for building a forward chain
    // ========================================================================
    private void buildOutFragment(ContextualExecutionFragment aFragment, ClipboardPage aTopLevelPage)
    {
      // Each output path is split into its last property name and the path above it, and fragments
      // reading that output are searched with the selected strategy.
      ListOfObject looOutputPaths = aFragment.getOutputPaths();

      for (int i = 0; i < looOutputPaths.size(); i++)
      {
        SimpleVariableReferenceImpl outputPathVarRef = (SimpleVariableReferenceImpl) looOutputPaths.get(i);
        PropertyReference.I prStartWith = outputPathVarRef.getPropertyPathReference();
        String leafTargetProperty = prStartWith.getLastProperty();
        PropertyReference.I prTruncatedOutputPath = prStartWith.removeLastProperty();

        if (ExecutionPlanner.gVersion63Planning)
        {
          searchForMatchingInputFragments_v63(aTopLevelPage, outputPathVarRef, prTruncatedOutputPath, leafTargetProperty);
        }
        else
        {
          searchForMatchingInputFragments_classifyProps(aTopLevelPage, outputPathVarRef, prTruncatedOutputPath, leafTargetProperty);
        }
      }
    }

	  /**
	   * A single-level output is looked up directly on the top-level page. Otherwise the parent
	   * path is resolved on the page, with results cached by path string. For every match and each
	   * of its references, the reference plus "." plus the output property name is examined.
	   */
	  private void searchForMatchingInputFragments_v63(ClipboardPage aTopLevelPage, SimpleVariableReferenceImpl outputPathVarRef,
			  PropertyReference.I prTruncatedOutputPath, String leafTargetProperty) {
		  if (prTruncatedOutputPath.size() == 0) {
			  // output path has a single level, so there is nothing to filter
			  examineOneOutputProperty(aTopLevelPage, outputPathVarRef.getPropertyPath());
		  } else {
			  // find the properties at the truncated output path and examine the output property under each of them
			  ListOfObject looMatches = mFilterCache.get(prTruncatedOutputPath.toString());
			  if (looMatches == null) {
				  looMatches = prTruncatedOutputPath.filterInternal(aTopLevelPage);
				  mFilterCache.put(prTruncatedOutputPath.toString(), looMatches);
			  }
			  if (looMatches != null) {
				  for (int x = 0; x < looMatches.size(); x++) {
					  ClipboardProperty propMatch = (ClipboardProperty) looMatches.get(x);
					  List<ReferenceAndContext> allReferences = ((ClipboardPropertyAPI)propMatch).getAllReferences();
					  for (ReferenceAndContext refAndContext: allReferences) {
						  examineOneOutputProperty(refAndContext.mTopLevelPage, StringUtils.concat(0, refAndContext.mReference, ".", outputPathVarRef.getPropertyName()));
					  }
				  }
			  }
		  }
	  }

	  /**
	   * Looks up fragments for the page and output reference. A collection key is marked searched
	   * even when it has no fragments for the flavor, so it is never looked up twice in one build.
	   * A candidate is added only when one of its inputs equals the output reference and it is not
	   * already in the chain; appending it lets the worklist loop in buildForwardChain expand it
	   * later.
	   */
	  private void examineOneOutputProperty(ClipboardPage aTopLevelPage, String aOutputPropRef) {
		  // each fragment collection key is searched only once
		  FragmentCollection fcSubnet = getManager().getFragmentCollection(mThread, aTopLevelPage, aOutputPropRef, mWorkingKey);
		  if (!mSearchedKeys.containsKey(fcSubnet.getKey())) {
			  List<ContextualExecutionFragment> lstFragments = fcSubnet.getCollectionForFlavor(mFlavorConst);
			  if (lstFragments != null) {
				  PropertyReference.I outputPropRef = PropertyReferencePool.get(aOutputPropRef, true);
				  for (int j = 0; j < lstFragments.size(); j++) {
					  ContextualExecutionFragment cefCandidateFragment = lstFragments.get(j);
					  boolean bAddThis = false;
					  ListOfObject looCandidateInputs = cefCandidateFragment.getInputPaths();
					  for (int k = 0; k < looCandidateInputs.size() && !bAddThis; k++) {
						  if (((SimpleVariableReferenceImpl) looCandidateInputs.get(k)).getPropertyPathReference().equals(outputPropRef)) {
							  bAddThis = true;
						  }
					  }
					  if (bAddThis && !mUniqueFragmentKeys.containsKey(cefCandidateFragment)) {
						  mUniqueFragments.add(cefCandidateFragment);
						  mUniqueFragmentKeys.put(cefCandidateFragment, null);
					  }
				  }
			  }
			  mSearchedKeys.put(fcSubnet.getKey(), null);
		  }
	  }

	  /**
	   * Dedup key of top-level page, compared by identity, page class name and property name.
	   * hashCode and toString need all three set.
	   */
	  static class Classfn {
		  ClipboardPage mTopLevelPage;
		  String mClassName;
		  String mPropertyName;

		  Classfn() {}

		  Classfn(ClipboardPage aTopLevelPage,String aClassName,String aPropertyName)
		  {
			  mTopLevelPage = aTopLevelPage;
			  mPropertyName = aPropertyName;
			  mClassName = aClassName;
		  }

		  Classfn(Classfn that)
		  {
			  mTopLevelPage = that.mTopLevelPage;
			  mPropertyName = that.mPropertyName;
			  mClassName = that.mClassName;
		  }

		  public void update(ClipboardPage aTopLevelPage,String aClassName,String aPropertyName)
		  {
			  mTopLevelPage = aTopLevelPage;
			  mPropertyName = aPropertyName;
			  mClassName = aClassName;
		  }

		  public boolean equals(Object that)
		  {
			  boolean equal = false;

			  if (that instanceof Classfn)
			  {
				  equal = mPropertyName.equals(((Classfn) that).mPropertyName)
				  &&  mTopLevelPage == ((Classfn) that).mTopLevelPage
				  &&  mClassName.equals(((Classfn) that).mClassName);
			  }

			  return equal;
		  }

		  public void clear()
		  {
			  mTopLevelPage = null;
			  mPropertyName = null;
			  mClassName = null;
		  }

		  public int hashCode()
		  {
			  return mPropertyName.hashCode() ^ mTopLevelPage.hashCode() ^ mClassName.hashCode();
		  }

		  public String toString()
		  {
			  return "<" + mTopLevelPage.getClassName() + "[" + mTopLevelPage.hashCode() + "]," + mClassName + "," + mPropertyName + ">";
		  }
	  }

	  /**
	   * Same search as the v63 variant, except that filter results are reduced before caching.
	   * Among matches under the same top-level page and leaf property, only the first property
	   * whose page has a given class name is kept. For example, ten matched pages of one class
	   * leave one property to examine.
	   */
	  private void searchForMatchingInputFragments_classifyProps(ClipboardPage aTopLevelPage, SimpleVariableReferenceImpl outputPathVarRef,
			  PropertyReference.I prTruncatedOutputPath, String leafTargetProperty) {
		  if (prTruncatedOutputPath.size() == 0) {
		        // output path has a single level, so there is nothing to fetch
          examineOneOutputProperty(aTopLevelPage, outputPathVarRef.getPropertyPath());
        } else {
          // find the properties at the truncated output path and examine the output property under each of them
          ListOfObject looMatches = mFilterCache.get(prTruncatedOutputPath.toString());

          if (looMatches == null)
          {
            looMatches = prTruncatedOutputPath.filterInternal(aTopLevelPage);
            if (looMatches != null) {

              // keep only one matching property per page class name

              mTemp.clear();

              // The reduced list comes from the engine pool and is sized to the matches; the
              // original list is released below and the reduced one is cached, so clearFilterCache
              // releases it later.
              ListOfObject filteredClipbProperties = PREngineProvider.getExec().acquireListOfObject(looMatches.size());

              for (int x = 0; x < looMatches.size(); x++) {
            	  ClipboardProperty propMatch = (ClipboardProperty) looMatches.get(x);
            	  ClipboardPage matchedClipboardPage = ((ClipboardPropertyAPI)propMatch).getPageValue();
                  String className = matchedClipboardPage.getClassName();

                  mTempClassfn.update(aTopLevelPage, className, leafTargetProperty);
                  if (!mTemp.containsKey(mTempClassfn)) {
                	  filteredClipbProperties.add(propMatch);
                	  mTemp.put(new Classfn(mTempClassfn), null);
                  }
              }

              // The probe is cleared so it holds no page reference after filtering.
              mTempClassfn.clear();
              PREngineProvider.getExec().release(looMatches);
              looMatches = filteredClipbProperties;
              mFilterCache.put(prTruncatedOutputPath.toString(), filteredClipbProperties);
            }
          }
          if (looMatches != null) {
        	  for (int x = 0; x < looMatches.size(); x++) {
        		  ClipboardProperty propMatch = (ClipboardProperty) looMatches.get(x);
        		  List<ReferenceAndContext> allReferences = ((ClipboardPropertyAPI)propMatch).getAllReferences();
        		  for (ReferenceAndContext refAndContext: allReferences) {
        			  examineOneOutputProperty(refAndContext.mTopLevelPage, StringUtils.concat(0, refAndContext.mReference, ".", outputPathVarRef.getPropertyName()));
        		  }
        	  }
          }
		  }
	  }
  }
}
