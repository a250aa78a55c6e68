/*
 * Caches, per class name plus tenant id, an immutable list of data tag relevant record maps
 * obtained from FTSDataTagRelevantRecordsRequestor. An empty list marks an entry to be loaded
 * lazily: the first lookup that meets one queries for that class and tenant, then stores the
 * result or removes the key if nothing comes back. updateCache marks the changed class and all its
 * descendants this way for the current tenant, or removes entries on delete.
 * initializeDataTagRelavantCache rebuilds the map from all records, keyed by each record's context
 * class and tenant. Multi-tenant lookups fall back to the "shared" tenant.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

/*
 * This class is used for providing caching and cache invalidation services for the data tag relevant records of classes.
 */
public class FTSDataTagRelevantRecordsCacheImpl 
 {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.FTSDataTagRelevantRecordsCacheImpl");

  private Map<String, Collection<StringMap>> cachedEntryMap;

  private PRDataProviderForModules dataProvider;
 
  /**
   * Constructor
   * @param dataProvider
   */
  @Inject
  public FTSDataTagRelevantRecordsCacheImpl(PRDataProviderForModules dataProvider) {
	  this.dataProvider = dataProvider;
	  this.cachedEntryMap = new ConcurrentHashMap<>();
  }

  private void put(String aCacheKey, Collection<StringMap> properties) {
	// Stores an immutable copy, so later changes to the passed collection do not reach the cache.
	cachedEntryMap.put(aCacheKey, ImmutableList.copyOf(properties));
  }

  public List<String> get(String className, String tenantId, PRThread thread) {
	Collection<StringMap> properties;
	properties = getDataTagRelevantRecordsMetadata(className, tenantId, thread);
	// Returns each record's RecordId with its first character removed; for example, "Xabc" becomes
	// "abc". Returns null when the class is blank or nothing is cached.
	return properties == null ? null : properties.stream().map(r -> r.getString("RecordId").substring(1)).collect(Collectors.toList());
  }
 
  public Collection<StringMap> getDataTagRelevantRecordsMetadata(String className, String tenantId, PRThread thread)
  {
      return StringUtils.isBlank(className) ? null : getDataTagRelevantRecordsMetadata(className, tenantId, IndexUtils.isMultiTenantEnvironment(thread), true, thread);
  }

  private Collection<StringMap> getDataTagRelevantRecordsMetadata(String className, String tenantId, boolean isMT, boolean isLoadfromDatabase, PRThread thread) {
  	// A missing key, unlike an empty list, yields null and never triggers a database query.
  	String cacheKey = getCacheEntryKey(className, tenantId);
  	Collection<StringMap> properties = cachedEntryMap.get(cacheKey);
  	
    // Multi-tenant: fall back to the entry of the shared tenant
    if(properties == null && isMT  && !"shared".equalsIgnoreCase(tenantId))
    {
    	// The tenant is overwritten so that both the key and the lazy load below use the shared
    	// tenant.
    	tenantId = "shared";
    	cacheKey = getCacheEntryKey(className, tenantId);
    	properties = cachedEntryMap.get(cacheKey);
    }
    // an empty entry marks records that still have to be loaded from the database
    if(null != properties && properties.isEmpty() && isLoadfromDatabase)
    {
    		properties = ImmutableList.copyOf(getRelevantRecords(className, tenantId, thread));
        	if (properties.isEmpty()) {
        		// Removing the key on an empty result makes later lookups return null instead of
        		// querying again.
        		remove(cacheKey);
        		return null;
        	}
        	put(cacheKey, properties);
    }
    return properties;
  }

  private void remove(String aCacheKey) {
    cachedEntryMap.remove(aCacheKey);
  }

  private void getRelevantPropertiesAndAddToCache(PRThread thread, String className, String tenantId) {
	  // Groups records by their own ContextClass and TenantId rather than by the arguments, then
	  // stores each group as one entry.
	  Map<String, Collection<StringMap>> currentSnapshot = Maps.newHashMap();
	  
	  getRelevantRecords(className, tenantId, thread).stream()
	  .forEach(relevantRecord->
	  	currentSnapshot.computeIfAbsent(getCacheEntryKey(relevantRecord), key -> new ArrayList<>()).add(relevantRecord)
	  );
	  currentSnapshot.forEach(this::put);
  }

  private List<StringMap> getRelevantRecords(String className, String tenantId, PRThread thread) {
	try {
		// Any exception from the requestor is logged and turned into an empty list, which the
		// callers treat as no records.
		return new FTSDataTagRelevantRecordsRequestor(FTSDataTagRelevantRecordsCacheImpl.this::getDataProvider, ()-> thread)
		.apply(className, tenantId);
		
	} catch (Exception ex) {
		oLog.error("Error in executing the NativeSQL", ex);
		return new ArrayList<StringMap>();
	}
  }
  
  private static String getCacheEntryKey(String instanceClass, String tenantId) {
    if (!StringUtils.isBlank(tenantId)) {
      return instanceClass + tenantId;
    }
    return instanceClass;
  }

  private static String getCacheEntryKey(StringMap relevantRecord) {
	  return getCacheEntryKey(relevantRecord.getString("ContextClass"), relevantRecord.getString("TenantId"));
  }
  public void updateCache(PRThread thread, boolean isDelete, String className) {
	if(StringUtils.isBlank(className)) {
		return;
	}
	boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
	String tenantId = isMT ? IndexUtils.getTenantIDHash(thread) : null;
	getClassessToInvalidate(className)
	.forEach(classToInvalidate->
	{
		String cacheKey = getCacheEntryKey(classToInvalidate, tenantId);
		if (isDelete) {
			// The false flag stops a lazy load, so an empty marker reads as size zero and is
			// simply replaced by another marker.
			Collection<StringMap> properties = getDataTagRelevantRecordsMetadata(classToInvalidate, tenantId, isMT, false, thread);
			if(properties!= null && properties.size()==1) {
					remove(cacheKey);
					// This return leaves only the current lambda call; the remaining classes are
					// still processed.
					return;	
			}
		}
		put(cacheKey, ImmutableList.of());
	});
	
  }
  
  /**
   * Using the dataprovider, fetch classess to invalidate
   * @param className
   * @return - the given class name followed by the names of its descendants
   */
  private Stream<String> getClassessToInvalidate(String className)
  {
	  // The class itself comes first, followed by its descendants in iterator order. A class with
	  // no definition yields only its own name.
	  ImmutableList.Builder<String> classes =  ImmutableList.<String>builder().add(className);
	  ClassDefinition	 classDef = getDataProvider().getClass(className);
	  if (classDef != null) {
	      Iterator<ClassDefinition> descendatsIter = classDef.getDescendantIter();
	      StreamSupport.stream(
	  		Spliterators.spliteratorUnknownSize(descendatsIter, Spliterator.ORDERED),
	  		false).map(ClassDefinition::getName)
	  		       .forEach(classes::add);
	  }
	  return classes.build().stream();
  }

  // rebuilds the cache from all relevant records found in the database
  public void initializeDataTagRelavantCache() {
    // Starting from a new map drops every entry the reload does not return.
    cachedEntryMap = new ConcurrentHashMap<String, Collection<StringMap>>();
    PRThread thread = getPRThread();
    // Passes a null class and tenant to the requestor and keys each returned record by its own
    // class and tenant.
    getRelevantPropertiesAndAddToCache(thread, null, null);
  }

  PRThread getPRThread() {
    return ThreadContainer.get();
  }

  PRDataProviderForModules getDataProvider() {
	return dataProvider;
  }
}
