package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.CacheBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

// NOTE: Instances of this class should not be stored except within DeclarativeClassesCache, as its validity is
// dependent on the InferenceEngine.  Code that chooses to store an instance of this class should, at a minimum,
// assign this instance to null when this situation arrises since this instance will no longer be valid.

public class DeclarativeClass
{
  public static final String COPYRIGHT =
      "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: DeclarativeClass.java,v 1.6 2006/06/05 20:50:46 asmith Exp $");

  private static final LogHelper oLog = new LogHelper(DeclarativeClass.class);

  private final CacheBridge mCacheBridge;

  /**
   * These three flags are tri-state: 'u' means not computed yet, and once set to 'y' or 'n' the
   * answer is reused.
   */
  private char mContainsAutoChainingVariables = 'u'; // u = unknown, y = yes, n = no
  private char mIsTopLevelClass = 'u'; // u = unknown, y = yes, n = no

  /**
   * Null unless isTopLevelClass has resolved to 'y'; readers must check that first.
   */
  private Map mVariableDescriptions; // only set if top level class, not to be confused with containsVariableDescriptions
  private boolean mLoadedDeclarativeRules;
  private char mContainsVariableDescriptions = 'u'; // u = unknown, y = yes, n = no
  private String mName;

  public DeclarativeClass(String aName)
  {
    mName = aName;
    mCacheBridge = new CacheBridge();
    mCacheBridge.setDeclarativeClass(this);
  }

  /**
   * Looks up by the first property of the name, so a dotted reference finds the entries of its
   * leading property; non-top-level classes give null.
   */
  public final Collection getVariableDescriptionsForProperty(String aPropertyName)
  {
    if (this.isTopLevelClass())
    {
      return (Collection)mVariableDescriptions.get(PropertyReference.getFirstProperty(aPropertyName));
    }
    else
    {
      return null;
    }
  }

  public final CacheBridge getCacheBridge()
  {
    return mCacheBridge;
  }

  void destroy()
  {
    // the cache bridge contains a reference to this declarative class.
    // we need to break the loop to aid garbage collection.
    mCacheBridge.setDeclarativeClass(null);
  }

  public final Collection getVariableDescriptions()
  {
    if (this.isTopLevelClass())
    {
      // Returns a fresh set of map entries, so callers can change the set without touching the
      // stored map.
      return new HashSet(mVariableDescriptions.entrySet());
    }
    else
    {
      return null;
    }
  }

  public final boolean containsVariableDescriptions()
  {
    if (mContainsVariableDescriptions != 'u')
    {
      return mContainsVariableDescriptions == 'y';
    }
    if (mContainsVariableDescriptions == 'u')
    {
      PRThread currentThread = ThreadContainer.get();
      // Without a thread or inference engine the answer is false but stays 'u', so a later call on
      // a proper thread computes it.
      if (currentThread == null)
      {
        return false;
      }
      InfEngUtilsImpl inferenceEngine = (InfEngUtilsImpl)((PRThreadImpl)currentThread).getInfEngUtils();
      if (inferenceEngine == null)
      {
        return false;
      }
      boolean requiresChangeTracking = inferenceEngine.requiresChangeTracking(mName);
      mContainsVariableDescriptions = requiresChangeTracking ? 'y' : 'n';
    }
    return mContainsVariableDescriptions == 'y';
  }

  public final boolean containsAutoChainingVariables()
  {
    if (mContainsAutoChainingVariables != 'u')
    {
      return mContainsAutoChainingVariables == 'y';
    }
    if (mContainsAutoChainingVariables == 'u')
    {
      if (!isTopLevelClass())
      {
        mContainsAutoChainingVariables = 'n';
      }
      else
      {
        Iterator mapIterator = mVariableDescriptions.values().iterator();
        while (mapIterator.hasNext())
        {
          Iterator collIterator = ((Collection)mapIterator.next()).iterator();
          while (collIterator.hasNext())
          {
            VariableDescription varDesc = (VariableDescription)collIterator.next();
            char chainingEvaluationMode = varDesc.getEvaluationMode();
            // Modes 'a', 'e' and 'm' count as auto-chaining; one match anywhere is enough.
            if (chainingEvaluationMode == 'a' ||
                chainingEvaluationMode == 'e' ||
                chainingEvaluationMode == 'm')

            {
              mContainsAutoChainingVariables = 'y';
              // This break leaves only the inner loop; the outer loop keeps scanning but the flag
              // is already 'y'.
              break;
            }
          }
        }
        if (mContainsAutoChainingVariables == 'u') // none found
        {
          mContainsAutoChainingVariables = 'n';
        }
      }
    }
    return mContainsAutoChainingVariables == 'y';
  }

  public final boolean isTopLevelClass()
  {
    if (mIsTopLevelClass != 'u')
    {
      return mIsTopLevelClass == 'y';
    }
    if (mIsTopLevelClass == 'u')
    {
      // Names starting with "Code-" are settled as not top level with no variable descriptions,
      // without asking the inference engine.
      if (mName.startsWith("Code-")) // so we don't go to the database and try to find a rule with that name
      {
        mContainsVariableDescriptions = 'n';
        mIsTopLevelClass = 'n';
      }
      else
      {
        PRThread currentThread = ThreadContainer.get();
        if (currentThread == null)
        {
          // No thread or engine leaves the flag at 'u', so the check is retried later instead of
          // caching a false answer.
          return false;
        }
        InfEngUtilsImpl inferenceEngine = (InfEngUtilsImpl)((PRThreadImpl)currentThread).getInfEngUtils();
        if (inferenceEngine == null)
        {
          return false;
        }
        // Rules are loaded before asking about networks so that topClassHasNetworks sees this
        // class's declarative rules.
        this.loadDeclarativeRules();
        if (inferenceEngine.topClassHasNetworks(mName))
        {
          mVariableDescriptions = inferenceEngine.getChangeTrackingInfo(mName);
          if (mVariableDescriptions == null)
          {
            // should not happen, since topClassHasNetworks reported this class
            oLog.error("inference engine reported '" + mName + "' as top level class, but it contains no tracked properties.");
            // Treated as not top level so that mVariableDescriptions is never read as null by the
            // getters.
            mIsTopLevelClass = 'n';
          }
          else
          {
            mIsTopLevelClass = 'y';
          }
        }
        else
        {
          mIsTopLevelClass = 'n';
        }
      }
    }
    return mIsTopLevelClass == 'y';
  }

  public final void loadDeclarativeRules()
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("loadDeclarativeRules(): Check for " + mName);
    }
    if (!mLoadedDeclarativeRules)
    {
      // Restricted system classes are skipped but mLoadedDeclarativeRules stays false, so every
      // call checks again.
      if (!InferenceEngine.isRestrictedSystemClass(mName))
      // restricted system classes never get their declarative rules read
      {
        String className = mName;
        PRThread thread = ThreadContainer.get();
        if (thread == null)
        {
          // Returning here leaves the loaded flag false, so loading is retried on a call made from
          // a thread.
          return;
        }

        // Rules are read only for cache kinds 2, 1, 3, 4 and 5, in that order, when the cache
        // already has a key for the class but no value.
        if (InferenceEngine.hasCacheEntryKey(2, className, thread))
        {
          // the cache knows this class but holds no value for it yet, so read the rules
          if (!InferenceEngine.hasCacheEntryValue(2, className, thread))
          {
            InferenceEngine.readDeclarativeRules(className, thread, 2);
          }
        }

        if (InferenceEngine.hasCacheEntryKey(1, className, thread))
        {
          // the cache knows this class but holds no value for it yet, so read the rules
          if (!InferenceEngine.hasCacheEntryValue(1, className, thread))
          {
            InferenceEngine.readDeclarativeRules(className, thread, 1);
          }
        }

        if (InferenceEngine.hasCacheEntryKey(3, className, thread))
        {
            // the cache knows this class but holds no value for it yet, so read the rules
            if (!InferenceEngine.hasCacheEntryValue(3, className, thread))
            {
              InferenceEngine.readDeclarativeRules(className, thread, 3);
            }
        }
        if (InferenceEngine.hasCacheEntryKey(4, className, thread))
        {
            // the cache knows this class but holds no value for it yet, so read the rules
            if (!InferenceEngine.hasCacheEntryValue(4, className, thread))
            {
              InferenceEngine.readDeclarativeRules(className, thread, 4);
            }
        }
        if (InferenceEngine.hasCacheEntryKey(5, className, thread))
        {
            // the cache knows this class but holds no value for it yet, so read the rules
            if (!InferenceEngine.hasCacheEntryValue(5, className, thread))
            {
              InferenceEngine.readDeclarativeRules(className, thread, 5);
            }
        }
        // Set after all five kinds are handled, so later calls skip the reads; it is not reset by
        // this class.
        mLoadedDeclarativeRules = true;
      }
    }
  }
}
