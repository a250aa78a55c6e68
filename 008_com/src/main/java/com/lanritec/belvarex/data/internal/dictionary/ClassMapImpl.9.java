package com.lanritec.belvarex.data.internal.dictionary;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.lanritec.eclipse.util.collections.HashsetOfString;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.RuleSummaryUtils;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.data.internal.store.TransactionFailure;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.annotation.Nullable;

/**
 * Caches PRClass objects by upper-case class name under mLock, and builds per-class
 * column/property maps from the property definition table.
 */
public class ClassMapImpl implements ClassMap
{
    protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);
    
    /** Used for diagnosis of embedded property mapping. */
    protected static final LogHelper propMapLog = new LogHelper("embedded.property.mapping");

    /** Used to guard access to the map. */
    protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /** Maps from upper case class name to PRClass object. */
    private Map<String,PRClass> mMap = new HashMap<String,PRClass>();

    /** True if this is a multi-tenant environment */
    private static boolean mIsMultiTenantEnv;

    /** Shared qualifier---used to signify that this value for this column is not tenant-specific. */
    private static String mTenantIdSharedQualifier;
    /**
     * Upper-case form of the shared qualifier, appended to upper-case class names to build mMap
     * keys.
     */
    private static String mUCTenantIdSharedQualifier;

    /**
     * This method fetches the cached column-property map if it is present; if not, a db query is used
     * to obtain the column/property mapping, and stores it in a new ColumnPropertyMap, which is cached along with the PRClass.
     *
     * @param aClass PRClass
     * @return ColumnPropertyMap
     * @throws DatabaseException If a Database problem occurs.
     */
    protected ColumnPropertyMap lookupPropertyMap(PRClass aClass, @Nullable EngineDatabase aDB) throws DatabaseException
    {
        // Wires the production collaborators. The package-private overload takes them as
        // parameters so tests can substitute them.
        return lookupPropertyMap(aClass, aDB, new DataStoreManager((DatabaseImpl) aDB), TableInformationMapImpl.getDBTableMap(), new DataStoreTableKeyConstructor());
    }
    
    /**
     * Lets tests replace how a DataStoreTableKey is built from a table.
     */
    class DataStoreTableKeyConstructor {
        
        DataStoreTableKey createDataStoreTableKey(EngineDatabaseTable table)  throws DatabaseException {
            return new DataStoreTableKey(table);
        }
    }

    /**
     * This method fetches the cached column-property map if it is present; if not, a db query is used
     * to obtain the column/property mapping, and stores it in a new ColumnPropertyMap, which is cached along with the PRClass.
     *
     * @param aClass PRClass
     * @return ColumnPropertyMap the column/property map
     * @throws DatabaseException If a Database problem occurs.
     */
    @VisibleForTesting
    ColumnPropertyMap lookupPropertyMap(PRClass aClass, final EngineDatabase aDB, DataStoreManager dataStoreManager, TableInformationMapImpl tableInformationMap, DataStoreTableKeyConstructor tableKeyConstructor) throws DatabaseException
    {
        // Precondition: aDB is non-null. This is checked only when assertions are enabled.
        assert aDB != null;
        
        final DatabaseTableImpl propertyDefTable = getPropertyTable(aDB);
        // The table map is filled lazily, so it must be present before the primary storage
        // location is read.
        if (aClass.getTableMap() == null) {
            lookupTableName(aClass, aDB);
        }
        DataStoreTable table = aClass.getTableMap().getPrimaryStorageLocation();         
        DataStoreTableKey tableKey = tableKeyConstructor.createDataStoreTableKey( table );

        DataStoreTableInformation tableInfo = tableInformationMap.getDataStoreTableInfo(tableKey, aDB, (DatabaseConnectionImpl) null);
        // The shortcuts apply only when the table information is a TableInformationImpl. Any other
        // kind always goes through the property query.
        if (tableInfo instanceof TableInformationImpl) {
            // Rule summary class: the map comes from table metadata via RuleSummaryUtils, with no
            // query against the property table.
            if ("Data-Rule-Summary".equals(aClass.mDef.getName())) {
                ColumnPropertyMap columnPropertyMap = new ColumnPropertyMap
                    (aClass.mDef.getName(),
                     RuleSummaryUtils.getColumnPropertyMapForRuleSummary((TableInformationImpl) tableInfo));
                if (aClass.mColumnPropertyMap == null) {
                    aClass.mColumnPropertyMap = new HashMap(1);
                }

                // Cached under the null key. An existing map is reused and only that entry is
                // replaced, the same as in the other two branches.
                aClass.mColumnPropertyMap.put(null, columnPropertyMap);

                return columnPropertyMap;
            } else if (isPropertyMappingTrivial(aClass, (TableInformationImpl) tableInfo)) {
                // Mixed-case identifiers, no explicit column/property mapping and no tenant
                // override of shared instances: no property map is needed.

                ColumnPropertyMap columnPropertyMap = new ColumnPropertyMap(aClass.mDef.getName(), null); // assume trivial
                if (aClass.mColumnPropertyMap == null) {
                    aClass.mColumnPropertyMap = new HashMap(1);
                }

                aClass.mColumnPropertyMap.put(null, columnPropertyMap);

                return columnPropertyMap;
            }
        }
        
        // Runs inside the data store transaction. before() builds the SQL and starts PAL timing,
        // action() reads property names and caches the result on aClass, and after() stops the
        // timer.
        class LookupPropertyAction extends TransactionActionAdapter<ColumnPropertyMap> {
        

        /** Duration counter for the timer monitor to measure Other IO used during this class's txn action. */
        private PALDuration otherIOElapsedTimer = null;
        private DataStoreTableInformation tableInfo=null;
        private DataStoreTableInformation propertyTableInfo = null;
        private final Set<String> ancestorAndClassGroupMemberList = new HashSet<String>();
        private DataStoreTable table;
        private String query;
        
        @Override
        public ColumnPropertyMap action() throws DatabaseException, TransactionFailure {
          
            DatabasePreparedStatement stmt = null;
            try
            {
                // Runs the query that before() built. action() relies on before() having filled
                // query, tableInfo and the class-name set first.
                stmt = getTransaction().getPrimaryConnection(propertyDefTable.getDBName()).prepareStatement(query,"Rule-Obj-Property", DatabasePreparedStatementImpl.sSQLSelect,propertyDefTable.getFullyQualifiedTableName());
                try
                {
                    stmt.setString(1, "Rule-Obj-Property");
                    int bindIdx = 2;

                    Iterator<String> classIterator = ancestorAndClassGroupMemberList.iterator();
                    while (classIterator.hasNext())
                    {
                        // Binds one value per IN placeholder, in the set's own iteration order.
                        // The set is not changed after before() built the query, so the bind count
                        // matches the placeholder count. For a class with two distinct ancestors,
                        // indexes 2 to 4 take the class names and, when multi-tenant, 5 and 6 take
                        // the tenant values.
                        stmt.setString(bindIdx++, classIterator.next());
                    }

                    if (mIsMultiTenantEnv)
                    {
                        // Both qualifiers are bound without their first character. The tenant
                        // clause then matches rows of the current tenant or shared rows.
                        stmt.setString(bindIdx++, mTenantIdSharedQualifier.substring(1));
                        stmt.setString(bindIdx++, getTenantIdQualifier().substring(1));
                    }

                    if (oLog.isDebugEnabled())
                        oLog.debug("Performing query to get property information for class " + aClass.mDef.getName() + ": " + query);

                    DatabaseResultSetAPI resultSet = stmt.executeQuery();
                    try
                    {
                        Map propertyMap = new HashMap();
                        Map classColumnMap = aClass.mDef.getColumnMap();
                        while (resultSet.next())
                        {
                            String propertyName = resultSet.getString(1);
                            // don't let the empty string (or null) be a property name:
                            if (propertyName == null || propertyName.length() == 0)
                            {
                                oLog.warn("Encountered a property record (defined on class "
                                          + aClass.mDef.getName()
                                          + ") with an empty name (pyPropertyName); it will be ignored");
                                continue;
                            }
                            String columnName = (String) classColumnMap.get(propertyName);
                            // Kept before defaulting: null means the property has no explicit
                            // column, and only such properties are searched for embedded mappings
                            // below.
                            String storedColumnName = columnName;
                            if (columnName == null)
                            {
                                columnName = propertyName;
                            }
                            // Format the column names the same way that they are at the table level.
                            columnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(columnName, tableInfo.getIdentifierCase());

                            // Explicitly mapped properties take precedence over properties mapped by name
                            if (!propertyMap.containsKey(columnName) || classColumnMap.containsKey(propertyName))
                                propertyMap.put(columnName, propertyName);
                            // Now look for embedded properties as well.
                            if (!classColumnMap.isEmpty() && storedColumnName == null)
                            {
                                // Here we can get advantage of user-defined columns, if the property is decomposed.
                                Set mappedProperties = classColumnMap.keySet();
                                Iterator mappedPropertiesItr = mappedProperties.iterator();
                                while (mappedPropertiesItr.hasNext())
                                {
                                    String mappedProperty = (String) mappedPropertiesItr.next();
                                    // Example: for property Address and a mapped key Address.City
                                    // with column C, column C is mapped to ".Address.City", which
                                    // is stored with a leading dot. This replaces any earlier
                                    // entry for that column.
                                    if (mappedProperty.length() > propertyName.length()+1 && mappedProperty.startsWith(propertyName) && mappedProperty.contains("."))
                                    {
                                        columnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase((String) classColumnMap.get(mappedProperty), tableInfo.getIdentifierCase());
                                        Column columnInTable;
                                        // For a column name containing "#", the table's own column
                                        // name is used when the table has that column, or has one
                                        // with "#" replaced by "_". Otherwise the formatted name
                                        // is kept.
                                        if(columnName.contains("#") && ((columnInTable = tableInfo.getColumn(columnName)) != null || (columnInTable = tableInfo.getColumn(StringUtils.replaceAll(columnName, "#", "_"))) != null || columnInTable != null ))
                                            columnName=columnInTable.getName();
                                        propertyMap.put(columnName, "." + mappedProperty);
                                        if (propMapLog.isDebugEnabled())
                                             propMapLog.debug("  .. embedded property mapping of property " + propertyName + " to column " + columnName);
                                    }
                                }
                            }
                        }
                        
                        // Map key properties that have a column in the table but no property record.
                        if (!tableInfo.hasStream())
                        {
                            List<String> keyPropList = aClass.mDef.getKeyPropertyList();
                            Iterator<String> keyPropListItr = keyPropList.iterator();
                            while (keyPropListItr.hasNext())
                            {
                                String key = keyPropListItr.next();
                                String explicitColumnName = (String)classColumnMap.get(key);
                                if (explicitColumnName != null)
                                    explicitColumnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(explicitColumnName, tableInfo.getIdentifierCase());
                                else
                                    explicitColumnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(key, tableInfo.getIdentifierCase());
                                // Only for tables without a stream. A key property with no
                                // property record but with a column in the table, found by
                                // explicit or by-name column in table case, is added with a
                                // warning. A key that already appears as a mapped property is left
                                // alone.
                                if (!propertyMap.containsValue(key) && tableInfo.getColumn(explicitColumnName) != null)
                                {
                                    propertyMap.put(explicitColumnName, key);
                                    oLog.warn("Class " + aClass.mName + " is defined with key " + key + " but no corresponding property for that key exists in the class.");
                                }
                            }
                        }

                        ColumnPropertyMap columnPropertyMap = new ColumnPropertyMap(aClass.mDef.getName(), propertyMap);
                        if (aClass.mColumnPropertyMap == null)
                        {
                            aClass.mColumnPropertyMap = new HashMap(1);
                        }

                        aClass.mColumnPropertyMap.put(null, columnPropertyMap);

                        return columnPropertyMap;
                    }
                    finally
                    {
                        // The nested finally blocks close the result set before the statement,
                        // also when reading throws.
                        resultSet.close();
                    }
                }
                finally
                {
                    stmt.close();
                }
            }
            catch (SQLException ex)
            {
                // stmt is still null when prepareStatement itself fails, so no SQL or inserts are
                // reported then.
                DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex,
                                           0,
                                           "Database problem encountered when trying to map column names to property names",
                                           propertyDefTable.getDBName(),
                                           stmt == null ? null : stmt.getPreparedStatementSQL(),
                                           stmt == null ? null : stmt.getInserts());
                throw dbEx;
            }
        }

        @Override
        public void after() {

            // The timer is set only by startPal when the thread has a PAL. Otherwise there is
            // nothing to stop.
            if (otherIOElapsedTimer != null) {
                otherIOElapsedTimer.stopTiming();
            }
        }

        @Override
        public Optional<ColumnPropertyMap> before() throws DatabaseException, ConfigurationException {
            if (aClass.mTableMap == null) {
                lookupTableName(aClass, aDB);
            }
            // before() resolves table and tableInfo again through the static table map and a
            // directly built key. It does not use the tableInformationMap and tableKeyConstructor
            // given to the outer method, so substitutes passed there do not reach the query.
            table = aClass.mTableMap.getPrimaryStorageLocation();
            DataStoreTableKey tableKey = new DataStoreTableKey((table));
            startPal(aDB);
            this.tableInfo= TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, aDB, (DatabaseConnectionImpl) null);

            DataStoreTableKey propDefTableKey = new DataStoreTableKey(propertyDefTable);
            propertyTableInfo = TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(propDefTableKey, aDB, (DatabaseConnectionImpl) null);
            
            //prepare the query
            for (Iterator ancestorIter = getNonLockingAncestorIter(aClass); ancestorIter.hasNext();)
            {
                String ancestorClassName = ((PRClass) ancestorIter.next()).mDef.getName();
                ancestorAndClassGroupMemberList.add(ancestorClassName);
            }
            // Add the classgroup members
            final Collection classGroupMembers = aClass.mClassGroupMembers;
            if (classGroupMembers != null)
            {
                for (final Object classGroupMember : classGroupMembers) {
                    PRClass classDef;
                    classDef = (PRClass) classGroupMember;
                    String classGroupMemberName = classDef.mDef.getName();
                    ancestorAndClassGroupMemberList.add(classGroupMemberName);
                }
            }

            StringBuilder queryBuilder = StringBuilderFactory.acquire(512);
            queryBuilder.append("select pyPropertyName ");
            queryBuilder.append(" from ");
            queryBuilder.append(propertyDefTable.getFullyQualifiedTableName());
            queryBuilder.append(" where pxObjClass = ? ");

            // The ancestor iterator always returns aClass first, so this set is never empty and
            // the IN list always has at least one placeholder.
            if (ancestorAndClassGroupMemberList.size() > 0)
            {
                queryBuilder.append(" AND pyClassName IN (");

                for (int i = 1; i <= ancestorAndClassGroupMemberList.size(); i++)
                {
                    queryBuilder.append(" ?");

                    if (i < ancestorAndClassGroupMemberList.size())
                        queryBuilder.append(", ");
                }

                queryBuilder.append(")");

                if (mIsMultiTenantEnv) //and (tenantid=value or tenantid=globalValue)
                    queryBuilder.append(" and (").append("pzTenantId").append(" = ? or ")
                            .append("pzTenantId").append(" = ?)");
            }
            
            query = StringBuilderFactory.exchangeForString(queryBuilder);
            
            return Optional.absent();
            
        }

        private void startPal(EngineDatabase aDB) {
            // Get the PAL for this thread, if there is one.
            if (aDB != null)
            { // We should always have an aDB, but you never know.
                IPRThread thread = aDB.getThread();
                if (thread != null)
                {
                    IPAL pal = (IPAL) thread.getPAL();
                    // Only collect statistics when the thread has a PAL.
                    if (pal != null)
                    { // Collect PAL stats.
                        // Count checking a database for info.
                        ((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder()
                                                   .getOtherIOCount()))
                                .increment();
                        // Start the other IO timer.
                        otherIOElapsedTimer = (PALDuration) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder()
                                                                           .getOtherIOElapsed());
                        // Started here and stopped in after().
                        otherIOElapsedTimer.startRecursiveTiming();
                    }
                }
            }
        }
            
        }
        
        TransactionActionAdapter<ColumnPropertyMap> retryOperation= new LookupPropertyAction();
        IPRThread thread = aDB == null ? null :  aDB.getThread();
        
        // Reads in an auto-or-join transaction over the property table's database.
        return dataStoreManager.readInTransaction(TransactionAttribute.AUTO_OR_JOIN,
                                                           retryOperation,
                                                new ResourceSet().add(propertyDefTable.getDBName()),true
                                                );
    }


    /**
     * All three must hold for the map without entries: mixed-case identifiers, no explicit column
     * mapping, and no tenant override of shared instances.
     */
    private boolean isPropertyMappingTrivial(PRClass aClass, TableInformationImpl tableInfo) throws DatabaseException {
        return isTableIdentifierMixedCase(tableInfo)
           && !aClass.mDef.specifiesColumnPropertyMapping()
           && isClassMtVisibilityOverrideShared(aClass);
    }

    /**
     * @return true if multitenancy is off,
     *         or if instance visibility is not TENANT_CAN_OVERRIDE_SHARED;
     *         false otherwise.
     */
    private boolean isClassMtVisibilityOverrideShared(PRClass aClass)
    {
        return !mIsMultiTenantEnv
                || aClass.mDef.getMultitenantInstanceVisibility() != PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
    }

    /**
     * Returns true if the table's identifiers are mixed case.
     */
    private boolean isTableIdentifierMixedCase(TableInformationImpl tableInfo)
    {
        return tableInfo.getIdentifierCase() == IDatabaseInformation.IdentifierCase.MIXED;
    }

    private DatabaseTableImpl getPropertyTable(EngineDatabase aDB) throws DatabaseException
    {
        // Rule-Obj-Property is looked up by its upper-case name, the form used as a map key.
        PRClass propertyClass = getPRClass(StringUtils.toUpperCase(null,"Rule-Obj-Property"));
        if (propertyClass.mTableMap==null) {
            lookupTableName(propertyClass, aDB);
        }
        DatabaseTableImpl propertyDefTable = (DatabaseTableImpl)propertyClass.mTableMap.getPrimaryStorageLocation();
        // A second lookup is made when the table map exists but has no primary location. The
        // location is then read again.
        if (propertyDefTable == null) {
            lookupTableName(propertyClass, aDB);
            propertyDefTable = (DatabaseTableImpl)propertyClass.mTableMap.getPrimaryStorageLocation();
        }
        return propertyDefTable;
    }
    /**
     * Returns a new immutable Iterator over the given class and its ancestors, following pattern parents
     * (when the current directed class uses pattern inheritance) and directed parents. A class that has
     * already been returned is not returned again.
     *
     * @param aClass final PRClass
     * @return Iterator
     */
    protected Iterator getNonLockingAncestorIter(final PRClass aClass)
    {
        // Takes no lock itself. The element after the one returned is computed inside next(), so
        // hasNext() is only a null check. Example: A uses pattern inheritance, with pattern parent
        // B and directed parent C. The iterator returns A, then B, then C.
        return new Iterator()
        {
            private PRClass mCurrentDirectedClass = aClass;
            private boolean mDoesCurrentDirectedClassUsePatternInheritance;
            
            private PRClass mNextClass;
            private final HashsetOfString mClassesAlreadyReturnedSet = new HashsetOfString();

            {
                mDoesCurrentDirectedClassUsePatternInheritance = mCurrentDirectedClass.mDef.usesPatternInheritance();
                mNextClass = mCurrentDirectedClass;
            }
            
            public boolean hasNext()
            {
                return mNextClass != null;
            }

            public Object next()
            {
                if (mNextClass == null)
                    throw new NoSuchElementException();

                PRClass classToReturn = mNextClass;
                mClassesAlreadyReturnedSet.add(classToReturn.mDef.getName());
                do
                {
                    // try to return from PatternParent, if applicable:
                    if (mDoesCurrentDirectedClassUsePatternInheritance)
                    {
                        // The pattern chain is followed from the last class reached, as long as
                        // the current directed class uses pattern inheritance. When it ends, the
                        // walk falls back to the directed parent.
                        mNextClass = mNextClass.mPatternParent;
                        if (mNextClass != null)
                        {
                            if (mNextClass.mDef == null)
                            {
                                // A class without a definition stops the walk with
                                // IllegalStateException.
                                throw new IllegalStateException("Encountered class " + mNextClass.mName + " with a null definition");
                            }
                            continue;
                        }
                    }
                    // try to return from DirectedParent:
                    mNextClass = mCurrentDirectedClass.mDirectedParent;
                    if (mNextClass == null)
                        return classToReturn;
                    mCurrentDirectedClass = mNextClass;
                    mDoesCurrentDirectedClassUsePatternInheritance = mCurrentDirectedClass.mDef.usesPatternInheritance();
                    if (mNextClass.mDef == null)
                    {
                         throw new IllegalStateException("Encountered class " + mNextClass.mName + " with a null definition");
                    }
                } while (mClassesAlreadyReturnedSet.contains(mNextClass.mDef.getName()));
                return classToReturn;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }
    /**
     * Returns an immutable Iterator over the definitions of the descendants of the given class
     * that use pattern inheritance.
     *
     * @param aClassName String
     * @param aUCClassName String
     * @return Iterator
     * @throws BadClassDefinitionException if the class is not found
     */
    @Override
    public Iterator getPatternDescendantIter(String aClassName, String aUCClassName) throws BadClassDefinitionException
    {
        mLock.readLock().lock();
        try
        {
            // Look up the tenant-qualified class first, then the shared one.
            final PRClass prClass;
            // The tenant-qualified key is tried first, then the shared one. Keys are the
            // upper-case class name followed by the upper-case qualifier.
            if (mIsMultiTenantEnv)
            {
                String ucTenantIdQualifier = getTenantIdQualifier(true);
                PRClass prClassTemp = mMap.get(StringUtils.concat(0,aUCClassName,ucTenantIdQualifier));
                if (prClassTemp == null)
                   prClassTemp = (PRClass) mMap.get(StringUtils.concat(0,aUCClassName, mUCTenantIdSharedQualifier));
                prClass = prClassTemp;
            }
            else prClass = (PRClass) mMap.get(aUCClassName);
            if (prClass == null) {
                // The throw leaves the block between beginCriticalArea and endCriticalArea, and
                // the finally restores the saved state.
                final int toRestore = beginCriticalArea(null);
                try {
                    throw new BadClassDefinitionException(aClassName,"Encountered bad class when looking up descendants for " + aClassName);
                } finally {
                    endCriticalArea(null, toRestore);
                }
            }
            // The read lock is held only while resolving the class and building the walker. Each
            // hasNext and next takes it again on its own, so the lock is not held between calls.
            return new Iterator()
            {
                // This initializer runs while the outer read lock is still held.
                Iterator mIter = getNonLockingPatternDescendantIter(prClass);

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

                public Object next()
                {
                    mLock.readLock().lock();
                    try
                    {
                        // Returns the class definition, not the PRClass.
                        return ((PRClass) mIter.next()).mDef;
                    }
                    finally
                    {
                        mLock.readLock().unlock();
                    }
                }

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

    /**
     * Returns an immutable Iterator over the descendants of the given class that use pattern inheritance.
     * Descendants that do not use pattern inheritance are not returned, but their children are searched.
     *
     * @param aClass final PRClass
     * @return Iterator
     */
    protected Iterator getNonLockingPatternDescendantIter(final PRClass aClass)
    {
        return new Iterator()
        {
            private final Set/*<PRClass>*/ mPatternDescendants;
            private final Set/*<PRClass>*/ mEncounteredDescendants;
            {
                // Copied so that draining the work set never changes aClass.mPatternChildren.
                // aClass is marked as encountered, so it is never returned itself.
                mPatternDescendants = new HashSet/*<PRClass>*/(aClass.mPatternChildren == null ? (Set) Collections.EMPTY_SET : (Set) aClass.mPatternChildren);
                mEncounteredDescendants = new HashSet();
                mEncounteredDescendants.add(aClass);
            }

            public Object next()
            {
                while (!mPatternDescendants.isEmpty())
                {
                    // Takes an arbitrary element, so the visiting order follows HashSet iteration
                    // and is not defined.
                    Iterator patternDescendantIter = mPatternDescendants.iterator();
                    PRClass patternDescendant = (PRClass) patternDescendantIter.next();
                    patternDescendantIter.remove();
                    if (mEncounteredDescendants.contains(patternDescendant))
                        continue;
                    // Non-pattern descendants are dropped but their children are queued, so
                    // pattern classes below them are still found.
                    if (patternDescendant.mDef.usesPatternInheritance())
                    {
                        mEncounteredDescendants.add(patternDescendant);
                        mPatternDescendants.addAll(patternDescendant.mPatternChildren == null ? (Set) Collections.EMPTY_SET : (Set) patternDescendant.mPatternChildren);
                        return patternDescendant;
                    }
                    else
                    {
                        mPatternDescendants.addAll(patternDescendant.mPatternChildren == null ? (Set) Collections.EMPTY_SET : (Set) patternDescendant.mPatternChildren);
                        continue;
                    }
                }
                 throw new NoSuchElementException();
            }

            public boolean hasNext()
            {
              // hasNext also prunes the work set. Encountered and non-pattern entries are removed
              // and their children expanded, leaving a pattern descendant in place for next() to
              // take.
              while (!mPatternDescendants.isEmpty())
                {
                    Iterator patternDescendantIter = mPatternDescendants.iterator();
                    PRClass patternDescendant = (PRClass) patternDescendantIter.next();
                    if (mEncounteredDescendants.contains(patternDescendant))
                    {
                        mPatternDescendants.remove(patternDescendant);
                        continue;
                    }
                    if (patternDescendant == null)
                    {
                        oLog.infoForced("Encountered null patternDescendant");
                        throw new IllegalStateException("Encountered null patternDescendant");
                    }
                    if (patternDescendant.mDef == null)
                    {
                        oLog.infoForced("Encountered class " + patternDescendant.mName + " with a null definition");
                        throw new IllegalStateException("Encountered class " + patternDescendant.mName + " with a null definition");
                    }
                    if (patternDescendant.mDef.usesPatternInheritance())
                        return true;
                    mPatternDescendants.remove(patternDescendant);
                    mPatternDescendants.addAll(patternDescendant.mPatternChildren == null ? (Set) Collections.EMPTY_SET : (Set) patternDescendant.mPatternChildren);
                }

                return false;
            }

            public void remove()
            {
              throw new UnsupportedOperationException();
            }
        };
    }
}
