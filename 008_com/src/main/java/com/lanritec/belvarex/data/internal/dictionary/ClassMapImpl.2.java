package com.lanritec.belvarex.data.internal.dictionary;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Map of the class definitions, with the cached inheritance, SQL and column mapping
 * information of each class.
 */
public class ClassMapImpl implements ClassMap
        {
        protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);



        /**
         * Lookups hold the read lock, and lazily filling in a class's SQL or column property map
         * takes the write lock. Code holding the read lock must release it before asking for the
         * write lock.
         */
        protected final ReentrantReadWriteLock         mLock             = new ReentrantReadWriteLock();   // for internal synchronization and whole map locking

        private Map<String,PRClass>             mMap              = new HashMap<String,PRClass>();  // map of ALL Objects keyed by ucname


        /**
         * Static, so the setting is shared by every instance.
         */
        private static boolean mIsMultiTenantEnv = false;

        /** The Tenant ID qualifier of the shared (non-tenant) entries in a multi-tenant environment
         */
        private static String mTenantIdSharedQualifier;
        
        // datastructure variables
        private Map<String,StringMap>         mClassDefMap      = new HashMap<String,StringMap>(); // map of StringMaps
        
        /**
         * Cache of relationship distances: maps of descendant name to distance, keyed by ancestor name
         */
        private final Map             mDescendantDistanceMap = new ConcurrentHashMap();
        
        
        private boolean isInitializedAtleastOnce = false;
        

		@Override
		public ClassSQL getSQL(String aClassName, IPRThread aThread)
				throws ConfigurationException, DatabaseException 
        {
        // The thread's auto-chaining setting is saved here and restored in the outer finally, so
        // the caller's value survives both a return and an exception.
        boolean bDisableAutoChaining;     // record old value of disableAutoChaining here
        if (aThread != null)
                {
                bDisableAutoChaining = aThread.getDisableAutoChaining();
                }
        else
        		{
        		bDisableAutoChaining = false;
        		}
        String uClassName = StringUtils.toUpperCase(null, aClassName);
        try
                {
                if (aThread != null)
                        {
                        aThread.setDisableAutoChaining(true);  // turn off auto chaining for SQL lookup
                        }
                mLock.readLock().lock();
                try
                        {
                        PRClass prClass = getPRClass(uClassName);  // lookup using upper-cased name
                        if (prClass == null)
                                {
                                return null;
                                }
						ClassSQL sql = null;
                        sql = (ClassSQL) (prClass.mSQL != null ? prClass.mSQL : null);
                        if (sql != null)
                                {
                                return sql;
                                }
                        if (oLog.isDebugEnabled())
                                {
                                oLog.debug("Looking up SQL statements for class " + aClassName);
                                }
                        // A read lock cannot be upgraded to the write lock, so it is released
                        // first. Asking for the write lock while still holding the read lock would
                        // block this thread forever.
                        mLock.readLock().unlock();
                        mLock.writeLock().lock();
                        try
                                {
                                // Between the unlock and the write lock another thread may have
                                // filled in or removed the entry, so the class is fetched again
                                // before the lookup.
                                prClass = getPRClass(uClassName);  // get it again in case someone else updated it
                                if (prClass == null)
                                        {
                                        return null;
                                        }
                                // Without a thread, or without a database on the thread, a new
                                // DatabaseImpl is created for the lookup.
                                DatabaseImpl db = aThread == null || aThread.getDatabase() == null ? DatabaseImpl.newDatabaseImpl(aThread) : (DatabaseImpl) aThread.getDatabase();
                                lookupSQL(prClass, db);  // query for the Object
                                }
                        finally
                                {
                                // The read lock is taken before the write lock is released, which
                                // the lock allows as a downgrade. The outer finally unlocks the
                                // read lock, so it must be held on every exit, including a throw
                                // from lookupSQL.
                                mLock.readLock().lock();
                                mLock.writeLock().unlock();
                                }
						// Whatever lookupSQL left in mSQL is returned as it is.
						sql = prClass.mSQL;
                        return  sql;
                        }
                finally
                        {
                        mLock.readLock().unlock();
                        }
                }
        catch (DatabaseException ex)
                {
                // A database failure is also recorded on the thread's step status, when there is
                // one, before the same exception is rethrown.
                if (aThread != null)
                        {
                        ProcessingStatus ps = aThread.getStepStatus();
                        if (ps != null)
                                {
                                ps.add(30, ex.getMessage(), null);
                                }
                        }
                throw ex;
                }
        finally
                {
                if (aThread != null)
                        {
                        aThread.setDisableAutoChaining(bDisableAutoChaining);
                        }
                }
        }


        /**
         * Looks up the property mapped to the given column of the class. The mapped name is
         * appended to aMappedName, and true returned, only when it differs from aPropertyName.
         */
boolean getAlternatePropertyName(String aClassName,
                                String aPropertyName,
                                String aColumnName,
                                IPRThread aThread,
                                StringBuffer aMappedName) throws DatabaseException
        {
        boolean bDisableAutoChaining;     // record old value of disableAutoChaining here
        if (aThread != null)
                {
                bDisableAutoChaining = aThread.getDisableAutoChaining();
                }
        else
                {
                bDisableAutoChaining = false;
                }
        String uClassName = StringUtils.toUpperCase(null, aClassName);
        try
                {
                if (aThread != null)
                        {
                        aThread.setDisableAutoChaining(true);
                        }
                mLock.readLock().lock();
                try
                    {
                    PRClass prClass = getPRClass(uClassName);  // lookup using upper-cased name
                    if (prClass == null)
                            {
                            return false;
                            }
                    ColumnPropertyMap colPropMap = null;
                    // The column property map is held under the null key.
                    colPropMap = (ColumnPropertyMap) (prClass.mColumnPropertyMap != null ? prClass.mColumnPropertyMap.get(null) : null);

                    if (colPropMap == null)
                            {
                            if (oLog.isDebugEnabled())
                                    {
                                    oLog.debug("Looking up Column Property Map for class " + aClassName);
                                    }

                            // Same upgrade as in getSQL: the read lock is dropped before the write
                            // lock is taken, and the class is fetched again afterwards because it
                            // may have changed in between.
                            mLock.readLock().unlock();
                            mLock.writeLock().lock();
                            try
                                    {
                                    prClass = getPRClass(uClassName);  // get it again in case someone else updated it
                                    if (prClass == null)
                                            {
                                            return false;
                                            }
                                    // Unlike getSQL, no database is created here; null is passed
                                    // when there is no thread.
                                    lookupPropertyMap(prClass, aThread == null ? null : (DatabaseImpl) aThread.getDatabase());  // query for the Column Property Map
                                    }
                            finally
                                    {
                                    // Downgrades back to the read lock so that the outer finally
                                    // has a read lock to release.
                                    mLock.readLock().lock();
                                    mLock.writeLock().unlock();
                                    }
                            }

                    // Read again after the possible lookup, because the earlier read gave null
                    // while the map was not yet built.
                    colPropMap = (ColumnPropertyMap) (prClass.mColumnPropertyMap.get(null));
                    if (colPropMap.isTrivial())
                            {
                            return false;
                            }

                    String MappedPropertyName = (String) colPropMap.get(aColumnName);
                    if (MappedPropertyName == null)
                            { // no mapping for this column
                            return false;
                            }

                    // Names are compared case-sensitively, so a mapping that only changes case
                    // still counts as an alternate name.
                    if (MappedPropertyName.compareTo(aPropertyName) == 0)
                            { // the mapped is equal to the original, there is a trivial mapping so don't bother using it
                            return false;
                            }

                    // The caller's buffer is appended to and never cleared, so it should be empty
                    // for the result to be just the mapped name.
                    aMappedName.append(MappedPropertyName);
                    return true;
                    }
                finally
                    {
                    mLock.readLock().unlock();
                    }
                }
        finally
                {
                if (aThread != null)
                        {
                        aThread.setDisableAutoChaining(bDisableAutoChaining);
                        }
                }
        }



        /**
         * Returns an iterator over the inheritance chain of the class.
         *
         *  @param aClassName
         */
@Override
public Iterator getAncestorIter(String aClassName,String aUCClassName)
                throws BadClassDefinitionException
        {
        final PRClass prClass;
        mLock.readLock().lock();
        try
                {
                prClass = getPRClass(aUCClassName);

                if (prClass == null)
                        {
                        int toRestore = beginCriticalArea(null);
                        try
                                {
                                // Thrown between beginCriticalArea and endCriticalArea; the
                                // finally restores the saved value while the exception propagates.
                                throw new BadClassDefinitionException(aClassName,"Encountered bad class when looking up ancestors for " + aClassName);
                                }
                        finally
                                {
                                endCriticalArea(null, toRestore);
                                }
                        }
                }
        finally
                {
                mLock.readLock().unlock();
                }
        return getAncestorIter(prClass);
        }

private Iterator getAncestorIter(final PRClass aClass) throws BadClassDefinitionException
        {

        mLock.readLock().lock();
        try
                {
                return new Iterator()
                        {
                        // Only the creation of the underlying iterator runs under the read lock
                        // here. hasNext runs unlocked and each next takes the read lock again, so
                        // changes to the map between calls are not excluded.
                        Iterator mIter = getNonLockingAncestorIter(aClass);
                        @Override
                        public boolean hasNext()
                                {
                                return mIter.hasNext();
                                }
                        @Override
                        public Object next()
                                {
                                mLock.readLock().lock();
                                try
                                        {
                                        return ((PRClass)mIter.next()).mDef;
                                        }
                                finally
                                        {
                                        mLock.readLock().unlock();
                                        }
                                }
                        @Override
                        public void remove()
                                {
                                // Read-only view: the hierarchy cannot be changed through the
                                // iterator.
                                throw new UnsupportedOperationException();
                                }
                        };
                }
        finally
                {
                mLock.readLock().unlock();
                }
        }


public Set<String> getAllDescendantsMappedToTablesContainingColumn(String aClassName,String aColumnName,Database aDB)
        throws DatabaseException 
        {
		String aUCClassName = aClassName.toUpperCase();
		Set<String> indexClassesWithStream =null;
		Iterator descendantsIter =null;
		indexClassesWithStream = new HashSet<String>();
		ClassDefinitionImpl inputClass =  (ClassDefinitionImpl)getDef(aClassName);
		// The class itself is included when its own table has the column, then each descendant is
		// tested. The set keeps each name once.
		if(isMappedToTableContainingColumn(inputClass, aColumnName, aDB))
			{
			indexClassesWithStream.add(inputClass.getName());
			}
		descendantsIter = getDescendantIter(aClassName, aUCClassName);
		while (descendantsIter.hasNext())
			{
			ClassDefinitionImpl classDef = (ClassDefinitionImpl)descendantsIter.next();
			if(isMappedToTableContainingColumn(classDef, aColumnName, aDB))
				{
				indexClassesWithStream.add(classDef.getName());
				}
			}
		return indexClassesWithStream;
}
private boolean  isMappedToTableContainingColumn(ClassDefinitionImpl aClass,String aColumnName,Database aDB)
	throws DatabaseException 
	{
	new DatabaseTableKey(aClass.getTable());
	Collection columns = aClass.getColumnsInTable();
	Iterator columnIter = columns.iterator();
	while(columnIter.hasNext())
		{
		Column col = (Column)columnIter.next();
		// Column names are matched without regard to case.
		if(col.getName().equalsIgnoreCase(aColumnName))
			{
			return true;
			}
		}
	return false;
	}
        /**
         * Returns an iterator over the descendants of the class, ie all children, grandchildren etc.
         *
         *  @param aClassName
         */
        @Override
        public Iterator getDescendantIter(String aClassName, String aUCClassName)
                        throws BadClassDefinitionException
                {
                mLock.readLock().lock();
                try
                        {
                        final PRClass prClass = getPRClass(aUCClassName);

                        if (prClass == null)
                                {
                                int toRestore = beginCriticalArea(null);
                                try
                                        {
                                        throw new BadClassDefinitionException(aClassName,"Encountered bad class when looking up descendants for " + aClassName);
                                        }
                                finally
                                        {
                                        endCriticalArea(null, toRestore);
                                        }
                                }

                        return new Iterator()
                                {
                                // Unlike the ancestor and children iterators, hasNext here also
                                // takes the read lock.
                                Iterator mIter = getNonLockingDescendantIter(prClass);
                                @Override
                                public boolean hasNext()
                                        {
                                        mLock.readLock().lock();
                                        try
                                                {
                                                return mIter.hasNext();
                                                }
                                        finally
                                                {
                                                mLock.readLock().unlock();
                                                }
                                        }
                                @Override
                                public Object next()
                                        {
                                        mLock.readLock().lock();
                                        try
                                                {
                                                return ((PRClass)mIter.next()).mDef;
                                                }
                                        finally
                                                {
                                                mLock.readLock().unlock();
                                                }
                                        }
                                @Override
                                public void remove()
                                        {
                                        throw new UnsupportedOperationException();
                                        }
                                };

                        }
                finally
                        {
                        mLock.readLock().unlock();
                        }
                }



        Iterator getChildrenIter(String aClassName, String aUCClassName)
                        throws BadClassDefinitionException
                {
                return getChildrenIter(aClassName, aUCClassName, false);
                }

        Iterator getAllChildrenIter(String aClassName, String aUCClassName)
                        throws BadClassDefinitionException
                {
                return getChildrenIter(aClassName, aUCClassName, true);
                }

Iterator getChildrenIter(String aClassName, String aUCClassName, boolean aIncludingAll)
                        throws BadClassDefinitionException
                {
                mLock.readLock().lock();
                try
                        {
                        final PRClass prClass = getPRClass(aUCClassName);

                        if (prClass == null)
                                {
                                int toRestore = beginCriticalArea(null);
                                try
                                        {
                                        throw new BadClassDefinitionException(aClassName,"Encountered bad class when looking up children for " + aClassName);
                                        }
                                finally
                                        {
                                        endCriticalArea(null, toRestore);
                                        }
                                }

                        return new Iterator()
                                {
                                // hasNext runs without the lock; only next takes it.
                                Iterator mIter = getNonLockingChildrenIter(prClass, aIncludingAll);
                                @Override
                                public boolean hasNext()
                                        {
                                        return mIter.hasNext();
                                        }
                                @Override
                                public Object next()
                                        {
                                        mLock.readLock().lock();
                                        try
                                                {
                                                return ((PRClass)mIter.next()).mDef;
                                                }
                                        finally
                                                {
                                                mLock.readLock().unlock();
                                                }
                                        }
                                @Override
                                public void remove()
                                        {
                                        throw new UnsupportedOperationException();
                                        }
                                };

                        }
                finally
                        {
                        mLock.readLock().unlock();
                        }
                }


ClassDefinition getDirectedParent(EngineClassDefinition.I aClass) throws BadClassDefinitionException
        {
        PRClass child = getPRClassWithLock(aClass.getName(),aClass.getUCName());
        return child.mDirectedParent == null ?
                        null :
                        child.mDirectedParent.mDef;
        }

ClassDefinition getPatternParent(EngineClassDefinition.I aClass) throws BadClassDefinitionException
        {
        PRClass child = getPRClassWithLock(aClass.getName(),aClass.getUCName());
        return child.mPatternParent == null ?
                        null :
                        child.mPatternParent.mDef;
        }

List<EngineClassDefinition.I> getClassGroupMembers(EngineClassDefinition.I aClass) throws BadClassDefinitionException
{
    mLock.readLock().lock();
    try
    {
        PRClass child = getPRClass(aClass.getName(),aClass.getUCName());
        List<EngineClassDefinition.I> members = new ArrayList<EngineClassDefinition.I>();
        if(child.mClassGroupMembers != null)
            {
                // Null entries in the member list are skipped, and the caller gets a new list on
                // each call.
                for (PRClass clazz : (Collection<PRClass>)child.mClassGroupMembers)
                {
                	if (clazz != null)
                	{
                		members.add(clazz.mDef);
                	}
                }
            }
        return members;
    }
    finally
    {
        mLock.readLock().unlock();
    }
}

         


@Override
public ClassDefinitionImpl getBaseClass(EngineClassDefinition.I aClass) throws BadClassDefinitionException
        {
        PRClass prClass = getPRClassWithLock(aClass.getName(),aClass.getUCName());
        return prClass.mBaseClass == null ?
                        null :
                        (ClassDefinitionImpl)prClass.mBaseClass.mDef;
        }

@Override
public ClassDefinition getClassGroupClass(EngineClassDefinition.I aClass) throws BadClassDefinitionException
{
    PRClass prClass = getPRClassWithLock(aClass.getName(),aClass.getUCName());
    return prClass.mClassGroupClass.mDef;
}



/**
 * Returns the pattern and directed children of the passed parent class.
 * @param aParentClass
 * @return Set
 */
Set getChildren(EngineClassDefinition.I aParentClass) throws BadClassDefinitionException
{
    mLock.readLock().lock();
    try
    {
        PRClass parent = getPRClass(aParentClass.getName(),aParentClass.getUCName());
        // A class listed as both a pattern child and a directed child appears only once.
        Set children = new HashSet();
        if(parent.mPatternChildren != null)
        {
            Iterator childIter = parent.mPatternChildren.iterator();
            while(childIter.hasNext())
            {
                children.add(((PRClass)childIter.next()).mDef);
            }
        }
        if(parent.mDirectedChildren != null)
	        {
	        Iterator childIter = parent.mDirectedChildren.iterator();
	        while(childIter.hasNext())
	            {
	            children.add(((PRClass)childIter.next()).mDef);
	            }
            }
        return children;
    }
    finally
    {
        mLock.readLock().unlock();
    }
}

        /**
         * Returns the position of the possible ancestor in the ancestor chain of the possible
         * descendant, or <code>-1</code> if it is not an ancestor.
         * <br>
         * The result is cached for the next call.
         */
@Override
public int getRelationshipDistance(String aPossibleAncestorName, String aPossibleDescendantName)
        {
        int relationshipDistance = 0;
        Map descMap = null;
        // Null outside a multi-tenant environment, where cache keys are the bare ancestor name.
        String qualifiedTenantId = mIsMultiTenantEnv ? getTenantIdQualifier() : null;
        String keyForDescendantMap = null;      
        Integer distance = null;

        // The first lookup runs without the lock and reads only the concurrent cache maps. A miss
        // is checked again under the read lock before the hierarchy is walked.
        distance = getDistanceFromDescendantDistanceMap(aPossibleAncestorName, aPossibleDescendantName, qualifiedTenantId);
        if(distance != null)
        	{
        	return distance;
        	}

        mLock.readLock().lock();
        try
            {
            // While Looking Up see if the distance is already stored in the cache map
            distance = getDistanceFromDescendantDistanceMap(aPossibleAncestorName, aPossibleDescendantName, qualifiedTenantId);
            if(distance != null)
            	{
            	return distance;
            	}

            PRClass descendant = getPRClass(StringUtils.toUpperCase(null, aPossibleDescendantName));
            if(descendant == null)
                {
                // unreferenced class
                keyForDescendantMap = mIsMultiTenantEnv ? StringUtils.concat(0,aPossibleAncestorName,qualifiedTenantId):aPossibleAncestorName;
                descMap=(Map)mDescendantDistanceMap.get(keyForDescendantMap);
                if(descMap == null)
                    {
                    descMap = new ConcurrentHashMap();
                    mDescendantDistanceMap.put(keyForDescendantMap,descMap);
                    }
                // Misses are cached as -1 as well, so a repeated query for an unknown class skips
                // the lookup.
                descMap.put(aPossibleDescendantName,IntegerPool.get(-1));  // cache for next use
                return -1;
                }
                keyForDescendantMap = mIsMultiTenantEnv ? StringUtils.concat(0,aPossibleAncestorName,":",descendant.mTenantId) : aPossibleAncestorName;
                descMap=(Map)mDescendantDistanceMap.get(keyForDescendantMap);
                if(descMap == null)
                    {
                    descMap = new ConcurrentHashMap();
                    mDescendantDistanceMap.put(keyForDescendantMap,descMap);
                    }

                PRClass possibleAncestorPRClass = getPRClass(StringUtils.toUpperCase(null, aPossibleAncestorName));
                boolean isAncestorExists = (possibleAncestorPRClass == null ? false:true);

                // ancestor doesn't exist
                if(!isAncestorExists)
                    {
                    descMap.put(aPossibleDescendantName,IntegerPool.get(-1));  // cache for next use
                    return -1;
                    }
                else
                    {
                    // The distance counts the classes visited before the match. For a chain A, B,
                    // C, asking for C gives 2, and a match on the first element gives 0.
                    Iterator ancestorIter = getNonLockingAncestorIter(descendant);
                    while(ancestorIter.hasNext())
                        {
                        ClassDefinition ancestor = ((PRClass)ancestorIter.next()).mDef;
                        // Exact, case-sensitive name match, while the class lookups above use
                        // upper-cased names. Cache entries are likewise keyed by the names as
                        // given.
                        if (ancestor.getName().equals(aPossibleAncestorName))
                            {
                            descMap.put(aPossibleDescendantName,IntegerPool.get(relationshipDistance));   // cache for next time
                            return relationshipDistance;
                            }
                        relationshipDistance++;
                        }
                    descMap.put(aPossibleDescendantName,IntegerPool.get(-1));  // cache for next use
                    return -1;
                    }
            }
        finally
            {
            mLock.readLock().unlock();
            }
        }

private Integer getDistanceFromDescendantDistanceMap(String aPossibleAncestorName, String aPossibleDescendantName,
				String qualifiedTenantId)
        {
		Integer distance = null;
		Map descMap = null;
        
		if(mIsMultiTenantEnv)
		{
			// Check in explicit Tenant ancestor map
			descMap=(Map)mDescendantDistanceMap.get(StringUtils.concat(0,aPossibleAncestorName,qualifiedTenantId));
			distance = getDescendantDistance(descMap, aPossibleDescendantName);
    	if(distance != null)
    		{
    		return distance;
    		}

			// If qualifiedTenantId is same as shared then no need for the shared lookup and hence if not found return null, 
			// instead of shared distance map lookup        	
			if(qualifiedTenantId != null && qualifiedTenantId.equals(mTenantIdSharedQualifier))
    		{
    		return null;
    		}

			// If the descendant class is defined for this tenant, the shared map does not apply
			String key = StringUtils.toUpperCase(null, StringUtils.concat(0,aPossibleDescendantName,qualifiedTenantId));
			if(mMap.containsKey(key))
				{
				return null;
				}

			// Now Check if present in the shared ancestor map
			descMap=(Map)mDescendantDistanceMap.get(StringUtils.concat(0,aPossibleAncestorName,mTenantIdSharedQualifier));
		}
		else
			{
			descMap=(Map)mDescendantDistanceMap.get(aPossibleAncestorName);
			}

		// Lookup in the determined ancestor map
		distance = getDescendantDistance(descMap, aPossibleDescendantName);

		return distance;
		}

private Integer getDescendantDistance(Map descMap, String aPossibleDescendantName)
    {
    // Null when either the map or the entry is absent, meaning the distance is not cached.
    Integer distance = null;
    if(descMap != null)
        {
        distance = (Integer)descMap.get(aPossibleDescendantName);
        }
    return distance;
    }

        /**
         * Determines if the proposed ClassDefinition is truly the ancestor of the
         * the proposed childName class.
         *
         * @return true if the parent is truly the ancestor of the childName
         * @param aPossibleAncestorName a <var>String</var> giving the parent(ancestor)'s name
         * @param aPossibleDescendantName a <var>String</var> giving the child(descendant)'s name
         */
@Override
public boolean isAncestorOf(String aPossibleAncestorName, String aPossibleDescendantName)
        throws BadClassDefinitionException
        {
        return getRelationshipDistance(aPossibleAncestorName, aPossibleDescendantName) >= 0;
        }

boolean isDirectedAncestorOf(String aPossibleAncestorName, String aPossibleDescendantName)
        throws BadClassDefinitionException
        {
        mLock.readLock().lock();
        try
                {
                // This starts as the descendant itself, so a class counts as its own directed
                // ancestor. Only mDirectedParent links are followed, never pattern parents.
                PRClass ancestor = getPRClass(aPossibleDescendantName,StringUtils.toUpperCase(null, aPossibleDescendantName));
                getPRClass(aPossibleAncestorName,StringUtils.toUpperCase(null, aPossibleAncestorName));

                do
                    {
                    if(ancestor.mDef.getName().equals(aPossibleAncestorName))
                            {
                            return true;
                            }
                    ancestor = ancestor.mDirectedParent;
                    }
                while(ancestor != null);
                }
        finally
                {
                mLock.readLock().unlock();
                }
        return false;
        }


        /**
         * Walks up the possible pattern parents of the class name and returns the
         * first one that is a defined class, or null if there is none.
         *
         * @param aClassName
         */
@Override
public ClassDefinition getFirstRealPatternAncestor(String aClassName)
        {
        PRClass ancestor;
        String ancestorName = aClassName;
        mLock.readLock().lock();
        try
                {
                for(;;)
                    {
                    // The class itself is never checked; the first candidate is its first possible
                    // pattern parent. The loop ends only when that chain yields null.
                    ancestorName = getFirstPossiblePatternParent(ancestorName);
                    if(ancestorName == null)
                            {
                            break;
                            }
                    ancestor = getPRClass(StringUtils.toUpperCase(null, ancestorName));
                    if(ancestor != null)
                            {
                            return ancestor.mDef;
                            }
                    }
                }
        finally
                {
                mLock.readLock().unlock();
                }
        return null;
        }

@Override
public boolean isClassBetter(EngineClassDefinition.I aRefClass, ClassDefinition aClass1, ClassDefinition aClass2)
        {
        // A class is never better than itself.
        if (aClass1.getName().equals(aClass2.getName()))
                {
                return false;
                }
        mLock.readLock().lock();
        try
                {
                PRClass refClass = getPRClass(aRefClass.getUCName());
                Iterator classIter = getNonLockingAncestorIter(refClass);
                // Whichever of the two classes appears first in the reference class's ancestor
                // chain wins, and if neither appears the result is false. For a chain Ref, X, Y
                // with aClass1 Y and aClass2 X, the result is false.
                while (classIter.hasNext())
                        {
                        PRClass nextClass = (PRClass)classIter.next();
                        if (nextClass.mDef.getName().equals(aClass1.getName()))
                                {
                                return true;
                                }
                        if (nextClass.mDef.getName().equals(aClass2.getName()))
                                {
                                return false;
                                }
                        }
                return false;
                }
        finally
                {
                mLock.readLock().unlock();
                }
        }

        /**
         * Returns a locking <var>SelectColumnSet</var> for the table the given class is mapped to.
         */
		public SelectColumnSet getSelectColumnSet(String aClassName, boolean fetchTenantId, IPRThread aThread)
				throws BadClassDefinitionException, ConfigurationException, DatabaseException
        {
        // With no thread there is no database interface, and getTableName and the table map both
        // receive null.
        DatabaseImpl dbInterface = aThread == null ? null : (DatabaseImpl)aThread.getDatabase();
        EngineDatabaseTable table = getTableName(aClassName, dbInterface);
        DatabaseTableKey tableKey = new DatabaseTableKey(table);
        TableInformationImpl tableInfo = (TableInformationImpl)TableInformationMapImpl.getDBTableMap().get(tableKey, dbInterface);

        return new LockingSelectColumnSet(aClassName, tableInfo,fetchTenantId,aThread);
                }

		public SelectColumnSet getSelectColumnSet(String aClassName, TableInformationImpl aTableInfo, boolean fetchTenantId, IPRThread aThread)
				throws BadClassDefinitionException, ConfigurationException, DatabaseException
        {
        return new LockingSelectColumnSet(aClassName, aTableInfo,fetchTenantId,aThread);
        		}
        
		public SelectColumnSet getSelectColumnSet(String aClassName, TableInformationImpl aTableInfo, boolean fetchTenantId, Iterator aPropertyList, IPRThread aThread)
				throws BadClassDefinitionException,ConfigurationException, DatabaseException
        {
        return new LockingSelectColumnSet(aClassName,aPropertyList, aTableInfo,fetchTenantId,aThread);
        		}

@Override
public boolean isLoaded()
        {
        // True as soon as any class definition is held; isInitializedAtleastOnce is not consulted.
        int size = 0;
        size = mClassDefMap.size();
        return size == 0 ? false : true;
        }

        /**
         * Initializes the ClassMapImpl unless it has already been initialized.
         */
        @Override
        public void init(IPRThread aThread)   throws DatabaseException
                {
                // The unsynchronized check avoids the monitor once the flag is set. The second
                // check inside the monitor stops a thread that waited here from running forceInit
                // again after another thread set the flag.
                if(!this.isInitializedAtleastOnce)
                    {
                    synchronized (this)
                        {
                        if(!this.isInitializedAtleastOnce)
                            {
                            forceInit(aThread);
                            }
                        }
                    }
                }

@Override
public void reInit(IPRThread aThread)   throws DatabaseException
	{
	    // Uses the same monitor as init, so a reinitialization never runs alongside a first
	    // initialization. Unlike init, it runs forceInit on every call.
	    synchronized (this)
	        {
	        forceInit(aThread);
	        }
	}

}
