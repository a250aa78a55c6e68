package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.CacheElementMetaData;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.dictionary.ConclusionSummaryBean;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Conclusion object cache. This is the next level down under {@link ConclusionCacheImpl}, above {@link ConclusionTypeCacheImpl}.
 * It holds one ConclusionTypeCache per conclusion type, indexed by the conclusion type ID.
 */
public class ConclusionsByKey
{
  private static final String VERSION = ModuleVersion.register( "$Id: ConclusionsByKey.java 199664 2016-06-22 09:58:48Z devuser $" ); //$NON-NLS-1$
  
  /**
   * The logger is registered under ConclusionCacheImpl, so this class logs under that name.
   */
  static final LogHelper oLog = new LogHelper(ConclusionCacheImpl.class);
  
  /**
   * This is the default minimum write age, returned as the old value by the first
   * setMinimumWriteAge call.
   */
  private AtomicLong mMinimumWriteAge = new AtomicLong(150000L); 
  
  
  public static final double MIN_PRUNING_COUNT_MULTIPLIER = 0.2;
  
  // Array Position => ConclusionTypeCache
  public ConclusionTypeCache [] mConclusionCachesArray;

  private static final int ABSOLUTE_MIN_SIZE  = 500;

  /**
   * Basic constructor.
   * 
   * @param agingController
   * @param typeCount number of conclusion types
   */
  protected ConclusionsByKey ( ConclusionCacheImpl.AgingControllerAndListener agingController, int typeCount )
  {
    // Slots start null. A slot is filled only by addType, and many methods skip null slots while
    // others dereference them directly.
    mConclusionCachesArray = new ConclusionTypeCache[typeCount];
  }

  void add ( Conclusion aConclusion, boolean aSaveToDisk )
  {
    int nID = aConclusion.getTypeID();
    
    mConclusionCachesArray[nID].add( aConclusion, aSaveToDisk );
  }

  Conclusion get ( int aTypeID, String aName )
  {
    return get( aTypeID, aName, null );
  }

  /**
   * Get a Conclusion for use.
   */
  Conclusion get ( int aTypeID, String aName, String aVersion )
  {
    return mConclusionCachesArray[aTypeID].get( aName, aVersion );
  }

  Conclusion getOrCreate ( int aTypeId, String aName, String aVersion, Map aInitParams )
  {
    return mConclusionCachesArray[aTypeId].getOrCreate( aName, aInitParams );
  }

  /** See {@link ConclusionTypeCache#peek(String)}
   * 
   * @param aTypeID
   * @param aName String fully qualified name
   * @return The cached conclusion, if found; else null.
   */
  Conclusion peek ( int aTypeID, String aName )
  {
    return mConclusionCachesArray[aTypeID].peek( aName );
  }

  Conclusion getForDebug ( int aTypeID, String aName )
  {
    return mConclusionCachesArray[aTypeID].getForDebug( aName );
  }

  Conclusion remove ( Conclusion aConclusion )
  {
    Conclusion keysMapResult = aConclusion; // assume keysMap to clear
    int typeID = aConclusion.getTypeID();
    ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[typeID];
    if ( !conclusionCache.isPreLoad() )
    {
      keysMapResult = conclusionCache.removeFromMemory( aConclusion );
    }
      else
      keysMapResult = null;
    
    return keysMapResult;
  }

  long clear ( String aType )
  {
    /*
     * Expand wildcards
     */
    long result = 0L;

    if ( aType == null )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "clear with wildcard, expanding list for aType = " //$NON-NLS-1$
            + aType );
      }
      for ( int i = 0; i < mConclusionCachesArray.length; i++ )
      {
        ConclusionTypeCache<Conclusion> conclusionCache = (ConclusionTypeCache<Conclusion>) mConclusionCachesArray[i];
        if ( conclusionCache != null )
        {
          if ( !conclusionCache.isPreLoad() )
          {
            result += conclusionCache.clear();
            if ( oLog.isInfoEnabled() )
            {
              oLog.info( "Cache Minimum Size: " + conclusionCache.getConfig().getmAbsoluteMinSize() ); //$NON-NLS-1$
            }
          }
        }
      }
    }
    else
    {
      int nID = ConclusionsRegistry.getConclusionIDForName( aType );

      // A slot that was never added is skipped for a named type here, while dump and size would
      // throw for it.
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[nID];
      
      if ( conclusionCache != null )
      {
        if ( !conclusionCache.isPreLoad() )
        {
          result += conclusionCache.clear();
          if ( oLog.isInfoEnabled() )
          {
            // The high water mark is read back after clear() so the log shows the value the cache
            // holds after clearing.
            oLog.info( "HighWaterMark value has changed to: " + getHighWaterMark( nID ) + " for the conclusion type: " + aType ); //$NON-NLS-1$ //$NON-NLS-2$
            oLog.info( "Cache Minimum Size: " + conclusionCache.getConfig().getmAbsoluteMinSize() ); //$NON-NLS-1$
          }
        }
      }
    }
    return result;
  }

  /**
   * Clear the cache from memory
   * 
   * @param aType - Conclusion type
   */
  long clearFromMemory ( String aType )
  {
    /*
     * Expand wildcards
     */
    long result = 0L;
    if ( aType == null )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "clear with wildcard, expanding list for aType = " //$NON-NLS-1$
            + aType );
      }
      for ( int i = 0; i < ConclusionsRegistry.getNumberOfConclusionTypes(); i++ )
      {
        // The registry position i and the array slot need not match, so the slot is looked up by
        // the type name. A registered type whose slot was never filled by addType is skipped by
        // the null check.
        int nID = ConclusionsRegistry.getConclusionIDForName( ConclusionsRegistry.get( i ).getTypeName() );
        ConclusionTypeCache<Conclusion> conclusionCache = (ConclusionTypeCache<Conclusion>) mConclusionCachesArray[nID];
        if ( conclusionCache != null )
        {
          if ( !conclusionCache.isPreLoad() )
          {
            result += conclusionCache.clearFromMemory( null );
            if ( oLog.isInfoEnabled() )
            {
              oLog.info( "HighWaterMark value has changed to: " + getHighWaterMark( nID ) + " for the conclusion type: " + aType ); //$NON-NLS-1$ //$NON-NLS-2$
              oLog.info( "Cache Minimum Size: " + conclusionCache.getConfig().getmAbsoluteMinSize() ); //$NON-NLS-1$
            }
          }
        }
      }
    }
    else
    {
      int nID = ConclusionsRegistry.getConclusionIDForName( aType );
      ConclusionTypeCache<Conclusion> conclusionCache = (ConclusionTypeCache<Conclusion>) mConclusionCachesArray[nID];
      // As in clear and clearFromDataBase, a named type whose cache was never added is skipped.
      if ( conclusionCache != null && !conclusionCache.isPreLoad() )
      {
        result += conclusionCache.clearFromMemory( null );
        if ( oLog.isInfoEnabled() )
        {
          oLog.info( "HighWaterMark value has changed to: " + getHighWaterMark( nID ) + " for the conclusion type: " + aType ); //$NON-NLS-1$//$NON-NLS-2$
          oLog.info( "Cache Minimum Size: " + conclusionCache.getConfig().getmAbsoluteMinSize() ); //$NON-NLS-1$
        }
      }
    }
    return result;
  }

  /**
   * Clear the cache from database
   * 
   * @param aType - Conclusion type
   */
  long clearFromDataBase ( String aType )
  {
    /*
     * Expand wildcards
     */
    long result = 0L;
    // Passing null means every registered type, and preloaded caches are left alone. The result is
    // the sum of the per-type counts.
    if ( aType == null )
    {
      oLog.debug( "clear with wildcard, expanding list for aType = %s ", aType); //$NON-NLS-1$
      for ( int i = 0; i < ConclusionsRegistry.getNumberOfConclusionTypes(); i++ )
      {
        int typeID = ConclusionsRegistry.getConclusionIDForName( ConclusionsRegistry.get( i ).getTypeName() );
        ConclusionTypeCache<Conclusion> conclusionCache = (ConclusionTypeCache<Conclusion>) mConclusionCachesArray[typeID];
        if ( conclusionCache != null )
        {
          if ( !conclusionCache.isPreLoad() )
          {
            result += conclusionCache.clearFromDataBase( null );
          }
        }
      }
    }
    else
    {
      int nID = ConclusionsRegistry.getConclusionIDForName( aType );
      ConclusionTypeCache<Conclusion> conclusionCache = (ConclusionTypeCache<Conclusion>) mConclusionCachesArray[nID];
      if ( conclusionCache != null )
      {
        if ( !conclusionCache.isPreLoad() )
        {
          result += conclusionCache.clearFromDataBase( null );
        }
      }
    }
    return result;
  }

  void dump ( PrintWriter aWriter, String aType )
  {
    if ( aType == null )
    {
      for ( int i = 0; i < mConclusionCachesArray.length; i++ )
      {
        ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
        if ( conclusionCache != null )
        {
          conclusionCache.dump( aWriter );
        }
      }
    }
    else
    {
      int nID = ConclusionsRegistry.getConclusionIDForName( aType );
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[nID];
      // No null check, so dumping a named type that was never added throws.
      conclusionCache.dump( aWriter );
    }
  }

  /**
   * Appends the usage report for a specific type of conclusion
   * 
   * @param stringBuilder 
   * @param typeId - conclusion type id (index)
   * 
   */
  void conclusionUsageReport ( StringBuilder stringBuilder, int typeId )
  {
    ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[typeId];
    conclusionCache.conclusionUsageReport( stringBuilder );
  }

  /**
   * Returns the number of conclusion entries for a specific type
   * 
   * @param conclusionType conclusion type (index in array)
   * @return number of entries for specific type
   */
  long size ( int conclusionType )
  {
    ConclusionTypeCache<Conclusion> mConclusion = mConclusionCachesArray[conclusionType];
    // A missing slot throws a NullPointerException. size(String) with a null type sums only the
    // filled slots.
    return mConclusion.size();
  }

  public long size ( int conclusionType, TenantIdentifier aTenant )
  {
	    ConclusionTypeCache<Conclusion> mConclusion = mConclusionCachesArray[conclusionType];
	    // aTenant must not be null, because the tenant name is read from it before the call.
	    return mConclusion.size(aTenant.getTenantName());
  }    
    
  long size ( String aType )
  {
    long numInstances = 0L;
    if ( aType == null ) // include every Conclusion type
    {
      for ( int i = 0; i < mConclusionCachesArray.length; i++ )
      {
        ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
        if ( conclusionCache != null )
        {
          numInstances += conclusionCache.size();
        }
      }
    }
    else
    {
      numInstances = size( ConclusionsRegistry.getConclusionIDForName( aType ) );
    }
    return numInstances;
  }

  /**
   * Set the high water mark value for a conclusion type.
   * 
   * @param aTypeID
   * @param aWaterMarkValue
   */
  protected void setHighWaterMark ( int aTypeID, int aWaterMarkValue )
  {
    if ( mConclusionCachesArray != null )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[aTypeID];
      if ( conclusionCache != null )
      {
        ConclusionTypeConfig cacheConfig = conclusionCache.getConfig();
        if ( cacheConfig != null )
        {
          cacheConfig.setHighWaterMark( aWaterMarkValue );
        }
      }
    }
  }

  /**
   * Get the high water mark value for a conclusion type.
   * 
   * @param aTypeID
   * @return Integer High watermark value.
   */
  protected int getHighWaterMark ( int aTypeID )
  {
    int result = 0;
    if ( mConclusionCachesArray != null )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[aTypeID];
      if ( conclusionCache != null )
      {
        ConclusionTypeConfig cacheConfig = conclusionCache.getConfig();
        if ( cacheConfig != null )
        {
          result = cacheConfig.getHighWaterMark();
        }
      }
    }

    return result;
  }

  /**
   * Get the absolute min or low water mark value for a conclusion type.
   *
   * @param aTypeID
   * @return Integer Low watermark value.
   */
  protected int getAbsoluteMinSize ( int aTypeID )
  {
    int result = 0;
    if ( mConclusionCachesArray != null )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[aTypeID];
      if ( conclusionCache != null )
      {
        ConclusionTypeConfig cacheConfig = conclusionCache.getConfig();
        if ( cacheConfig != null )
        {
          result = cacheConfig.getmAbsoluteMinSize();
        }
      }
    }

    return result;
  }

  /**
   * Produces a summary of mConclusionCachesArray
   * 
   * @return ConclusionSummaryBean [] Summary
   */
  ConclusionSummaryBean [] getSummary ()
  {
    // The list is sized to the array length, which is the most entries it can receive.
    List<ConclusionSummaryBean> result = new ArrayList<ConclusionSummaryBean>( mConclusionCachesArray.length );
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        ConclusionTypeConfig cacheConfig = conclusionCache.getConfig();
        // Only a cache whose own type ID matches its slot goes into the summary. A cache stored
        // under another index is skipped, so the summary never reports the same type twice.
        if ( conclusionCache.getTypeId() == i )
        {
          // The prune age is read again when count > 0, but it is the same getter, so the reported
          // value does not depend on the count.
          long pruneAge = cacheConfig.getmPruneAtAge();
          long count = size(conclusionCache.getTypeId()); 
          if (count > 0)
          {
        	  pruneAge = cacheConfig.getmPruneAtAge();
          }
          result.add( new ConclusionSummaryBean( conclusionCache.getTypeId(), ConclusionsRegistry.getConclusionTypeByID( conclusionCache
              .getTypeId() ), count , cacheConfig.getmAbsoluteMinSize(), cacheConfig
              .getHighWaterMark(), pruneAge, estimateSize( conclusionCache.getTypeId() ) ) );
        }
      }
    }
    return result.toArray( new ConclusionSummaryBean [result.size()] );
  }
  
  public long getPruneAtAge(Conclusion conclusion)
  {
  	// The value is boxed to Long and then unboxed on return, so a null from the config would throw
  	// a NullPointerException here.
  	Long configFileResult = 
  			mConclusionCachesArray[conclusion.getTypeID()].getConfig().getmPruneAtAge();

  	return configFileResult;
  }
  
  /**
   * Estimates size (memory) consumption of a conclusion type
   */
  long estimateSize ( int typeId )
  {
    ConclusionTypeCache<Conclusion> cacheConclusion = mConclusionCachesArray[typeId];

    return cacheConclusion.estimateSize();
  }

  /**
   * Add a cache element for a conclusion type. Can also be used to replace a cache element for an existing type.
   * 
   * @param index
   * @param aCacheMetaData
   * @param aCacheStorage
   */
  protected void addType ( int index, CacheElementMetaData aCacheMetaData, ConclusionCacheStorage aCacheStorage )
  {
    // In a multi-tenant environment every type gets a tenant-aware cache except
    // "OverriddenBelvaRex", which always uses the single-tenant implementation.
    boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
    ConclusionTypeCache<Conclusion> cache = null;
    if ( isMT && !"OverriddenBelvaRex".equals(aCacheMetaData.getTypeName()))   //$NON-NLS-1$
    {
      cache = new MultiTenantConclusionTypeCacheImpl( aCacheMetaData, aCacheStorage );
    }
    else
    {
      cache = new ConclusionTypeCacheImpl( aCacheMetaData, aCacheStorage );
    }
    // Any cache already stored at this index is replaced. The type ID of a Conclusion must equal
    // this index for add and get to reach it.
    mConclusionCachesArray[index] = cache;

  }

  /**
   * Remove cached conclusions that match keys in every cache that depends on the class of aKeys.
   * 
   * @param aKeys StringMap keys.
   * @param aDeleteFromDatabase
   */
  public void invalidate ( StringMap aKeys, boolean aDeleteFromDatabase )
  {
    // Nothing to invalidate without a thread context
    IPRThread aThread = (IPRThread) ThreadContainer.get();
    if ( aThread == null )
    {
      return;
    }

    // The dependency keys are derived once and shared by every dependent cache. Only caches that
    // depend on the pxObjClass of aKeys are visited.
    String[] dependencyKeys = deriveDependencyKeysFromRule(aKeys);
    
    Iterator iter = getDependentCaches( aKeys.getString( "pxObjClass" ) ).iterator(); //$NON-NLS-1$
    while ( iter.hasNext() )
    {
      ConclusionTypeCache cache = (ConclusionTypeCache) iter.next();
      cache.invalidate( aKeys, aDeleteFromDatabase, dependencyKeys );
    }
  }
  
  private String [] deriveDependencyKeysFromRule(StringMap aKeys)
  {  
  	// The positions are fixed: 0 is the instance key, 1 the applies-to key, 2 field value, 3
  	// rule-file instance, 4 CEP event rules, 5 overridden rules. Any code reading the array relies
  	// on this order.
  	String[] dependencyKeys = new String[6];
    // Position 0 is derived without the applies-to flag and position 1 with it.
    dependencyKeys[0] = deriveDependencyKeyFromInstanceKeys( aKeys, false );

    // Static content changes are keyed as Rule-File-Text dependencies
    if(dependencyKeys[0].startsWith("System-Static-Content"))
    {
    	// Only the leading class name is rewritten. The rest of the key stays as it was, so static
    	// content invalidates the same entries as a Rule-File-Text change.
    	dependencyKeys[0] = dependencyKeys[0].replace("System-Static-Content", "Rule-File-Text");
    }

    dependencyKeys[1] = deriveDependencyKeyFromInstanceKeys( aKeys, true );
    dependencyKeys[2] = deriveDependencyKeyForFieldValue(aKeys); 
    dependencyKeys[3] = deriveDependencyKeyFromRuleFileInstanceKeys(aKeys);
    dependencyKeys[4] = deriveDependencyKeyForCEPEventRules(aKeys);
    dependencyKeys[5] = deriveDependencyKeyForOverriddenBelvaRex(aKeys);

    return dependencyKeys;
  }

  public final String deriveDependencyKeyFromInstanceKeys ( StringMap aKeys, boolean aAppliesToKey )
  {
  	return ConclusionCacheUtils.deriveDependencyKeyFromInstanceKeys(aKeys, aAppliesToKey);
  }

  public final String deriveDependencyKeyForFieldValue(StringMap aKeys)
  {
  	return ConclusionCacheUtils.deriveDependencyKeyForFieldValue(aKeys);
  }

  public final String deriveDependencyKeyForOverriddenBelvaRex(StringMap aKeys)
  {
  	return ConclusionCacheUtils.deriveDependencyKeyForOverriddenBelvaRex(aKeys);
  }

  public final String deriveDependencyKeyForCEPEventRules(StringMap aKeys)
  {
  	return ConclusionCacheUtils.deriveDependencyKeyForCEPEventRules(aKeys);
  }

  public final String deriveDependencyKeyFromRuleFileInstanceKeys ( StringMap aKeys )
  {
  	return ConclusionCacheUtils.deriveDependencyKeyFromRuleFileInstanceKeys(aKeys);
  }

  /**
   * Drain all caches that are not preloaded.
   */
  public void drainAll ()
  {
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      if ( mConclusionCachesArray[i] != null )
      {
        if ( !mConclusionCachesArray[i].isPreLoad() )
        {
          mConclusionCachesArray[i].drain();
        }
      }
    }
  }

  /**
   * Dump Conclusions from database
   * 
   * @param aWriter
   * @param aType
   */
  public long dumpFromDataBase ( PrintWriter aWriter, String aType )
  {
    long result = 0L;
    // Both null and "ALL" dump every cache. Any other value must be a registered type name, and
    // its slot must be filled, or this throws.
    if ( aType != null && !"ALL".equals( aType ) ) //$NON-NLS-1$
    {
      int nID = ConclusionsRegistry.getConclusionIDForName( aType );
      ConclusionTypeCache<Conclusion> conclusionCache = (ConclusionTypeCache<Conclusion>) mConclusionCachesArray[nID];
      result = conclusionCache.dumpFromDataBase( aWriter );
    }
    else
    {
      for ( int i = 0; i < mConclusionCachesArray.length; i++ )
      {
        ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
        if ( conclusionCache != null )
        {
          result += conclusionCache.dumpFromDataBase( aWriter );
        }
      }
    }

    return result;
  }

  /**
   * Delete the specified conclusion for the current tenant.
   * 
   * @param aTypeName The name of the conclusion type, such as Activity or Field
   * @param aName The name of the conclusion.
   * @param aVersion The version of the Conclusion.
   */
  public void deleteConclusion ( String aTypeName, String aName, String aVersion )
  {
    // When the thread has no requestor tenant, this falls back to the default shared tenant.
    String currentTenantName = getCurrentTenantIdentifier().getTenantName();
    deleteConclusion( aTypeName, aName, aVersion, currentTenantName );
  }
  
  public void deleteConclusion ( String aTypeName, String aName, String aVersion, String aTenantName )
  {
    int nID = ConclusionsRegistry.getConclusionIDForName( aTypeName );
    ConclusionTypeCache<Conclusion> conclusionCache = (ConclusionTypeCache<Conclusion>) mConclusionCachesArray[nID];
    if ( conclusionCache != null )
    {
    	conclusionCache.deleteConclusion( aName, aVersion, aTenantName );
    }
  }
  
  private TenantIdentifier getCurrentTenantIdentifier()
	{
		TenantIdentifier tenantIdentifier = null;
		// A thread whose requestor returns no tenant, and no thread at all, both lead to
		// TenantIdentifier.oDefaultShared. A thread with a null requestor would throw instead.
		IPRThread thread = (IPRThread)ThreadContainer.get();

	if ( thread != null )
	{
		IPRRequestor requestor = thread.getRequestor();
	    tenantIdentifier = requestor.getTenantIdentifier();
	}
		
	if (tenantIdentifier == null)
	{
		tenantIdentifier = TenantIdentifier.oDefaultShared;
	}

	return tenantIdentifier;
	}

  /**
   * Lists the conclusions of a type onto aListPage.
   * 
   * @param aListPage
   * @param aType The name of the Conclusion type, such as Activity or Field
   * @return int number of items put on aListPage
   */
  public int listConclusions ( ClipboardPage aListPage, String aType )
  {
    int nID = ConclusionsRegistry.getConclusionIDForName( aType );
    return mConclusionCachesArray[nID].listConclusions( aListPage );
  }

  public int listConclusions ( ClipboardPage aListPage, String aType, String aInsNameFilter )
  {
    int nID = ConclusionsRegistry.getConclusionIDForName( aType );
    return mConclusionCachesArray[nID].listConclusions( aListPage, aInsNameFilter );
  }

  public int getNumberConclusionsCreated ()
  {
    int numCreated = 0;
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        numCreated += conclusionCache.getNumConclusionsCreated();
      }
    }
    return numCreated;
  }

  /**
   * Get the cache hit count.
   * 
   * @return Integer Cache hit count.
   */
  public int getCacheHitCount ( int typeId )
  {
    return mConclusionCachesArray[typeId].getCacheHitCount();
  }

  /**
   * Get the cache miss count.
   * 
   * @return Integer Cache miss count.
   */
  public int getCacheMissCount (int typeId)
  {
    return mConclusionCachesArray[typeId].getCacheMissCount();
  }

  /**
   * Get the Cumulative Conclusions count.
   * 
   * @return int Cumulative Conclusions count.
   */
  public int getCumulativeConclusionsCount (int typeId)
  {
    return mConclusionCachesArray[typeId].getCumulativeConclusionsCount();
  }

  /**
   * Remove the necessary cache entries if the specified class is a Conclusion.
   * 
   * @param aClassDef The class for which instance is being invalidated.
   * @param aFirstKey The first key segment of aInsName.
   * @param aSecondKey The second key segment of aInsName.
   * @param aThirdKey The third key segment of aInsName.
   */
  @SuppressWarnings("unchecked")
  public void invalidate ( ClassDefinition aClassDef, String aFirstKey, String aSecondKey, String aThirdKey )
  {
    StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
    String className = aClassDef.getName();
    // Only these classes are turned into a key map for invalidation. Each one comes from a fixed
    // list of rule classes that conclusions depend on.
    if ( ( className.equals( "Rule-Obj-Class" ) ) //$NON-NLS-1$
        || ( className.equals( "Rule-Obj-Property" ) ) //$NON-NLS-1$
        || ( className.equals( "Rule-Obj-Property-Alias" ) ) //$NON-NLS-1$
        || ( className.equals( "Rule-Obj-FieldValue" ) ) //$NON-NLS-1$
        || ( className.equals( "Rule-File-Text" ) ) //$NON-NLS-1$
        || ( className.equals( "Rule-File-Binary" ) ) //$NON-NLS-1$
        || ( className.equals( "Rule-File-Bundle" ) ) //$NON-NLS-1$
        || ( className.equals( "PegaAccel-CEPSetup" ) ) //$NON-NLS-1$
        || ( className.equals( "Rule-Access-Role-Obj" ) ) //$NON-NLS-1$
        || ( className.equals( "Rule-Access-Role-Name" ) ) ) //$NON-NLS-1$
    {
      StringMap keys = smFactory.acquire();
      List keyList = aClassDef.getKeyPropertyList();
      Iterator iter = keyList.iterator();
      keys.putString( "pxObjClass", //$NON-NLS-1$
          className );
      // Key properties are matched by position to the three key segments. A fourth or later
      // property is never given a value.
      for ( int i = 0; iter.hasNext(); i++ )
      {
        String propName = (String) iter.next();
        switch ( i )
        {
          case 0:
            keys.putString( propName, aFirstKey );
            break;
          case 1:
            keys.putString( propName, aSecondKey );
            break;
          case 2:
            keys.putString( propName, aThirdKey );
            break;
        }
      }
      // For CEP setup, the invalidation works on the page opened from the database rather than on
      // the raw keys. If the open fails, the error is logged and nothing is invalidated, though
      // the keys are still released.
      if ( className.equals( "PegaAccel-CEPSetup" ) ) //$NON-NLS-1$
      {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        ClipboardPage eventPage = null;
        try
        {
          eventPage = thread.getDatabase().open( keys, false );
        }
        catch ( DatabaseException e)
        {
          oLog.error( e.getMessage() );
        }
        if ( eventPage != null )
        {
          // context is new page
          invalidate( eventPage, false );
        }
      }
      else
      {
        invalidate( keys, false );
      }
      // The keys map comes from a thread-local factory and is released after use. If invalidate
      // throws, the release is skipped.
      smFactory.release( keys );
    }
    else if ( className.equals( "System-CachedConclusion" ) ) //$NON-NLS-1$
    {
      // aFirstKey is split on the instance-name delimiter. Fewer than 4 tokens means nothing is
      // invalidated. The first token is the conclusion type, and tokens two and three are rejoined
      // with the delimiter to form the name.
      StringTokenizer st = new StringTokenizer( aFirstKey, Character.toString( PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter() ) );
      if ( st.countTokens() >= 4 )
      {
        StringMap keys = smFactory.acquire();
        keys.putString( "pxObjClass", className );
        keys.putString( "pyConclusionType", st.nextToken() ); //$NON-NLS-1$
        keys
            .putString( "pyConclusionName", //$NON-NLS-1$
                StringUtils.concat( 0, st.nextToken(), Character.valueOf( PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter() ), st.nextToken() ) );
        invalidate( keys, false );
        smFactory.release( keys );
      }
    }
  }

  private List<ConclusionTypeCache> getDependentCaches ( String aName )
  {
    List<ConclusionTypeCache> caches = new ArrayList<ConclusionTypeCache>();
    // Empty slots are skipped. A cache is included only when it declares a dependency on the class
    // name.
    for ( ConclusionTypeCache cache : this.mConclusionCachesArray )
    {
      if ( cache != null && cache.checkIfDependentRule( aName ) )
      {
        caches.add( cache );
      }
    }

    return caches;
  }

  /**
   * Save all the conclusions that are in memory to the database
   */
  public void saveAllOutstandingConclusions ()
  {
    if ( mConclusionCachesArray == null )
    {
      return;
    }
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        conclusionCache.saveAllOutstandingConclusions();
      }
    }
  }

  /**
   * Spins off conclusion saves for every conclusion type cache.
   * 
   * @return false if there are no caches or any cache spun off saves; else true
   */
  public boolean spinOffConclusionSaves ( IPRThread aThread )
  {
    // A missing array gives false, the same result as when saves were spun off.
    if ( mConclusionCachesArray == null )
    {
      return false;
    }
    // The result starts true and flips to false as soon as any cache spins off saves. Every cache
    // is still visited, so each one gets a chance to spin off its saves.
    boolean result = true;
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = (ConclusionTypeCache<Conclusion>) mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        if ( conclusionCache.spinOffConclusionSaves( aThread ) )
        {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Removes all the conclusions from database for all the conclusion types.
   * 
   * @return int Num rows affected.
   */
  public int clearALLConclusionsFromDB ()
  {
    int numRows = 0;
    if ( mConclusionCachesArray == null )
    {
      return numRows;
    }
    // A cache that clears zero rows is skipped, so later types are still cleared.
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        int result = conclusionCache.clearALLConclusionsFromDB();
        if ( result == 0 )
        {
          continue;
        }
        numRows += result;
      }
    }
    return numRows;
  }

  public void clearDBSaveCandidatesCount ()
  {
    if ( mConclusionCachesArray == null )
    {
      return;
    }
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        conclusionCache.clearDBSaveCandidatesCount();
      }
    }
  }

  /**
   * Method to do pruning of Conclusion cacheables.
   */
  public void pruneEntries ()
  {
    if ( mConclusionCachesArray == null )
    {
      return;
    }
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        conclusionCache.pruneEntries();
      }
    }
  }

  /**
   * Conclusion bean saving.
   * 
   * @param aConclusions Set
   */
  public void saveConclusions ( Set<PREngineCache> aConclusions )
  {
    if ( mConclusionCachesArray == null )
    {
      return;
    }
    if ( aConclusions != null )
    {
      Iterator<PREngineCache> conclusionIter = aConclusions.iterator();
      while ( conclusionIter.hasNext() )
      {
        PREngineCache conclusion = conclusionIter.next();
        // The type ID picks the slot, so every element must be a Conclusion or the cast throws
        // ClassCastException. A type with no cache is silently skipped.
        int nID = ((Conclusion)conclusion).getTypeID();
        //check if array is assigned and conclusion cache is Initialized for respective conclusion type.
        if ( mConclusionCachesArray != null )
        {
          ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[nID];
          if ( conclusionCache != null )
          {
            conclusionCache.saveConclusion( conclusion );
          }
        }
      }
    }
  }

  /**
   * Saves the pending conclusions of every conclusion type now.
   */
  public void saveConclusionsNow ()
  {
    if ( mConclusionCachesArray == null )
    {
      return;
    }
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        conclusionCache.saveConclusionsNow();
      }
    }
  }

  /**
   * Scroll to all the conclusion types and get total
   * 
   * @return double num - number of candidates
   */
  public double getToBeSavedToDBCount ()
  {
    double num = 0;
    
    if ( mConclusionCachesArray == null )
    {
      return num;
    }
    
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
      ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
      if ( conclusionCache != null )
      {
        num += conclusionCache.getToBeSavedToDBCount();
      }
    }
    
    return num;
  }

  /**
   * Scroll to all the conclusion types and get total
   * 
   * @return int result - size of dependency conclusions
   */
  public int getDependencyConclusionSize ()
  {
    int result = 0;
    if ( mConclusionCachesArray != null )
    {
      for ( int i = 0; i < mConclusionCachesArray.length; i++ )
      {
        ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
        if ( conclusionCache != null )
        {
          // Each per-type size is added and then cast to int, so a very large total can wrap
          // around.
          result = (int) ( result + conclusionCache.getDependencyConclusionSize() );
        }
      }
    }
    return result;
  }

  public void setEnableConclusionWriteThrottling (boolean aValue)
  {
    if ( mConclusionCachesArray != null )
    {
      for ( int i = 0; i < mConclusionCachesArray.length; i++ )
      {
        ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[i];
        if ( conclusionCache != null )
        {
          conclusionCache.setEnableConclusionWriteThrottling( aValue );
        }
      }
    }
  }

  /**
   * Invalidate a Conclusion from cache by its name.
   * 
   * @param typeId conclusion type ID
   * @param aName The Conclusion cache name of the Conclusion to be invalidated.
   * @param aDeleteFromDatabase
   * @param aPulseInfo Map Pulse info, may be null
   */
  public void invalidateByKey ( int typeId, String aName, boolean aDeleteFromDatabase, Map aPulseInfo )
  {
    ConclusionTypeCache<Conclusion> conclusionCache = mConclusionCachesArray[typeId];
    if ( conclusionCache != null ) {
      // The null first argument is passed straight through to the type cache's invalidateByKey.
      conclusionCache.invalidateByKey(null, aName, aDeleteFromDatabase, aPulseInfo);
    }
  }   
  
  /**
   * Flushes the Rule application conclusion identified by a token.
   * 
   * @param typeId conclusion type ID
   * @param aToken token that identifies the Rule application conclusion
   * @param aDeleteFromDatabase whether the object should be removed from the database
   * @param thread thread to be used for access to database, if required
   */
  public void flushRuleApplicationConclusionByToken(int typeId, String aToken, boolean aDeleteFromDatabase, IPRThread thread)
  {
    ConclusionTypeCache<Conclusion> cache = mConclusionCachesArray[typeId];   
    // No null check here, so a type with no cache throws a NullPointerException.
    cache.flushRuleApplicationConclusionByToken( aToken, aDeleteFromDatabase, thread );
  }

  
  public long setMinimumWriteAge ( long aNewValue )
  {
    // Values of 0 or below are rejected before any cache is changed, so no cache ever gets a
    // non-positive age.
    if ( aNewValue <= 0 )
    {
      throw new PRRuntimeException( "setMinimumWriteAge value must be greater than 0" ); //$NON-NLS-1$
    }

    // The array is not null-checked here, unlike the other bulk methods.
    for ( int i = 0; i < mConclusionCachesArray.length; i++ )
    {
        ConclusionTypeCache<Conclusion> cache = mConclusionCachesArray[i];
        if ( cache != null )
        {
            cache.setMinimumWriteAge(aNewValue);
        }
    }

    // The previous value is returned. It starts at 150000 until the first successful call, and
    // every per-type cache is updated before the field changes.
    long oldValue = mMinimumWriteAge.get();

    mMinimumWriteAge.set( aNewValue );
    
    return oldValue;
  }

}
