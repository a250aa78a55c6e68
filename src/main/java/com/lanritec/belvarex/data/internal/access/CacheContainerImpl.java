/*
 * Keeps four linked caches and a filter for the engine's data layer: clipboard pages by instance
 * key, rule resolution aliases by class, rule name and ruleset-list hash, an identity index from
 * rule names to alias keys, per-class cross-references, and an instance-existence filter. Lookups
 * go through getInstance and getRRAlias, which check whether the class is cached, update global,
 * per-class and reporter counters, and return shared sentinels instead of null. Puts move instance
 * entries from Probation to Hit, and record not-found and dirty states so later reads can skip or
 * force a database read. Aliases and the instances they resolve to register with each other, and
 * the identity index lets a new or withdrawn instance invalidate every alias cached under its
 * name. The private constructor is reached only through Builder, with PRConfigFileReader and
 * RuntimeExternalEngineDependencies as the runtime defaults.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.CachedAlias;
import com.lanritec.belvarex.data.external.access.CachedInstance;
import com.lanritec.belvarex.data.external.access.CachedItem;
import com.lanritec.belvarex.data.external.access.CachedItem.Status;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.access.KeyParser;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.InferenceEngine;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.database.ReporterOperation;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderThreadLocalContainer;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.CacheException;
import com.lanritec.belvarex.pub.database.CacheRuntimeException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
*  Manages the caches for both the Instances & Rule Resolution Aliases,
*  connects the caches using the class Xref entries and the identity index,
*  and skips caching for classes whose definition does not allow it.
*  Configuration settings and engine services are supplied through the
*  ConfigReader and ExternalEngineDependencies collaborators.
*/
public class CacheContainerImpl implements CacheContainer
{
  /**
   * @hide
   */
  public static final String GGCOPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
  /**
   * @hide
   */
  private static final String VERSION = ModuleVersion.register("$Id: CacheContainerImpl.java 207257 2016-08-07 14:53:34Z jdoe $");
  /**
   * @hide
   */
  private static final LogHelper oLog = new LogHelper(CacheContainerImpl.class);
  /**
   * @hide
   */   
  private static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.cache_lifecycle");
  /**
   * @hide
   */
  private static final LogHelper oRRCacheRuleNotFound = new LogHelper("RuleNotFoundLogging");

  /**
   * Global switch where true means caching is off. enabled() tests it before any per-thread flag,
   * enable and disable flip it, and being atomic lets every thread see a change without locking.
   */
  private AtomicBoolean mDisabled = new AtomicBoolean(false);
  /**
   * Maps instance keys (pzInsKey) to CachedInstanceImpl entries of any status. reset re-sizes it
   * from the reader's current MRU target, limit, max and minimum pruning age.
   */
  private InstanceCache instanceCache;
  /**
   * Maps the formatted rule name to the set of alias keys built for it. createEntry adds keys and
   * removeRuleResolutionKeys drops a whole set at once.
   */
  private IdentityIndexCache identityIndexCache;
  /**
   * Maps upper-case class names to ClassXref records that hold each class's instance keys and hit
   * and miss counters for the statistics pages.
   */
  private ClassIndexCache classIndexCache;
  /**
   * Maps alias keys (single-candidate, per-hash or non-personal) to CachedAliasImpl entries that
   * hold the resolved candidates or a not-found status.
   */
  private RuleResolutionAliasCache ruleResolutionAliasCache;
  /**
   * Answers whether an instance may exist. getRRAlias treats a negative answer as proof that the
   * rule is absent and returns not-found without a database read.
   */
  private InstanceExistsFilterCache instanceFilterCache;
  
  /**
   * Class names split from the configured trace list once, in the constructor.
   * writeLifeCycleMessage compares exact class names against it to decide whether to add a stack
   * trace.
   */
  private final List mClassesForTracebackOnLifecycleMessages; 
  
  /**
   * @hide
   */
  public JUnit junit = new JUnit();

  /**
   * Settings are read from the reader at each use instead of being copied. The exceptions are the
   * trace list and the starting disabled state, which the constructor captures.
   */
  private final ConfigReader configReader;
  /**
   * Every call into the wider engine (current thread, per-class caching flag, reporters, PAL
   * counters, memory estimator, instance names, checkout test) goes through this object, so it can
   * be substituted.
   */
  private final ExternalEngineDependencies engine;
  /**
   * Holds the global counters and timestamps. getCacheStatistics casts it to
   * DefaultCacheContainerStats to read them as a map.
   */
  private CacheContainerStats cacheContainerStats;

  /**
   * @hide
   */
  private AtomicInteger mDebugMessageLevel = new AtomicInteger(0);
  
  /**
   * @hide
   */
  private CacheContainerImpl(ConfigReader aConfigReader, 
                             CacheContainerStats aStats, 
                             ClassIndexCache aClassIndexCache, 
                             IdentityIndexCache aIdentityIndexCache, 
                             RuleResolutionAliasCache aRuleResolutionAliasCache, 
                             InstanceCache aInstanceCache, 
                             InstanceExistsFilterCache aInstanceFilterCache,
                             ExternalEngineDependencies aEngine)
  {
    // Collaborators are stored exactly as given. build has already rejected a null reader, stats,
    // class index, identity index, instance cache or alias cache, but the filter and engine may be
    // null.
    this.configReader = aConfigReader;
    this.cacheContainerStats = aStats;
    this.classIndexCache = aClassIndexCache;
    this.identityIndexCache = aIdentityIndexCache;
    this.instanceCache = aInstanceCache;
    this.instanceFilterCache = aInstanceFilterCache;
    this.ruleResolutionAliasCache = aRuleResolutionAliasCache;
    
    this.engine = aEngine;
    
    // The trace list is read once here, so changing the setting later has no effect on this
    // container.
    mClassesForTracebackOnLifecycleMessages = getTraceClasses();
    // getCacheState returns true when the cache/disable setting asks for caching to be off, so its
    // value maps directly onto mDisabled.
    mDisabled.set(configReader.getCacheState());
    
    // mDisabled takes its initial value from the configured cache state.
    if (mDisabled.get()) 
    {
      oLog.infoForced("Database Cache disabled by option.");
    }
    // The policy message is logged once at construction. The threshold and increment it prints
    // come from the same reader getters that getProbationThreshold and getProbationSizeIncrement
    // expose later.
    if(useStaticProbationStrategy())
    {
      oLog.infoForced("Using the Static Cache Probation Policy - cache after " + configReader.getProbationThreshold() + " accesses to a Rule Instance.");
    }
    else
    {
      oLog.infoForced("Using the Dynamic Cache Probation Policy - cache after " + configReader.getProbationThreshold() + " accesses AND with a blob increment of " + configReader.getProbationSizeIncrement() + ".");
    }
  }

  /**
   * Counts the clear, empties every cache through reset, then stamps the clear time.
   * getCacheStatistics uses that time as the start of its rate window.
   */
  @Override
  public final void clear()
  {
    cacheContainerStats.incrementCacheClearCounter();
    reset();
    cacheContainerStats.resetDateTimeCleared();
  }
 
  /**
   * @hide
   */ 
  private void reset()
  {
    // Statistics are cleared first, then each index. The instance cache is re-sized from the
    // reader's current values, so changed MRU settings take effect on the next clear.
    cacheContainerStats.clearStats();
    classIndexCache.reset();
    identityIndexCache.reset();
    instanceFilterCache.rebuild(false);
    instanceCache.reset(configReader.getMRUSizeTarget(), configReader.getMRUSizeLimit(), configReader.getMRUSizeMax(), configReader.getMRUInstanceMinPruningAgeMillis());
    ruleResolutionAliasCache.reset(); 
  }
  
  /**
   * Collects the reader, engine, stats and five caches through chained setters, then build checks
   * the required ones and calls the private constructor. A typical chain is
   * useDefaultConfigReader, useRuntimeEngineDependencies, useDefaultCollaborators, then build.
   */
  public static class Builder
  {
    /**
     * Unset parts stay null, and null is exactly what build and useDefaultCollaborators test for.
     */
    private ConfigReader bldrConfigReader = null;
    private ExternalEngineDependencies bldrEngine = null;
    CacheContainerStats bldrCacheContainerStats = null;
    ClassIndexCache bldrClassIndexCache = null;
    IdentityIndexCache bldrIdentityIndexCache = null;
    InstanceCache bldrInstanceCache = null;
    InstanceExistsFilterCache bldrInstanceFilterCache = null;
    RuleResolutionAliasCache bldrRuleResolutionAliasCache = null;
    
    public Builder()
    {
      
    }
    
    /**
     * Must be called, directly or through useDefaultConfigReader, before useDefaultCollaborators,
     * which reads sizes from this reader.
     */
    public Builder setConfigReader(ConfigReader configReader)
    {
      bldrConfigReader = configReader;
      return this;
    }
    
    /**
     * Optional for build. The constructor does not read it, but most cache operations call into
     * it, so a container built without it fails on first use.
     */
    public Builder setExternalEngineDependencies(ExternalEngineDependencies engine)
    {
      bldrEngine = engine;
      return this;
    }
    
    public Builder setCacheContainerStats(CacheContainerStats stats)
    {
      bldrCacheContainerStats = stats;
      return this;
    }
    
    public Builder setClassIndexCache(ClassIndexCache cache)
    {
      bldrClassIndexCache = cache;
      return this;
    }
    
    public Builder setIdentityIndexCache(IdentityIndexCache cache)
    {
      bldrIdentityIndexCache = cache;
      return this;
    }
    
    public Builder setInstanceCache(InstanceCache cache)
    {
      bldrInstanceCache = cache;
      return this;
    }
    
    public Builder setInstanceExistsFilter(InstanceExistsFilterCache instanceFilter)
    {
      bldrInstanceFilterCache = instanceFilter;
      return this;
    }
    
    public Builder setRuleResolutionAliasCache(RuleResolutionAliasCache cache)
    {
      bldrRuleResolutionAliasCache = cache;
      return this;
    }
            
    /**
     * The default reader loads every setting in its instance initializer, so settings changed
     * after this call are not seen by it.
     */
    public Builder useDefaultConfigReader()
    {
      return setConfigReader(new PRConfigFileReader());
    }
    
    /**
     * Supplies the live engine calls through PREngineProvider, DataProviderBridge and
     * ThreadContainer.
     */
    public Builder useRuntimeEngineDependencies()
    {
      return setExternalEngineDependencies(new RuntimeExternalEngineDependencies());
    }
    
    private void createCacheContainerStats()
    {
      // A fresh statistics holder, which getCacheStatistics requires for its
      // DefaultCacheContainerStats cast.
      bldrCacheContainerStats = new DefaultCacheContainerStats();
    }
    
    private void createClassIndexCache()
    {
      // The class index is sized by the configured class count limit, 1000 by default in
      // PRConfigFileReader.
      bldrClassIndexCache = new DefaultClassIndexCache(bldrConfigReader.getClassCountLimit());
    }
    
    private void createIdentityIndexCache()
    {
      // The identity index is sized by the configured rule identity limit, 1000 by default in
      // PRConfigFileReader.
      bldrIdentityIndexCache = new DefaultIdentityIndexCache(bldrConfigReader.getRuleIdentityCountLimit());
    }
    
    private void createInstanceCache()
    {
      // Passes the same four MRU values that reset passes later, plus the logger for the cache's
      // own messages.
      bldrInstanceCache = new DefaultInstanceCache(bldrConfigReader.getMRUSizeTarget(), 
                                                   bldrConfigReader.getMRUSizeLimit(), 
                                                   bldrConfigReader.getMRUSizeMax(), 
                                                   bldrConfigReader.getMRUInstanceMinPruningAgeMillis(), 
                                                   oLog);
    }
    
    private void createInstanceFilterCache()
    {
      // The filter is created with the configured false-positive rate, 0.001 when the setting is
      // absent or unparseable.
      bldrInstanceFilterCache = new InstanceExistsFilter(bldrConfigReader.getInstanceFilterFalsePositveRate());
    }
    
    private void createResolutionAliasCache()
    {
      // The alias cache gets its own limit and minimum pruning age, separate from the instance
      // cache's.
      bldrRuleResolutionAliasCache = new DefaultRuleResolutionAliasCache(bldrConfigReader.getAliasLimit(), 
                                                                         bldrConfigReader.getMRUAliasMinPruningAgeMillis(), 
                                                                         oLog);
    }
    
    /**
     * Overwrites any stats or caches set earlier, so custom collaborators must be set after this
     * call to take effect.
     */
    public Builder useDefaultCollaborators()
    {
      // Default collaborators read their sizes from the config reader, so it must be set first.
      if(bldrConfigReader == null)
      {
        throw new IllegalStateException("Must specify config reader before creating collaborators."); 
      }
      
      // Each create method reads only the reader, so the order of these six calls does not matter.
      createCacheContainerStats();
      createClassIndexCache();
      createIdentityIndexCache();
      createInstanceCache();
      createInstanceFilterCache();
      createResolutionAliasCache();
      
      return this;
    }
    
    /**
     * Every collaborator except the instance filter and engine dependencies must be set before
     * building.
     */
    public CacheContainerImpl build()
    {
      if(bldrConfigReader == null)
      {
        throw new IllegalStateException("Must set a ConfigReader implementation or specify to use the default one.");
      }
      
      if(bldrCacheContainerStats == null)
      {
        throw new IllegalStateException("Must set class cache Stats implementation or specify to use the default one.");
      }
      
      if(bldrClassIndexCache == null)
      {
        throw new IllegalStateException("Must set a class cache index implementation or specify to use the default one.");
      }
      
      if(bldrIdentityIndexCache == null)
      {
        throw new IllegalStateException("Must set an identity index implementation or specify to use the default one.");
      }
      
      if(bldrInstanceCache == null)
      {
        throw new IllegalStateException("Must set an instance cache implementation or specify to use the default one.");
      }
      
      if(bldrRuleResolutionAliasCache == null)
      {
        throw new IllegalStateException("Must set a rule resolution alias implementation or specify to use the default one.");
      }
      
      // A null filter or engine passes through unchecked. The constructor itself calls only the
      // reader, through getTraceClasses, getCacheState and the probation getters.
      CacheContainerImpl impl = new CacheContainerImpl(this.bldrConfigReader, this.bldrCacheContainerStats, this.bldrClassIndexCache, 
                                                       this.bldrIdentityIndexCache, this.bldrRuleResolutionAliasCache, 
                                                       this.bldrInstanceCache, this.bldrInstanceFilterCache, 
                                                       this.bldrEngine);
      return impl;
    }
    
  }

  /**
   * Each accept hands the visitor to one cache, which drives the visit. The throws clause lets
   * whatever the visitor throws reach the caller.
   */
  public void accept(IdentityIndexVisitor visitor) throws Exception
  {
    this.identityIndexCache.accept(visitor);
  }
  
  /**
   * Visits the rule resolution alias cache. The traversal order is whatever that cache's accept
   * uses.
   */
  public void accept(RuleResolutionAliasVisitor visitor) throws Exception
  {
    this.ruleResolutionAliasCache.accept(visitor);
  }
  
  /**
   * Visits instance entries. getInstanceStatistics does not use this and walks a class's key set
   * instead.
   */
  public void accept(InstanceVisitor visitor) throws Exception
  {
    this.instanceCache.accept(visitor);
  }
  
  /**
   * getClassStatistics drives this with a visitor that receives ClassXref members.
   */
  public void accept(ClassIndexVisitor visitor) throws Exception
  {
    this.classIndexCache.accept(visitor);
  }

  /**
   * Visits the instance-existence filter.
   */
  public void accept(InstanceExistsFilterVisitor visitor) throws Exception
  {
    this.instanceFilterCache.accept(visitor);
  }


  @Override
  public final boolean startAssemblyOrOtherCacheBuildSection(PRThread aThread)
  {
    if (aThread == null)
    {
      return true;
    }
    // The flag is read before any change so the caller can hand it back to
    // endAssemblyOrOtherCacheBuildSection unchanged.
    boolean originalCacheEnabledStatus = aThread.getCacheEnabled();
    // The caller must pass the returned status to endAssemblyOrOtherCacheBuildSection so the
    // thread's own flag is restored. Without a thread it returns true and does nothing.
    if (configReader.getDisableDuringAssemblyAndOtherCacheBuilds())
    {
      // Only this thread's flag changes. The global mDisabled switch is untouched, so other
      // threads keep caching.
      aThread.setCacheEnabled(false);
    }
    return originalCacheEnabledStatus;
  }

  @Override
  public final void endAssemblyOrOtherCacheBuildSection(PRThread aThread, boolean aOriginalEnabledStatus)
  {
    if (aThread == null)
    {
      return;
    }
    // The setting is read again here. The flag is restored only if the setting is still on, so
    // start and end must see the same configuration.
    if (configReader.getDisableDuringAssemblyAndOtherCacheBuilds())
    {
      aThread.setCacheEnabled(aOriginalEnabledStatus);
    }
  }

  /**
   * Clears only the global switch. A thread whose own cache flag is off still sees caching
   * disabled through enabled(). The new Exception only makes the debug log show the caller's
   * stack.
   */
  @Override
  public final void enable()
  {
    mDisabled.set(false);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Instance caching has been enabled.", new Exception());
    }
  }

  /**
   * Sets the global switch, which makes enabled() return false for every thread whatever its own
   * flag says.
   */
  @Override
  public final void disable()
  {
    mDisabled.set(true);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Instance caching has been disabled", new Exception());
    }
  }

  /**
   * Ignores per-thread flags and reports only the global switch.
   */
  @Override
  public final boolean enabledGlobally()
  {
    return !mDisabled.get();
  }

  @Override
  public final boolean enabled(PRThread aThread)
  {
    // The global switch wins. With no thread available, caching counts as enabled.
    if (mDisabled.get())
    {
      return false;
    }
    if (aThread == null)
    {
      // A null argument falls back to the thread bound to the current context through the engine.
      aThread = engine.getThread();
    }
    if (aThread != null)
    {
      return aThread.getCacheEnabled();
    }
    return true;
  }


  @Override
  public void updateInstanceCachePruningAge()
  {
    // At production levels above 2, or when a purge age is configured, the instance pruning age
    // set at construction stays as it is.
    int prodLevel = engine.getProductionLevel();
    // At production levels 2 and below, with no configured purge age, instances are never pruned
    // for age.
    if (prodLevel <= 2 && configReader.getMinimumPurgeCacheValueFromConfig() == -1)
    {
      instanceCache.updatePruningAge(Integer.MAX_VALUE);
    }
  }

  /**
   * Bumped by getInstance and getPageFromCacheForRuleResolution when the class is not cached or
   * caching is off for the thread, so those reads still show in statistics.
   */
  final void incrementInstanceNotCachedMissCounter(ClassDefinition aClassDef)
  {
    cacheContainerStats.incrementInstanceNotCachedMissCounter(aClassDef);
  }

  /**
   * The alias counterpart, bumped by getRRAlias when the class is not cached.
   */
  final void incrementRRNotCachedMissCounter(ClassDefinition aClassDef)
  {
    cacheContainerStats.incrementRRNotCachedMissCounter(aClassDef);
  }
 
  /**
   * @hide
   */ 
  private void writeLifeCycleMessage(String aClassName, CachedItemImpl aItem, String aAction, String aNote, boolean aIsInstanceItem)
  {
    // Writes one tab-separated line: class, key, action, note, estimated size, hit count, the size
    // of the cache the item lives in, and status. aIsInstanceItem chooses between the instance and
    // alias cache sizes.
    oLifeCycle.infoForced(StringUtils.concat(0, "XXX-Cache:\t" + aClassName, "\t" + aItem.getKey(), "\t" + aAction, "\t" + aNote, "\t" + aItem.estimateDataSize(), "\t" + aItem.mCacheHit, "\t" + (aIsInstanceItem ? instanceCache.size() : ruleResolutionAliasCache.size()), "\t" + aItem.getStatus()));

    // A stack trace is added only when traceback is on and the exact class name is in the trace
    // list read at construction.
    if (configReader.getLifeCycleTraceback() && mClassesForTracebackOnLifecycleMessages.contains(aClassName))
    {
      oLifeCycle.infoForced("XXX-Cache:" + "Stack Trace:", new Throwable());
    }
  }
  
  @Override
  public final StringMap getDataSizeAndStatus()
  {
    StringMap result = new HashStringMap();
    
    // The buffer comes from StringBufferFactory, and estimateDataSize appends the status counts
    // into it. exchangeForString then turns it back into the returned string.
    StringBuffer buff = StringBufferFactory.acquire(256);
    
    // size[0] is the full estimate including overheads and blobs, and size[1] is the blob bytes
    // alone.
    int[] size = estimateDataSize(buff);
    result.putString("pxEstimatedSize", Integer.toString(size[0]));
    result.putString("pxEstimatedBlobSize", Integer.toString(size[1]));
    // Infrastructure size is the total minus blob bytes. For example, a total of 500000 with
    // 300000 of blobs gives 200000.
    result.putString("pxEstimatedInfraSize", Integer.toString(size[0] - size[1]));
    result.putString("pxStatusCounts", StringBufferFactory.exchangeForString(buff));
    
    return result;
  }

  @Override
  public final int[] estimateDataSize(StringBuffer aStatusCount)
  {
    // One counter per Status value, indexed by ordinal, so a new Status needs no change here.
    int[] statusCount = new int[Status.values().length];
    int total = 0;
    int blobTotal = 0;
    
    // Each instance adds its data size plus one hash-map entry overhead. Only instances add blob
    // bytes and status counts.
    for (CachedInstanceImpl item : instanceCache.values())
    {
      statusCount[item.getStatus().ordinal()]++;
      total = total + item.estimateDataSize();
      blobTotal = blobTotal + item.estimateBlobSize();
      total = total + engine.getExec().getMemoryEstimator().getHashMapEntryOverhead();
    }

    // Aliases add their data size and an entry overhead but do not appear in the status counts or
    // the blob total.
    for (CachedAliasImpl item : ruleResolutionAliasCache.values())
    {
      total = total + item.estimateDataSize();
      total = total + engine.getExec().getMemoryEstimator().getHashMapEntryOverhead();
    }
    
    for (Map.Entry<String, Set<String>> entry : identityIndexCache.getEntrySet())
    {
      total += engine.getExec().getMemoryEstimator().getHashMapEntryOverhead();
      total += engine.getExec().getMemoryEstimator().estimateString(entry.getKey(), false, false);
      total += engine.getExec().getMemoryEstimator().getHashSetOverhead();

      // Each identity entry costs one map entry, its key string and a set header, plus one
      // set-entry overhead per alias. A null set adds no per-entry cost.
      total += engine.getExec().getMemoryEstimator().getHashSetEntryOverhead() * (entry.getValue()==null ? 0 : entry.getValue().size());
    }
    
    // The filter reports its size in bits, and dividing by Byte.SIZE converts it to bytes.
    total += instanceFilterCache.estimateSize() / Byte.SIZE;
    
    // A null buffer skips the text and only returns the sizes.
    if(aStatusCount!=null)
    {
      boolean firstStatus = true;
      for(Status status : Status.values())
      {
        if (!firstStatus)
        {
          aStatusCount.append(", ");
        }
        else
        {
          firstStatus = false;
        }
        
        // This produces output such as "Hit 12, Probation 3", one pair per Status in declaration
        // order.
        aStatusCount.append(status).append(' ').append(statusCount[status.ordinal()]);
      }
    }
    
    // Sizes are summed in int, so the result stays in int range only while the total stays below
    // Integer.MAX_VALUE.
    int[] result = new int[2];
    result[0] = total;
    result[1] = blobTotal;
    return result;
  }

  @Override
  public final void putInstance(ClassDefinition aClass, ClipboardPage aPage)
  {
   // The two-argument form treats the page as an existing instance, so aliases for its name are
   // not invalidated.
   putInstance(aClass, aPage, false);
  }

  @Override
  public final void putInstance(ClassDefinition aClass, ClipboardPage aPage, boolean aIsNewInstance)
  {
    // Auto-chaining and auto-populate are switched off while cache entries are built, and the
    // thread's previous flags are restored in the finally block.
    IPRThread prtiHandle = engine.getThread();
    // The defaults of true are never written back, because the restore in finally is guarded by
    // the same null check.
    boolean bAutoChainPrevValue = true;
    boolean bDisableAutoPopulatePrevValue = true;

    if (prtiHandle != null)
    {
      bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
      bDisableAutoPopulatePrevValue = prtiHandle.getDisableAutoPopulate();
      prtiHandle.setDisableAutoPopulate(true);
      prtiHandle.setDisableAutoChaining(true);
    }
    try
    {
      // Rule pages for uncached classes are still counted as discarded bytes so the statistics
      // show what caching would have held.
      if (!engine.areInstancesOfClassCached(aClass))
      {
        if (aClass.isRule())
        {
          int estimatedBlobSize = CachedInstanceImpl.estimateSizeOfBlobInPage(aPage);
          // A page whose blob size estimates to 0 is counted as 20480 bytes.
          if (estimatedBlobSize == 0)
            estimatedBlobSize = 20480;

          // Adds the page's estimated blob bytes to the discarded-not-cached statistic shown as
          // pxKBDiscardedNotCached.
          addDiscardedNotCached(estimatedBlobSize);
        }
        // A return inside try still runs finally, so the thread's flags are restored on every
        // exit.
        return;
      }

      // A page without a key and class, or a new instance without pxInsName, is ignored. The
      // new-instance case needs pxInsName to invalidate aliases at line 682.
      if (aPage == null || !aPage.containsKey("pzInsKey") || !aPage.containsKey("pxObjClass") || (aIsNewInstance && !aPage.containsKey("pxInsName")))
          return;

      // ruleAvailability is read once and compared case-insensitively against Withdrawn. remove
      // later reads that availability to decide whether to invalidate aliases.
      String insKey = aPage.getString("pzInsKey");
      String ruleAvailability = aPage.getString("pyRuleAvailable");
      CachedInstanceImpl item = null;
      if (insKey != null)
        item = instanceCache.get(insKey);
      if (item == null)
      {
         // A first put only creates a Probation entry without the blob. The page is stored only on
         // a later put of an existing entry.
         item = create(insKey, Status.Probation);
         // Only a Withdrawn value is copied onto the item. Any other availability leaves the
         // item's own default.
         if (ruleAvailability.equalsIgnoreCase("Withdrawn"))
           item.setAvailability(ruleAvailability);
         // Without a key the new item is built but not stored, and only the class index
         // registration below happens.
         if (insKey !=null)
           instanceCache.put(insKey, item);
         if (oLifeCycle.isDebugEnabled())
         {
            if (item!=CachedInstanceImpl.oEntryNotFound)
              writeLifeCycleMessage(aPage.getString("pxObjClass"), item, "INSERT", "Instance Cache Insert - without blob", true);
         }
      }
      else
      {
         // The Withdrawn rule applies to existing entries too, before their status is examined.
         if (ruleAvailability.equalsIgnoreCase("Withdrawn"))
           item.setAvailability(ruleAvailability);
         // setAsHit decides whether the page becomes the entry's blob at the end. Each branch
         // below may clear it.
         boolean setAsHit = true;

         // Dirty and not-found entries restart probation with a zero hit count instead of taking
         // the page. A stale read cannot become a hit this way.
         if (item.isDirtyEntry() || item.isCachedNotFound())
         {
           try
           {
             // Passing a null page keeps no blob while the entry is back on probation.
             item.setStatus(Status.Probation, null);
             item.mCacheHit.set(0); // reset the hit counter
             if (oLifeCycle.isDebugEnabled())
             {
               if (item != CachedInstanceImpl.oEntryNotFound)
                 writeLifeCycleMessage(aPage.getString("pxObjClass"), item, "INSERT", "CachedItem - going from Dirty to Probation", true);
             }
           }
           catch(CacheStatusException ex)
           {
             oLog.error("Unexpected error trying to set a dirty rule cache entry to Probation during put", ex);
           }
           setAsHit = false;
         }
         else if (item.isCachedProbation())
         {
           // While the item still belongs in probation, the page is discarded and its size is
           // counted.
           if (item.belongsInProbation(aPage))
           {
             setAsHit = false;
             int estimatedBlobSize = CachedInstanceImpl.estimateSizeOfBlobInPage(aPage);
             if (estimatedBlobSize == 0)
               estimatedBlobSize = 20480;
             addDiscardedOnProbation(estimatedBlobSize);
           }

           // Runs on every probation put, whether or not the page was kept, so a soft-reference
           // clear on this entry is counted once.
           countSoftReferenceClears(item);
         }
         else if (item.isCacheMiss())
         {
           // A Miss status must never be stored in the instance cache, so finding one is treated
           // as corruption.
           throw new com.lanritec.belvarex.pub.database.CacheRuntimeException(
               "CacheContainer.put\t" + "Found an iCacheMiss where there should not be one!");
         }
         else if (item.isCacheHit() || mDebugMessageLevel.get()<0)
         {
           // Only prints for a non-Hit item at a negative debug level and has no other effect.
           if (!item.isCacheHit())
           {
             if (mDebugMessageLevel.get()<0)
               System.out.print("*Turning a <undefined?!?> cache entry into a cache Hit!");
           }
         }
         // Promotion stores this page as the blob under Hit status. Only setStatus's
         // CacheStatusException stops it.
         if (setAsHit)
         {
           try
           {
             // Either a probation entry that no longer belongs there or a Hit entry takes the page
             // here.
             item.setStatus(Status.Hit, aPage);

             if (oLifeCycle.isDebugEnabled())
             {
               if (item != CachedInstanceImpl.oEntryNotFound)
                 writeLifeCycleMessage(aPage.getString("pxObjClass"), item, "BLOB", "CachedItem - blob set", true);
             }
           }
           catch (CacheStatusException e)
           {
             oLog.error("Unable to set iCacheHit status for " + insKey + "; " + e.getMessage(), e);
             // If the entry cannot become a Hit, the class cross-reference registration is skipped
             // as well.
             return;
           }
         }
       } // if item == null (else path)
      // Runs for inserts and updates alike, but not after the early returns above.
      if (aIsNewInstance)
      {
        // A new instance may change rule resolution for its name, so every alias cached under
        // that name is dropped, also when the instance had no cache entry yet.
        removeRuleResolutionKeys(aClass, aPage.getString("pxInsName"));
      }
      // Every path that reaches here registers the key with its class, including probation inserts
      // without a blob, so per-class key sets follow the instance cache.
      registerInstanceWithClassXref(aClass, insKey);
    } finally {
         // Restores both flags from the saved values whatever happened in the try.
         if (prtiHandle != null)
         {
           prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
           prtiHandle.setDisableAutoPopulate(bDisableAutoPopulatePrevValue);
         }
    }
  }

  @Override
  public final void putInstanceNotFound(ClassDefinition aClass, String aInsKey)
  {
    // Unlike putInstance, only auto-chaining is switched off here.
    IPRThread prtiHandle = engine.getThread();
    boolean bAutoChainPrevValue = true;

    if (prtiHandle != null)
    {
      bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
      prtiHandle.setDisableAutoChaining(true);
    }
    try
    {
      // Uncached classes are skipped without the discarded-bytes accounting putInstance does,
      // since there is no page to size.
      if (!engine.areInstancesOfClassCached(aClass))
      {
        return;
      }


      CachedInstanceImpl item = null;
      if (aInsKey != null)
        item = instanceCache.get(aInsKey);
      if (item == null)
      {
        // Not-found results are cached directly as HitNotFound without probation.
        item = create(aInsKey, Status.HitNotFound);
        // A null key creates the item but stores nothing, and the class registration below still
        // runs.
        if (aInsKey != null)
          instanceCache.put(aInsKey, item);
        if (oLifeCycle.isDebugEnabled())
        {
          if (item != CachedInstanceImpl.oEntryNotFound)
            writeLifeCycleMessage(aClass != null ? aClass.getName() : "", item, "INSERT", "Instance Cache Insert - 'Not Found' hit", true);
        }
      }
      else
      {
        // An existing entry of any status, including Hit or Probation, becomes HitNotFound and
        // loses its page.
        try
        {
          item.setStatus(Status.HitNotFound, null);
        }
        catch (CacheStatusException e)
        {
          oLog.error("Unable to set iCacheHitNotFound status for " + aInsKey + "; " + e.getMessage(), e);
          // As in putInstance, a failed status change also skips the class registration.
          return;
        }
      }

      // Not-found keys are registered with their class too, so they appear in
      // getInstanceStatistics as cached not-found.
      registerInstanceWithClassXref(aClass, aInsKey);
    }
    finally
    {
      if (prtiHandle != null)
      {
        prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
      }
    }
  }


  /**
   * @hide
   */
  void putRRAlias(ClassDefinition aClass, String aRuleName, String aRuleSetListHash, RulesetList aRulesetList, RuleResolutionCandidates aCandidates)
  {
    IPRThread prtiHandle = engine.getThread();
    boolean bAutoChainPrevValue = true;

    if (prtiHandle != null)
    {
      bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
      prtiHandle.setDisableAutoChaining(true);
    }
    
    try
    {
      // Aliases follow the class's instance caching flag, so a class whose instances are not
      // cached gets no aliases either.
      if (!engine.areInstancesOfClassCached(aClass))
      {
        return;
      }

      
      // Old single-candidate, multi-candidate and global entries for this rule are removed before
      // inserting. Their deregistration keeps instance back-references consistent.
      String singleCandidateKey = InstanceKey.createFromName(aClass, aRuleName).toSingleCandidateKey();
      
      // The single-candidate key is built from class and rule name alone, without a ruleset hash,
      // so one entry serves every ruleset list that can see the candidate.
      if (ruleResolutionAliasCache.containsKey(singleCandidateKey))
      {
        removeAlias(singleCandidateKey, false);
        if (oLog.isInfoEnabled())
          oLog.info("putRRAlias replacing existing single candidate entry for key " + singleCandidateKey);
      }
      
      // Stays null unless the condition below holds, and then no global entry is removed or
      // written.
      String globalCacheKey = null;
      // The global, non-personal key is written too, but only for a multi-candidate rule whose
      // personal list has no personal candidates. Other users of the same rulesets can then share
      // the entry.
      if (!aCandidates.isSingleCandidateRule() && aRulesetList != null && aRuleSetListHash.equals(aRulesetList.getLocalizedHash()) && aRulesetList.hasPersonal() && !aCandidates.hasPersonalRules()) 
      {
        // getRRAlias falls back to this non-personal key when the personal key misses, then copies
        // the entry to the personal key through inferFromGlobalCandidate.
        globalCacheKey = formatRRKey(aClass, aRuleName, false, aRulesetList.getNonPersonalHash());
      }

      // The per-hash key is computed and cleared even for a single-candidate rule, so no older
      // entry under this hash survives whichever form is written.
      String multiCandidateKey = formatRRKey(aClass, aRuleName, false, aRuleSetListHash);
      if (ruleResolutionAliasCache.containsKey(multiCandidateKey))
      {
        removeAlias(multiCandidateKey, false);
        if (oLog.isInfoEnabled())
          oLog.info("putRRAlias replacing existing candidate entry for key " + multiCandidateKey);
      }

      if (globalCacheKey != null)
      {
        if (ruleResolutionAliasCache.containsKey(globalCacheKey))
        {
          removeAlias(globalCacheKey, false);
          if (oLog.isInfoEnabled())
            oLog.info("putRRAlias replacing existing candidate entry for key " + globalCacheKey);
        }
      }
      
      // A single-candidate rule is stored only under the hash-free key, and any other rule under
      // the key for this list's hash.
      String ruleResolutionKey = aCandidates.isSingleCandidateRule() ? singleCandidateKey : multiCandidateKey;
      // The identity index key is the rule name after formatRuleName, which drops a class prefix
      // ending in '!' for classes keyed first by pyClassName.
      String ruleName = formatRuleName(aClass, aRuleName);
      try {
          // An existing identity string for the rule is reused so all aliases of one rule share a
          // single identity value.
          String alias = getExistingAlias(ruleName);
        // Without an existing alias, the formatted name itself becomes the identity.
        ruleName = alias != null ? alias : ruleName;
      } catch (NoSuchElementException nsee) {
        // Old entries have already been removed above, so giving up here leaves the rule uncached
        // until the next put.
        oLog.warn("CacheContainerImpl.putRRAlias problem in iterating over the concurrent map.");
        return;
      } 
      // createEntry may store nothing if a candidate is dirty or cached not-found. The global copy
      // below is then tried and dropped the same way.
      createEntry(aClass, ruleResolutionKey, ruleName, aCandidates);
      if (globalCacheKey != null)
      {
        // The global copy shares the identity and candidates, and each candidate instance also
        // registers this second alias key.
        createEntry(aClass, globalCacheKey, ruleName, aCandidates);
      }
    }
    finally {
         if (prtiHandle != null)
         {
           prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
         }
    }
  }
  
  /**
   * Returns the identity stored on whichever alias the identity set yields first, or null when the
   * set is empty or that key has no alias. Only that one key is checked. Iterating a concurrent
   * set can throw NoSuchElementException if it empties between size and next, and both callers
   * catch that.
   */
  private String getExistingAlias(String ruleName)
  {
    Set<String> identitySet = identityIndexCache.get(ruleName); 
    if ((identitySet != null) && (identitySet.size() > 0))
    {
      Iterator<String> iterator = identitySet.iterator(); 
      String existingRRAKey = iterator.next();
      CachedAliasImpl existingAlias = ruleResolutionAliasCache.get(existingRRAKey);
      if (existingAlias != null)
        return existingAlias.getIdentity();
    }
    return null;
  }
  
  /**
   * Builds one alias for ruleResolutionKey, stores it, and adds the key to ruleName's identity
   * set. With no candidates the alias is HitNotFound and links to no instance. Otherwise every
   * candidate is linked or the alias is dropped.
   */
  private void createEntry(ClassDefinition aClass, String ruleResolutionKey, String ruleName, RuleResolutionCandidates aCandidates)
  {
    CachedAliasImpl item = null;
    // No candidates means the alias is stored as HitNotFound.
    if (aCandidates == null || aCandidates.getCandidates() == null || aCandidates.getCandidates().isEmpty()) 
    {
      // A not-found alias holds no candidates, so later instance changes cannot invalidate it
      // through back-references, only through the identity index.
      item = new CachedAliasImpl(ruleResolutionKey, ruleName, Status.HitNotFound, null);
    } 
    else
    {
      // The status is Hit from the start. Aliases have no probation step in this method.
      item = new CachedAliasImpl(ruleResolutionKey, ruleName, Status.Hit, aCandidates);
      // If any candidate is already dirty or cached not-found, the alias is not stored at all.
      if (!loadCandidatesIntoCachedItem(aClass, item, aCandidates.getCandidates()))
        item = null;
    }
    // A dropped alias is neither stored nor indexed, so the identity set only gains keys that were
    // actually put.
    if (item != null) 
    {
      ruleResolutionAliasCache.put(ruleResolutionKey, item); 
      if (oLifeCycle.isDebugEnabled())
      {
        if (item != CachedAliasImpl.oEntryNotFound)
        {
          // The class name is parsed back out of the key only for the lifecycle message.
          KeyParser keyParser = new KeyParserImpl(ruleResolutionKey);
          String itemClassName = keyParser.getClassName();
          writeLifeCycleMessage(itemClassName, item, "INSERT", "Rule Resolution Alias cache Insert", false);
        }
      }
      // The identity index maps a rule name to every alias key built for it, so one change can
      // invalidate them all. The set is concurrent because other threads read it while it is
      // filled.
      Set identities = identityIndexCache.get(ruleName);  
      if (identities == null) 
      {
        identities = Collections.newSetFromMap(new ConcurrentHashMap());
        identityIndexCache.put(ruleName, identities);
      }
      // The set holds keys only, so adding a key that is already present leaves it unchanged.
      identities.add(ruleResolutionKey);
    }
  }

  /**
   * Adds aBlobSize to the reused-bytes statistic reported as pxKBReused.
   */
  void addReused(int aBlobSize)
  {
    cacheContainerStats.addReused(aBlobSize);
  }

  /**
   * @hide
   */
  private void addDiscardedOnProbation(int aBlobSize)
  {
    // Feeds pxKBDiscardedOnProbation, the bytes of pages dropped because their entry stayed on
    // probation.
    cacheContainerStats.addDiscardedOnProbation(aBlobSize);
  }

  /**
   * @hide
   */
  private void addDiscardedNotCached(int aBlobSize)
  {
    // Feeds pxKBDiscardedNotCached, the bytes of pages read but never cached.
    cacheContainerStats.addDiscardedNotCached(aBlobSize);
  }

  void recordDiscardedNotCached(ClipboardPage aPage)
  {
    // Uses the same 20480 fallback as putInstance when the estimate is 0, for pages read while
    // caching was skipped.
    int estimatedBlobSize = CachedInstanceImpl.estimateSizeOfBlobInPage(aPage);
    if (estimatedBlobSize == 0)
      estimatedBlobSize = 20480;

    addDiscardedNotCached(estimatedBlobSize);
  }

  @Override
  public final ClipboardPage getPageIfCached(ClassDefinition aClass, String aKey, EngineDatabase aDB)
  {
    // getInstance returns a non-null item on every path, using the shared oEntryNotFound sentinel
    // for misses, uncached classes and probation entries.
    CachedInstanceImpl item = getInstance(aClass, aKey, aDB);
    if (item != null)
    {
      // The database's thread is passed to getPage when there is a database, otherwise null.
      if (item.isCacheHit())
        return item.getPage(aDB != null ? aDB.getThread() : null);
      // Sentinel pages let callers tell a cached not-found and a dirty entry apart from a plain
      // miss (null).
      if (item.isCachedNotFound())
        return oCachedNotFound;
      if (item.isDirtyEntry())
        return oCacheDirty;
    }
    // Items that returned nothing still get their soft-reference clear counted.
    countSoftReferenceClears(item);
    return null;
  }

  /**
   * @hide
   */
  private final boolean countSoftReferenceClears(CachedInstanceImpl item)
  {
    // Returns whether the flag was set, though every caller in this class ignores the result.
    boolean lastValue = false;
    // The soft-reference-cleared flag is counted once, then reset so the same clear is not counted
    // again.
    if ( item!=null && (lastValue = item.isSoftReferenceCleared()) )
    {
      cacheContainerStats.incrementSoftReferencesClearedByGCCounter();
      item.setSoftReferenceCleared(false);
    }
    return lastValue;
  }

  /**
   * @hide
   */
  Status checkIfCached(ClassDefinition aClass, String aKey, EngineDatabase aDB)
  {
    // Dirty entries report Miss, as does anything that is neither Hit nor HitNotFound.
    CachedItemImpl item = getInstance(aClass, aKey, aDB);
    if (item != null)
    {
      if (item.isCacheHit())
        return Status.Hit;
      if (item.isCachedNotFound())
        return Status.HitNotFound;
    }
    return Status.Miss;
  }

  @Override
  public final boolean checkIfCachedObject(ClassDefinition aClass, String aKey, EngineDatabase aDB, StorageStream aStorageStream)
  {
    CachedInstanceImpl item = getInstance(aClass, aKey, aDB);
    if (item != null && item.isCacheHit())
    {
      // True only for a Hit entry whose page sharesStreamWith the given stream. Every other case
      // is false.
      return item.sharesStreamWith(aStorageStream);
    }
    return false;
  }

  /**
   * The central instance lookup. It checks class caching, finds the entry, updates global,
   * per-class and reporter counters, and hides probation entries behind the oEntryNotFound
   * sentinel. It never returns null, and the reporter action is recorded in the inner finally on
   * every exit.
   */
  final CachedInstanceImpl getInstance(ClassDefinition aClass, String aKey, EngineDatabase aDB)
  {
    IPRThread prtiHandle = engine.getThread();
    boolean bAutoChainPrevValue = true;

    if (prtiHandle != null)
    {
      bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
      prtiHandle.setDisableAutoChaining(true);
    }
    try
    {
      // aClass must be non-null, since its name is read before any other check.
      String className = aClass.getName();
      // Without a database a bootstrap reporter is used, so a lookup with no database still has a
      // reporter to create actions on.
      com.lanritec.belvarex.monitor.external.database.Reporter reporter = (aDB == null) ? engine.getReporter("bootstrap", null, null) : aDB.getReporter();

      com.lanritec.belvarex.monitor.external.database.IAction reporterAction = null;
      // The action is created only when reporting is on for this database. It starts as a
      // CacheMiss, and its operation is switched to hit or not-found below.
      if (engine.reporterEnabled(aDB))
      {
        reporterAction = reporter.createAction(-1, prtiHandle, engine.getReporterOperation_CacheMiss(), -1, null, null, null, null, null, className,
                                               StringUtils.concat(0, "Looking for instance ", className, " ", aKey, " in the Instance cache"));
        reporterAction.startTiming();
      }
      try
      {
        if (!engine.areInstancesOfClassCached(aClass))
        {
          incrementInstanceNotCachedMissCounter(aClass);
          if (reporterAction != null)
            reporterAction.setNote(StringUtils.concat(0, "Class ", className, " is not cached"));
          if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
          {
            writeLifeCycleMessage(className, CachedInstanceImpl.oEntryNotFound, "LOOKUP", "Class is not cached", true); 
          }

          // The shared oEntryNotFound sentinel is returned instead of null. Callers must compare
          // against it, and lifecycle logging skips it.
          return CachedInstanceImpl.oEntryNotFound;
        }

        CachedInstanceImpl item = null;
        // A null key is a plain miss and is counted as one below.
        if (aKey != null)
        {
          item = instanceCache.get(aKey);
        }
        else
        {
          if (oLog.isDebugEnabled())
            oLog.debug(" Instance key is null. PRClass of the instance to retrieved is " + aClass);
        }

        // The class cross-reference is fetched or created before branching so that every outcome,
        // including a probation hit, updates per-class statistics.
        ClassXref xref = classIndexCache.getOrCreateClassXRef(aClass);
        // An entry on probation counts as a miss for the caller even though its hit counter
        // advances. This lets it earn promotion on a later put.
        if (item != null && item.isCachedProbation())
        {
          item.hit();
          // The class cross-reference is told of a hit while the global statistics record a miss.
          xref.hit(false);
          cacheContainerStats.incrementCacheMissCounter();
          if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
          {
            writeLifeCycleMessage(className, CachedInstanceImpl.oEntryNotFound, "LOOKUP", "Item on Probation", true);
          }
          countSoftReferenceClears(item);
          return CachedInstanceImpl.oEntryNotFound;
        }

        // The PAL count needs a thread-bound database, so bootstrap lookups without one are not
        // counted.
        if (item != null && aDB != null && aDB.getThread() != null)
        {
          engine.incrementPAL_OtherFromCacheCount(aDB);
        }
        // Every found entry that is not on probation, including HitNotFound and dirty entries,
        // counts as a cache hit.
        if (item != null)
        {
          item.hit();
          cacheContainerStats.incrementCacheHitCounter();
          // registerAndHit records both the key and a hit on the class cross-reference.
          xref.registerAndHit(aKey);
          // Not-found entries are counted twice, as hits and as not-found hits, and the reporter
          // shows them as CachedNotFound.
          if (item.isCachedNotFound())
          {
            if (reporterAction != null)
              reporterAction.setOp(engine.getReporterOperation_CachedNotFound());
            cacheContainerStats.incrementCacheHitNotFoundCounter();
          }
          else
          {
            if (reporterAction != null)
              reporterAction.setOp(engine.getReporterOperation_CacheHit());
          }
        }
        else
        {
          // Misses count globally and per class, with the per-class miss marked false as for
          // instance lookups.
          cacheContainerStats.incrementCacheMissCounter();
          xref.miss(false);
        }
        if (item == null)
        {
          if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
          {
            writeLifeCycleMessage(className, CachedInstanceImpl.oEntryNotFound, "LOOKUP", "Not Found", true);
          }

          return CachedInstanceImpl.oEntryNotFound;
        }
        if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
        {
          writeLifeCycleMessage(className, item, "LOOKUP", "Instance Cache Lookup", true);
        }

        return item;
      }
      finally
      {
        // Timing stops and the action is recorded for every outcome, including the early sentinel
        // returns.
        if (reporterAction != null)
        {
          reporterAction.stopTiming();
          reporterAction.record();
        }
      }
    }
    finally
    {
      // Restores auto-chaining after the reporter finally has run.
      if (prtiHandle != null)
      {
        prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
      }
    }
  }

  @Override
  public final RuleResolutionCandidates getRRInfoIfCached(ClassDefinition aClass, String aRuleName, RulesetList aRulesetList, String aRulesetListHash, EngineDatabase aDB)
  {
    // getRRAlias never returns null either. HitNotFound maps to the shared oCachedNotFound
    // candidates, and anything else to null.
    CachedAliasImpl item = getRRAlias(aClass, aRuleName, aRulesetList, aRulesetListHash, aDB);
    RuleResolutionCandidates rrInfo = null;
    if (item != null)
    {
      if (item.isCacheHit())
        rrInfo = item.getRRInfo();
      else if (item.isCachedNotFound())
        rrInfo = CachedAliasImpl.oCachedNotFound;
    }
    return rrInfo;
  }

  /**
   * @hide
   */
  private final CachedAliasImpl getRRAlias(ClassDefinition aClass, String aRuleName, RulesetList aRulesetList, String aRulesetListHash, EngineDatabase aDB)
  {
    // At least one of the list and the hash is needed, because the hash is derived from the list
    // at line 1157.
    if (aRulesetList == null && aRulesetListHash == null)
    {
      throw new IllegalArgumentException("Cannot have a null RulesetList and a null RulesetListHash");
    }
    // The not-found logger is checked once and reused for the three not-found cases below.
    boolean logHitNotFoundCases = oRRCacheRuleNotFound.isDebugEnabled();
    
    IPRThread prtiHandle = engine.getThread();
    boolean bAutoChainPrevValue = true;

    if (prtiHandle != null)
    {
      bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
      prtiHandle.setDisableAutoChaining(true);
    }
    try
    {
      String className = aClass.getName();
      // Unlike getInstance, the bootstrap reporter and the reporting check come straight from
      // PREngineProvider, not from the engine dependencies, so a substitute engine does not
      // replace them.
      Reporter reporter = (aDB == null) ? PREngineProvider.getMon().ctorReporter("bootstrap", null, null) : aDB.getReporter();

      IAction reporterAction = null;
      if (PREngineProvider.getMon().reporterEnabled(aDB))
      {
        reporterAction = reporter.createAction(-1, prtiHandle, engine.getReporterOperation_CacheMiss(), -1, null, null, null, null, null, className,
                                               StringUtils.concat(0, "Looking for instance ", className, " ", aRuleName, " in the Rule Resolution cache"));
        reporterAction.startTiming();
      }
      try
      {
        // An uncached class returns the alias sentinel before any key is built.
        if (!engine.areInstancesOfClassCached(aClass))
        {
          incrementRRNotCachedMissCounter(aClass);
          if (reporterAction != null)
            reporterAction.setNote(StringUtils.concat(0, "Class ", className, " is not cached"));
          if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
          {
            writeLifeCycleMessage(className, CachedAliasImpl.oEntryNotFound, "LOOKUP", "Class is not cached in Rule Resolution Aliases", false);
          }
          if (logHitNotFoundCases)
          {
            oRRCacheRuleNotFound.debug("CacheNotFound since class is not cached in Rule Resolution Aliases " +
                                       aRuleName + " " + className + " " + aRulesetListHash);
          } 
          return CachedAliasImpl.oEntryNotFound;
        }

        // The argument check above guarantees that at least one of hash and list is present, so a
        // missing hash can be taken from the list.
        if (aRulesetListHash == null)
        {
          aRulesetListHash = aRulesetList.getLocalizedHash();
        }

        String ruleResolutionKey = null;
        CachedAliasImpl item = null;
        

        // first check for a single candidate,
        InstanceKey instanceIdKey = InstanceKey.createFromName(aClass, aRuleName);
        
        // Lookup order is the single-candidate key first, then the key for the given ruleset list
        // hash, then the non-personal hash. The single-candidate key is tried only when the hash
        // matches the list's localized hash.
        item = checkForSingleCandidateEntry(instanceIdKey, aRulesetList, aRulesetListHash);
        
        if (item == null)
        { // we did not find a single candidate, so now check for the full hash key being used

          String personalKey = null;

          // personalKey is the key for the caller's exact hash, whether or not the list has a
          // personal ruleset.
          personalKey = formatRRKey(aClass, aRuleName, false, aRulesetListHash);
          ruleResolutionKey = personalKey;
          item = ruleResolutionAliasCache.get(ruleResolutionKey);
          if (item == null)
          { // The item is not found, but the list may have a personal rule set, special code
            // path must be applied.  
            //
            // This logic looks up the entry for the global rulesets hash and reuses it
            // for the personal key, unless the user has checked out one of the candidates.
            if ((aRulesetList!=null) && aRulesetList.hasPersonal() && aRulesetListHash.equals(aRulesetList.getLocalizedHash()))
            {
              // ruleResolutionKey now holds the global key. If that also misses, the filter check
              // below builds its not-found item with this key.
              ruleResolutionKey = formatRRKey(aClass, aRuleName, false, aRulesetList.getNonPersonalHash());
              item = ruleResolutionAliasCache.get(ruleResolutionKey);
              if (item!=null)
              {
                // This returns null when the user has one of the candidates checked out, so the
                // lookup falls through to a miss.
                item = inferFromGlobalCandidate(aClass, aRuleName, aRulesetList, prtiHandle, item, personalKey);
              }
            } //fi ruleSetList!=null
          } // fi item == null
        } // end if act on the item being null after determining if there is a singleton candidate
        else
        {
          // A single-candidate entry holds exactly one candidate, so the first element is the only
          // one.
          RuleCandidate candidate = (RuleCandidate) item.getRRInfo().getCandidates().iterator().next();
          
          // Visibility is checked against the caller's list and the object class from the key,
          // because the shared entry belongs to no single list.
          boolean candidateIsVisible = RuleResolver.isCandidateVisible(candidate, aRulesetList, instanceIdKey.getObjectClass());

          // An invisible single candidate yields a HitNotFound item that is returned but never
          // stored. The shared single-candidate entry stays valid for other ruleset lists.
          if (!candidateIsVisible)
          {
            // the single candidate is not visible with this ruleset list, so report it as not found
            item = new CachedAliasImpl(formatRRKey(aClass, aRuleName, false, aRulesetListHash), aRuleName, 
                                       Status.HitNotFound, null);

            if (logHitNotFoundCases)
            {
            oRRCacheRuleNotFound.debug("CacheNotFound. Could not use single candidate rule " +
                                       aRuleName + " " + className + " " + aRulesetListHash);
            }
            if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
            {
              writeLifeCycleMessage(className, item, "LOOKUP", "Could not use single candidate rule, returning not found", false);
            }
          }
          
        }
        
        // Fetched or created here so alias hits and misses are counted per class, with the true
        // argument marking them as rule resolution.
        ClassXref xref = classIndexCache.getOrCreateClassXRef(aClass);
        if (item != null)
        {
          PALCount counter = null;
          // The PAL counter is used only with a thread-bound database, as in getInstance.
          if (aDB != null && aDB.getThread() != null)
          {
            counter = (PALCount)engine.getPAL(aDB).getStatVal(engine.getPALStat_RuleFromCacheCount());
          }
          // Reached for stored hits, copied global entries and the unstored not-visible item
          // alike, so all count as RR hits.
          item.hit();
          cacheContainerStats.incrementRRCacheHitCounter();
          xref.hit(true);
          // A not-found alias adds 1 to the rule-from-cache count, and a found one adds its
          // candidate count, so an alias with three candidates adds 3.
          if (item.isCachedNotFound())
          {
            cacheContainerStats.incrementRRCacheHitNotFoundCounter();
            if (reporterAction != null)
              reporterAction.setOp(engine.getReporterOperation_CachedNotFound());
            if (counter != null)
              counter.increment();
          }
          else
          {
            if (reporterAction != null)
              reporterAction.setOp(engine.getReporterOperation_CacheHit());
            if (counter != null)
              counter.add(item.getCountOfRuleCandidates());
          }

        }
        else
        {
          // The miss is counted before the filter check, so a filter-proven absence counts as both
          // an RR miss and an RR not-found hit.
          cacheContainerStats.incrementRRCacheMissCounter();
          xref.miss(true);
        }
        if (item==null)
        {
          // A negative answer from the instance filter means the rule cannot exist, so a miss is
          // turned into a not-found hit without a database read. This item is also not put into
          // the cache.
          if (!instanceFilterCache.doesInstanceMaybeExist(instanceIdKey))
          {
           // The returned item carries the last key looked up, which is the personal key or the
           // global key when the fallback was tried.
           item = new CachedAliasImpl(ruleResolutionKey, aRuleName, Status.HitNotFound, null); 
           if (logHitNotFoundCases)
           {
           oRRCacheRuleNotFound.debug("CacheNotFound. instance filter cache cannot contain the rule " +
                                       aRuleName + " " + className + " " + aRulesetListHash);
           }
           // Counts a not-found hit but not a general RR hit, and the class cross-reference has
           // already recorded a miss.
           cacheContainerStats.incrementRRCacheHitNotFoundCounter();
           PALCount counter = null;
           if (aDB != null && aDB.getThread() != null)
           {
             counter = (PALCount)engine.getPAL(aDB).getStatVal(engine.getPALStat_RuleFromCacheCount());
           }
           if (reporterAction != null)
             reporterAction.setOp(engine.getReporterOperation_CachedNotFound());
           if (counter != null)
             counter.increment();
          }
        }
        if (item == null)
        {
          if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
          {
            writeLifeCycleMessage(className, CachedAliasImpl.oEntryNotFound, "LOOKUP", "Not found in Rule Resolution Aliases", false);
          }
          // A real miss returns the shared sentinel, which getRRInfoIfCached turns into null so
          // the caller resolves the rule itself.
          return CachedAliasImpl.oEntryNotFound;
        }
        if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
        {
          writeLifeCycleMessage(className, item, "LOOKUP", "Entry found in Rule Resolution Aliases", false);
        }

        return item;
      }
      finally
      {
        if (reporterAction != null)
        {
          reporterAction.stopTiming();
          reporterAction.record();
        }
      }
    }
    catch (CacheRuntimeException ex)
    {
      String msg = ex.getMessage();
      msg = "Error during cache alias get. Class: " + aClass.getName() + ", Rule name: "+ aRuleName + 
            ", RSL hash: " + aRulesetListHash + ", RSL: " + aRulesetList +", Root msg; " + msg;
      throw new CacheRuntimeException(msg, ex);
    }
    finally
    {
      if (prtiHandle != null)
      {
        prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
      }
    }
  }
  
  
  /**
   * @hide
   */
  private CachedAliasImpl checkForSingleCandidateEntry(InstanceKey aInstanceIdKey, RulesetList aRulesetList, String aRulesetListHash)
  {
    // The single-candidate entry is consulted only when the hash belongs to the given list. A
    // mismatched or missing list skips it, and the debug message logs both hashes with a stack
    // trace.
    if (aRulesetList!=null && aRulesetListHash.equals(aRulesetList.getLocalizedHash()))
    {
      String ruleResolutionKey = aInstanceIdKey.toSingleCandidateKey();
      return ruleResolutionAliasCache.get(ruleResolutionKey);
    }
    else if (oLog.isDebugEnabled())
    {
      oLog.debug("Missed opportunity to CHECK single candidate cache. The passed in hash " + aRulesetListHash + " does not equal the passed in list's hash " +    (aRulesetList==null ? "<< null >> " : aRulesetList.getLocalizedHash()) + ", which has rule sets: " + aRulesetList, new Throwable());
    }
    return null;
  }
 
  /**
   * @hide
   */
  private CachedAliasImpl inferFromGlobalCandidate(ClassDefinition aClass, String aRuleName,
                                                   RulesetList aRulesetList, IPRThread aThread,
                                                   CachedAliasImpl aItem, String aPersonalKey)
  {
    // Copies a global alias to the caller's personal key unless this user has one of its
    // candidates checked out, and returns the global item on success. Parse failures and checkouts
    // return null so the caller falls through to a miss, and an iteration failure returns the
    // alias sentinel.
    StringMap keys = null;
    try
    {
      // The rule name is parsed into key properties for the class, and the checkout test uses
      // those keys with the list's personal ruleset name.
      keys = engine.getInstanceName().getKeysFromInsName(aClass.getName(), aRuleName);
    }
    catch (BadClassDefinitionException e)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("BadClassDefinitionException in getting the keys from insname", e);
      return null;
    }
    catch (BadInputException e)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("BadInputException in getting the keys from insname", e);
      return null;
    } 
    // Null keys also end in the null return below.
    if((keys!=null) && !engine.areCandidatesCheckedOutByThisUser(aClass, aRulesetList.getPersonalRuleset().getName(), aThread, keys))
    {
      // The identity is looked up the same way putRRAlias does, so the personal copy joins the
      // rule's existing identity set.
      String ruleName = formatRuleName(aClass, aRuleName);
      try {
        String alias = getExistingAlias(ruleName);
        if (alias != null)
          ruleName = alias;
      } catch (NoSuchElementException nsee) {
        oLog.warn("CacheContainerImpl.getRRAlias problem in iterating over the concurrent map.");
        return CachedAliasImpl.oEntryNotFound;
      } 
      // The personal copy reuses the global alias's candidates, so each candidate instance
      // registers both keys.
      createEntry(aClass, aPersonalKey, ruleName, aItem.getRRInfo());
      return aItem;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Discarding the Global Cache entry as the user has a checked out version of the rule " + aRuleName);
    }
    return null;
  }

  /**
   * @hide
   */
  @Override
  public boolean doesInstanceMaybeExist(ClassDefinition aClass, String aRuleName)
  {
    // The key is built from class and name exactly as getRRAlias builds it, so both callers get
    // the same filter answer.
    InstanceKey instanceIdKey = InstanceKey.createFromName(aClass, aRuleName);
    return instanceFilterCache.doesInstanceMaybeExist(instanceIdKey);
  }
  
  /**
   * @hide
   */
  public final CachedInstanceImpl getInstanceCachedItemDirectlyByKey(String aKey)
  {
    // Reads the instance map with no class check, statistics or probation handling. It may return
    // null and returns probation entries unchanged.
    CachedInstanceImpl item = null;
    if (aKey != null)
    {
      item = instanceCache.get(aKey);
    }
    if (item != null && oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
    {
      if (item != CachedInstanceImpl.oEntryNotFound)
      {
        // The class name is the key text before the first space, or empty when there is none.
        String itemClassName = (item.getKey() != null && item.getKey().indexOf(" ") != -1) ? item.getKey().substring(0, item.getKey().indexOf(" ")) : "";
        writeLifeCycleMessage(itemClassName, item, "LOOKUP", "Entry found in Instance Cache", true);
      }
    }
    return item;
  }
  final CachedAliasImpl getRRCachedItemDirectlyByKey(String aKey)
  {
    // A null key returns null before the map is touched.
    if(aKey == null)
    {
      return null;
    }
    
    CachedAliasImpl item = ruleResolutionAliasCache.get(aKey);  
    if (item != null && oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
    {
      if (item != CachedAliasImpl.oEntryNotFound)
      {
        String itemClassName = (item.getKey() != null && item.getKey().indexOf(" ") != -1) ? item.getKey().substring(0, item.getKey().indexOf(" ")) : "";
        writeLifeCycleMessage(itemClassName, item, "LOOKUP", "Entry found in Rule Resolution Aliases", false);
      }
    }
    return item;
  }

  /**
   * @hide
   */
  private final boolean setDirty(String aKey) throws CacheStatusException
  {
    // Marks an existing entry HitDirty or creates a dirty one, so a later read sees oCacheDirty
    // and goes to the database. Returns whether the item ends up dirty, and an already dirty entry
    // only logs a warning and returns true.
    CachedInstanceImpl item = null;
    if (aKey != null)
    {
      item = instanceCache.get(aKey);
    }

    if (item != null)
    {
      if (item.isDirtyEntry())
      {
        if (oLog.isWarnEnabled())
          oLog.warn("Attempting to dirty '" + aKey + "' which is already dirty in the cache");
        return true;
      }
      // setStatus can throw CacheStatusException, which makeDirty handles by removing and
      // recreating the entry.
      item.setStatus(Status.HitDirty, null);
    }
    else
    {
      // A null key still creates an item but stores nothing, and that item's status decides the
      // result.
      item = create(aKey, Status.HitDirty);
      if (aKey != null)
      {
        instanceCache.put(aKey, item);
        if (oLifeCycle.isDebugEnabled() && configReader.getLogCacheLookup())
        {
         if (item != CachedInstanceImpl.oEntryNotFound)
         {
           String itemClassName = (item.getKey() != null && item.getKey().indexOf(" ") != -1) ? item.getKey().substring(0, item.getKey().indexOf(" ")) : "";
           writeLifeCycleMessage(itemClassName, item, "INSERT", "Instance Cache Insert - Set Dirty", true);
         }
        }   
      }
    }
    return item.isDirtyEntry();
  }

  final boolean makeDirty(ClassDefinition aClass, String aKey, Database aDB)
  {
    // Uncached classes are reported as dirtied, so callers need no special case.
    if (!engine.areInstancesOfClassCached(aClass))
    {
      return true;
    }

    // A null or empty key has nothing to dirty and is reported as success.
    if (aKey == null || aKey.length() == 0)
    {
      return true;
    }

    // With caching off globally or for the current thread nothing is dirtied and true is returned.
    if (enabled(null))
    {
      int retry = 0;
      boolean tryAgain = true;
      try
      {
        // setDirty is retried with a 1 ms sleep between tries. retry++ < 5 turns false on the
        // sixth failure, so there are at most 7 calls and 6 sleeps. The method returns true only
        // if a call succeeded before that point.
        while (setDirty(aKey) == false && tryAgain)
        {
          tryAgain = retry++ < 5;
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException e)
          {
            // An interrupt ends the retry loop as a PRInterruptedException rather than being
            // swallowed.
            throw new PRInterruptedException(e);
          }
        }
      }
      catch (CacheStatusException e)
      {
        // When a status change throws, the entry is removed and recreated as dirty. The method
        // then reports false whatever the second attempt does.
        remove(aClass, aKey, aDB);
        try
        {
          setDirty(aKey);
          tryAgain = false;
        }
        catch (CacheStatusException e1)
        {
          tryAgain = false;
        }
        finally
        {
          tryAgain = false;
        }
      }
      return tryAgain;
    }
    return true;
  }

  /**
   * @hide
   */
  void removeRuleResolutionKeys(ClassDefinition aClass, String aRuleName)
  {
    // The same formatRuleName transform as putRRAlias is applied, so the identity key matches the
    // one the aliases were indexed under.
    String ruleName = formatRuleName(aClass, aRuleName);
    Collection ruleResolutionKeys = identityIndexCache.get(ruleName);
    // The identity is removed first and the removed set is compared with the set read just before.
    // A mismatch means the entry changed concurrently, and it is only logged.
    if (ruleResolutionKeys != identityIndexCache.remove(ruleName)) 
      oLog.warn("CacheContainer.put\tinstances called '" + ruleName + "' expected when invalidating RR entries were not present!");     
    // removeAliases deregisters each alias from its candidate instances. A null set means nothing
    // was indexed under the name.
    if (ruleResolutionKeys != null)
      removeAliases(ruleResolutionKeys);
  }

  @Override
  public final boolean remove(ClassDefinition aClass, String aKey, Database aDB)
  {
    // Uncached classes report false because they hold nothing in this cache.
    if (!engine.areInstancesOfClassCached(aClass))
    {
      return false;
    }

    CachedInstanceImpl item = null;
    if (aKey != null)
      item = instanceCache.get(aKey); 
    // A key that is not cached returns false before any state changes.
    if (item == null)
      return false;


    // The entry leaves the map before alias invalidation and deregistration, so lookups during
    // that work already miss.
    if (aKey != null)
      instanceCache.remove(aKey);
    // Removing a withdrawn instance also invalidates the aliases for its name, because resolution
    // may now select another candidate.
    if (item.getAvailability().equalsIgnoreCase("Withdrawn"))
    {
      // The rule name is derived from the handle because remove is given only the key.
      String ruleName = engine.getInstanceName().getInsNameFromHandle(aClass, aKey);
      removeRuleResolutionKeys(aClass, ruleName);
    }
    item.deregister();


    if (oLifeCycle.isDebugEnabled())
    {
      if (item!=CachedInstanceImpl.oEntryNotFound)
        writeLifeCycleMessage(aClass != null ? aClass.getName() : "", item, "REMOVE", "InstanceCache remove", true);
    }

    ClassXref xref = null;
    // Class cross-references are keyed by the upper-case class name, so lookups must use
    // getUCName.
    if ((xref = classIndexCache.get(((EngineClassDefinition.I)aClass).getUCName())) != null)
      xref.deregister(aKey);

    // Counted only when an entry was actually removed.
    cacheContainerStats.incrementInstancesRemovedCounter();
    return true;
  }

  @Override
  public void drainAll()
  {
    // Each cache's own drain runs. The identity and class indexes are not drained here.
    instanceCache.drain();
    ruleResolutionAliasCache.drain();
  }
  
  public boolean dropEntry(CachedInstanceImpl aItem, boolean aCalledFromMRU)
  {
    // Removes an entry chosen for pruning from the map, its class cross-reference and its alias
    // links. It returns true on every path.
    boolean result = true;
    String lifeCycleNote = "InstanceCache remove - item age";
    String key = null;
    if (aItem != null)
    {
      key = aItem.getKey();
    }
    // A null item or key leaves the map untouched, but the class lookup below still reads aItem's
    // key.
    if (aItem != null && key != null) 
    {
      instanceCache.remove(key);
    }

    if (oLifeCycle.isDebugEnabled())
    {
      if (aItem!=CachedInstanceImpl.oEntryNotFound)
      {
        String itemClassName = (key != null && key.indexOf(" ") != -1) ? key.substring(0, key.indexOf(" ")) : "";
        writeLifeCycleMessage(itemClassName, aItem, "REMOVE", lifeCycleNote, true);
      }
    }
    if (oLog.isDebugEnabled()) 
      oLog.debug("removing oldest instance from the cache: " + key + ", has " + aItem.getCountOfRegisteredAliases() + " registered keys. Reason: " + lifeCycleNote);
    // The cross-reference is found through the class group parsed from the item's key, not a
    // ClassDefinition.
    ClassXref xref = classIndexCache.get(engine.getInstanceName().getClassGroupFromHandle(aItem.getKey()));
    if (xref != null)
      xref.deregister(key);
    // Deregistration runs after the map removal, matching the order used in remove.
    aItem.deregister();
    
    // Level 7 and above prints each prune with its age in seconds.
    if (mDebugMessageLevel.get()>6) {
      System.out.println(">>> Pruned " + key + ", age: " + ((System.currentTimeMillis() - aItem.mAccessed) / 1000) + ", items left: " + instanceCache.size());
    }
    return result;
  }

  @Override
  public final ClipboardPage getCacheStatistics()
  {
    // Builds a list page holding a single statistics page of sizes, counters, rates, pruning
    // figures and settings, all stored as strings.
    ClipboardPageAPI result = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();
    result.setUseDictionaryLookup(false);
    result.putString("pxObjClass", "Code-Pega-List");
    ClipboardProperty resultList = result.getProperty(".pxResults");

    ClipboardPageAPI stat = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();
    stat.setUseDictionaryLookup(false);
    stat.putString("pxObjClass", "Code-Pega-Cached-Statistics");

    // This cast requires the stats collaborator to be a DefaultCacheContainerStats.
    HashMap<String, Object> map = ( (DefaultCacheContainerStats) cacheContainerStats).getStats();
    // Settings are fetched by method name through reflection, so these names must match public
    // methods declared on the reader's concrete class.
    stat.putString(".pxCacheTarget", String.valueOf(getSettingFromConfigReader("getMRUSizeTarget")));
    stat.putString(".pxCacheLimit", String.valueOf(getSettingFromConfigReader("getMRUSizeLimit")));
    stat.putString(".pxCacheMax", String.valueOf(getSettingFromConfigReader("getMRUSizeMax")));
    // pxCacheMRUSize and pxCachedInstances below both report the instance cache's current size.
    stat.putString(".pxCacheMRUSize", String.valueOf(instanceCache.size()));
    stat.putString(".pxCacheAliasTarget", String.valueOf(ruleResolutionAliasCache.getSizeTarget()));
    stat.putString(".pxCacheAliasLimit", String.valueOf(ruleResolutionAliasCache.getSizeLimit()));
    stat.putString(".pxCacheAliasMax", String.valueOf(ruleResolutionAliasCache.getSizeMax()));
    stat.putString(".pxCacheAliasMRUSize", String.valueOf(ruleResolutionAliasCache.size()));
    stat.putString(".pxCachedInstances", String.valueOf(instanceCache.size()));
    stat.putString(".pxRuleAliases", String.valueOf(ruleResolutionAliasCache.size()));
    stat.putString(".pxRuleIdentities", String.valueOf(identityIndexCache.getIdentityCount()));
    stat.putString(".pxCachedClasses", String.valueOf(classIndexCache.size()));
    // Counters are read from the stats map by name, and each is cast to Integer.
    stat.putString(".pxCacheHits", String.valueOf((Integer)map.get("mCacheHit")));
    stat.putString(".pxCacheHitNotFounds", String.valueOf((Integer)map.get("mCacheHitNotFound")));
    stat.putString(".pxCacheMisses", String.valueOf((Integer)map.get("mCacheMiss")));
    stat.putString(".pxNotCachedMisses", String.valueOf((Integer)map.get("mNotCachedMiss")));
    stat.putString(".pxRRCacheHits", String.valueOf((Integer)map.get("mRRCacheHit")));
    stat.putString(".pxRRCacheHitNotFounds", String.valueOf((Integer)map.get("mRRCacheHitNotFound")));
    stat.putString(".pxRRCacheMisses", String.valueOf((Integer)map.get("mRRCacheMiss")));
    stat.putString(".pxRRNotCachedMisses", String.valueOf((Integer)map.get("mRRNotCachedMiss")));

    // Seconds since the last clear are computed with integer division and floored at 1, so rates
    // never divide by zero. A clear 500 ms ago gives 0, which becomes 1.
    float rateDenom = (System.currentTimeMillis() - (Long)map.get("mDateTimeCleared")) / 1000;
    if (rateDenom < 1)
    {
      rateDenom = 1;
    }

    // Each rate divides a count by the floored seconds, so 120 hits over 60 seconds gives 2.0.
    stat.putString(".pxCacheHitRate", String.valueOf(((Integer) map.get("mCacheHit")) / rateDenom));
    stat.putString(".pxCacheMissRate", String.valueOf(((Integer) map.get("mCacheMiss")) / rateDenom));
    stat.putString(".pxNotCachedMissRate", String.valueOf(((Integer) map.get("mNotCachedMiss")) / rateDenom));
    stat.putString(".pxRRCacheHitRate", String.valueOf(((Integer) map.get("mRRCacheHit")) / rateDenom));
    stat.putString(".pxRRCacheMissRate", String.valueOf(((Integer) map.get("mRRCacheMiss")) / rateDenom));
    stat.putString(".pxRRNotCachedMissRate", String.valueOf(((Integer) map.get("mRRNotCachedMiss")) / rateDenom));

    stat.putString(".pxKBDiscardedNotCached", String.valueOf((Integer)map.get("mKBDiscardedNotCached")));
    stat.putString(".pxKBDiscardedOnProbation", String.valueOf((Integer)map.get("mKBDiscardedOnProbation")));
    stat.putString(".pxKBReused", String.valueOf((Integer)map.get("mKBReused")));
    stat.putString(".pxKBPutIntoCache", String.valueOf((Integer)map.get("mKBPutIntoCache")));
    // Created and cleared times are stored in milliseconds and formatted as date-time stamps.
    stat.putString(".pxDateTimeAdded", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(new Date((Long)map.get("mDateTimeCreated"))));
    stat.putString(".pxDateTimeCleared", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(new Date((Long)map.get("mDateTimeCleared"))));
    stat.putString(".pxCacheClears", String.valueOf((Integer)map.get("mCacheClearCount")));
    // Pruning counts come straight from each cache and are not reset by clearStats.
    stat.putString(".pxMRUMaxedPrunings", Integer.toString(instanceCache.getPrunesDueToMax()));
    stat.putString(".pxMRULimitPrunings", Integer.toString(instanceCache.getPrunesDueToLimit()));
    stat.putString(".pxOldInstancesPrunings", Integer.toString(instanceCache.getPrunesDueToDrain()));
    stat.putString(".pxAliasMRUMaxedPrunings", Integer.toString(ruleResolutionAliasCache.getMaxPruned()));
    stat.putString(".pxAliasMRULimitPrunings", Integer.toString(ruleResolutionAliasCache.getLimitPruned()));
    stat.putString(".pxDrainTarget", String.valueOf(getSettingFromConfigReader("getMRUPruneOldestOnGetMinSize")));
    stat.putString(".pxOldAliasPrunings", Integer.toString(ruleResolutionAliasCache.getDrainPruned()));
    stat.putString(".pxAliasDrainTarget", String.valueOf(getSettingFromConfigReader("getAliasMRUPruneOldestOnGetMinSize")));
    // The stored milliseconds are shown as minutes. For example, 600000 shows as 10.
    stat.putString(".pxCachePruneInterval", Integer.toString(new Integer(String.valueOf(getSettingFromConfigReader("getMRUPruneOldestOnGetAge"))).intValue() / 60 / 1000));
    // Both minimum pruning ages are converted from milliseconds to minutes, so the default 3600000
    // shows as 60.
    stat.putString(".pxInstanceCacheMRUPruneInterval", Integer.toString(new Integer(String.valueOf(getSettingFromConfigReader("getMRUInstanceMinPruningAgeMillis"))).intValue() / 60 / 1000));
    stat.putString(".pxAliasCacheMRUPruneInterval", Integer.toString(new Integer(String.valueOf(getSettingFromConfigReader("getMRUAliasMinPruningAgeMillis"))).intValue() / 60 / 1000));
      
    stat.putString(".pxInstancesRemoved", Integer.toString(((Integer) map.get("mInstancesRemoved")).intValue()));
    stat.putString(".pxSoftReferencesCleared", Integer.toString(((Integer) map.get("mSoftReferencesClearedByGC")).intValue()));

    stat.putString(".pxProbationThreshold", Integer.toString(getProbationThreshold()));
    stat.putString(".pxProbationSizeIncrement", Integer.toString(getProbationSizeIncrement()));

    String classesNotCached = "disabled";
    // The list is built only when respecting per-class cache flags is on, and only Rule- classes
    // are examined. Otherwise the field reads "disabled", and "none" means no class opts out.
    if ((Boolean)getSettingFromConfigReader("getRespectCachingDisabledForClasses"))
    {
      // The builder comes from StringBuilderFactory and is turned back into a string by
      // exchangeForString.
      StringBuilder buff = StringBuilderFactory.acquire(256);
      Set classNames = DataProviderBridge.get().getClassMap().getClassNames();
      Iterator iter = classNames.iterator();
      boolean firstClass = true;
      while (iter.hasNext())
      {
        String className = (String)iter.next();
        if(!className.startsWith("Rule-"))
          continue;
        EngineClassDefinition.I def = null;
        try
        {
          // A class whose definition cannot be loaded is skipped without logging.
          def = DataProviderBridge.get().getClassMap().getDef(className);
        }
        catch (BadClassDefinitionException ex)
        {
          //ignore
        }
        if(def==null)
        {
          continue;
        }
        // Only classes whose definition reports usesCache false are listed, joined with ", ".
        if(!def.usesCache())
        {
          if (!firstClass)
            buff.append(", ");
          else
            firstClass = false;
          buff.append(className);
        }
      }
      classesNotCached = StringBuilderFactory.exchangeForString(buff);
      if (classesNotCached.length()==0)
      {
        classesNotCached = "none";
      }
    }
    stat.putString(".pxClassesNotCached", classesNotCached);
    // The shown flag is the inverse of the disable setting, so true means caching stays on during
    // assembly.
    stat.putString(".pxCacheDuringAssembly", Boolean.toString(!(Boolean)getSettingFromConfigReader("getDisableDuringAssemblyAndOtherCacheBuilds")));
    resultList.add(stat);

    // The count is fixed at 1 because exactly one statistics page is added.
    result.putString(".pxResultCount", "1");

    return result;
  }

  @Override
  public final ClipboardPage getClassStatistics(String tenantName)
  {
    ClipboardPageAPI result = (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire();
    result.setUseDictionaryLookup(false);
    result.putString("pxObjClass", "Code-Pega-List");
    if (tenantName != null)
    {
      // The tenant id is written only when a name is given.
      result.putString("pzTenantId", tenantName);
    }
    ClipboardProperty resultList = result.getProperty(".pxResults");

    // Pages are gathered first and added after the visit, so a visitor failure leaves a partial
    // list whose count still matches it.
    final ArrayList<ClipboardPageAPI> tempList = new ArrayList<ClipboardPageAPI>();

    try
    {
      accept(new CacheContainer.ClassIndexVisitor()
      {
        @Override
        public void visit(Object member) throws Exception
        {
          ClipboardPageAPI stat = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();
          stat.setUseDictionaryLookup(false);
          // Class index members are ClassXref records, read here through their fields.
          ClassXref xref = (ClassXref)member;

          stat.putString("pxObjClass", "Code-Pega-Cached-Statistics");
          stat.putString("pyClassName", xref.mClassName);
          // The cached-instance count is the size of the class's key set, which may include keys
          // already pruned from the instance cache.
          stat.putString(".pxCachedInstances", String.valueOf(xref.mKeySet.size()));
          stat.putString(".pxCacheHits", String.valueOf(xref.mCacheHit));
          stat.putString(".pxCacheMisses", String.valueOf(xref.mCacheMiss));
          stat.putString(".pxRRCacheHits", String.valueOf(xref.mRRCacheHit));
          stat.putString(".pxRRCacheMisses", String.valueOf(xref.mRRCacheMiss));

          // Per-class and per-item rates use seconds between first add and last access, floored at
          // 1.
          float rateDenom = (xref.mAccessed - xref.mAdded) / 1000;
          if (rateDenom < 1)
          {
            rateDenom = 1;
          }
          stat.putString(".pxCacheHitRate", String.valueOf(xref.mCacheHit.get() / rateDenom));
          stat.putString(".pxCacheMissRate", String.valueOf(xref.mCacheMiss.get() / rateDenom));
          stat.putString(".pxRuleAliases", String.valueOf(xref.mRuleAliases));
          stat.putString(".pxRuleIdentities", String.valueOf(xref.mRuleIdentities));
          stat.putString(".pxDateTimeAdded", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(new Date(xref.mAdded)));
          stat.putString(".pxDateTimeAccessed", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(new Date(xref.mAccessed)));
          tempList.add(stat);
        }
      });
    }
    catch (Exception e)
    {
      oLog.error(e);
    }

    result.putString(".pxResultCount", String.valueOf(tempList.size()));
    for (int xx = 0; xx < tempList.size(); xx++)
    {
      resultList.add(tempList.get(xx));
    }

    return result;
  }

  @Override
  public final ClipboardPage getInstanceStatistics(String aClassName, boolean aIncludeSizes)
  {
    ClipboardPageAPI result = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();
    result.setUseDictionaryLookup(false);
    result.putString("pxObjClass", "Code-Pega-List");
    ClipboardProperty resultList = result.getProperty(".pxResults");

    // The class name is upper-cased to match the index keys. An unknown class returns the empty
    // list without setting a result count.
    ClassXref thisClass = classIndexCache.get(StringUtils.toUpperCase(null, aClassName));
    if (thisClass == null)
    {
      return result;
    }

    Iterator it = thisClass.mKeySet.iterator();
    int resultCount = 0;
    while (it.hasNext())
    {
      ClipboardPageAPI stat = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();
      stat.setUseDictionaryLookup(false);
      String cacheKey = (String)it.next();
      CachedInstanceImpl item = null;
      if (cacheKey != null)
        item = instanceCache.get(cacheKey);
      // A key the class still lists may have left the instance cache (pruned or collected).
      if (item == null)
        continue;

      stat.putString("pxObjClass", "Code-Pega-Cached-Statistics");
      stat.putString("pyClassName", aClassName);
      stat.putString(".pxInsHandle", cacheKey);
      // Only three labels exist: HitNotFound, Probation, and every other status, including Hit and
      // dirty, as a cached instance.
      stat.putString(".pxCacheStatus", item.getStatus() == Status.HitNotFound ? "Cached 'Not Found'" : (item.getStatus() == Status.Probation ? "Cached (On Probation)" : "Cached Instance"));
      stat.putString(".pxCacheHits", String.valueOf(item.mCacheHit));

      // Uses the item's own add and access times, floored at 1 second like the class and global
      // rates.
      float rateDenom = (item.mAccessed - item.mAdded) / 1000;
      if (rateDenom < 1)
      {
        rateDenom = 1;
      }
      stat.putString(".pxCacheHitRate", String.valueOf(item.mCacheHit.get() / rateDenom));
      stat.putString(".pxRuleAliases", String.valueOf(item.getCountOfRegisteredAliases()));
      // The data size is estimated only when the caller asks for sizes.
      if (aIncludeSizes)
      {
        stat.putString(".pxEstimatedSize", String.valueOf(item.estimateDataSize()));
      }
      stat.putString(".pxDateTimeAdded", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(new Date(item.mAdded)));
      stat.putString(".pxDateTimeAccessed", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(new Date(item.mAccessed)));
      resultList.add(stat);
      resultCount++;
    }
    // Counts only the pages added, not keys skipped because their item had left the cache.
    result.putString(".pxResultCount", String.valueOf(resultCount));

    return result;
  }

  public final String formatRRKeyWithClassAlreadyInName(String aRuleNameWithClass, boolean aRuleNameIsUpperCase, String aRuleSetListHash)
  {
    // Passing a null class and true makes formatRRKeyInternal skip the class prefix.
    return formatRRKeyInternal(null, aRuleNameWithClass, true, aRuleNameIsUpperCase, aRuleSetListHash);
  }
  @Override
  public final String formatRRKey(ClassDefinition aClass, String aRuleName , boolean aRuleNameIsUpperCase, String aRuleSetListHash)
  {
    // A null class gives the same two-part key as formatRRKeyWithClassAlreadyInName.
    return formatRRKeyInternal(aClass, aRuleName, false, aRuleNameIsUpperCase, aRuleSetListHash);
  }

  private final String formatRRKeyInternal(ClassDefinition aClass, String aRuleName , boolean aClassAlreadyInName, boolean aRuleNameIsUpperCase, String aRuleSetListHash)
  {
    // Uses this thread's reusable builder, acquired here and turned into the result by
    // exchangeForString at the end.
    StringBuilder sbRRKey = StringBuilderThreadLocalContainer.acquire(256);
    // The hash is upper-cased every time, even when the name is already upper case.
    String upperCaseRuleName = ( aRuleNameIsUpperCase ? aRuleName : StringUtils.toUpperCase(null, aRuleName));
    String upperCaseRulesetList = StringUtils.toUpperCase(null, aRuleSetListHash);

    // A null class also takes the else branch. Otherwise aClass must be a ClassDefinitionImpl,
    // because getUCName is reached through that cast.
    if (!aClassAlreadyInName && aClass!=null)
    {
      // Alias keys have the form UCCLASS|RULENAME|HASH, all upper case. For example, class
      // Rule-Obj-Activity, rule Foo and hash ab1 give RULE-OBJ-ACTIVITY|FOO|AB1.
      String ucName = ((ClassDefinitionImpl) aClass).getUCName();
      sbRRKey.append(ucName).append('|').append(upperCaseRuleName).append('|').append(upperCaseRulesetList);
    }
    else 
    {
      // Without a class, the rule name must already contain it and the key is RULENAME|HASH.
      sbRRKey.append(upperCaseRuleName).append('|').append(upperCaseRulesetList);        
    }
    
    return StringBuilderThreadLocalContainer.exchangeForString(sbRRKey);
  }


  /**
   * @hide
   * Creates the list of shared keys for a rule; a null entry is added before
   * each key that is built without an app version and rulesets hash.
   * @param aRuleName - Fully qualified instance name
   * @param aRuleNameIsUpperCase - Whether 'aRuleName' is already upper cased
   * @param aAppRuleSetsHash - Hash of the app's rulesets
   * @param aAppVersion - App version
   * @return List of keys
   */
  public final List<String> formatSharedKey(String aRuleName, boolean aRuleNameIsUpperCase, String aAppRuleSetsHash, String aAppVersion)
  {
      
	  // Delegates with aUseInsId false, so only the handle-based key and, when unqualified, its
	  // null marker are returned.
	  return formatSharedKey(aRuleName, aRuleNameIsUpperCase, aAppRuleSetsHash, aAppVersion, false, null);
  }
  
  /**
   * Returns up to two keys, an instance-id key prefixed U| when aUseInsId is set and then the
   * handle key, each suffixed |version$hash when both are given. For ins id Bar, handle Foo,
   * version 01.01.01 and hash h1 this gives [U|BAR|01.01.01$h1, FOO|01.01.01$h1]. Without version
   * or hash it gives [null, U|BAR, null, FOO].
   */
  public final List<String> formatSharedKey(String aRuleNameUsingInsHandle, boolean aRuleNameIsUpperCase, String aAppRuleSetsHash, String aAppVersion, boolean aUseInsId, String aRuleNameUsingInsId)
  {
	List<String> sharedKeys = new ArrayList<String>();
	String upperCaseRuleName = null;
	String appVersionAndRuleSetsHash = null;
	
	//Format App version and rulesetshash
    if(aAppVersion != null && aAppRuleSetsHash != null){
    	// Version and hash are appended as "|version$hash". For example, 01.01.01 and h1 give
    	// |01.01.01$h1.
    	appVersionAndRuleSetsHash = StringUtils.concat(0, "|", aAppVersion, "$", aAppRuleSetsHash);
    }
    // The instance-id key is built first, so it always precedes the handle key in the list.
    if(aUseInsId)
    {
	  	upperCaseRuleName = (aRuleNameIsUpperCase ? aRuleNameUsingInsId : StringUtils.toUpperCase(null, aRuleNameUsingInsId));
	  	StringBuilder sbRRKey = StringBuilderThreadLocalContainer.acquire(256);
	    // The instance-id key is prefixed U| to keep it apart from handle keys.
	    sbRRKey.append('U').append('|').append(upperCaseRuleName);
	  	if(appVersionAndRuleSetsHash != null && appVersionAndRuleSetsHash.length() > 0){ 
	  	    sbRRKey.append(appVersionAndRuleSetsHash);
		}
	  	else{
	  		// A null is added just before a key built without version and hash, so callers can
	  		// tell it is unqualified. The list then holds two entries for that key.
	  		sharedKeys.add(null);
	  	}
	  	sharedKeys.add(StringBuilderThreadLocalContainer.exchangeForString(sbRRKey));
    }
    
	// The handle key is built last and is always the final element.
	upperCaseRuleName = (aRuleNameIsUpperCase ? aRuleNameUsingInsHandle : StringUtils.toUpperCase(null, aRuleNameUsingInsHandle));
    StringBuilder sbRRKey = StringBuilderThreadLocalContainer.acquire(256);
    sbRRKey.append(upperCaseRuleName);
    if(appVersionAndRuleSetsHash != null && appVersionAndRuleSetsHash.length() > 0){ 
	    sbRRKey.append(appVersionAndRuleSetsHash);
	}
  	else{
  		sharedKeys.add(null);
  	}
    sharedKeys.add(StringBuilderThreadLocalContainer.exchangeForString(sbRRKey));
	
	return sharedKeys;
  }

  /**
   * @hide
   */
  private String formatRuleName(ClassDefinition aClass, String aRuleName)
  {    
    String ruleName = aRuleName;
    Iterator keyIter = aClass.getKeyPropertyList().iterator();
    // When the class's first key is pyClassName, everything up to and including the first '!' is
    // dropped. A '!' at position 0 is kept.
    if (keyIter.hasNext() && ((String)keyIter.next()).equals("pyClassName"))
    {
      // Only the first key property is checked. For example, A-B!Main becomes Main, while !Main
      // stays as it is.
      int ofs = ruleName.indexOf('!');
      if (ofs > 0)
      {
        ruleName = ruleName.substring(ofs + 1, ruleName.length());
      }
    }
    return ruleName;
  }


  @Override
  public final Map getRuleResolutionAliases()
  {
    // Returns the alias cache's getUnmodifiableMap result for read-only callers.
    return ruleResolutionAliasCache.getUnmodifiableMap();
  }

  @Override
  public final CachedAlias getRuleResolutionAlias(String key)
  {
    // The first read decides whether to return anything. The second read supplies the value.
    CachedAliasImpl value = ruleResolutionAliasCache.get(key);
    if (value != null)
    {
      // The map is read a second time, so a concurrent removal can still make this return null.
      return ruleResolutionAliasCache.get(key);
    }
    return null;
  }


  @Override
  public final CachedInstance getFromInstanceCache(String key)
  {
    // Reads the map directly, with no statistics or class check. It may return null and returns
    // probation entries too.
    return instanceCache.get(key);
  }

  /**
   * @hide
   */
  private boolean loadCandidatesIntoCachedItem(ClassDefinition aClass, CachedAliasImpl aItem, Collection aCandidates)
  {
    // Links an alias to each candidate instance, creating probation entries for candidates not yet
    // cached. It returns false and deregisters the alias as soon as a candidate is dirty or cached
    // not-found.
    RuleCandidate instance = null;
    String key = null;
    CachedInstanceImpl instanceItem = null;

    Iterator it = aCandidates.iterator();
    while (it.hasNext())
    {
      instance = (RuleCandidate)it.next();
      key = instance.getHandle();
      // A candidate's handle is its instance cache key.
      if (key != null)
      {
        instanceItem = instanceCache.get(key);
      }
      if (instanceItem == null)
      {
        // Candidates not yet cached enter as Probation entries without a page, and each records
        // this alias as a back-reference.
        instanceItem = create(key, Status.Probation);
        if (key != null)
          instanceCache.put(key, instanceItem);
        if (oLifeCycle.isDebugEnabled())
        {
          String itemClassName = (key != null && key.indexOf(" ") != -1) ? key.substring(0, key.indexOf(" ")) : "";
          writeLifeCycleMessage(itemClassName, instanceItem, "INSERT", "Instance Cache Insert - RR Candidate starting Probation", true);
        }
        // Only new candidate entries are registered with the class index here, under the alias's
        // class.
        registerInstanceWithClassXref(aClass, key);
      }
      else 
        if (instanceItem.isDirtyEntry() || instanceItem.isCachedNotFound())
        {
          // Don't put the entry into the cache at all.
          aItem.deregister();
          return false;
        }
      
      // Each instance keeps the alias keys that depend on it so that deregistering the instance
      // can drop them.
      instanceItem.registerAlias(aItem.getKey());
    }
    return true;
  }

  /**
   * @hide
   */
  private void registerInstanceWithClassXref(ClassDefinition aClass, String aInsKey)
  {
    // Cross-references are keyed by upper-case class name, and aClass must be an
    // EngineClassDefinition.I for the cast.
    ClassXref xref = null;
    String classNameUC = ((EngineClassDefinition.I)aClass).getUCName();
    xref = classIndexCache.get(classNameUC);
    if (xref == null)
    {
      // The first key for a class creates its cross-reference, and later keys are registered and
      // counted as hits.
      xref = new ClassXref(aClass, aInsKey);
      classIndexCache.put(classNameUC, xref);
    }
    else
    {
      // An existing cross-reference records the key and counts a hit, so repeated puts raise the
      // class's hit count.
      xref.registerAndHit(aInsKey);
    }
  }

  /**
   * @hide
   */
  final void removeAliases(Collection aKeyList)
  {
    // An empty collection returns early and prints only when the debug level is negative.
    if (aKeyList.size() == 0)
    {
      if (mDebugMessageLevel.get()<0)
        System.out.println("removeAliasesViaIdentityList(Collection)::No registrations found!");
      return;
    }
    // Each key goes through removeAlias with false. Keys already gone are skipped, and their
    // absence only prints at negative debug levels.
    Iterator iter = aKeyList.iterator();
    while (iter.hasNext())
    {
      String key = (String)iter.next();
      removeAlias(key, false);
    }
  }
  
  /**
   * @hide
   */
  final boolean removeAlias(String aKey, boolean aCalledByMRU)
  {
    // Removes the alias and deregisters it, and returns whether an alias was present.
    CachedAliasImpl item = ruleResolutionAliasCache.remove(aKey);
    if (item == null)
    {
      if (mDebugMessageLevel.get()<0)
        System.out.println("removeAlias::Key: '" + aKey + "' was not a Rule Resolution Alias!");
    }
    else
    {
      if (mDebugMessageLevel.get()<0)
        System.out.println("removeAlias::Deregistratering keys from - key: '" + aKey + "'");
      item.deregister();
    }
    return item != null;
  }
  
  final void removeAliasFromIdentityIndex(String aIdentity, String aRuleResolutionAliasKey)
  {
    // Drops one alias key from its identity's set. A missing identity is left alone.
    Set<String> aliasList = identityIndexCache.get(aIdentity);
    if (aliasList != null)
    {
      aliasList.remove(aRuleResolutionAliasKey);
      // An empty identity set is removed so the index holds no names without aliases.
      if (aliasList.size() == 0)
      {
        identityIndexCache.remove(aIdentity);
      }
    }
  }

  /**
   * @hide
   */
  int getMsgLevel()
  {
    // Exposes the debug level so package classes can follow the same diagnostic rules.
    return mDebugMessageLevel.get();
  }

  /**
   *  @hide
   *  Thrown when cache references cannot be unregistered.
   */
  final static class CacheUncleanableException extends CacheException
  {
    static final long serialVersionUID = 1605070119251920000L;
    CacheUncleanableException(String aMsg)
    {
      super(aMsg);
    }
  }

  /**
   *  @hide
   *  Thrown when a cache status change fails.
   */
  final static class CacheStatusException extends CacheException
  {
    static final long serialVersionUID = 1605070119251920000L;
     CacheStatusException(String aMsg)
    {
      super(aMsg);
    }
  }

  /**
   * Unchecked, unlike the status and uncleanable exceptions above, so it can leave methods that
   * have no throws clause.
   */
  final static class CachePageException extends CacheRuntimeException
  {
    static final long serialVersionUID = 1605070119251920000L;
    CachePageException(String aMsg)
    {
      super(aMsg);
    }
    CachePageException(String aMsg, Throwable aCause)
    {
      super(aMsg, aCause);
    }
  }

  /**
   * @hide
   */
  private final List getTraceClasses()
  {
    // A null or empty list splits into a single empty string, which matches no class name.
    String classesToTrace = (configReader.getCacheTraceList() == null || configReader.getCacheTraceList().length() <= 0) ? "" : configReader.getCacheTraceList();
    // Entries are kept exactly as written, without trimming or case change, so "A; B" yields "A"
    // and " B".
    List traceClasses = new ArrayList();
    String[] items = classesToTrace.split(";");
    for(String cls : items)
    {
      traceClasses.add(cls);
    }
    return traceClasses;
  }
  
  boolean isDisabledDuringAssemblyAndOtherCacheBuilds()
  { 
    // Reads through to the reader on each call, as do the two probation accessors below.
    return configReader.getDisableDuringAssemblyAndOtherCacheBuilds();
  }

  int getProbationThreshold()
  { 
    return configReader.getProbationThreshold();
  }

  int getProbationSizeIncrement()
  { 
    return configReader.getProbationSizeIncrement();
  }


  void addPutIntoCache(int aBlobSize)
  { 
    // Adds aBlobSize to the bytes reported as pxKBPutIntoCache.
    cacheContainerStats.addPutIntoCache(aBlobSize);
  }  

 

  public boolean useStaticProbationStrategy()
  {
    // true selects the static policy logged in the constructor, which uses the access count only.
    // false adds the blob size increment.
    return configReader.getStaticProbationStrategy();
  }
  

  /**
   * Reads one instance for rule resolution, trying the cache first when aUseCache is set and
   * caching is on for the thread. A cached page is returned directly and a cached not-found
   * returns null. A dirty entry or a miss falls through to a database read, whose result is cached
   * unless the entry was dirty.
   */
  public ClipboardPage getPageFromCacheForRuleResolution(EngineDatabase aDB, 
                                                         boolean aUseCache,
                                                         EngineClassDefinition.I aInstanceClass, 
                                                         String aHandle) 
  {
    try
    {
      final EngineDatabase dbHandle = aDB;
      // Without a database there is no thread, so the enabled checks fall back to the context
      // thread.
      final PRThread prtHandle = aDB != null ? aDB.getThread() : null;
      ClipboardPage resultPage = null;
      // Cleared only for a dirty entry, which keeps the read result out of the cache.
      boolean trustedDatabaseRead = true;
      if(aUseCache)
      {
        if (enabled(prtHandle))
        {
          ClipboardPage cachedPage = getPageIfCached(aInstanceClass, aHandle, aDB);
  
          if (cachedPage != null)
          {
            // A cached not-found returns null without reading the database.
            if (cachedPage == CacheContainer.oCachedNotFound)
            {
              return null;
            }
            if (cachedPage != CacheContainer.oCacheDirty)
            {
              resultPage = cachedPage;
              return resultPage; // note return here
            }
  
            // A dirty entry forces a database read. The result must not repopulate the cache,
            // because the entry is still marked dirty.
            trustedDatabaseRead = false; // skip populating the instance cache from the database read - see next lines...
          }
        }
        else
        {
          // With caching off for this thread the read is counted as a not-cached miss.
          incrementInstanceNotCachedMissCounter(aInstanceClass);
        }
      }
      // aDB is cast to DatabaseImpl for the Opener, so it must be that type. The read runs whether
      // or not the cache was tried.
      resultPage = new Opener((DatabaseImpl)dbHandle).openData(aInstanceClass, null, aHandle, null, null, false, false, false);
      // enabled is checked again because the thread's flag or the global switch may have changed
      // during the read.
      if(aUseCache && enabled(prtHandle) && trustedDatabaseRead)
      {
        InferenceEngine infEng = engine.getExec().getInferenceEngine();
        // Without a thread the saved inference state is taken as true.
        boolean oldState = prtHandle != null ? ((com.lanritec.belvarex.session.external.mgmt.IPRThread)prtHandle).getInferenceEngineEnabled() : true;
  
        // The inference engine is disabled while the page is cached and its previous state is
        // restored in finally.
        infEng.enable(prtHandle, false);
  
        try
        {
  
          // A null result is cached as not-found, and a page goes through putInstance, where a
          // first read only creates a probation entry.
          if (resultPage == null)
          {
              putInstanceNotFound(aInstanceClass, aHandle);
          }
          else
          {
            putInstance(aInstanceClass, resultPage);
          }
  
        }
        finally
        {
          infEng.enable(prtHandle, oldState);
        }
      }
      else if (resultPage!=null)
      {
        // Pages read but not cached are counted as discarded bytes.
        recordDiscardedNotCached(resultPage);
      }
      return resultPage;
    }
    catch (com.lanritec.belvarex.pub.database.DatabaseException ex)
    {
      // Database errors are wrapped unchecked so callers need no throws clause.
      throw new PRRuntimeException(ex);
    }
  }
  
  @Override
  public void rebuildInstanceFilter()
  {
    // Rebuilds the filter with true, while reset passes false.
    instanceFilterCache.rebuild(true);
  }

  @Override
  public void noteInstanceFilterChange(ClassDefinition aClass, String aKey)
  {
      // Converts class and key into an InstanceKey before telling the filter of the change.
      instanceFilterCache.noteChange(InstanceKey.createFromKey(aClass, aKey));
  }

  public void noteInstanceFilterChanges(InstanceKey... aKeys)
  {
    // The varargs form passes several keys to the filter in one call.
    instanceFilterCache.noteChange(aKeys);
  }

  @Override
  public boolean isSharedCacheContainer()
  {
    // Outside multi-tenant mode this container counts as the shared one.
    if (!DataProviderBridge.get().isMultiTenantEnvironment())
    {
      return true;
    }
    // Otherwise it is shared only if it is the same object the bridge returns for the default
    // shared tenant hash.
    return (CacheContainerImpl) DataProviderBridge.get().getCacheContainer(TenantIdentifier.oDefaultShared.getTenantHash()) == this;
  }

  Object getSettingFromConfigReader(String methodName)
  {
    Class [] noparams = new Class[0];
    Object returnValue = null;
    try
    {
      // Only methods declared on the concrete reader class are found, because getDeclaredMethod
      // does not see inherited ones. Any failure returns null after logging.
      Method method = configReader.getClass().getDeclaredMethod(methodName, noparams);
      if (!Modifier.isPublic(method.getModifiers()))
      {
        throw new IllegalAccessException("Method " + methodName + " is not public");
      }
      // invoke with a null argument array calls the no-argument method, and boxed results such as
      // Integer or Boolean come back as Object.
      returnValue = method.invoke(configReader, (Object[])null);
    }
    catch (InvocationTargetException e)
    {
      oLog.error("InvocationTargetException invoking method " + methodName + " on ConfigReader for CacheContainerImpl");
    }
    catch (NoSuchMethodException e2)
    {
      oLog.error("NoSuchMethodException invoking method " + methodName + " on ConfigReader for CacheContainerImpl");
    }
    catch (IllegalAccessException e3)
    {
      oLog.error("IllegalAccessException invoking method " + methodName + " on ConfigReader for CacheContainerImpl");
    }
    return returnValue;
  }

  /**
   * Every instance entry in this class is built here, so the soft or hard choice applies to
   * probation, not-found and dirty entries alike.
   */
  public CachedInstanceImpl create(String aKey, Status aStatus)
  {
    CachedInstanceImpl instance = null;
    // Soft references let the GC reclaim cached pages under memory pressure, while hard references
    // pin them.
    if (configReader.getEnableSoftReferences())
    {
      instance = new CachedInstanceSoftReference(aKey, aStatus);
    }
    else
    {
     instance = new CachedInstanceHardReference(aKey, aStatus); 
    }
    return instance;
  }
  
  /**
   * Test helpers over the private caches. The methods that take a CacheContainerImpl act on that
   * container, not the enclosing one.
   */
  class JUnit
  {
    // This method is used during the unit tests to avoid deep inspection
    // of the concurrent cache used for the rule resolution aliases
    RuleResolutionCandidates getCandidatesUsingSingleCandidateKey(ClassDefinition aClass, String aRuleName)
    {
      // Reads the hash-free single-candidate entry, or null when none is stored.
      CachedAliasImpl alias = ruleResolutionAliasCache.get(InstanceKey.createFromName(aClass, aRuleName).toSingleCandidateKey());
      if (alias != null)
      {
        return alias.getRRInfo();
      }

      return null;
    }

    // This method is used during the unit tests to avoid deep inspection
    // of the concurrent cache used for the rule resolution aliases
    RuleResolutionCandidates getCandidatesUsingSingleCandidateKey(InstanceKey aKey)
    {
      CachedAliasImpl alias = ruleResolutionAliasCache.get(aKey.toSingleCandidateKey());
      if (alias != null)
      {
        return alias.getRRInfo();
      }

      return null;
    }

    // This method is used during the unit tests to avoid deep inspection
    // of the concurrent cache used for the rule resolution aliases
    RuleResolutionCandidates getCandidatesWithGlobalHash(ClassDefinition aClass, RulesetList ruleSets, String aRuleName)
    {
      // Looks up the entry stored under the list's non-personal hash.
      String nonPersonalKey = formatRRKey(aClass, aRuleName, false, ruleSets.getNonPersonalHash());
      CachedAliasImpl alias = ruleResolutionAliasCache.get(nonPersonalKey);
      if (alias != null)
      {
        return alias.getRRInfo();
      }

      return null;
    }

    // This method is used during the unit tests to avoid deep inspection
    // of the concurrent cache used for the rule resolution aliases
    RuleResolutionCandidates getCandidatesWithPersonalHash(ClassDefinition aClass, RulesetList ruleSets,
                                                  String aRuleName)
    {
      if (ruleSets.hasPersonal())
      {
        // Only lists with a personal ruleset are checked, using the localized hash.
        String nonPersonalKey = formatRRKey(aClass, aRuleName, false, ruleSets.getLocalizedHash());
        CachedAliasImpl alias = ruleResolutionAliasCache.get(nonPersonalKey);
        if (alias != null)
        {
          return alias.getRRInfo();
        }
      }
      return null;
    }
    
    // This method is used during the unit tests to avoid deep inspection
    // of the concurrent cache used for the rule resolution aliases
    boolean doesInstanceIdExist(ClassDefinition aClass, String aInsId)
    {
       // Builds the key from an instance id instead of a name before asking the filter.
       return instanceFilterCache.doesInstanceMaybeExist(InstanceKey.createFromId(aClass, aInsId));
    }
    
    boolean doesInstanceFilterCacheType(ClassDefinition aClass)
    {
      // Reports whether the filter handles the class's type.
      return instanceFilterCache.isTypeCached(aClass);
    }
    
    double getInstanceFilterFalsePositiveRate()
    {
      return instanceFilterCache.getFalsePositiveRate();
    }
    
    /*
     * Unit test only method
     */
    final int getIdentityCount(CacheContainerImpl aCacheContainerImpl)
    {
      return aCacheContainerImpl.identityIndexCache.getIdentityCount();
    }
    
    final void setMessageLevel(CacheContainerImpl aCacheContainerImpl, int aDebugLevel)
    {
      aCacheContainerImpl.mDebugMessageLevel.set(aDebugLevel);
    }

    final boolean isInMRU(CacheContainerImpl aCacheContainerImpl, ClassDefinition aClass, String aKey, EngineDatabase aDB)
    {
      // getInstance counts statistics like a real lookup, and since it never returns null, the
      // containsKey test decides the result.
      CachedInstanceImpl item = aCacheContainerImpl.getInstance(aClass, aKey, aDB);
      if (item == null)
        return false;
      // This checks that a looked-up item is still present in the instance map.
      return aCacheContainerImpl.instanceCache.containsKey(item.getKey());
    }


    final int[] getInstanceCacheStatusCounts(CacheContainerImpl aCacheContainerImpl)
    {
      // Counts instance entries by status ordinal, like estimateDataSize but without sizes.
      int[] statusCounts = new int[Status.values().length];

      for (CachedInstanceImpl item : aCacheContainerImpl.instanceCache.values())
        statusCounts[item.getStatus().ordinal()]++;

      return statusCounts;
    }

    /*
     * Unit test only method
     */
    void checkCacheConsistency(CacheContainerImpl aCacheContainerImpl)
    {
      // This prints consistency results instead of throwing. It checks instance-to-alias
      // back-references, identity sets against aliases, and alias candidates against instances.
      Iterator ita = aCacheContainerImpl.instanceCache.getEntrySetIterator();
      while (ita.hasNext())
      {
        CachedInstanceImpl instanceEntry = (CachedInstanceImpl)((Map.Entry)ita.next()).getValue();
        String key = instanceEntry.getKey();
        // For each back-reference the alias must exist, must hold candidates and must list this
        // instance among them.
        if (instanceEntry.getCountOfRegisteredAliases() > 0)
        {
          Iterator itb = instanceEntry.getRegisteredAliases().iterator();
          boolean seemsOk = true;
          while (itb.hasNext())
          {
            String rrKey = (String)itb.next();
            if (aCacheContainerImpl.ruleResolutionAliasCache.containsKey(rrKey))
            {
              CachedAliasImpl rrItem = aCacheContainerImpl.ruleResolutionAliasCache.get(rrKey);
              if (rrItem.getCountOfRuleCandidates() > 0)
              {
                if (!rrItem.isAmongCandidates(key))
                {
                  seemsOk = false;
                  
                  System.out.println("!! -- Instance entry '" + instanceEntry.mKey + "' refers to '" + rrKey + "' exists, but does not have a registration that refers back to it!!");
                }
              }
              else
              {
                seemsOk = false;
                System.out.println("!! -- Instance entry '" + instanceEntry.mKey + "' refers to '" + rrKey + "' exists, but has no registrations!!");
              }
            }
            else
            {
              seemsOk = false;
              System.out.println("!! -- Instance entry '" + instanceEntry.mKey + "' refers to '" + rrKey + "' which does NOT exist in the Rule Resolution Cache!!");
            }
          }
          if (seemsOk)
          {
            System.out.println("Ok -- Instance entry '" + instanceEntry.mKey + "' had " + instanceEntry.getCountOfRegisteredAliases() + " registrations that looked - Ok.");
          }
        }
        else
        {
          System.out.println("Ok -- Instance entry '" + instanceEntry.mKey + "' has no registrations - Ok.");
        }
      }
      // countOfRRAsFound begins with one per identity reference that exists as an alias, and found
      // keeps the total for the final message.
      long countOfRRAsFound = 0;
      Iterator itc = aCacheContainerImpl.identityIndexCache.getEntrySet().iterator();
      while (itc.hasNext())
      {
        Map.Entry entry = (Map.Entry)itc.next();
        String key = (String)entry.getKey();
        Collection idEntry = (Collection)entry.getValue();
        if (idEntry.size() > 0)
        {
          boolean seemsOk = true;
          Iterator itd = idEntry.iterator();
          while (itd.hasNext())
          {
            
            String rrKey = (String)itd.next();
            if (aCacheContainerImpl.ruleResolutionAliasCache.containsKey(rrKey))
            {
              ++countOfRRAsFound;
            }
            else
            {
              seemsOk = false;
              System.out.println("!! -- Identity RR Set '" + rrKey + "' does not exist as a Rule Resolution Alias for '" + key + "' !!");
            }
          }
          if (seemsOk)
          {
            System.out.println("Ok -- Identity RR Set for '" + key + "', has " + idEntry.size() + " associated RRAs, seems - Ok.");
          }
        }
        else
        {
          // An empty identity set should not exist, because removeAliasFromIdentityIndex removes
          // identities whose sets become empty.
          System.out.println("?? -- Identity RR Set '" + key + "' has no registrations? Why is it here?");
        }
      }
      long found = countOfRRAsFound;
      Iterator ite = aCacheContainerImpl.ruleResolutionAliasCache.getEntrySetIterator();
      while (ite.hasNext())
      {
        CachedAliasImpl rrEntry = (CachedAliasImpl)((Map.Entry)ite.next()).getValue();
        // Each candidate handle must be present in the instance cache.
        if (rrEntry.getCountOfRuleCandidates() > 0)
        {
          boolean seemsOk = true;
          Iterator itf = rrEntry.getRuleCollection().iterator();
          while (itf.hasNext())
          {
            RuleCandidate candidate = (RuleCandidate)itf.next();
            String rrKey = candidate.getHandle();
            if (aCacheContainerImpl.instanceCache.containsKey(rrKey))
            {
              // Each candidate found in the instance cache offsets one identity reference. A
              // nonzero net count means the two indexes disagree.
              --countOfRRAsFound;
              ++found;
            }
            else
            {
              seemsOk = false;
              System.out.println("!! -- Rule Resolution '" + rrEntry.mKey + "' refers to '" + rrKey + "' which does NOT refer back!!");
            }
          }

          if (seemsOk)
          {
            System.out.println("Ok -- Rule Resolution '" + rrEntry.mKey + "' had " + rrEntry.getCountOfRuleCandidates() + " registrations that looked - Ok.");
          }
        }
        else
          if (rrEntry.isCachedNotFound())
          {
            // A not-found alias has no candidates but was counted through its identity, so it
            // offsets one reference here.
            --countOfRRAsFound;
          } // not having a reciprocal identity is not an error
          else
          {
            System.out.println("!! -- Rule Resolution '" + rrEntry.mKey + "' has no registrations!!");
          }
      }
      // With two identity references and two matching candidates the count ends at 0, and the Ok
      // line reports found as 2 plus 2, that is 4.
      if (countOfRRAsFound > 0)
      {
        System.out.println("!! -- Identities had more RRAs referred to than the Rule Resolution Aliases!");
      }
      else if (countOfRRAsFound < 0)
          System.out.println("!! -- RRAs had more entries that Identities accounted for!!");
        else
          System.out.println("Ok -- Identities and RRAs agree that there were " + found + " Rule Resolution Aliases - Ok");
    }

    /*
     * Unit test only method
     */
    final int getInstanceCount(CacheContainerImpl aCacheContainerImpl)
    {
      return aCacheContainerImpl.instanceCache.size(); 
    }

    /*
     * Unit test only method
     */
    final int getAliasCount(CacheContainerImpl aCacheContainerImpl)
    {
      return aCacheContainerImpl.ruleResolutionAliasCache.size();
    }

    /**
     * Returns the instance cache's key set for inspection.
     */
    public final Set getInstanceCacheKeySet(CacheContainerImpl aCacheContainerImpl)
    {
      return aCacheContainerImpl.instanceCache.keySet();
    }

    /*
     * Unit test only method
     */
    final int getMRUCount(CacheContainerImpl aCacheContainerImpl)
    {
      return aCacheContainerImpl.instanceCache.size(); 
    }
  }
  
  /**
   * Reads every cache setting once in its instance initializer and returns the stored values from
   * its getters. Invalid numbers are logged and leave the earlier value.
   */
  public static class PRConfigFileReader implements ConfigReader
  {
    /**
     * True means caching is disabled, and the constructor copies it into mDisabled.
     */
    private final boolean crCacheState;
    private int crClassCountLimit = 1000;
    private int crRuleIdentityCountLimit = 1000;
    /**
     * Always replaced in the initializer, either by the setting or by 15 times the current static
     * limit.
     */
    private int crAliasLimit = 0;
    /**
     * Static, so every reader shares it. Each new reader resets it to 6000 and then applies its
     * own setting.
     */
    private static AtomicInteger crMRUSizeLimit = new AtomicInteger(3000);
    private AtomicInteger crMRUSizeTarget = new AtomicInteger(0);
    private AtomicInteger crMRUSizeMax = new AtomicInteger(0);
    /**
     * Sixty minutes in milliseconds. The initializer sets the same value again before applying the
     * optional override.
     */
    private AtomicInteger crMRUAliasMinPruningAgeMillis = new AtomicInteger(60 * 60 * 1000);
    private AtomicInteger crMRUInstanceMinPruningAgeMillis = new AtomicInteger(60 * 60 * 1000);
    private AtomicInteger crMRUHixghWaterMark = new AtomicInteger(0);
    private AtomicBoolean crRespectCachingDisabledForClasses = new AtomicBoolean(true);
    private AtomicBoolean crDisableDuringAssemblyAndOtherCacheBuilds = new AtomicBoolean(true);
    private AtomicBoolean crMRUPruneOldestOnGet = new AtomicBoolean(true);
    /**
     * Stays 0 when pruning of old items is turned off.
     */
    private AtomicInteger crMRUPruneOldestOnGetAge = new AtomicInteger(0);
    private AtomicInteger crAliasMRUPruneOldestOnGetMinSize = new AtomicInteger(0);
    private AtomicInteger crMRUPruneOldestOnGetMinSize = new AtomicInteger(0);
    private AtomicInteger crDebugMessageLevel = new AtomicInteger(0);
    private double crInstanceFilterFalsePositveRate;
    private boolean crLifeCycleTraceback;
    private String crCacheTraceList;
    private boolean crLogCacheLookup;
    private boolean crStaticProbationStrategy;
    private int crProbationThreshold;
    private int crProbationSizeIncrement;
    /**
     * Stays -1 when the purge age setting is absent, which updateInstanceCachePruningAge uses as
     * the signal that none is configured.
     */
    private int crMinimumPurgeCacheValueFromConfig = -1;
    private boolean crEnableSoftReferences;
    {
      // The setting defaults to "false", which leaves caching on.
      String value = PREngineProvider.getExec().getSettings().getSetting("cache/disable", "false");
      // Caching is disabled only for Yes, Y, True or T in any case, or exactly "1". Any other
      // value leaves it enabled.
      crCacheState = ("Yes".equalsIgnoreCase(value)) || ("Y".equalsIgnoreCase(value)) || ("True".equalsIgnoreCase(value)) || ("T".equalsIgnoreCase(value)) || ("1".equals(value));
  
      // A non-numeric message level is logged and the level stays 0.
      value = PREngineProvider.getExec().getSettings().getSetting("cache/messagelevel", "0");
  
      try
      {
        int ivalue = Integer.parseInt(value);
        crDebugMessageLevel.set(ivalue);
      }
      catch (NumberFormatException e)
      {
        oLog.error("CacheContainer.initialize\t" + "Invalid cache message level specified - ignoring value \"" + value + "\"");
      }
      // cache/instancefilter/falsepsotiverate
      String strFPR = PREngineProvider.getExec().getSettings().getSetting(
          "cache/instancefilter/falsepsotiverate", "0.001");
      try
      {
        // Parsed as a double with 0.001 as the default text.
        crInstanceFilterFalsePositveRate = Double.parseDouble(strFPR);
      }
      catch (NumberFormatException e)
      {
        oLog
            .error(
                "Illegal value for cache/instancefilter/falsepsotiverate: "
                    + strFPR + "; will use 0.001", e);
        // An unparseable rate falls back to the same 0.001 used as the setting's default.
        crInstanceFilterFalsePositveRate = 0.001;
      }
  
      // The settings default to false here even though both fields start as true, so an absent
      // setting turns them off.
      crRespectCachingDisabledForClasses.set(PREngineProvider.getExec()
          .getSettings().getAsBoolean("cache/respectcachingdisabledforclasses",
              false));
      crDisableDuringAssemblyAndOtherCacheBuilds.set(PREngineProvider.getExec()
          .getSettings().getAsBoolean(
              "cache/disableduringassemblyandothercachebuilds", false));
  
      {
        String option;
        option = PREngineProvider.getExec().getSettings().getSetting(
            "cache/classcountlimit");
  
        // An absent setting keeps the 1000 default, and a non-numeric one is logged and also keeps
        // it.
        if (option != null)
        {
          try
          {
            crClassCountLimit = Integer.parseInt(option);
          }
          catch (NumberFormatException e)
          {
            oLog.error("CacheContainer.initialize\t"
                + "Invalid cache Class Count Limit specified - ignoring value \""
                + option + "\"");
          }
        }
  
        option = PREngineProvider.getExec().getSettings().getSetting(
            "cache/ruleidentitycountlimit");
  
        if (option != null)
        {
          try
          {
            crRuleIdentityCountLimit = Integer.parseInt(option);
          }
          catch (NumberFormatException e)
          {
            oLog.error("CacheContainer.initialize\t"
                + "Invalid cache Rule Identity Count Limit specified - ignoring value \""
                + option + "\"");
          }
        }
  
        // The default alias limit is 15 times whatever crMRUSizeLimit holds at this moment, which
        // is before line 2702 sets it to 6000. With the initial 3000 that gives 45000, and a later
        // cache/instancecountlimit does not change it.
        crAliasLimit = PREngineProvider.getExec().getSettings().getAsInt(
            "cache/alias/instancecountlimit", (crMRUSizeLimit.get() * 15));
        // This resets the shared instance limit to the 6000 default before the optional
        // cache/instancecountlimit override. Every size derived below starts from this value.
        crMRUSizeLimit.set(6000);
        // An absent or non-numeric setting leaves the limit at 6000.
        option = PREngineProvider.getExec().getSettings().getSetting(
            "cache/instancecountlimit");
  
        if (option != null)
        {
          try
          {
            int ivalue = Integer.parseInt(option);
            crMRUSizeLimit.set(ivalue);
          }
          catch (NumberFormatException e)
          {
            oLog
                .error("CacheContainer.initialize\t"
                    + "Invalid cache Instance Count Limit specified - ignoring value \""
                    + option + "\"");
          }
        }
  
        // Target is 80% and max is 125% of the limit, truncated to int. For a limit of 6000 that
        // gives a target of 4800 and a max of 7500.
        crMRUSizeTarget.set((int)(crMRUSizeLimit.get() * 0.8F));
        crMRUSizeMax.set((int)(crMRUSizeLimit.get() * 1.25F));
  
        // Reset to one hour before the optional override, as is done for aliases below.
        crMRUInstanceMinPruningAgeMillis.set((60 * 60 * 1000));
        option = PREngineProvider.getExec().getSettings().getSetting("cache/mruminimumpurgeage");
        if (option != null)
        {
          try
          {
            int ivalue = Integer.parseInt(option);
            crMinimumPurgeCacheValueFromConfig = ivalue;
            // The setting is in minutes and is kept both raw and in milliseconds. The raw value
            // stays -1 when the setting is absent, and updateInstanceCachePruningAge tests for
            // that.
            crMRUInstanceMinPruningAgeMillis.set((ivalue * 60 * 1000));
          }
          catch (NumberFormatException e)
          {
            oLog.error("CacheContainer.initialize\t"
                + "Invalid Instance cache minimum purge age specified - ignoring value \""
                + option + "\"");
          }
        }
  
        crMRUAliasMinPruningAgeMillis.set((60 * 60 * 1000));
        option = PREngineProvider.getExec().getSettings().getSetting("cache/alias/mruminimumpurgeage");
        if (option != null)
        {
          try
          {
            int ivalue = Integer.parseInt(option);
            // The setting is in minutes and is converted to milliseconds. For example, 60 gives
            // 3600000.
            crMRUAliasMinPruningAgeMillis.set((ivalue * 60 * 1000));
          }
          catch (NumberFormatException e)
          {
            oLog.error("CacheContainer.initialize\t"
                + "Invalid Alias cache minimum purge age specified - ignoring value \""
                + option + "\"");
          }
        }
  
        // Fixed at 1, so it only feeds the alias prune-to-minimum default.
        int aliasMRUSizeTarget = 1;
        // When pruning of old items is off, the prune age and both prune-to minimums stay 0.
        crMRUPruneOldestOnGet.set(PREngineProvider.getExec().getSettings().getAsBoolean("cache/pruneolditemsenable", true));
        if (crMRUPruneOldestOnGet.get())
        {
          int ivalue = 1;
          ivalue = PREngineProvider.getExec().getSettings().getAsInt("cache/pruneinterval", 10);
          // The setting is in minutes and is stored in milliseconds. The default of 10 gives
          // 600000.
          crMRUPruneOldestOnGetAge.set((ivalue * 60 * 1000));
          // The default prune-to minimum is a quarter of the target. For a target of 4800 that is
          // 1200.
          crMRUPruneOldestOnGetMinSize.set(PREngineProvider.getExec().getSettings().getAsInt("cache/prunetominimum",(int)(crMRUSizeTarget.get()/4.0) ));
          // aliasMRUSizeTarget is 1, so 1/4.0 is 0.25 and the cast gives a default of 0.
          crAliasMRUPruneOldestOnGetMinSize.set(PREngineProvider.getExec().getSettings().getAsInt("cache/prunealiastominimum", (int)(aliasMRUSizeTarget/4.0!=0 ? aliasMRUSizeTarget/4.0 : 0.0)));
        }
      }
  
      // Traceback also needs the classes list below, since writeLifeCycleMessage traces only the
      // classes named in it.
      crLifeCycleTraceback = PREngineProvider.getExec().getSettings().getAsBoolean("cache/logtraceback", false);
      crCacheTraceList = PREngineProvider.getExec().getSettings().getSetting("cache/logtraceback/classes");
  
      crLogCacheLookup = PREngineProvider.getExec().getSettings().getAsBoolean("cache/loglookup", false);
  
      crStaticProbationStrategy = PREngineProvider.getExec().getSettings().getAsBoolean("cache/staticprobationstrategy", false);
      // The threshold defaults to 2 accesses and the size increment to 100 * 1024, which is
      // 102400.
      crProbationThreshold = PREngineProvider.getExec().getSettings().getAsInt("cache/probationthreshold", 2);
      crProbationSizeIncrement = PREngineProvider.getExec().getSettings().getAsInt("cache/probationsizeincrement", 100 * 1024);
      // Defaults to true, so create builds soft-reference entries unless this setting is turned
      // off.
      crEnableSoftReferences =  PREngineProvider.getExec().getSettings().getAsBoolean("cache/enablesoftreferences", true);
      
    }
    /**
     * The getters return the values fixed in the initializer. Only the static instance limit can
     * change afterwards, when another reader is built.
     */
    @Override
    public boolean getCacheState()
    {
      return crCacheState;
    }

    @Override
    public int getDebugMessageLevel()
    {
      return crDebugMessageLevel.get();
    }

    @Override
    public double getInstanceFilterFalsePositveRate()
    {
      return crInstanceFilterFalsePositveRate;
    }

    @Override
    public boolean getRespectCachingDisabledForClasses()
    {
      return crRespectCachingDisabledForClasses.get();
    }

    @Override
    public boolean getDisableDuringAssemblyAndOtherCacheBuilds()
    {
      return crDisableDuringAssemblyAndOtherCacheBuilds.get();
    }

    @Override
    public int getClassCountLimit()
    {
      return crClassCountLimit;
    }

    @Override
    public int getRuleIdentityCountLimit()
    {
      return crRuleIdentityCountLimit;
    }

    @Override
    public int getAliasLimit()
    {
      return crAliasLimit;
    }

    @Override
    public int getMRUAliasMinPruningAgeMillis()
    {
      return crMRUAliasMinPruningAgeMillis.get();
    }

    @Override
    public int getMinimumPurgeCacheValueFromConfig()
    {
      return crMinimumPurgeCacheValueFromConfig;
    }

    @Override
    public int getMRUSizeTarget()
    {
      return crMRUSizeTarget.get();
    }

    /**
     * Reads the static limit shared by all readers, which the most recently built reader has set.
     */
    @Override
    public int getMRUSizeLimit()
    {
      return crMRUSizeLimit.get();
    }

    @Override
    public int getMRUSizeMax()
    {
      return crMRUSizeMax.get();
    }

    @Override
    public int getMRUInstanceMinPruningAgeMillis()
    {
      return crMRUInstanceMinPruningAgeMillis.get();
    }

    @Override
    public boolean getMRUPruneOldestOnGet()
    {
      return crMRUPruneOldestOnGet.get();
    }

    @Override
    public int getMRUPruneOldestOnGetAge()
    {
      return crMRUPruneOldestOnGetAge.get();
    }

    @Override
    public int getMRUPruneOldestOnGetMinSize()
    {
      return crMRUPruneOldestOnGetMinSize.get();
    }

    @Override
    public int getAliasMRUPruneOldestOnGetMinSize()
    {
      return crAliasMRUPruneOldestOnGetMinSize.get();
    }

    @Override
    public boolean getLifeCycleTraceback()
    {
      return crLifeCycleTraceback;
    }

    @Override
    public String getCacheTraceList()
    {
      return crCacheTraceList;
    }

    @Override
    public boolean getLogCacheLookup()
    {
      return crLogCacheLookup;
    }
    @Override
    public boolean getStaticProbationStrategy()
    {
      return crStaticProbationStrategy;
    }
    @Override
    public int getProbationThreshold()
    {
      return crProbationThreshold;
    }
    @Override
    public int getProbationSizeIncrement()
    {
      return crProbationSizeIncrement;
    }

    @Override
    public boolean getEnableSoftReferences()
    {
      return crEnableSoftReferences;
    }
  }

  /**
   * Routes each dependency to the engine's global providers and holds no state of its own.
   */
  public static class RuntimeExternalEngineDependencies implements ExternalEngineDependencies
  {

    public RuntimeExternalEngineDependencies()
    {
    }

    @Override
    public int getProductionLevel()
    {
      // Reads the production level from the node's pxProcess page on every call.
      return PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getInteger(".pxAdminSystem.pyProductionLevel");
    }

    @Override
    public PRExecProvider getExec()
    {
      return PREngineProvider.getExec();
    }

    @Override
    public IPAL getPAL(EngineDatabase aDB)
    {
      // aDB must have a thread, and its PAL is cast to IPAL.
      return (IPAL)aDB.getThread().getPAL();
    }

    @Override
    public int getMemoryOverhead()
    {
      return PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
    }

    @Override
    public boolean areInstancesOfClassCached(ClassDefinition aClass)
    {
      // The per-class caching decision comes from the class map, which the container consults
      // before every put, lookup and removal.
      return DataProviderBridge.get().getClassMap().areInstancesOfClassCached(aClass);
    }

    @Override
    public Reporter getReporter(String aHighLevelOp, Database aDB, Reporter aRoot)
    {
      return PREngineProvider.getMon().ctorReporter(aHighLevelOp, aDB, aRoot);
    }

    @Override
    public boolean reporterEnabled(EngineDatabase aDB)
    {
      return PREngineProvider.getMon().reporterEnabled(aDB);
    }

    @Override
    public ReporterOperation getReporterOperation_CacheHit()
    {
      return PREngineProvider.getMon().opFinder().getCacheHit();
    }

    @Override
    public ReporterOperation getReporterOperation_CachedNotFound()
    {
      return PREngineProvider.getMon().opFinder().getCachedNotFound();
    }
    @Override
    public ReporterOperation getReporterOperation_CacheMiss()
    {
      return PREngineProvider.getMon().opFinder().getCacheMiss();
    }

    @Override
    public void incrementPAL_OtherFromCacheCount(EngineDatabase aDB)
    {
      ((PALCount)getPAL(aDB).getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherFromCacheCount())).increment();
    }


  /**
   * Supplies the statistic getRRAlias increments for rules served from the cache.
   */
  @Override
  public PALStatistic getPALStat_RuleFromCacheCount()
  {
    return PREngineProvider.getMon().getPALStatFinder().getRuleFromCacheCount();
  }

    @Override
    public InstanceNameAPI getInstanceName()
    {
      return DataProviderBridge.get().getInstanceName();
    }

    @Override
    public boolean areCandidatesCheckedOutByThisUser(ClassDefinition aClass, String personalRSName, IPRThread aThread, StringMap aKeys)
    {
      // Delegates the checkout test to the assembly cache with the personal ruleset name and
      // parsed keys.
      return PREngineProvider.getGen().getAssemblyCache().areCandidatesCheckedoutByThisUser(aClass, personalRSName, aThread, aKeys);
    }

    @Override
    public IPRThread getThread()
    {
      // The context thread is cast to IPRThread and may be null, which every caller in this class
      // checks.
      return (IPRThread)ThreadContainer.get();
    }

    
  
  }
  
  /**
   * Everything the container needs from the running engine. RuntimeExternalEngineDependencies
   * supplies the live calls.
   */
  public static interface ExternalEngineDependencies
  {
    public int getProductionLevel();
    public int getMemoryOverhead();
    public PRExecProvider getExec();
    public IPAL getPAL(EngineDatabase aDB);
    public boolean areInstancesOfClassCached(ClassDefinition aClass);
    public Reporter getReporter(String aHighLevelOp, Database aDB, Reporter aRoot);
    public boolean reporterEnabled(EngineDatabase aDB);
    public ReporterOperation getReporterOperation_CacheHit();
    public ReporterOperation getReporterOperation_CacheMiss();
    public ReporterOperation getReporterOperation_CachedNotFound();
    public void incrementPAL_OtherFromCacheCount(EngineDatabase aDB);
    public PALStatistic getPALStat_RuleFromCacheCount();
    public InstanceNameAPI getInstanceName();
    public boolean areCandidatesCheckedOutByThisUser(ClassDefinition aClass, String personalRSName, IPRThread aThread, StringMap aKeys);
    public IPRThread getThread();
  }
  
  
  /**
   * Source of all cache settings. getCacheState returns true when caching is disabled, and the
   * size and age values are counts and milliseconds.
   */
  public static interface ConfigReader
  {
    public boolean getCacheState();
    public int getDebugMessageLevel();
    public double getInstanceFilterFalsePositveRate();
    public boolean getRespectCachingDisabledForClasses();
    public boolean getDisableDuringAssemblyAndOtherCacheBuilds();
    public int getClassCountLimit();
    public int getRuleIdentityCountLimit();
    public int getAliasLimit();
    public int getMRUAliasMinPruningAgeMillis();
    public int getMRUSizeTarget();
    public int getMRUSizeLimit();
    public int getMRUSizeMax();
    public int getMRUInstanceMinPruningAgeMillis();
    public int getMinimumPurgeCacheValueFromConfig();
    public boolean getMRUPruneOldestOnGet();
    public int getMRUPruneOldestOnGetAge();
    public int getMRUPruneOldestOnGetMinSize();
    public int getAliasMRUPruneOldestOnGetMinSize();
    public boolean getLifeCycleTraceback();
    public String getCacheTraceList();
    public boolean getLogCacheLookup();
    public boolean getStaticProbationStrategy();
    public int getProbationThreshold();
    public int getProbationSizeIncrement();
    public boolean getEnableSoftReferences();
  }
  
}
