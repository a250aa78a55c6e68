/*
 * Holds the fixed settings of one class definition: key and lock property lists, inheritance and
 * rule-resolution flags, class group membership and the definition page. It answers hierarchy and
 * storage questions by delegating to the shared ClassMap singleton. Hierarchy lookups turn a
 * BadClassDefinitionException into null, false or an empty collection, except getBaseClass, which
 * throws. Storage lookups resolve the class's table through ClassMap and then
 * DatabaseInformationMap or TableInformationMap, taking the database from a PublicAPI argument or
 * from the thread held by ThreadContainer. Two values are filled lazily per instance: the rule
 * status and the ruleset context.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Definition of a single class: its key and lock properties, inheritance settings, class group membership and
 * storage information.
 */
public final class ClassDefinitionImpl implements ClassDefinition {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ClassDefinitionImpl.java,v 1.30 2006/06/08 20:28:25 jdoe Exp $");
    /**
     * Class group membership codes, produced by determineMembership and stored in
     * mClassGroupMembership.
     */
    public static final int NOT_PART_OF_CLASSGROUP = 0;
    public static final int CLASSGROUP_HEAD = 1;
    public static final int CLASSGROUP_MEMBER = 2;

    /**
     * The logger is built from the Class object cached in cachedSelfClass; because that field has
     * no initializer of its own, the value stored here during static initialization is kept.
     */
    private static final LogHelper oLog = new LogHelper(
            (ClassDefinitionImpl.cachedSelfClass == null) ? (ClassDefinitionImpl.cachedSelfClass = classForName("com.lanritec.belvarex.engine.database.ClassDefinitionImpl")) : ClassDefinitionImpl.cachedSelfClass);

    private final String mName;
    private final String mUCName; // Upper Case Class Name

    /**
     * Ordered property names forming the key; usesInheritance looks only at the first entry.
     */
    private final List mKeyPropertyList;

    /**
     * Either the very same list object as mKeyPropertyList or a read-only view of a
     * caller-supplied list; mHasCustomLockProperties records which.
     */
    private final List mLockPropertyList;
    private final boolean mHasCustomLockProperties;

    private final boolean mIsConcrete;
    private final boolean mMayWriteInstances;
    private final boolean mSpecifiesInheritance;
    private final boolean mUsesRuleResolution;
    private final boolean mSpecifiesRuleResolution;
    private final boolean mUsesPatternInheritance;
    private final boolean mAllowsLocking;
    private final boolean mUsesCache;
    private int mIsRule = 0; // -1 means no, 0 means uncertain, 1 means yes.
    private final String mRulesetName;
    private final String mSpecifiedDirectedParentName;
    /**
     * Definition page the class was built from; when null, caching is off, no generator class is
     * set and getRulesetContext returns null.
     */
    private final StringMap mDefPage;
    private final int mClassGroupMembership;
    private final boolean mMarkInstancesDeleted;

    private final DatabaseStateToken mStateToken;
    private final String mJavaWrapperClassName;
    private final String mJavaGenerationClass;

    /**
     * Filled on the first getRulesetContext call that has both a database and a definition page,
     * then reused.
     */
    private RulesetContext mRulesetContext;

    static Class cachedSelfClass;

    /**
     * Package-private, so instances are created only inside this package. aClassGroupMembership is
     * compared against CLASSGROUP_HEAD by isHeadOfClassGroup.
     */
    ClassDefinitionImpl(String aName, List aKeyPropertyList, List aLockPropertyList, boolean aIsConcrete,
            boolean aMayWriteInstances, boolean aSpecifiesInheritance, boolean aUsesRuleResolution,
            boolean aSpecifiesRuleResolution, boolean aUsesPatternInheritance, boolean aAllowsLocking,
            String aRulesetName, String aSpecifiedDirectedParentName, int aClassGroupMembership,
            boolean aMarkInstancesDeleted, StringMap aDefPage, String aJavaWrapperClassName,
            DatabaseStateToken aStateToken) {
        mName = aName;
        mUCName = com.lanritec.belvarex.pub.util.StringUtils.toUpperCase(null, mName);

        mStateToken = aStateToken;

        // A null key list becomes the shared immutable empty list, so the size() and get() calls
        // elsewhere need no null check.
        mKeyPropertyList = (aKeyPropertyList == null ? Collections.EMPTY_LIST : aKeyPropertyList);

        // With no lock properties given, locking falls back to the key properties; e.g. keys
        // [pzInsKey] with a null lock list give lock list [pzInsKey] and hasCustomLockProperties
        // false.
        if(aLockPropertyList == null || aLockPropertyList.size() == 0) {
            mLockPropertyList = mKeyPropertyList;
            mHasCustomLockProperties = false;
        } else {
            mLockPropertyList = Collections.unmodifiableList(aLockPropertyList);
            mHasCustomLockProperties = true;
        }

        mIsConcrete = aIsConcrete;
        mMayWriteInstances = aMayWriteInstances;
        mSpecifiesInheritance = aSpecifiesInheritance;
        mUsesRuleResolution = aUsesRuleResolution;
        mSpecifiesRuleResolution = aSpecifiesRuleResolution;
        mUsesPatternInheritance = aUsesPatternInheritance;
        mAllowsLocking = aAllowsLocking;
        mRulesetName = aRulesetName;
        mSpecifiedDirectedParentName = aSpecifiedDirectedParentName;
        mClassGroupMembership = aClassGroupMembership;
        mMarkInstancesDeleted = aMarkInstancesDeleted;
        mDefPage = aDefPage;
        mJavaWrapperClassName = aJavaWrapperClassName;

        // Caching is on only when the page's pyUseCache value is exactly the string true; any
        // other value, including TRUE, leaves it off.
        boolean useCache = false;
        if(mDefPage != null) {
            String value = mDefPage.getString("pyUseCache");
            useCache = value.equals("true");
        }
        mUsesCache = useCache;

        String assemblerClass = null;
        if(mDefPage != null)
            assemblerClass = mDefPage.getString("pyJavaGenerator");
        mJavaGenerationClass = assemblerClass;

        mRulesetContext = null;
    }

    public String getName() {
        return mName;
    }

    public String getUCName() {
        return mUCName;
    }

    public DatabaseStateToken getStateToken() {
        return mStateToken;
    }

    /**
     * True only when inheritance is specified and the first key property is pyClassName; e.g. flag
     * true with keys [pyClassName, pyName] gives true, while keys [pyName, pyClassName] give false
     * because only index 0 is checked.
     */
    public boolean usesInheritance() {
        return mSpecifiesInheritance && mKeyPropertyList.size() > 0
                && mKeyPropertyList.get(0).equals("pyClassName");
    }

    /**
     * Parent name exactly as given in the definition; getDirectedParent resolves the actual parent
     * through ClassMap.
     */
    String getSpecifiedDirectedParentName() {
        return mSpecifiedDirectedParentName;
    }

    /**
     * A class map failure gives null, so null means either no parent or a definition ClassMap
     * rejects.
     */
    public ClassDefinition getDirectedParent() {
        try {
            return ClassMap.getClassMap().getDirectedParent(this);
        } catch(BadClassDefinitionException aBCDE) {
            return null;
        }
    }

    public ClassDefinition getPatternParent() {
        try {
            return ClassMap.getClassMap().getPatternParent(this);
        } catch(BadClassDefinitionException aBCDE) {
            return null;
        }
    }

    /**
     * The answer is cached in mIsRule after the first successful lookup. A class is a rule when it
     * is Rule- itself or its base class from ClassMap is Rule-; e.g. a class whose base class is
     * Data- caches -1. If ClassMap throws, the value stays 0, so this call returns false and the
     * next call tries again.
     */
    public boolean isRule() {
        if(mIsRule == 0) {
            try {
                if(mName.equals("Rule-")) {
                    mIsRule = 1;
                } else {
                    ClassDefinitionImpl baseClass = ClassMap.getClassMap().getBaseClass(this);
                    if(baseClass == null) {
                        mIsRule = -1; // all rules must have a root of Rule
                    } else if(baseClass.mName.equals("Rule-")) {
                        mIsRule = 1;
                    } else {
                        mIsRule = -1;
                    }
                }
            } catch(BadClassDefinitionException aBCDE) {
                mIsRule = 0;
            }
        }
        return (mIsRule > 0);
    }

    /**
     * Determines whether this is an ancestor of aClass.
     */
    public boolean isAncestorOf(ClassDefinitionImpl aClass) {
        try {
            // Argument order is (ancestor, descendant); isInstanceOf makes the same ClassMap call
            // with the two names swapped.
            return ClassMap.getClassMap().isAncestorOf(mName, aClass.mName);
        } catch(BadClassDefinitionException aBCDE) {
            return false;
        }
    }

    /**
     * Determines whether this is an ancestor of the class whose name is passed in.
     * 
     * @param aPossibleDescendantName
     * @return true if aPossibleDescendantName is a class, and this object's name appears anywhere in that class'
     *         ancestor chain, and false in all other cases.
     */

    public boolean isAncestorOf(String aPossibleDescendantName) {
        try {
            return ClassMap.getClassMap().isAncestorOf(mName, aPossibleDescendantName);
        } catch(BadClassDefinitionException aBCDE) {
            return false;
        }
    }

    /**
     * Any lookup failure returns the shared immutable empty set, so callers cannot add to the
     * result.
     */
    public Set getChildren() {
        try {
            return ClassMap.getClassMap().getChildren(this);
        } catch(BadClassDefinitionException aBCDE) {
            return Collections.EMPTY_SET;
        }
    }

    public String getRuleSetName() {
        return mRulesetName;
    }

    public String getJavaWrapperClassName() {
        return mJavaWrapperClassName;
    }

    public String getJavaGenerationClassName() {
        return mJavaGenerationClass;
    }

    public List getKeyPropertyList() {
        return mKeyPropertyList;
    }

    /**
     * Resolves the table through ClassMap for the given database; lookup exceptions propagate to
     * the caller.
     */
    public DatabaseTableImpl getDBStorage(DatabaseImpl aDB) throws ConfigurationException, DatabaseException {
        return ClassMap.getClassMap().getTableName(mName, aDB);
    }

    public boolean canWriteInstances() {
        return mMayWriteInstances;
    }

    public StringMap getDefinition() {
        return mDefPage;
    }

    /**
     * Copies four identifying properties from the definition page onto a fresh clipboard page and
     * asks the database for the matching context. The result is computed once: later calls return
     * the cached context even when a different aDB is passed.
     */
    public RulesetContext getRulesetContext(DatabaseImpl aDB) throws DatabaseException {
        if(aDB == null || mDefPage == null)
            return null;
        else {
            if(mRulesetContext == null) {
                ClipboardPage thePage = ClipboardPageFactory.acquire();
                thePage.putString("pxObjClass", mDefPage.getString("pxObjClass"));
                thePage.putString("pyClassName", mDefPage.getString("pyClassName"));
                thePage.putString("pyRuleSet", mDefPage.getString("pyRuleSet"));
                thePage.putString("pyRuleSetVersion", mDefPage.getString("pyRuleSetVersion"));
                mRulesetContext = aDB.getRulesetContext(thePage);
            }
            return mRulesetContext;
        }
    }

    /**
     * Goes from class name to table, from the table to its database name, then to the
     * DatabaseInformationImpl for that database, and returns its product name.
     */
    public String getDBProductName(PublicAPI aPega) throws ConfigurationException, DatabaseException {
        DatabaseImpl theDB = (DatabaseImpl) aPega.getDatabase();
        DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(mName, theDB);
        DatabaseInformationImpl dbInfo = DatabaseInformationMap.getDBInfoMap().get(tableName.getDBName(), null, theDB);
        return dbInfo.getProductName();
    }

    // Uses the database of the current thread; getDBProductName(aPega) is preferable when a context is available.
    public String getDBProductName() throws ConfigurationException, DatabaseException {
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        // Without a current thread there is no database to resolve against, so this throws the
        // checked DatabaseException.
        if(thread == null) {
            throw new DatabaseException(
                "We cannot find the current Thread when trying to determine the product name for the database in which class "
                        + mName + " is stored");
        }

        DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(mName, (DatabaseImpl) thread.getDatabase());
        DatabaseInformationImpl dbInfo = DatabaseInformationMap.getDBInfoMap().get(tableName.getDBName(), null, null);
        return dbInfo.getProductName();
    }

    public boolean usesRuleResolution() {
        return mUsesRuleResolution;
    }

    /**
     * Compares by class name only: another definition or a plain String with exactly the same name
     * counts as equal, case-sensitively.
     */
    public boolean equals(Object aOtherClass) {
        if(aOtherClass instanceof ClassDefinitionImpl)
            return mName.equals(((ClassDefinitionImpl) aOtherClass).mName);
        else if(aOtherClass instanceof String)
            return mName.equals(aOtherClass);
        else
            return super.equals(aOtherClass);
    }

    public String getTableName() throws ConfigurationException, DatabaseException {
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        if(thread == null) {
            throw new DatabaseException(
                "We cannot find the current Thread when trying to determine the table name for class " + mName);
        }
        DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(mName, (DatabaseImpl) thread.getDatabase());
        return tableName.getTableName();
    }

    public String getTableName(PublicAPI aPega) throws ConfigurationException, DatabaseException {
        DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName(mName, (DatabaseImpl) aPega.getDatabase());
        return tableName.getTableName();

    }

    public String getDatabase() throws DatabaseException {
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        if(thread == null) {
            // Unlike getTableName(), a missing thread here raises the unchecked PRRuntimeException
            // rather than DatabaseException.
            throw new PRRuntimeException("CannotIdentifyThread");
        }
        return ClassMap.getClassMap().getTableName(mName, (DatabaseImpl) thread.getDatabase()).getDBName();
    }

    /**
     * True when ClassMap reports aOther as an ancestor of this class; lookup failures give false.
     */
    public boolean isInstanceOf(String aOther) {
        try {
            return (ClassMap.getClassMap().isAncestorOf(aOther, mName));
        } catch(BadClassDefinitionException aBCDE) {
            return false;
        }
    }

    public boolean isInstanceOf(ClassDefinitionImpl aOther) {
        try {
            return (ClassMap.getClassMap().isAncestorOf(aOther.mName, mName));
        } catch(BadClassDefinitionException aBCDE) {
            return false;
        }
    }

    public boolean isConcrete() {
        return mIsConcrete;
    }

    // Returns null for a blank or unknown class name, or when the class map is not initialized yet.
    public static ClassDefinitionImpl getClass(String aClassName) {
        ClassDefinitionImpl c;
        if(aClassName == null || aClassName.equals("")) {
            c = null;
        } else {
            try {
                ClassMap classMap = ClassMap.getClassMap();
                if(!classMap.isInitialized()) // Called before the class map is constructed.
                    c = null;
                else
                    c = classMap.getDef(aClassName);
            } catch(BadClassDefinitionException aBCDE) {
                c = null;
            }
        }
        return c;
    }

    public List getLockPropertyList() {
        return mLockPropertyList;
    }

    /**
     * The table comes from the context's database, but its table information is read with the
     * database of the context's thread; the property counts as exposed when that table has a
     * column of the same name.
     */
    public boolean isPropertyExposed(String aPropertyName, PublicAPI aContext) throws DatabaseException {
        DatabaseTableImpl table = ClassMap.getClassMap().getTableName(mName, (DatabaseImpl) aContext.getDatabase());
        TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table,
            (DatabaseImpl) aContext.getThread().getDatabase());
        return (tableInfo.getColumn(aPropertyName) != null);
    }

    /**
     * The returned iterator is already advanced past its first element; a lookup failure yields an
     * empty iterator rather than null.
     */
    public Iterator getAncestorIter() {
        try {
            Iterator ancestorIter = ClassMap.getClassMap().getAncestorIter(mName, mUCName);
            ancestorIter.next(); // take the classname entry off the top.
            return ancestorIter;
        } catch(BadClassDefinitionException aBCDE) {
            return Collections.EMPTY_LIST.iterator();
        }
    }

    public Iterator getDescendantIter() {
        try {
            return ClassMap.getClassMap().getDescendantIter(mName, mUCName);
        } catch(BadClassDefinitionException aBCDE) {
            return Collections.EMPTY_LIST.iterator();
        }
    }

    boolean isHeadOfClassGroup() {
        return (mClassGroupMembership == CLASSGROUP_HEAD);
    }

    public boolean usesPatternInheritance() {
        return mUsesPatternInheritance;
    }

    /**
     * Returns the group class when this class heads a group, or when ClassMap points it at a
     * different class; when ClassMap names this class itself and it is not the head, the result is
     * null.
     */
    public ClassDefinition getClassGroup() {
        try {
            ClassDefinition classGroupClass = ClassMap.getClassMap().getClassGroupClass(this);
            if(isHeadOfClassGroup() || !classGroupClass.getName().equals(mName)) // class group pointed to is not itself
                return classGroupClass;
            else
                return null;
        } catch(BadClassDefinitionException aBCDE) {
            return null;
        }
    }

    boolean markInstancesAsDeleted() {
        return mMarkInstancesDeleted;
    }

    public boolean allowsLocking() {
        return mAllowsLocking;
    }

    boolean hasCustomLockProperties() {
        return mHasCustomLockProperties;
    }

    public String toString() {
        return mName;
    }

    /**
     * Resolves the table information for the thread's database and reports whether that table is
     * external.
     */
    public boolean isMappedToExternalTable() throws DatabaseException {
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        if(thread == null)
            throw new PRRuntimeException("CannotIdentifyThread");
        DatabaseImpl db = (DatabaseImpl) thread.getDatabase();
        DatabaseTableImpl table = ClassMap.getClassMap().getTableName(mName, db);
        TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, db);
        return tableInfo.isExternal();
    }

    public boolean isMappedToBaseTable() throws DatabaseException {
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        if(thread == null)
            throw new PRRuntimeException("CannotIdentifyThread");
        DatabaseImpl db = (DatabaseImpl) thread.getDatabase();
        DatabaseTableImpl table = ClassMap.getClassMap().getTableName(mName, db);
        TableInformation tableInfo = TableInformationMap.getDBTableMap().get(table, db);
        // Compares the unqualified table name with the base table name from ConnectionManager
        // using a case-sensitive equals.
        String tableClassIsStoredIn = tableInfo.getName().getTableName();
        String baseTableName = ConnectionManager.getInstance().getBaseTableName();
        return tableClassIsStoredIn.equals(baseTableName);
    }

    public int getClassGroupMembership() {
        return mClassGroupMembership;
    }

    /**
     * Translates a pyClassgroupIndicator value into a membership code. Blank values log a warning
     * and unknown values log an error, and both fall back to NOT_PART_OF_CLASSGROUP; e.g.
     * HASCLASSGROUP gives CLASSGROUP_MEMBER, while hasclassgroup, differing in case, logs an error
     * and gives NOT_PART_OF_CLASSGROUP.
     */
    public static int determineMembership(String aClassName, String aMembershipValue) {
        if(aMembershipValue == null || aMembershipValue.equals("")) {
            oLog.warn("The pyClassgroupIndicator for " + aClassName
                    + " is blank or null; assuming it is not part of a classgroup");
            return NOT_PART_OF_CLASSGROUP;
        }

        if(aMembershipValue.equals("NOCLASSGROUP")) {
            // Debug messages are built only when debug logging is on, so the string concatenation
            // is skipped otherwise.
            if(oLog.isDebugEnabled())
                oLog.debug("Class " + aClassName + " is not part of a classgroup");
            return NOT_PART_OF_CLASSGROUP;
        }

        if(aMembershipValue.equals("ISCLASSGROUP")) {
            if(oLog.isDebugEnabled())
                oLog.debug("Class " + aClassName + " is the head of a classgroup");
            return CLASSGROUP_HEAD;
        }

        if(aMembershipValue.equals("HASCLASSGROUP")) {
            if(oLog.isDebugEnabled())
                oLog.debug("Class " + aClassName + " belongs to a classgroup");
            return CLASSGROUP_MEMBER;
        }

        oLog.error("Unknown pyClassgroupIndicator value \"" + aMembershipValue + "\" for class "
                + aClassName + "; assuming it is not part of a classgroup");
        return NOT_PART_OF_CLASSGROUP;
    }

    /**
     * Same thread requirement as getDatabase; returns the DatabaseTableImpl itself rather than its
     * name.
     */
    public DatabaseTable getTable() throws DatabaseException {
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        if(thread == null)
            throw new PRRuntimeException("CannotIdentifyThread");
        return ClassMap.getClassMap().getTableName(mName, (DatabaseImpl) thread.getDatabase());
    }

    /**
     * Unlike the other ClassMap lookups here, a BadClassDefinitionException becomes an unchecked
     * PRRuntimeException instead of a null result.
     */
    public ClassDefinition getBaseClass() {
        try {
            return ClassMap.getClassMap().getBaseClass(this);
        } catch(BadClassDefinitionException aBCDE) {
            throw new PRRuntimeException(
                "Attempting to get the base class of a class that no longer exists: " + mName);
        }
    }

    boolean specifiesRuleResolution() {
        return mSpecifiesRuleResolution;
    }

    /**
     * Rules are always cached whatever pyUseCache says; for other classes this may trigger the
     * lazy isRule lookup.
     */
    boolean usesCache() {
        return mUsesCache || isRule();
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the call can sit
     * inside a static field initializer.
     */
    static Class classForName(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
          } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
          }
          return clazz;
    }
}
