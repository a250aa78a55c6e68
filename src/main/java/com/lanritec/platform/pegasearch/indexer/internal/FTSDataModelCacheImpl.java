/*
 * Keeps a static map, shared by all instances, from a class name plus tenant id to cached search
 * model entries, each holding a tenant id, a class name and possibly a model page. Lookups try the
 * exact class first and then walk its ancestors. At each step a multi-tenant environment falls
 * back to the "shared" tenant. An entry found without a model page is filled by querying the
 * database for that class. Queries are SQL text with numbered placeholders whose values are
 * appended to the query page's pyPreparedValues in placeholder order. initializeDataModelCache
 * replaces the whole map from all model records, and removeFromCache drops or resets one class
 * entry for the current tenant.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * This class is used for providing caching, cache eviction or cache invalidation services for the classes in data model cache.
 */
public class FTSDataModelCacheImpl {

	  private static final String VERSION = ModuleVersion.register("$Id:$");

	  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.FTSDataModelCacheImpl");

	  /**
	   * Used as the FROM target of Rule-Obj-Model queries, where the data-instance path uses a
	   * resolved table name instead.
	   */
	  private static final Object CLASS_RULE_OBJ_MODEL = "{CLASS: Rule-Obj-Model}";
	  
	  /**
	   * Keys are built by getCacheEntryKey. initializeDataModelCache assigns a new map rather than
	   * clearing this one.
	   */
	  private static Map<String, CachedEntry> cachedEntryMap = new ConcurrentHashMap<String, CachedEntry>();

	  private PRDataProviderForModules dataProvider = null;
	  
	  /**
	   * Constructor
	   * @param dataProvider
	   */
	  @Inject
	  public FTSDataModelCacheImpl(PRDataProviderForModules dataProvider)
	  {
		this.dataProvider = dataProvider;
	  }

	  /**
	   * Overwrites any entry under the same key, so callers must build the key with
	   * getCacheEntryKey to match later lookups.
	   */
	  public void put(String aCacheKey, CachedEntry aCachedEntry)
	  {
		cachedEntryMap.put(aCacheKey, aCachedEntry);
	  }

	  public CachedEntry get(String className, String tenantId, PRThread thread, boolean useDataInstances)
	  {
		// Public lookups always allow a database load when the resolved entry has no model page.
		return get(className, tenantId, thread, useDataInstances, true);
	  }
	  
	  /**
	   * Checks whether a cached entry exists for exactly the given class (not only for one of its ancestors).
	   * Always false when data instances are not used.
	   */
	public boolean doesDCPSExistOnClass(String className, String tenantId, PRThread thread, boolean useDataInstances) {
			if(!useDataInstances) {
				return false;
			}
			// This lookup may load the model from the database and may return an entry that
			// belongs to an ancestor or to the shared tenant.
			CachedEntry cachedEntry = get(className, tenantId, thread, useDataInstances );
			return cachedEntry != null && cachedEntry.className.equalsIgnoreCase(className);
	}

	public List<String> getClassesHavingDedicatedIndex() {
		// A set removes duplicate class names, so the returned list follows the set's order, not
		// the map's.
		Collection<String> dedicatedIndexes = new HashSet<String>();
		for (Map.Entry<String, CachedEntry> entry : cachedEntryMap.entrySet()) {
			if (entry != null && (entry.getValue().getModelPage() != null)) {
				boolean useDedicatedIndexEnabled = entry.getValue().getModelPage().getBoolean("pyDedicatedIndex");
				boolean enableCreateDedicatedIndex = entry.getValue().getModelPage().getBoolean("pyEnableDedicatedIndex");
				String pyIndexName = entry.getValue().getModelPage().getString("pyIndexName");
				// A class counts only when pyDedicatedIndex is true, pyEnableDedicatedIndex is
				// false and pyIndexName is not blank. For example, true, false and "idx" qualify,
				// while true, true and "idx" do not.
				if (useDedicatedIndexEnabled && !enableCreateDedicatedIndex && !StringUtils.isBlank(pyIndexName)) {
					dedicatedIndexes.add(entry.getValue().className);
				}
			}
		}
		return dedicatedIndexes.stream().collect(Collectors.toList());
	}

	public List<String> getAllDedicatedIndexNames() {
		List<String> dedicatedIndexes = new ArrayList<String>();
		for (Map.Entry<String, CachedEntry> entry : cachedEntryMap.entrySet()) {
			if (entry != null && (entry.getValue().getModelPage() != null)) {
				boolean useDedicatedIndexEnabled = entry.getValue().getModelPage().getBoolean("pyDedicatedIndex");
				boolean enableCreateDedicatedIndex = entry.getValue().getModelPage().getBoolean("pyEnableDedicatedIndex");
				String pyIndexName = entry.getValue().getModelPage().getString("pyIndexName");
				// Uses the same three conditions as getClassesHavingDedicatedIndex. The contains
				// check keeps each index name once, in first-seen order, so two classes sharing
				// one index yield one name.
				if (useDedicatedIndexEnabled && !enableCreateDedicatedIndex && !StringUtils.isBlank(pyIndexName)
						&& !dedicatedIndexes.contains(pyIndexName))
					dedicatedIndexes.add(pyIndexName);
			}
		}
		return dedicatedIndexes;
	}

	/**
	 * A blank class name returns null. Otherwise the exact class is tried first and then each
	 * ancestor, each tried for its own tenant and then for the shared tenant. When loading is
	 * allowed and the found entry has no page, the entry is replaced by the query result, which is
	 * null if no row matches. On a DatabaseException the error is logged and the page-less entry
	 * is returned unchanged.
	 */
	private CachedEntry get(String className, String tenantId, PRThread thread, boolean useDataInstances, boolean loadFromDBIfNotExists) {
		boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
		CachedEntry entry = null;
		if (!StringUtils.isBlank(className)) 
		{
			entry = resolveTenantIdCacheKey(className, tenantId, isMT);
			
			if (null == entry)
			{
				entry = resolveCacheEntryForAncestorClasses(className, tenantId, isMT);
			}
		}
		if (entry != null && entry.getModelPage() == null && loadFromDBIfNotExists) {
			try {
				// Queries with the resolved entry's own class and tenant, which may be an ancestor
				// or "shared" rather than the requested ones.
				entry = getSearchModelAndAddToCache(thread, entry.className, entry.tenantId, useDataInstances);
			} catch (DatabaseException e) {
				oLog.error("Exception in initializeDataModelCache(): ", e);
			}
		}
		return entry;
	}

	/**
	 * Looks up the cache without querying the database and tells whether the resolved entry
	 * exists but has no model page loaded yet.
	 */
	public boolean shouldDataModelBeLoaded(String className, String tenantId, PRThread thread,	boolean useDataInstances) 
	{
		// Passing false disables the database load, so this check only reads the cache and never
		// changes it.
		CachedEntry entry = get(className, tenantId, thread, useDataInstances, false);
		if (entry != null && entry.getModelPage() == null) {
			return true;
		}
		return false;
	}

	/**
	 * Fetch model page from cache by resolving the ancestor classes of the context class
	 * @param className - context class name
	 * @param tenantId - tenant id
	 * @param isMT - multi tenant true or false
	 * @return 'model page from cache by resolving the ancestor classes of the context class' or null
	 */
	private CachedEntry resolveCacheEntryForAncestorClasses(String className, String tenantId, boolean isMT)
	{
		CachedEntry entry = null;
		ClassDefinition def = dataProvider.getClass(className);
		
		if (null == def)
		{
			return entry;
		}
		
		// The ancestor iterator's order decides which ancestor's entry wins, because the loop
		// stops at the first hit.
		Iterator itr = def.getAncestorIter();
		
		while(null != itr && itr.hasNext())
		{
			 ClassDefinition nextClass = (ClassDefinition) itr.next();
			 String parentClassName = nextClass.getName();
			 entry = resolveTenantIdCacheKey(parentClassName, tenantId, isMT);
			 if (null != entry)
			 {
				 break;
			 }
		}

		return entry;
	}

	/**
	 * Given that tenantId may be part of the cache key - first resolve one specific to this tenant,
	 * then on multi-tenant fall back to the 'shared' model
	 * @param className
	 * @param tenantId
	 * @param isMT
	 * @return entry
	 */
	private CachedEntry resolveTenantIdCacheKey(String className, String tenantId, boolean isMT)
	{
		if(StringUtils.isBlank(className)) return null;
		CachedEntry entry = cachedEntryMap.get(getCacheEntryKey(className, tenantId));
		// Falls back only in multi-tenant mode and only when the tenant is not already "shared",
		// compared case-insensitively. For example, class "A" with tenant "t1" tries "At1" and
		// then "Ashared". A blank tenant tries "A" and then "Ashared".
		if(null == entry && isMT  && !"shared".equalsIgnoreCase(tenantId))
		{
			entry = cachedEntryMap.get(getCacheEntryKey(className, "shared"));
		}
		return entry;
	}
	
	
	public void remove(String aCacheKey)
	{
		cachedEntryMap.remove(aCacheKey);
	}
	
	/**
	 * Runs the query into a temporary list page and caches every returned model page whose class
	 * is defined in the current context. Rows arrive in ascending creation time, so a later row
	 * with the same key overwrites an earlier one. When className is given the query already
	 * filters on it, so the oldest matching row is cached and returned. With a null className
	 * every row is cached and null is returned.
	 */
	private CachedEntry getSearchModelAndAddToCache(PRThread thread, String className, String tenantId, boolean useDataInstances) throws DatabaseException
	{
		CachedEntry classEntry = null;
		ClipboardPage resultsPage = thread.createPage("Code-Pega-List", "queryPage");
		resultsPage.putString("pyMaxRecords", "0");
		// The query builders append placeholder values to this property, so it must be taken from
		// the page before the SQL is built.
		ClipboardProperty preparedValues = resultsPage.getProperty("pyPreparedValues");
		boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
		String sql;
		if (useDataInstances) {
			// The object class is set only on the data-instance path.
			resultsPage.putString("pyObjClass", "Data-CustomProperties-Search");
			sql = getQueryForDataInstances(isMT, preparedValues, className, tenantId);
		} else {
			sql = getQueryForRuleObjModel(isMT, preparedValues, className, tenantId);
		}

		((EngineDatabase) thread.getDatabase()).executeRDB(sql, resultsPage, false, true);
		
		Iterator<ClipboardProperty> it = (resultsPage.getProperty(".pxResults")).iterator();

		while (it.hasNext()) {
			ClipboardPage dataModelPage = it.next().getPageValue();
			if (null == dataModelPage) {
				continue;
			}
			String instanceClass = dataModelPage.getStringIfPresent("pyClassName");
			// Skip models whose class is not defined in the current context
			if (thread.getDatabase().getClassDef(instanceClass) == null) {
				continue;
			}
			if (isMT) {
				// In multi-tenant mode each row's own tenant replaces the tenantId argument for
				// this key and all later ones.
				tenantId = ((ClipboardPageAPI) dataModelPage).getTenantId();
			}
			String cacheKey = getCacheEntryKey(instanceClass, tenantId);
			CachedEntry entry = new CachedEntry(tenantId, instanceClass, dataModelPage);
			put(cacheKey, entry);
			if(!StringUtils.isBlank(className) && instanceClass.equals(className))
			{
				classEntry = entry;
				break;
			}
		}
		return classEntry;
	}
	
	/**
	 * Create the query for Rule-Obj-Model
	 * @param isMT
	 * @param preparedValues
	 * @param className
	 * @param tenantId
	 * @return
	 */
	private String getQueryForRuleObjModel(boolean isMT, ClipboardProperty preparedValues, String className, String tenantId)
	{
		return getQuery(isMT, preparedValues, false, className, tenantId);
	}
	
	private String getQueryForDataInstances(boolean isMT, ClipboardProperty preparedValues, String className, String tenantId)
	{
		return getQuery(isMT, preparedValues, true, className, tenantId);
	}
	
	/**
	 * Get the query. Handle single and multi-tenant  by adding tenant id filtering.
	 * @param isMT
	 * @param preparedValues
	 * @param className
	 * @param tenantId
	 * @param isDataInstance
	 * @return
	 */
	private String getQuery(boolean isMT, ClipboardProperty preparedValues, boolean isDataInstance, String className, String tenantId)
	{
		// The single-tenant form is "SELECT pzPVStream, pxCreateDateTime FROM <table> p1 WHERE
		// <filter> ORDER BY pxCreateDateTime ASC". The multi-tenant case builds its own text in
		// getMTQuery and discards this builder.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT pzPVStream, pxCreateDateTime FROM ");
		String tableName = null;
		if(isDataInstance) 
		{
			// If resolving the table throws a DatabaseException, a class token in the same braces
			// form as CLASS_RULE_OBJ_MODEL is used instead.
			ClassDefinition classDef = dataProvider.getClass("Data-CustomProperties-Search");
			try {
				tableName = classDef.getTable().getFullyQualifiedTableName();
			} catch (DatabaseException e) {
				oLog.info("Exception in getFullyQualifiedTableName() ", e);
				tableName = "{CLASS: Data-CustomProperties-Search}";
			}
		}
		if (isMT) {
			return getMTQuery(preparedValues, isDataInstance, tableName, className, tenantId);
		} 
		else 
		{
			if(isDataInstance) 
			{
				sql.append(tableName);
			}
			else 
			{
				sql.append(CLASS_RULE_OBJ_MODEL);
			}
			sql.append(" p1 ");
			sql.append(" WHERE ");
			sql.append(getQueryFilter(preparedValues, isDataInstance, className));
			sql.append(" ORDER BY pxCreateDateTime ASC ");
		}
		return sql.toString();
	}
	
	/**
	 * Add query filter parameters.
	 * @param preparedValues
	 * @param isDataInstance
	 * @param className
	 * @return filter portion to query
	 */
	private String getQueryFilter(ClipboardProperty preparedValues, boolean isDataInstance, String className)
	{
		// Placeholder numbers must match the order of the add calls: 1 is the purpose or model
		// name, 2 is the object class and 3 is the class name. A blank class name still adds an
		// empty value, which keeps the tenant id that getMTQuery appends at position 4.
		StringBuilder sql = new StringBuilder();
		if(isDataInstance) 
		{
			sql.append(" p1.pyPurpose = {queryPage.pyPreparedValues(1)}");
		}
		else
		{
			sql.append(" p1.pyModelName = {queryPage.pyPreparedValues(1)}");
		}
		sql.append(" AND p1.pxObjClass = {queryPage.pyPreparedValues(2)}");
		if(isDataInstance) 
		{
			preparedValues.add("pySearch");
			preparedValues.add("Data-CustomProperties-Search");
		}
		else 
		{
			preparedValues.add("pySearchModel");
			preparedValues.add("Rule-Obj-Model");
		}
		if(!StringUtils.isBlank(className))
		{
			sql.append(" AND p1.pyClassName = {queryPage.pyPreparedValues(3)}");
			preparedValues.add(className);
		}
		else
		{
			preparedValues.add("");
		}
		return sql.toString();
	}

	/**
	 * Create query with multi tenant filter
	 * @param preparedValues
	 * @param isDataInstance
	 * @param tableName
	 * @return query: multi-tenant aware
	 */
	private String getMTQuery(ClipboardProperty preparedValues, boolean isDataInstance, String tableName, String className, String tenantId) 
	{
		// Also selects pzTenantId and only rows with a non-null tenant. The tenant filter is added
		// only for a non-blank tenant id, so a call without a tenant, as from
		// initializeDataModelCache, loads rows of every tenant.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT p1.pzPVStream, p1.pzTenantId, p1.pxCreateDateTime  FROM ");
		if(isDataInstance)
		{
			sql.append(tableName);
		}
		else
		{
			sql.append(CLASS_RULE_OBJ_MODEL);
		}
		sql.append(" p1 ");
		sql.append("WHERE p1.pzTenantId is NOT NULL AND ");
		//getFilter
		sql.append(this.getQueryFilter(preparedValues, isDataInstance, className));
		
		if(!StringUtils.isBlank(tenantId))
		{
			sql.append(" AND  p1.pzTenantId = {queryPage.pyPreparedValues(4)} ");
			preparedValues.add(tenantId);
		}
		
		sql.append(" ORDER BY p1.pxCreateDateTime ASC ");
		return sql.toString();
	}
	
	/**
	 * Joins class and tenant with no separator. For example, "A" and "t1" give "At1", and a blank
	 * tenant gives just "A".
	 */
	private static String getCacheEntryKey(String instanceClass, String tenantId)
	{
		 if (!StringUtils.isBlank(tenantId))
		 {
			 return instanceClass + tenantId;
		 }
		 return instanceClass;
	}

	/**
	 * In multi-tenant mode the tenant comes from the thread's tenant hash; otherwise it is null
	 * and the key is the bare class name. Unless isDelete is set, a page-less entry is put back so
	 * the next public get reloads the model from the database.
	 */
	public void removeFromCache(PRThread thread, boolean isDelete, String className) {
		String tenantId = null;

		if (IndexUtils.isMultiTenantEnvironment(thread)) {
			tenantId = IndexUtils.getTenantIDHash(thread);
		}

		String cacheKey = getCacheEntryKey(className, tenantId);
		remove(cacheKey);
		if(!isDelete) {
			put(cacheKey, new CachedEntry(tenantId, className, null));
		}
	}

	// rebuilds the cache from all model records found in the database
	public void initializeDataModelCache(boolean useDataInstances) {
		  // Starts from an empty map, so any entry not returned by the query below is dropped.
		  cachedEntryMap = new ConcurrentHashMap<String, CachedEntry>();
		  PRThread thread = getPRThread();
		  try {
		    // A null class and tenant add no class or tenant filter, so every model row found is
		    // cached.
		    getSearchModelAndAddToCache(thread, null, null, useDataInstances);
		  } catch (DatabaseException e) {
		    oLog.error("Exception in initializeDataModelCache(): ", e);
		  }
	}

	PRThread getPRThread() {
		return ThreadContainer.get();
	}
}
