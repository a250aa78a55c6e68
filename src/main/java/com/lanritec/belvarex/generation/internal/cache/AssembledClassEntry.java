package com.lanritec.belvarex.generation.internal.cache;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.runtime.FUASupport;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

/**
 * Cache entry describing an assembled generated class.
 */
public class AssembledClassEntry implements SequencedEntry
{
	private static final String VERSION = ModuleVersion.register(
	"$Id: AssembledClassEntry.java 44117 2013-01-18 20:36:40Z JohnRoe $");

	public static final LogHelper oLog = new LogHelper(AssembledClassEntry.class);

	// not final on purpose:
	// access is synchronized on the getter/setter methods instead.
	private Constructor mConstructor;
  
	// the name of the assembled generated class (fully-qualified)
	private final String mAssembledClassName;

	/**
	 * Set from the generated instance in finishInitialization, or later through the
	 * package-private setter.
	 */
	private String mActualAppliesToClassName;
	
  // array of rules used by this instance. If null, then
	// no rules used.
	private String[] mRulesUsed;
  /**
   * Unsynchronized, so a reader on another thread may not see a value set through
   * setDependentRuleInfos.
   */
  private DependentRuleInfo[] mDependentRuleInfos;
	
	/**
	 * Incremented without synchronization, so concurrent increments can be lost; the count is
	 * approximate.
	 */
	private int mUseCount;
	
	// the class size, estimated or actual.
	private long mClassSize;
	
	// the last time this entry was used. Can be updated "racily", hence
	// volatile is correct here.
  private volatile long mLastUse;

  /**
   * Null when the generated instance has no personal ruleset.
   */
  private String mPersonalRuleSet;
  
  /**
   * RSLH instance that reference this assembled class
   */
  private Set<String> referenceByRSLH = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Key name for application hash that reference this assembled class
   */
  private Set<String> referenceByAppHash = Collections.synchronizedSet(new HashSet<String>());

  /**
   * @return The name of the class the definition actually applies to
   */
  public String getActualAppliesToClassName()
  {
    return mActualAppliesToClassName;
  }

  void setActualAppliesToClassName(String aActualAppliesToClassName)
  {
    this.mActualAppliesToClassName = aActualAppliesToClassName;
  }

  /**
   * @return The array {@link DependentRuleInfo}
   */
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return mDependentRuleInfos;
  }

  /**
   * @param aDependentRuleInfos The new array {@link DependentRuleInfo}
   */
  public void setDependentRuleInfos(DependentRuleInfo[] aDependentRuleInfos)
  {
    this.mDependentRuleInfos = aDependentRuleInfos;
  }

  /**
   * Creates this Assembled Java entry for the given class name,
   * constructor and class size.
   */
	public AssembledClassEntry(String aAssembledClassName, Constructor aConstructor, long aClassSize)
  {
		// mUseCount is implicitly initial set to 0.
		mAssembledClassName = aAssembledClassName;
		// The constructor may be replaced later through the synchronized setter.
		mConstructor = aConstructor;
		mClassSize = aClassSize;
	}

	/**
	 * finishInitialization is invoked after construction to
	 * copy the rule information of the generated instance into this entry.
	 */
	public final void finishInitialization(FUASupport aGeneratedJavaInstance) {
    // mUseCount is implicitly initial set to 0, so we don't update it here.
    
		mRulesUsed = aGeneratedJavaInstance.getUsedRules();
		mDependentRuleInfos = aGeneratedJavaInstance.getDependentRuleInfos();
		
		mActualAppliesToClassName = aGeneratedJavaInstance.getDefinitionAppliesToClass();
												
		// Explicitly reset to null so calling this method again clears any earlier personal
		// ruleset.
		if (aGeneratedJavaInstance.hasPersonal())
    {
      mPersonalRuleSet = aGeneratedJavaInstance.getPersonal();
    }
    else
    {
      mPersonalRuleSet = null;
    }
	}

	/**
	 * Accesses the identifier of the assembled class.
	 */
	public final String getIdentifier()
  {
		return mAssembledClassName;
	}

	/**
	 * Accesses the rules used.
	 */
	public final String[] getRulesUsed()
  {
		return mRulesUsed;
	}

	public final int getRuleCount()
  {
		// A null rules array means no rules were used, so the count is 0.
		if (mRulesUsed == null) {
			return 0;
		} else {
			return mRulesUsed.length;
		}
	}

	/**
	 * Accesses the number of times this entry has been used.
	 */
	public final int getUseCount()
  {
		return mUseCount;
	}
	
	/**
	 * Accesses the size of this class.
	 */
	public final long getClassSize()
  {
		return mClassSize;
	}

	public final void incrementUseCount()
  {
		mUseCount++;
	}

	/**
	 * Accesses the time this entry was used last.
	 */
	public final long getLastUse()
  {
		return mLastUse;
	}

  /**
   * Updated the last-used time to now.
   */
	@Override
	public void touch()
  {
    mLastUse = System.currentTimeMillis();
  }

  @Override
  public long getAccessedTime()
  {
    return getLastUse();
  }

	
  /**
   * @param aConstructor The new constructor used to create an object of the assembled class using reflection
   */
  public synchronized void setConstructor(Constructor aConstructor)
  {
    this.mConstructor = aConstructor;
  }
	
  /**
   * @return The object of type {@link Constructor}
   */
	public synchronized Constructor getConstructor()
  {
		return mConstructor;
	}

  public String getAssembledClassName()
  {
    return mAssembledClassName;
  }
  
  @Override
  public String toString()
  {
    // The builder is returned to the factory by exchangeForString and must not be used after that
    // call.
    StringBuilder string = StringBuilderFactory.acquire();
    string.append(mAssembledClassName).
      append(":").
      append(getRuleCount()).
      append("(").
      append(mUseCount).
      append(")");
    return StringBuilderFactory.exchangeForString(string);
  }

  public void unload()
  {
    // Removes the entry by class name through the cache, rather than by this object as dropEntry
    // does.
    AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
    assemblyCacheInternal.invalidate(mAssembledClassName);
  }

  @Override
  public boolean dropEntry()
  {
    AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
    return assemblyCacheInternal.dropAssembledClassFromCache(this, true);
  }

  /**
   * Estimate the entry's size in the heap.
   */
  public long estimateSize()
  {
    long size = 0L;
    
    if (mRulesUsed!=null)
    {
      for (int i=0; i<mRulesUsed.length; i++)
      {
        // Each rule name is counted at one fifth of its estimated string size. For example, an
        // estimate of 100 bytes adds 20.
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRulesUsed[i], false, false) / 5;
      }
    }

    if (mAssembledClassName!=null)
    {
    	size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mAssembledClassName, false, false);
    }

    // allowance of 8 fields.
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*8;
    
    
    return size;
  }

	public String getPersonalRuleSet() 
	{
		return mPersonalRuleSet;
	}

  /**
   * @return The set {@link #referenceByRSLH}
   */
  public synchronized Set getReferenceByRSLH()
  {
    // The fields are initialised at construction, so this lazy creation only runs if something has
    // set them to null.
    if (referenceByRSLH == null)
    {
      referenceByRSLH = Collections.synchronizedSet(new HashSet<String>());
    }
    return referenceByRSLH;
  }

  /**
   * @return The Set {@link #referenceByAppHash}
   */
  public synchronized Set getReferenceByAppHash()
  {
    if (referenceByAppHash == null)
    {
      referenceByAppHash = Collections.synchronizedSet(new HashSet<String>());
    }
    return referenceByAppHash;
  }

}
