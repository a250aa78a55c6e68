package com.lanritec.belvarex.data.internal.dictionary;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.access.ConfigInstanceChangeProxy;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.annotation.Nullable;

public class ClassMapImpl implements ClassMap{
	private final boolean isClassMapInDatabaseEnabled;
	protected final static LogHelper oLog = new LogHelper(ClassMapImpl.class);

	protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

	/**
	 * Raw class map which holds prclass objects.
	 * 
	 */
	private Map<String, PRClass> mMap = new HashMap<>();

	/**
	 * True in multi-tenant systems; many places check this flag.
	 */
	private static boolean mIsMultiTenantEnv;

	private volatile Map<String, EngineClassDefinition.I> mEngineClassDefinitionMap = new HashMap<>();

	/**
	 * Raw class definitions from which the class map is calculated.
	 */
	private Map<String, StringMap> mClassDefMap = new HashMap<>();

	/**
	 * Reset by each invocation of calculateClassMap().
	 */
	volatile Set mClassDefNormalCaseNames = null;

	/**
	 * Holds pending ancestors which are to be written to the database.
	 */
	private final Queue<ClassAncestors> mPendingAncestors = new PriorityBlockingQueue<>(
			2500, new Comparator<ClassAncestors>() {
		@Override
		public int compare(ClassAncestors aO1, ClassAncestors aO2) {
			// Pending ancestors leave the queue in order of their mRandom value, not in the order
			// they were added.
			return aO1.mRandom - aO2.mRandom;
		}
	});



	private ConfigInstanceChangeProxy proxy;

	private final Comparator<String> calculationSortStrategy;

	private boolean isInitializedAtleastOnce = false;

	@Override
	public void noteDBSchemaChange(String aDBName, String aClassName, String aTableName) {
		// With a proxy set, only the database name is forwarded and this cache is left unchanged.
		// Class and table are not passed on.
		if (proxy != null) {
			proxy.noteDBSchemaChange(aDBName);
			return;
		}
		// The write lock is needed because the cached SQL and column maps of classes in mMap are
		// cleared, and readers iterate mMap under the read lock.
		mLock.writeLock().lock();
		try {
			updateClassMapForSchemaChange(aDBName, aClassName, aTableName);
			updateTableInformationMap(aDBName, aClassName, aTableName);
		} catch (DatabaseException aE) {
			throw new PRRuntimeException(aE);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	private void updateTableInformationMap(String aDBName, String aClassName, String aTableName) throws DatabaseException {
		// This holds only when the class currently maps to a table whose name matches aTableName
		// exactly, case included. A null class or table name falls through to the database-wide
		// branches.
		if(isClassMappingUpdated(aClassName, aTableName)){
			// Cannot be null here, since isClassMappingUpdated found a definition with a table.
			EngineDatabaseTable table = (EngineDatabaseTable) getDefOrNull(aClassName).getTable();
			TableInformationMapImpl.getDBTableMap().noteTableChange(new DataStoreTableKey(table));
		} else if(aTableName != null) { 
			TableInformationMapImpl.getDBTableMap().noteDBChange(aDBName,aTableName);
		} else {
			TableInformationMapImpl.getDBTableMap().noteDBChange(aDBName);
		}

	}

	private boolean isClassMappingUpdated(String aClassName, String aTableName) throws DatabaseException {
		if (aClassName != null) {
			EngineClassDefinition.I defOrNull = getDefOrNull(aClassName);
			EngineDatabaseTable table = defOrNull != null ? (EngineDatabaseTable) defOrNull.getTable() : null;
			if( table != null && table.getTableName().equals(aTableName)) {
				return true;
			}
		} 
		return false;

	}

	/**
	 * Updates the cache, if required, based on the change notification received.<BR>
	 * 
	 * @param aDBName
	 *            the name of the database
	 * @param aClassName
	 *            the name of the class
	 * @param aTableName
	 *            the name of the table
	 */
	private void updateClassMapForSchemaChange(String aDBName, String aClassName, String aTableName) {
		// aClassName is not used; the cache is updated using the table details.
		updateCacheUsingTable(aDBName, aTableName);
	}

	private void updateCacheUsingTable(String aDBName, String aTableName) {
		Iterator classIter = mMap.values().iterator();
		while (classIter.hasNext()) {
			PRClass prClass = (PRClass)classIter.next();
			DatabaseTable tableNameFromCache = prClass.mTableMap != null ? prClass.mTableMap
					.getPrimaryStorageLocation() : null;
			// Classes with no table map or no primary location are always cleared. Others are kept
			// only if they are in another database or in another table, compared ignoring case. A
			// null aTableName clears every class in aDBName.
			if ((tableNameFromCache != null)
					&& (!aDBName.equals(tableNameFromCache.getDBName()) || (aTableName != null && !aTableName
					.equalsIgnoreCase(tableNameFromCache.getTableName())))) {
				continue;
			}
			prClass.mSQL = null;
			prClass.mColumnPropertyMap = null;
		}
	}

	/**
	 * Returns the definitions of the concrete classes stored in the given table.
	 */
	@Override
	public Collection getClassesInTable(DatabaseTable aTable, IPRThread aThread) throws DatabaseException {
		Collection results = null;
		// This first pass takes only the read lock. A null result means some concrete class still
		// lacks a table mapping that must be looked up.
		mLock.readLock().lock();
		try {
			results = getClassesInTable_inner(false, aTable, aThread);
		} finally {
			mLock.readLock().unlock();
		}
		// The read lock is released before the write lock is taken, because a
		// ReentrantReadWriteLock cannot upgrade a held read lock. The map may change in between,
		// so the second pass rescans from the start.
		if (results == null){
			mLock.writeLock().lock();
			try {
				results = getClassesInTable_inner(true, aTable, aThread);
			} finally {
				mLock.writeLock().unlock();
			}
		}

		return results;
	}

	Collection getClassesInTable_inner(boolean haveWriteLock, DatabaseTable aTable, IPRThread aThread) throws DatabaseException {
		// This is logged only on the retry path under the write lock.
		if (haveWriteLock && oLog.isInfoEnabled()){
			oLog.info("ClassMap.getClassesInTable: retried because ClassMap likely updated while this was in a loop.");
		}
		int nResults = beginCriticalArea(aThread);
		try {
			// build a list of the concrete classes in the table
			Collection results = new ArrayList();
			// The tenant id is the tenant qualifier without its first character. Classes of tenant
			// "shared" are visible to every tenant.
			String tenantId = mIsMultiTenantEnv ? getTenantIdQualifier().substring(1) : "";
			Iterator<PRClass> classIter = mMap.values().iterator();
			while (classIter.hasNext()) {
				PRClass candidate = (PRClass) classIter.next();
				if ((!mIsMultiTenantEnv || candidate.mTenantId.equalsIgnoreCase(tenantId) || candidate.mTenantId
						.equalsIgnoreCase("shared"))
						&& candidate.mDef.isConcrete()) {
					// Do a lookup of the table name, if needed.
					// Only with the write lock held may the table name be looked up here; under
					// the read lock, null is returned so that the caller retries with the write lock.
					if (candidate.mTableMap == null){
						if (haveWriteLock){
							lookupTableName(candidate, (EngineDatabase) aThread.getDatabase());
						}
						else{
							// Partial results are discarded. The caller repeats the whole scan
							// with the write lock.
							return null;
						}
					}
					if (candidate.mTableMap.getStorageLocation(aThread).equals(aTable)){
						results.add(candidate.mDef);
					}
				}
			}
			return results;
		} finally {
			// This runs on every exit, including the early null return.
			endCriticalArea(aThread, nResults);
		}
	}

	@Override
	public boolean isInitialized(){
		// An empty map never counts as initialized, even after a calculation.
		return (mMap.size() > 0) && isInitializedAtleastOnce;
	}

	private int getPRClassMapSizeWithLock() {
		mLock.readLock().lock();
		try {
			return mMap.size();
		} finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * Calculates the in-memory class map from mClassDefMap.
	 */
	protected void calculateClassMap() {
		// First, we build a temporary map of classes that we will insert in a tree
		Map<String, PRClass> newClassMap = new HashMap<>();
		// With a sort strategy, classes are attached to the tree in that order instead of hash
		// order.
		Map<String, PRClass> classesToAdd = calculationSortStrategy == null ? new HashMap<String, PRClass>() : new TreeMap<String, PRClass>(calculationSortStrategy);

		Iterator<Map.Entry<String, StringMap>> classesToAddIter = mClassDefMap.entrySet().iterator();
		while (classesToAddIter.hasNext()) {
			Map.Entry<String, StringMap> entry = classesToAddIter.next();
			try {
				// Classes whose definitions are rejected are silently left out of the new map.
				classesToAdd.put(entry.getKey(), new PRClass(entry.getValue()));
			} catch (BadClassDefinitionException e) {
				// Classes with bad definitions are skipped.
			}
		}

		// Second, connect the classes and calculate everything
		Map<String, PRClass> classTree = new HashMap<>();

		// The base class is looked up as shared, also in a multi-tenant environment.
		String ucBaseClassName = StringUtils.toUpperCase(null, "@baseclass");
		// The base class is taken out of classesToAdd so the loop below does not add it a second
		// time.
		PRClass ultimateBaseClass = (PRClass) removeFromMapUC(
				classesToAdd, ucBaseClassName, "shared");
		if (ultimateBaseClass == null) {
			// No base class was found, so a default one is created.
			PRClass baseClass = new PRClass();
			baseClass.mName = "@baseclass";
			if (mIsMultiTenantEnv){
				baseClass.mTenantId = "shared";
			}
			else{
				baseClass.mTenantId = "";
			}
			baseClass.mClassGroupClass = baseClass;
			baseClass.mDef = new ClassDefinitionImpl(this, "@baseclass", baseClass.mTenantId, Collections.EMPTY_LIST,
					Collections.EMPTY_LIST, false, false, false, false,
					false, true, false, "Pega-RULES", null, 0, false, null, null, null, null, false, false);
			baseClass.mClassGroupClass = baseClass;
			classTree.put(StringUtils.concat(1, "@baseclass", ":", baseClass.mTenantId), baseClass);
		}

		else{
			// Add the ultimate base class directed to itself
			ultimateBaseClass.mClassGroupClass = ultimateBaseClass;
			addClassToTree(ultimateBaseClass, classTree, classesToAdd, new HashMap<String, PRClass>());
		}

		// Because we are adding classes as we add class groups, I should not use an iterator until I have refreshed the iterator
		// in a way that is safe.
		for (Iterator<String> classIter = classesToAdd.keySet().iterator(); classIter.hasNext();) {
			String className = (String) classIter.next();
			PRClass classToAdd = classesToAdd.remove(className);
			addClassToTree(classToAdd, classTree, classesToAdd, new HashMap<String, PRClass>());
			classIter = classesToAdd.keySet().iterator();// refresh the iterator safe so that it doesn't reflect classes that
															// I've added to the tree in the code above
		}
		// At this point all of the classes should be in the tree and ready to be consolidated into the real maps
		Iterator<Map.Entry<String, PRClass>> classTreeIter = classTree.entrySet().iterator();
		while (classTreeIter.hasNext()) {
			Map.Entry<String, PRClass> entry = classTreeIter.next();
			PRClass prClass = (PRClass) entry.getValue();
			// Definitions are rebuilt from the scratch pad only after every class is linked into
			// the tree.
			prClass.mDef = new ClassDefinitionImpl(this, prClass.mName, prClass.mTenantId, prClass.mScratchPad.mKeyPropertyList,
					prClass.mScratchPad.mLockPropertyList, prClass.mScratchPad.mIsConcrete, prClass.mScratchPad.mMayWriteInstances,
					prClass.mScratchPad.mSpecifiesInheritance, prClass.mScratchPad.mUsesRuleResolution, prClass.mScratchPad
							.mSpecifiesRuleResolution, prClass.mScratchPad.mUsesPatternInheritance, prClass.mScratchPad.mAllowsLocking,
					prClass.mScratchPad.mRulesetName, prClass.mScratchPad.mSpecifiedDirectedParentName, prClass.mScratchPad.mClassGroupMembership,
					prClass.mScratchPad.mMarkInstancesDeleted, prClass.mScratchPad.mJavaGenerators, prClass.mScratchPad.mStartupDefPage,
					prClass.mScratchPad.mJavaWrapperClassName, null, prClass.mScratchPad.mIsExcludedFromFTIndex,
					prClass.mScratchPad.mHasAutogeneratedKey);
			newClassMap.put(entry.getKey(), prClass);
		}
		classTreeIter = classTree.entrySet().iterator();
		while (classTreeIter.hasNext()) {
			Map.Entry<String, PRClass> entry = classTreeIter.next();
			PRClass prClass = (PRClass) entry.getValue();
			// Scratch pads are dropped in a separate pass, after every definition has been built
			// from them.
			prClass.mScratchPad = null;
		}
		// The new map replaces the old one whole. calculateEngineClassDefinitionMap must run after
		// this line, since it reads mMap.
		mMap = newClassMap;
		mClassDefNormalCaseNames = null;

		calculateEngineClassDefinitionMap();

		if (isClassMapInDatabaseEnabled()) {
			// Queue the ancestors of every class in mMap to be written to the database.
			Iterator<PRClass> prClassIter = mMap.values().iterator();
			while (prClassIter.hasNext()) {
				PRClass prClass = prClassIter.next();
				mPendingAncestors.add(new ClassAncestors(prClass));
			}

		}

	}

	private void calculateEngineClassDefinitionMap() {
		Map<String, EngineClassDefinition.I> newClassDefMap = new HashMap<>();
		Iterator<Map.Entry<String, PRClass>> iter = mMap.entrySet().iterator();
		Map.Entry<String, PRClass> entry;
		while (iter.hasNext()) {
			entry = iter.next();
			newClassDefMap.put(entry.getKey(), entry.getValue().mDef);
		}
		// A fully built map is published through the volatile field, so readers see either the old
		// map or the complete new one.
		mEngineClassDefinitionMap = newClassDefMap;
	}



	/**
	 * @param aClassName
	 *            the class name
	 */
	private static String getFirstPossiblePatternParent(String aClassName) {
		// For example, "Data-Customer" gives "Data-", "Data-" gives "Data", and "Data" gives null.
		int lastDashPos = aClassName.lastIndexOf("-");
		if (lastDashPos == -1) {
			// there is no dash in the class name, so the parent must be null.
			return null;
		}

		// if the dash is at the very end of the classname, chop it off
		if (lastDashPos == aClassName.length() - 1) {
			return aClassName.substring(0, lastDashPos);
		}
		// otherwise, chop off after the dash
		return aClassName.substring(0, lastDashPos + 1);
	}

	protected void lookupTableName(PRClass aClass, @Nullable EngineDatabase aDB) throws DatabaseException {
		// Get the correct table definition. First, get the group class.
		String tenantIdQualifier = mIsMultiTenantEnv ? getTenantIdQualifier() : "";
		PRClass classGroupClass = aClass.mClassGroupClass;
		// A class that is not its own class group takes its table from the group. Otherwise it is
		// looked up directly.
		if (!classGroupClass.mDef.equals(aClass.mDef)) {
			lookupTableNameForClassGroup(aClass, classGroupClass, aDB);
		} else {
			// A null aDB is replaced by a fresh DatabaseImpl for the direct lookup.
			lookupTableNameDirectlyForClass(aClass, aDB, new DataStoreManager((DatabaseImpl) (aDB == null ? DatabaseImpl.newDatabaseImpl(null) : (DatabaseImpl) aDB)));
		}
	}

	@VisibleForTesting
	void lookupTableNameDirectlyForClass(PRClass aClass, EngineDatabase aDbInterface, DataStoreManager dataStoreManager)
			throws BadDatabaseDefinitionException, DatabaseException {
		// The lookup runs as a transaction action against the base database of the connection
		// manager.
		TransactionActionAdapter<Void> retryOperation = new TableLookupAction(aClass, (DatabaseImpl) aDbInterface);
		dataStoreManager.readInTransaction(TransactionAttribute.AUTO_OR_JOIN, retryOperation,
				new ResourceSet().add(((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName()), true);
	}
}
