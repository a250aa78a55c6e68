/*
 * Builds the rule fragments that a change to one property on a clipboard page can trigger, sorted
 * into one slot per flavor and tagged with a key naming that page and property. The constructor
 * uses a supplied key or fills a new one through the static calculateKey methods, then calls
 * analyze. analyze walks the property path to its leaf class and property, asks the processing
 * support for candidate change references and gathers each one's chaining rule designations into
 * the slot that their flavor maps to. touch and getAccessedTime record and report the last use
 * time, and dropEntry returns true unconditionally.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.IndexRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableChangeImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentCollection implements SequencedEntry
{
  private final static String VERSION = ModuleVersion.register("$Id: FragmentCollection.java 172964 2016-01-28 09:22:26Z jsmith $");
  /**
   * Store constants index mFlavorCollections, whose length is NUM_FLAVORS; the flavor values 1, 2,
   * 4 and 5 carried by designations map onto them through getStoreConstForFlavorConst.
   */
  public final static int STORE_EXPRESSION = 0;
  public final static int STORE_CONSTRAINT = 1;
  public final static int STORE_ONCHANGE = 2;
  public final static int STORE_TRIGGER = 3;
  public final static int NUM_FLAVORS = 4;

  private final FragmentKey mKey;
  private final List<ContextualExecutionFragment>[] mFlavorCollections;
  /**
   * Volatile, so a time written by touch on one thread is seen by getAccessedTime on another.
   */
  private volatile long mLastUse;

  public FragmentCollection(IPRThread aThread, ClipboardPage aExampleContext, String aPropertyPath, FragmentKey aPrecalculatedKey)
  {
    // A null precalculated key means the key is built here from the example context and path,
    // using the same init call as the static calculateKey methods.
    FragmentKey fkRef = aPrecalculatedKey;
    if (fkRef == null)
    {
      fkRef = new FragmentKey();
      calculateKey(aExampleContext, aPropertyPath, fkRef);
    }
    mKey = fkRef;
    // Analysis runs eagerly, so constructing the collection pays for the reference walk and the
    // candidate lookup.
    mFlavorCollections = analyze(aThread, aExampleContext, aPropertyPath);
  }

  protected FragmentKey getKey()
  {
    return mKey;
  }

  public int estimateSize()
  {
    int size = 0;
    // Counts two fields, the key and the slot array; each slot then adds one field, and each
    // non-null list adds its overhead plus one entry overhead and the fragment's own size for each
    // element.
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 2;
    if (mKey != null)
      size += mKey.estimateSize();
    if (mFlavorCollections != null)
    {
      for (List<ContextualExecutionFragment> list : mFlavorCollections)
      {
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField();
        if (list != null)
        {
          size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
          for (ContextualExecutionFragment fragment : list)
          {
            size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
            size += fragment.estimateSize();
          }
        }
      }
    }
    return size;
  }

  // maps a chaining rule designation flavor to its slot in the flavor collections
  public static int getStoreConstForFlavorConst(int aFlavorConst)
  {
    // For example, flavor 4 yields STORE_ONCHANGE (2); any value outside 1, 2, 4 and 5 throws
    // rather than returning -1. getFlavorConstForStoreConst is the exact inverse.
    int nResult = -1;
    switch (aFlavorConst)
    {
      case 2:
        nResult = STORE_CONSTRAINT;
        break;

      case 4:
        nResult = STORE_ONCHANGE;
        break;

      case 5:
        nResult = STORE_TRIGGER;
        break;

      case 1:
        nResult = STORE_EXPRESSION;
        break;

      default:
        throw new IllegalStateException("Invalid flavor const: " + aFlavorConst);
    }
    return nResult;
  }

  protected static int getFlavorConstForStoreConst(int aStoreConst)
  {
    int nResult = -1;
    switch (aStoreConst)
    {
      case STORE_CONSTRAINT:
        nResult = 2;
        break;

      case STORE_ONCHANGE:
        nResult = 4;
        break;

      case STORE_TRIGGER:
        nResult = 5;
        break;

      case STORE_EXPRESSION:
        nResult = 1;
        break;

      default:
        throw new IllegalStateException("Invalid store const: " + aStoreConst);
    }
    return nResult;
  }

  protected List<ContextualExecutionFragment> getCollectionForFlavor(int aFlavorConst)
  {
    // Returns null when no designation of that flavor matched, since analyze only allocates a slot
    // on its first match.
    List lstResults = null;
    switch (aFlavorConst)
    {
      case 2:
        lstResults = mFlavorCollections[STORE_CONSTRAINT];
        break;

      case 4:
        lstResults = mFlavorCollections[STORE_ONCHANGE];
        break;

      case 5:
        lstResults = mFlavorCollections[STORE_TRIGGER];
        break;

      case 1:
        lstResults = mFlavorCollections[STORE_EXPRESSION];
        break;

      default:
        throw new IllegalStateException("Invalid flavor: " + aFlavorConst);
    }

    return lstResults;
  }

  private List<ContextualExecutionFragment>[] analyze(IPRThread aThread, ClipboardPage aTopLevelPage, String aPropertyPath)
  {
    List<ContextualExecutionFragment>[] lstMatchingRules = new List[NUM_FLAVORS];
    // The leaf class comes from walking the full path from the top-level page, and the leaf
    // property is the path's last element; both select the candidate change references.
    PropertyReference.I prSource = PropertyReferencePool.get(aPropertyPath, true);
    String sLeafClass = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prSource, false);
    String sLeafProperty = prSource.getLastProperty();
    Set<String>[] chainingRuleKeySet = new HashSet[NUM_FLAVORS];

    List<AtomicChangeReference> whenChangeReferenceList = PREngineProvider.getExec().getProcessingSupport().getPropertyCandidates(aThread, sLeafClass, sLeafProperty);
    if (whenChangeReferenceList != null)
    {
      for (int i = 0; i < whenChangeReferenceList.size(); i++)
      {
        AtomicChangeReferenceImpl whenChange = (AtomicChangeReferenceImpl) whenChangeReferenceList.get(i);

        // Index rules, and declarative rules whose scope is 8, add no fragments here.
        if (whenChange.getRule() instanceof IndexRule)
        {
          continue;
        }
        if (whenChange.getRule() instanceof DeclarativeRuleImpl && ((DeclarativeRuleImpl) whenChange.getRule()).getScope() == 8)
        {
          continue;
        }

        List<ChainingRuleDesignation> lstRules = whenChange.collectMatchingRuleDesignations(aThread, aTopLevelPage, prSource);
        if (lstRules != null)
        {
          for (int j = 0; j < lstRules.size(); j++)
          {
            ChainingRuleDesignation crdEntry = lstRules.get(j);
            // A designation whose flavor has no slot throws IllegalStateException, which aborts
            // construction of the whole collection.
            int idx = getStoreConstForFlavorConst(crdEntry.getFlavor());
            List lstMatches = lstMatchingRules[idx];
            if (lstMatches == null)
            {
              lstMatches = new ArrayList();
              lstMatchingRules[idx] = lstMatches;
              // Each slot's key set is created together with its list, so duplicates are filtered
              // per flavor: the first designation with a given key wins, and the order of the
              // candidate references is kept.
              chainingRuleKeySet[idx] = new HashSet<String>();
            }
            if (!chainingRuleKeySet[idx].contains(crdEntry.getKey()))
            {
              lstMatches.add(new ContextualExecutionFragment(crdEntry));
              chainingRuleKeySet[idx].add(crdEntry.getKey());
            }
          }
        }
      }
    }

    // Slots with matches are wrapped read-only; slots without any stay null, which
    // getCollectionForFlavor passes on to its callers.
    for (int i = 0; i < lstMatchingRules.length; i++)
    {
      if (lstMatchingRules[i] != null)
        lstMatchingRules[i] = Collections.unmodifiableList(lstMatchingRules[i]);
    }
    return lstMatchingRules;
  }

  // static utility method
  public static void calculateKey(VariableChangeImpl aChange, FragmentKey aWorking)
  {
    calculateKey(aChange.getTopLevelPage(), aChange.getPropertyPath(), aWorking);
  }

  // static utility method
  public static void calculateKey(ClipboardPage aEvalContext, String aPropertyPath, FragmentKey aWorking)
  {
    _calculateKey(aEvalContext, aPropertyPath, aWorking);
  }

  public static void calculateKey(ClipboardProperty aTargetProperty, ClipboardPage aParentPage, FragmentKey aWorking)
  {
    // A page that is a list or group element is keyed by the element page itself with a null name;
    // anything else is keyed by the parent page plus the property's name.
    if (aTargetProperty.isPage() && (aTargetProperty.isListElement() || aTargetProperty.isGroupElement()))
    {
      _calculateKey(aTargetProperty.getPageValue(), null, aWorking);
    }
    else
    {
      _calculateKey(aParentPage, aTargetProperty.getName(), aWorking);
    }
  }

  private static void _calculateKey(ClipboardPage aTargetPropertyContext, String aTargetPropertyName, FragmentKey aWorking)
  {
    aWorking.init(aTargetPropertyContext, aTargetPropertyName);
  }

  public final String toString()
  {
    StringBuilder sbStringForm = StringBuilderFactory.acquire();
    sbStringForm.append(mKey).append(" contains:\n");
    // Prints the key, then every fragment of every non-null slot in store-constant order, one per
    // line.
    for (int i = 0; i < mFlavorCollections.length; i++)
    {
      List lstEntries = mFlavorCollections[i];
      if (lstEntries != null)
      {
        for (int j = 0; j < lstEntries.size(); j++)
        {
          sbStringForm.append(lstEntries.get(j)).append('\n');
        }
      }
    }
    return StringBuilderFactory.exchangeForString(sbStringForm);
  }

  public void touch()
  {
    mLastUse = System.currentTimeMillis();
  }

  public long getAccessedTime()
  {
    return mLastUse;
  }

  public boolean dropEntry()
  {
    return true;
  }

}
