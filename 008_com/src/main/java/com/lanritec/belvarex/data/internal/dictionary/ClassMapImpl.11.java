package com.lanritec.belvarex.data.internal.dictionary;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.annotation.Nullable;

public class ClassMapImpl implements ClassMap {
    protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);

    /** Guards access to the class map. */
    protected final ReentrantReadWriteLock   mLock      = new ReentrantReadWriteLock();

    /**
     * The known classes, keyed by class name.
     */
    private Map<String, PRClass> mMap = new HashMap<>();

    /** Whether this is a multi-tenant environment. */
    private static boolean mIsMultiTenantEnv;

    /** Uppercase qualifier appended to class names of shared classes in multi-tenancy. */
    private static String mUCTenantIdSharedQualifier;

    final Random mRandomGen = PREngineProvider.getExec().getRandom();


    class ClassAncestors extends ClassAncestorsDigest {
        /**
         * Each instance draws its own random value when it is created.
         */
        final int mRandom = mRandomGen.nextInt();

        private final List<ClassDefinition> mAncestors;

        ClassAncestors(PRClass aRootClass) {
            super();

            List<ClassDefinition> ancList = new ArrayList<>(1);
            for (Iterator it = getNonLockingAncestorIter(aRootClass); it.hasNext();) {
                PRClass anc = (PRClass)it.next();
                ancList.add(anc.mDef);
            }
            // The key is a digest of the whole chain of definitions, uppercased, so it ignores
            // case. Two classes share a key only when their ancestor lists print the same.
            mHashKey = PREngineProvider.getExec().getPRCryptoUtils().digestString(ancList.toString().toUpperCase());

            // The list starts with the root class's own definition, as the ancestor iterator
            // yields the class first; the hypothetical-class method below skips that first
            // element.
            mAncestors = Collections.unmodifiableList(ancList);
            mUCLeafClassName = aRootClass.mDef.getUCName();
            if (mIsMultiTenantEnv) {
                mTenantId = aRootClass.mTenantId;
            }
            else {
                mTenantId = "";
            }
            mSize = mAncestors.size();
        }

        ClassAncestors(String aDeletedClassName) {
            super();

            if (mIsMultiTenantEnv) {
                // In a multi-tenant environment the name must look like "Class:tenant", with the
                // tenant ID after the first colon. Without a colon, indexOf gives -1 and
                // substring(0, -1) throws StringIndexOutOfBoundsException.
                mTenantId = aDeletedClassName.substring( aDeletedClassName.indexOf(":") + 1);
                aDeletedClassName = aDeletedClassName.substring(0, aDeletedClassName.indexOf(":"));
            }
            else {
                mTenantId = "";
            }

            mUCLeafClassName = StringUtils.toUpperCase(null, aDeletedClassName);

            mAncestors = Collections.EMPTY_LIST;
            // A deleted class has no ancestors, so its key is the uppercased name itself rather
            // than a digest.
            mHashKey = mUCLeafClassName;
            mSize = 0;
        }

        List<ClassDefinition> getAncestors() {
            return mAncestors;
        }

    }

    // ============================== NESTED CLASS ============================== //
    /**
     * What the class map keeps about one class.
     */
    protected static class PRClass {
        /**
         * The class name.
         */
        protected String mName;

        /**
         * The definition of this class; may be null.
         */
        protected ClassDefinitionImpl mDef;

        /** The information needed to write SQL selects, saves, and deletes for the class. */
        protected ClassSQL mSQL = null;

        protected ClassStorageLocations mTableMap = null;
        protected Map<String, ColumnPropertyMap> mColumnPropertyMap = null;
        protected PRClass mBaseClass;

        /**
         * The class from which this class directly derives, and the one which has pattern-inheritance
         * relationships with it.  Both of these may be null.
         */
        protected PRClass mDirectedParent = null;
        protected PRClass mPatternParent = null;

        /**
         * Child relationships.  These may be null if there are no children.
         */
        protected Collection mDirectedChildren  = null;
        protected Collection mPatternChildren   = null;

        /**
         * The class group for this class, or null.
         */
        protected PRClass mClassGroupClass  = null;

        /**
         * The siblings in this class's class group, or null.
         */
        protected Collection mClassGroupMembers = null;

        /**
         * The scratchpad stores bits of information extracted from each class definition, to use
         * when putting this class into mMap.
         */
        protected ClassScratchPad mScratchPad   = new ClassScratchPad();

        /**
         * The tenant ID of this class.
         */
        protected String mTenantId  = null;

        /**
         * The information that the class map needs in temporary storage.
         */
        private class ClassScratchPad {
            protected StringMap             mStartupDefPage;
            protected String                mSpecifiedDirectedParentName;

            protected ClassScratchPad() {}

            protected boolean               mIsConcrete = false;
            protected String                mClassGroupName;
            protected boolean               mAllowsLocking      = false;
            protected String                mRulesetName;
            protected boolean               mMarkInstancesDeleted  = false;
            protected boolean               mSpecifiesRuleResolution;
            protected boolean               mUsesPatternInheritance    = false;
            protected boolean               mSpecifiesInheritance= false;
            protected int                   mClassGroupMembership = -1;
            protected List                  mKeyPropertyList;
            protected List                  mLockPropertyList   = null;
            protected boolean               mUsesRuleResolution = false;
            protected boolean               mMayWriteInstances;
            protected Map<String, String[]> mJavaGenerators = Collections.EMPTY_MAP;
            protected String                mJavaWrapperClassName = null;
            protected boolean               mIsExcludedFromFTIndex;
            protected boolean               mHasAutogeneratedKey;
       }

        /**
         * Constructor.  Note the absence of several important fields, which are filled in by other means.
         */
        protected PRClass(StringMap aDefPage)
            throws BadClassDefinitionException
        {
            String value;

            mScratchPad.mStartupDefPage  = aDefPage;
            mName           = aDefPage.getString("pyClassName");
            // A class with no name is rejected; the log names its creator and creation time, or
            // "<unknown>" when either is empty.
            if (mName.length() == 0) {
                value = aDefPage.getString("pxCreateDateTime");
                String createTime = (value.length() == 0)  ?  "<unknown>"  :  value;
                value = aDefPage.getString("pxCreateOperator");
                String createOperator = (value.length() == 0)  ?  "<unknown> "  :  value;
                oLog.warn(StringUtils.concat(0,"There is a class defined without a name!  It was created on ", createTime, " by ", createOperator, "."));
                throw new BadClassDefinitionException(0, "");
            }
            value = aDefPage.getString("pyDerivesFrom");
            mScratchPad.mSpecifiedDirectedParentName    = value;
            value = aDefPage.getString("pyClassType");
            // The class type is compared ignoring case, while every flag below is true only for
            // the exact lowercase string "true".
            mScratchPad.mIsConcrete               = value.equalsIgnoreCase("Concrete");
            value = aDefPage.getString("pyClassGroupIndicator");
            // An empty group indicator is passed on as null.
            mScratchPad.mClassGroupMembership             = ClassDefinitionImpl.determineMembership(mName, (value.length() != 0) ? value : null);
            value = aDefPage.getString("pyClassGroup");
            mScratchPad.mClassGroupName           = value;
            value = aDefPage.getString("pyRuleSet");
            mScratchPad.mRulesetName              = value;
            value = aDefPage.getString("pyMarkedAsDeleted");
            mScratchPad.mMarkInstancesDeleted      = value.equals("true");
            value = aDefPage.getString("pyPatternInheritance");
            mScratchPad.mUsesPatternInheritance = value.equals("true");
            value = aDefPage.getString("pyRuleResolution");
            mScratchPad.mSpecifiesRuleResolution = value.equals("true");
            value = aDefPage.getString("pyClassInheritance");
            mScratchPad.mSpecifiesInheritance   = value.equals("true");
            mScratchPad.mJavaWrapperClassName   = aDefPage.getString("pyJavaWrapperClassName");
            value = aDefPage.getString("pyExcludeFromFTIndex");
            mScratchPad.mIsExcludedFromFTIndex = value.equals("true");
            mTenantId                   = aDefPage.getString("pzTenantId");
            value = aDefPage.getString("pyAutogeneratedKey");
            // Only this flag is checked for a null value; the other getString results are used as
            // if they are never null.
            mScratchPad.mHasAutogeneratedKey = value == null ? false : value.equals("true");
        }

        /**
         * Constructor for an empty PRClass whose fields are filled in by other means.
         */
        protected PRClass() {}

        @Override
        public boolean equals(Object aOther) {
            if (!(aOther instanceof PRClass)) return false;
            PRClass aOtherClass = (PRClass) aOther;
            // Equality needs both the name and the tenant ID to match, and the name comparison is
            // case sensitive. hashCode uses only the name, which stays consistent with this:
            // same-named classes of different tenants share a hash but are not equal.
            return aOtherClass.mName.equals(mName) && StringUtils.compareStringsHandleNulls(mTenantId, aOtherClass.mTenantId);
        }

        @Override
        public int hashCode(){
            return mName.hashCode();
        }

        @Override
        public String toString() {
            // The definition's name is preferred once a definition is attached.
            return (mDef == null)  ?  mName : mDef.getName();
        }

        public ClassStorageLocations getTableMap() {
            return mTableMap;
        }
    }

    // ============================== NESTED CLASS ============================== //
    private class LockingSelectColumnSet extends SelectColumnSet {

        /**
         * Builds a column set that selects every column of the class.
         */
        protected LockingSelectColumnSet(String aClassName, TableInformationImpl aTableInfo, boolean fetchTenantId, IPRThread aThread)
            throws DatabaseException
        {
            super(aTableInfo, true, fetchTenantId);
            PRClass prClass;
            String uClassName = StringUtils.toUpperCase(null, aClassName);

            // The value returned here is handed back to endCriticalArea in the finally, so it is
            // restored even when a lookup throws.
            int nResults = beginCriticalArea(aThread);
            try {
                mLock.readLock().lock();
                try {
                    // There may not be entries for the particular PRClass/table map/column map.  If there are not,
                    // the maps must be reloaded.
                    prClass = getPRClass(aClassName, uClassName);
                    if (prClass.mTableMap == null ||
                        prClass.mColumnPropertyMap == null || prClass.mColumnPropertyMap.get(null) == null)
                    {
                        // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so
                        // the read lock is released first; keeping it would deadlock this thread
                        // on the write lock.
                        mLock.readLock().unlock();
                        mLock.writeLock().lock();
                        try {
                            // The class is fetched and checked again under the write lock because
                            // another thread may have loaded the maps between the unlock and the
                            // lock; this keeps each lookup from running twice.
                            prClass = getPRClass(aClassName, uClassName);
                            if (prClass.mTableMap == null)
                                lookupTableName(prClass, (EngineDatabase)aThread.getDatabase());
                            // The partition name is always null here, so this check matches the
                            // get(null) check in the condition above.
                            String partitionName = null;
                            if (prClass.mColumnPropertyMap == null || prClass.mColumnPropertyMap.get(partitionName) == null)
                                lookupPropertyMap(prClass, (EngineDatabase)aThread.getDatabase());
                        }
                        finally {
                            // Taking the read lock before releasing the write lock is a permitted
                            // downgrade. It leaves no gap for a writer, and it keeps the read
                            // unlock in the outer finally balanced.
                            mLock.readLock().lock();
                            mLock.writeLock().unlock();
                        }
                    }
                    // The column map is keyed by partition, and only the null partition is used
                    // here.
                    mPropertyMap = prClass.mColumnPropertyMap.get(null);
                    mNeedEverything = true;

                    // Build the table key for the class's table.
                    DatabaseTableImpl table = (DatabaseTableImpl) prClass.mTableMap.getStorageLocation(aThread);
                    new DatabaseTableKey(table);
                }
                finally {
                    // Never fail to assuage the locker of all locks.
                    mLock.readLock().unlock();
                }
            }
            finally {
                endCriticalArea(aThread, nResults);
            }
        }

        /**
         * Builds a column set for the given properties of the class with the given name.
         */
        LockingSelectColumnSet(String aClassName, Iterator aPropertyList, TableInformationImpl aTableInfo, boolean fetchTenantId, @Nullable IPRThread aThread)
            throws ConfigurationException, DatabaseException, WrongModeException
        {
            super(aTableInfo, false, fetchTenantId);
            PRClass prClass;
            String uClassName = StringUtils.toUpperCase(null, aClassName);

            int nResults = beginCriticalArea(aThread);
            try {

                mLock.readLock().lock();
                try {

                    prClass = getPRClass(aClassName, uClassName);

                    // There may not be entries for the particular PRClass/property->table map/table/SQL/column map.
                    // If there are not, the maps, tables, and SQL statements must be reloaded.
                    String partitionName = null;
                    if (prClass.mTableMap == null || prClass.mColumnPropertyMap == null ||
                            prClass.mColumnPropertyMap.get(partitionName) == null || prClass.mSQL == null)
                    {
                        // As above, the read lock must be dropped before the write lock is
                        // requested. The database is chosen while no lock is held.
                        mLock.readLock().unlock();

                        // Without a thread, a fresh DatabaseImpl is used for the lookups.
                        Database db = (aThread != null) ? aThread.getDatabase() : DatabaseImpl.newDatabaseImpl(null);
                        mLock.writeLock().lock();
                        try {
                            // This is the same double check as in the other constructor: re-read
                            // under the write lock, and fill in only the parts that are still
                            // missing.
                            prClass = getPRClass(aClassName, uClassName);
                            if (prClass.mTableMap == null)
                                lookupTableName(prClass, (EngineDatabase)db);
                            if (prClass.mColumnPropertyMap == null || prClass.mColumnPropertyMap.get(partitionName) == null)
                                lookupPropertyMap(prClass, (EngineDatabase)db);
                            if (prClass.mSQL == null)
                                lookupSQL(prClass, (DatabaseImpl) db);
                        }
                        finally {
                            // The read lock is taken back before the write lock is released, so
                            // the finally below always has a read lock to release.
                            mLock.readLock().lock();
                            mLock.writeLock().unlock();
                        }
                    }

                    mPropertyMap = prClass.mColumnPropertyMap.get(null);

                    // Build the table key for the class's table.
                    DatabaseTableImpl table = (DatabaseTableImpl) prClass.mTableMap.getStorageLocation(aThread);
                    new DatabaseTableKey(table);

                    // Use the class's SQL.
                    mSQL = prClass.mSQL;

                    // Build the select list.
                    while (aPropertyList.hasNext()) {
                        String qualifiedPropertyName = (String) aPropertyList.next();
                        // A "property name" may well be a qualified property reference; only atomic names
                        // map to columns.
                        String propertyName = PropertyReferenceImpl.getNameIfAtomic(qualifiedPropertyName);
                        // This needs mDef to be set for the class. A name found in the map is
                        // replaced by its mapped value, and other names are added unchanged.
                        Map columnPropertyMap = prClass.mDef.getPropertyToColumnMap();
                        if (propertyName != null && columnPropertyMap != null  &&  columnPropertyMap.containsKey(propertyName))
                        {
                            propertyName = (String) columnPropertyMap.get(propertyName);
                        }
                        // A property that is not an atomic name cannot be mapped to one column, so
                        // the whole row is selected instead. Building stops, the remaining
                        // properties are not read, and pxObjClass, pzInsKey and the key properties
                        // are not added; the finally blocks still release the lock.
                        if (propertyName == null) {
                            mNeedEverything = true;
                            return;
                        }
                        super.add(propertyName);
                    }

                    // Internal tables also need the class and key columns; external ones need the key properties.
                    if (!mSQL.isExternal())
                    {
                        add("pxObjClass");
                        add("pzInsKey");
                    } else {
                        // Select key properties instead
                        for (Iterator keyPropertyIter = prClass.mDef.getKeyPropertyList().iterator(); keyPropertyIter.hasNext();) {
                            String keyProperty = (String)keyPropertyIter.next();
                            add(keyProperty);
                        }
                    }


                } finally {
                    // Never fail to assuage the locker of all locks.
                    mLock.readLock().unlock();
                }
            } finally {
                endCriticalArea(aThread, nResults);
            }
        }

        /**
         * Returns the select list while holding the class map's read lock.
         */
        @Override
        public String getSelectList() throws DatabaseException {
            // The read lock is held while the select list is built, so no writer can change the
            // class map's entries mid-build.
            mLock.readLock().lock();
            try {
                return super.getSelectList();
            } finally {
                mLock.readLock().unlock();
            }
        }

    }

    void makeCondensedPages(Collection aInstances, Map classMap, Map classGroupMap) {
        String tenantIdQualifier = mIsMultiTenantEnv ? this.getTenantIdQualifier() : "";
        String className;
        String classGroupName;
        String type;
        for (Iterator changeIter = aInstances.iterator(); changeIter.hasNext();) {

            ClipboardPageAPI change    = (ClipboardPageAPI) changeIter.next();

            // Dictionary lookup is switched off while the raw page values are read. The finally
            // restores it even when an instance is skipped by continue.
            boolean wasDictionaryLookupEnabled = change.setUseDictionaryLookup(false);
            try {
                type = change.getString("pxObjClass");
                // Instances with no pxObjClass are skipped, as are classes and class groups with a
                // missing or empty name.
                if ( type == null) continue;

                if (type.equals("Rule-Obj-Class")) {
                    ClipboardProperty classNameProperty = change.getIfPresent("pyClassName");
                    if(classNameProperty == null)
                        continue;// silently skip classes without pyClassName

                    className = classNameProperty.getStringValue();
                    if (className.length() == 0) continue;

                    if (mIsMultiTenantEnv) {
                        // The tenant ID is the qualifier without its first character. It is
                        // written into the page before condensing so the condensed copy carries
                        // it.
                        change.putString("pzTenantId", tenantIdQualifier.substring(1));
                    }
                    StringMap condensedPage     = ClassMapDataUtils.condenseClassDefinition(change);
                    // Keys are the name as given, followed by the tenant qualifier when there is
                    // one; case is not changed.
                    classMap.put(StringUtils.concat(0, className, tenantIdQualifier), condensedPage);
                }
                else if (type.equals("Data-Admin-DB-ClassGroup")) {
                    ClipboardProperty classGroupProperty = change.getIfPresent("pyClassGroup");
                    if ( classGroupProperty == null) continue;

                    classGroupName = classGroupProperty.getStringValue();
                    if (classGroupName.length() == 0) continue;

                    StringMap condensedPage     = ClassMapDataUtils.condenseClassDefinition(change);
                    classGroupMap.put(StringUtils.concat(0, classGroupName, tenantIdQualifier), condensedPage);
                }
            } finally {
                change.setUseDictionaryLookup(wasDictionaryLookupEnabled);
            }
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public Iterator getAncestorsOfHypotheticalClass(ClipboardPage aClassDef) {
        PRClass dummyClass;
        try {
            String tenantIdQualifier = mIsMultiTenantEnv ? this.getTenantIdQualifier() : "";
            StringMap defMap = ClassMapDataUtils.condenseClassDefinition(aClassDef, mIsMultiTenantEnv ? tenantIdQualifier.substring(1) : null);
            // Lock the class map while building the dummy class.
            mLock.readLock().lock();
            try {
                // Get a PRClass that ISN'T (necessarily) in mMap, but from which we'll get an iterator for the
                // position of its ancestors, if any.
                dummyClass = new PRClass(defMap);
                ClassDefinitionImpl dummyDef = new ClassDefinitionImpl(
                    this,
                    dummyClass.mName, dummyClass.mTenantId,
                    Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                    false, false, false, false, false,
                    dummyClass.mScratchPad.mUsesPatternInheritance,
                    false, null,
                    dummyClass.mScratchPad.mSpecifiedDirectedParentName,
                    0, false,
                    Collections.EMPTY_MAP,
                    null, null, null, dummyClass.mScratchPad.mIsExcludedFromFTIndex,
                    dummyClass.mScratchPad.mHasAutogeneratedKey);

                dummyClass.mDef = dummyDef;

                // The pattern parent is looked up under the tenant-qualified name, matching the
                // keys used for stored classes.
                dummyClass.mPatternParent       = findPatternParentInSetupLists(StringUtils.concat(0, dummyClass.mName, tenantIdQualifier), mMap, null, null);
                dummyClass.mDirectedParent      = getPRClass(StringUtils.toUpperCase(null, dummyClass.mScratchPad.mSpecifiedDirectedParentName));

                // Every class other than @baseclass must have an existing directed parent.
                if (dummyClass.mDirectedParent == null) {
                    // The check for the root class is case sensitive.
                    if (!dummyClass.mName.equals("@baseclass")) {

                        // The exception is thrown inside the critical area. The finally still
                        // restores the saved value as the exception leaves.
                        int toRestore = beginCriticalArea(null);
                        try {
                            throw new PRRuntimeException("Database-Config\tThis class specifies a nonexistent parent class: \""+dummyClass.mScratchPad.mSpecifiedDirectedParentName+"\"");
                        }
                        finally {
                            endCriticalArea(null, toRestore);
                        }
                    }
                    // @baseclass needs no parent and has no ancestors
                    return Collections.EMPTY_LIST.iterator();
                }

            } finally {
                mLock.readLock().unlock();
            }
            // The PRClass exists and has a parent. The iterator should exclude the PRClass itself.
            Iterator iter = getAncestorIter(dummyClass);
            iter.next();
            return iter;
        }
        catch(BadClassDefinitionException ex) {
            // A definition without a class name ends up here, wrapped as an unchecked exception.
            throw new PRRuntimeException(ex);
        }
    }

    private class PRDescendantAggregator extends HashSet<String> {
        private static final long serialVersionUID = 1L;

        public PRDescendantAggregator() {
            super(1);
        }

        /**
         * Adds the uppercased class name and, when the class is known, the names of its descendants.
         */
        @Override
        public boolean add(String key) {
            // Null keys are ignored. Every other key returns true, even when it was already
            // present, so the "updated" result in addAll is true for any class name it passes on.
            if (key == null) {
                return false;
            }
            String ucKey = StringUtils.toUpperCase(null, key);
            // Descendants are gathered only the first time a name is added; adding a name again
            // does no further work.
            if (super.add(ucKey)) {
                PRClass prClass = (PRClass) mMap.get(ucKey);

                // In multi-tenancy, fall back to the shared class of that name
                if (prClass == null && mIsMultiTenantEnv ) {
                    // The separator index is found in the original key and applied to the
                    // uppercased copy. For example, "Work-A:t1" gives the shared class "WORK-A"
                    // with the shared qualifier appended.
                    int nSepIdx = key.indexOf(":");
                    String ucClassName = (nSepIdx != -1) ? ucKey.substring(0, nSepIdx) : ucKey;

                    prClass = mMap.get( StringUtils.concat(0, ucClassName, mUCTenantIdSharedQualifier));
                }


                if (prClass != null) {
                    PRClass aClass;

                    for (Iterator descIt = getNonLockingDescendantIter(prClass); descIt.hasNext();) {
                        aClass = (PRClass) descIt.next();
                        // In a multi-tenant environment, descendants are added as their name plus
                        // the current tenant qualifier. Otherwise the uppercased definition name
                        // is used.
                        super.add( mIsMultiTenantEnv ? StringUtils.concat(1, aClass.mName, getTenantIdQualifier()) : aClass.mDef.getUCName() );
                    }
                }
            }
            return true;
        }

        /**
         * Adds the classes named by the Rule-Obj-Class pages in the collection, with their descendants.
         */
        @Override
        public boolean addAll(Collection c) {
            ClipboardPageAPI change;
            ClipboardProperty classNameProperty;
            Iterator cadIterator = c.iterator();
            boolean updated = false;

            while(cadIterator.hasNext() ){
                change = (ClipboardPageAPI)cadIterator.next();

                if( "Rule-Obj-Class".equals(change.getString("pxObjClass"))){
                    classNameProperty = change.getIfPresent("pyClassName");
                    if( classNameProperty != null && classNameProperty.getStringValue().length() > 0 )  {
                        // Without multi-tenancy, the page's class name is enough to identify the
                        // class.
                        if(!mIsMultiTenantEnv) {
                            if(this.add(StringUtils.toUpperCase(null, classNameProperty.getStringValue())))
                                updated = true;
                            continue;
                        }
                        ClipboardProperty tenantIdProperty = change.getIfPresent("pzTenantId");
                        // In a multi-tenant environment, a class name counts only when the page
                        // also has a tenant ID. The key is "name:tenant", the form the
                        // deleted-class constructor and add() split on.
                        if( tenantIdProperty != null && tenantIdProperty.getStringValue().length() > 0 ) {
                            if(this.add( StringUtils.concat(1, classNameProperty.getStringValue(),":", tenantIdProperty.getStringValue())))
                                updated = true;
                            continue;
                        }
                    }
                    // Otherwise fall back to the class name held in pzInsKey.
                    if ( (classNameProperty = change.getIfPresent("pzInsKey")) != null && classNameProperty.getStringValue().length() >= 16 )  {
                        String pzInsKeyValue = classNameProperty.getStringValue();

                        if ( pzInsKeyValue.length() >= 16 )  {
                            if ( mIsMultiTenantEnv )  {
                                ClipboardProperty tenantIdProperty = change.getIfPresent("pzTenantId");

                                // In a multi-tenant environment a pzInsKey without a tenant ID
                                // adds nothing.
                                if ( tenantIdProperty != null && tenantIdProperty.getStringValue().length() > 0 ) {
                                    if ( this.add(StringUtils.concat(1, classNameProperty.getStringValue().substring(15), ":", tenantIdProperty.getStringValue())) )
                                        updated = true;
                                }
                            } else
                                if ( this.add(StringUtils.toUpperCase(null, classNameProperty.getStringValue().substring(15))) )
                                    updated = true;
                        }
                    }
                }
            }
            // This is true when at least one class name was passed to add().
            return updated;
        }
    }

}
