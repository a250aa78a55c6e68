/*
 * Represents one class definition held by a ClassMapImpl. It stores the class name, tenant, key
 * and lock property lists, a short of packed boolean flags, and settings read from an optional
 * definition page: the column map, caching, BLOB encryption, history snapshots and the core-class
 * marker. Hierarchy questions (parents, ancestors, descendants, class group, base class) go to the
 * owning class map; the rule, work and invocation answers are cached in tri-state bytes. Storage
 * questions resolve the class's table through the class map, then look up table or data-store
 * information in shared static maps, usually using the database of the thread found in
 * ThreadContainer. Instance counting picks a Couchbase N1QL query, a Cassandra count query, or an
 * SQL list query depending on the database type.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.document.json.JsonArray;
import com.couchbase.client.java.query.N1qlParams;
import com.couchbase.client.java.query.N1qlQuery;
import com.couchbase.client.java.query.N1qlQueryResult;
import com.couchbase.client.java.query.N1qlQueryRow;
import com.couchbase.client.java.query.ParameterizedN1qlQuery;
import com.couchbase.client.java.query.consistency.ScanConsistency;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.store.EngineDataStoreInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.RDBListSpecificationImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseConnection;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.basic.dictionary.EngineClassDefinitionVisitor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.database.ResultPackager;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Instances are built once by the package-private constructor, and almost all state is final; only
 * the lazily filled caches change afterwards (the tri-state bytes, the history-snapshot pair and
 * the visibility key). Equality is by name plus tenant, and hashing is by name alone.
 */
public final class ClassDefinitionImpl implements EngineClassDefinition.I
{
    private static final String VERSION = ModuleVersion.register("$Id: ClassDefinitionImpl.java 205575 2016-07-27 16:19:27Z builduser $");

    //ClassGroup membership types
    public static final int CLASSGROUP_HEAD = 1;

    /**
     * Class logger, used for cache notices, debug traces and query errors.
     */
    private static final LogHelper oLog = new LogHelper(ClassDefinitionImpl.class);
    /**
     * Separate logger category used only when reporting the user-defined multitenant visibility
     * read from the definition page.
     */
    private static final LogHelper visibilityLog = new LogHelper("multitenant.instancevisibility");
    
    
    //=========================================================================
    // member variables
    //=========================================================================

    private final ClassMapImpl mClassMap;
    /**
     * Case-sensitive class name. It is the primary input to every class-map lookup and to equals
     * and hashCode.
     */
    private final String mName;
    /**
     * May be null. equals compares it with a null-aware helper, so two definitions with null
     * tenants and the same name are equal.
     */
    private final String mTenantId;
    /**
     * Upper-cased copy of the name, computed once in the constructor and passed with the name to
     * the class map's iterator lookups.
     */
    private final String mUCName;

    /**
     * Never null after construction: a null argument becomes the shared empty list.
     * usesInheritance checks whether its first entry is "pyClassName".
     */
    private final List mKeyPropertyList;
    /**
     * When no lock properties are given this is the very same list object as mKeyPropertyList;
     * otherwise it is an unmodifiable view of the caller's list.
     */
    private final List mLockPropertyList;

    //Used to store boolean values for in-memory compactness
    private short mBitFlags = 0;

    /**
     * Each flag is one bit of mBitFlags, and every SHIFT is the previous SHIFT plus one, giving
     * thirteen flags at positions 0 to 12; for example USES_CACHE_SHIFT is 8, so USES_CACHE_BIT is
     * 256. A new flag must chain from the last shift and stay within the short's 16 bits, because
     * the compound assignments in set and clear narrow the result to short and would drop higher
     * bits.
     */
    static private final int HAS_CUSTOM_LOCK_SHIFT = 0;
    static private final int HAS_CUSTOM_LOCK_BIT = 1 << HAS_CUSTOM_LOCK_SHIFT;
    static private final int IS_CONCRETE_SHIFT = HAS_CUSTOM_LOCK_SHIFT + 1;
    static private final int IS_CONCRETE_BIT = 1 << IS_CONCRETE_SHIFT;
    static private final int MAY_WRITE_INSTANCES_SHIFT = IS_CONCRETE_SHIFT + 1;
    static private final int MAY_WRITE_INSTANCES_BIT = 1 << MAY_WRITE_INSTANCES_SHIFT;
    static private final int SPECIFIES_INHERITANCE_SHIFT = MAY_WRITE_INSTANCES_SHIFT + 1; 
    static private final int SPECIFIES_INHERITANCE_BIT = 1 << SPECIFIES_INHERITANCE_SHIFT;
    static private final int USES_RULE_RESOLUTION_SHIFT = SPECIFIES_INHERITANCE_SHIFT + 1; 
    static private final int USES_RULE_RESOLUTION_BIT = 1 << USES_RULE_RESOLUTION_SHIFT;
    static private final int SPECIFIES_RULE_RESOLUTION_SHIFT = USES_RULE_RESOLUTION_SHIFT + 1; 
    static private final int SPECIFIES_RULE_RESOLUTION_BIT = 1 << SPECIFIES_RULE_RESOLUTION_SHIFT;
    static private final int USES_PATTERN_INHERITANCE_SHIFT = SPECIFIES_RULE_RESOLUTION_SHIFT + 1; 
    static private final int USES_PATTERN_INHERITANCE_BIT = 1 << USES_PATTERN_INHERITANCE_SHIFT;
    static private final int ALLOWS_LOCKING_SHIFT = USES_PATTERN_INHERITANCE_SHIFT + 1; 
    static private final int ALLOWS_LOCKING_BIT = 1 << ALLOWS_LOCKING_SHIFT;
    static private final int USES_CACHE_SHIFT = ALLOWS_LOCKING_SHIFT + 1; 
    static private final int USES_CACHE_BIT = 1 << USES_CACHE_SHIFT;

    // meta-data that may not be set initially
    // 0 = not yet known, > 0 = YES, < 0 = NO
    private byte mIsRule = 0;         // whether or not this class is a (descendant of) Rule- ?
    /**
     * Same tri-state convention as mIsRule. A failed base-class lookup leaves it at 0, so the next
     * call tries again instead of caching a wrong answer.
     */
    private byte mIsWork = 0;         // whether or not this class is a (descendant of) Work- ?
    /**
     * Tri-state cache for isConsideredInvocation, filled and reset the same way as mIsRule and
     * mIsWork.
     */
    private byte mConsideredInvocation = 0; // whether or not this class is considered an invocation class

    // meta-data provided in the def page
    private final String mRulesetName;
    private final String mSpecifiedDirectedParentName;        // if not null, then the name of the directed parent
    /**
     * Raw definition page. It may be null: the constructor, getRulesetContext, getLabel and both
     * history-snapshot methods check for that before reading it.
     */
    private final StringMap mDefPage;

    /**
     * Maps a property name, with any leading dot removed, to its column name; it is filled only
     * from the definition page's pxColumnMap. getColumnMap hands out this live map, while
     * getPropertyToColumnMap wraps it read-only.
     */
    private Map mPropertyToColumnMap;
    /**
     * Holds the value from determineMembership: 0 for none, 1 (CLASSGROUP_HEAD) for the group
     * head, 2 for a member.
     */
    private final byte mClassGroupMembership;

    // Whether or not this class will skip history snapshots when deleted.
    private boolean skipHistorySnapshots;
    // Has skipHistorySnapshots been set?
    private boolean skipHistorySnapshotsSet;

    // Core PeGa rule or a project specific rule
    private final byte mIsCoreClass;

    /**
     * Continues the chain from USES_CACHE_SHIFT (8), so this flag sits at bit 9 even though it is
     * declared further down.
     */
    static private final int MARK_INSTANCES_DELETED_SHIFT = USES_CACHE_SHIFT + 1; 
    static private final int MARK_INSTANCES_DELETED_BIT = 1 << MARK_INSTANCES_DELETED_SHIFT;
    
    /**
     * Returned unchanged by getStateToken; this class does not read it.
     */
    private final DatabaseStateToken mStateToken;

    private final String mJavaWrapperClassName;
    /**
     * Maps an aspect name to a generator description array. getJavaGenerators keeps only entries
     * whose array has exactly two elements and a non-empty first element.
     */
    private final Map<String, String[]> mJavaGenerationClasses;
    
    private static final int ENCRYPT_BLOB_SHIFT = MARK_INSTANCES_DELETED_SHIFT + 1;
    private static final int ENCRYPT_BLOB_BIT = 1 << ENCRYPT_BLOB_SHIFT;
    
    private static final int EXCLUDE_FROM_FT_INDEX_SHIFT = ENCRYPT_BLOB_SHIFT + 1;
    private static final int EXCLUDE_FROM_FT_INDEX_BIT = 1 << EXCLUDE_FROM_FT_INDEX_SHIFT;
    
    private static final int HAS_AUTO_GENERATED_KEY_SHIFT = EXCLUDE_FROM_FT_INDEX_SHIFT + 1;
    private static final int HAS_AUTO_GENERATED_KEY_BIT = 1 << HAS_AUTO_GENERATED_KEY_SHIFT;
    
    /**
     * Highest bit position in use, which is 12 with the chain above.
     */
    private static final int MAX_SHIFT = HAS_AUTO_GENERATED_KEY_SHIFT;
    
    
    /**
     * Exact, case-sensitive class names for which isCachedData is true. That makes usesCache true
     * whatever the cache flag says and whether or not the class is a rule. Descendants of these
     * names are not matched.
     */
    private static final Set<String> mCachedDataInstances = new HashSet<>(Arrays.asList("Data-Admin-Operator-AccessGroup", "Data-Retention-Policy",
                                                   "Data-Admin-Calendar", "Data-Admin-OrgDivision", "Data-Admin-StartingFlows",
                                                   "Data-Admin-System-WorkSource-Application", "Data-Admin-WorkGroup", 
                                                   "Data-Admin-WebServices-Policy", "Data-Admin-ServicePackage", "Data-Admin-AppID", 
                                                   "Data-Admin-Organization", "Data-Admin-OrgUnit", "Data-Admin-System-Security",
                                                   "Data-Admin-Security-OAuth-Client-AccessToken", "Data-Admin-WorkBasket", 
                                                   "Data-Admin-ServiceType", "Data-Admin-Security-AuthenticationProfile",
                                                   "Data-Admin-Security-Token", "Data-Admin-RequestProcessor-Service",
                                                   "Data-Admin-RequestProcessor-Connect", "Data-Admin-Security-WSSecurityProfile",
                                                   "Data-Admin-System-SecurityPolicy","Data-Admin-System-Targets",
                                                   "Data-Admin-System-WorkSource","Data-Admin-System-Settings","Data-Admin-System",
                                                   "Data-Admin-Security-Keystore", "Data-Admin-ReplayCache",
                                                   "Data-Admin-Security-SSO-SAML-AuthRequestContext","Data-Admin-AuthService",
                                                   "Data-Broadcast", "Data-Admin-Connect-MQServer", "Data-Admin-Security-OAuth2-Provider"));
    //=========================================================================
    // constructor


    ClassDefinitionImpl(ClassMapImpl aClassMap, String aName, String aTenantId, List aKeyPropertyList, List aLockPropertyList,
                        boolean aIsConcrete, boolean aMayWriteInstances, boolean aSpecifiesInheritance,
                        boolean aUsesRuleResolution, boolean aSpecifiesRuleResolution,
                        boolean aUsesPatternInheritance,
                        boolean aAllowsLocking,
                        String aRulesetName, String aSpecifiedDirectedParentName, int aClassGroupMembership,
                        boolean aMarkInstancesDeleted,
                        Map<String, String[]> aJavaGenerationClasses,
                        StringMap aDefPage,
                        String aJavaWrapperClassName,
                        DatabaseStateToken aStateToken,
                        boolean aIsExcludedFromFTIndex,
                        boolean aHasAutogeneratedKey)
    {

   
        // The constructor only stores and derives values; it makes no class-map or database calls,
        // so a definition can be built before the class map is complete.
        mClassMap = aClassMap;
        mName = aName;
        mTenantId = aTenantId;
        // Computed once so that the iterator and accept calls can pass the upper-case form without
        // recomputing it.
        mUCName = StringUtils.toUpperCase(null, mName);
        mStateToken = aStateToken;
        // Substitutes an empty list so that later size and get calls never need a null check.
        mKeyPropertyList = (aKeyPropertyList == null) ? Collections.EMPTY_LIST : aKeyPropertyList;

        // without explicit lock properties, the key properties are used for locking
        if (aLockPropertyList == null || aLockPropertyList.size() == 0)
        {
            // Sharing the key list means getLockPropertyList returns the key properties, and
            // hasCustomLockProperties reports false; an empty lock list is treated the same as
            // null.
            mLockPropertyList = mKeyPropertyList;
            clear(HAS_CUSTOM_LOCK_BIT);
        }
        else
        {
            // Callers get a read-only view, but later changes the caller makes to its own list
            // remain visible through it.
            mLockPropertyList = Collections.unmodifiableList(aLockPropertyList);
            set(HAS_CUSTOM_LOCK_BIT);
        }

        set(IS_CONCRETE_BIT, aIsConcrete);
        set(MAY_WRITE_INSTANCES_BIT, aMayWriteInstances);
        set(SPECIFIES_INHERITANCE_BIT, aSpecifiesInheritance);
        set(USES_RULE_RESOLUTION_BIT, aUsesRuleResolution); 
        set(SPECIFIES_RULE_RESOLUTION_BIT,aSpecifiesRuleResolution); 
        set(USES_PATTERN_INHERITANCE_BIT, aUsesPatternInheritance);
        set(ALLOWS_LOCKING_BIT, aAllowsLocking);
        
        mRulesetName = aRulesetName;
        mSpecifiedDirectedParentName = aSpecifiedDirectedParentName;

        // Narrowing to byte is enough because determineMembership only produces 0, 1 or 2.
        mClassGroupMembership = (byte)aClassGroupMembership;

        set(MARK_INSTANCES_DELETED_BIT, aMarkInstancesDeleted);

        mDefPage = aDefPage;

        mPropertyToColumnMap = new HashMap<>();

        // The pxColumnMap value is cast to a Map whose keys and values are cast to String. For
        // example, the entry ".Amount" -> "AMT_COL" is stored as "Amount" -> "AMT_COL", so lookups
        // in isPropertyExposed work without the dot.
        if (mDefPage != null && mDefPage.containsKey("pxColumnMap")) {
            Map pcMap = (Map)mDefPage.get("pxColumnMap");
            Iterator entries = pcMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                String propertyName = (String) entry.getKey();
                String columnName = (String) entry.getValue();

                if (propertyName.startsWith(".")) {
                    propertyName = propertyName.substring(1);
                }

                mPropertyToColumnMap.put(propertyName, columnName);

            }
        }
        
        mJavaWrapperClassName = aJavaWrapperClassName;
        
        boolean useCache = true;        
        // Caching defaults to on. It turns off only when pyUseCache is exactly "false"; any other
        // value, including empty or missing, keeps it on.
        if (mDefPage != null) {
            String value = mDefPage.getString("pyUseCache");
            useCache =  !"false".equals(value);
        }
        set(USES_CACHE_BIT, useCache);
        

        // The cache notice is logged only for class names starting with "Rule-", and only when
        // info logging is enabled.
        if (oLog.isInfoEnabled() && mName.startsWith("Rule-"))
        {
            oLog.infoForced(mName + (useCache ? " uses cache." : " does not use cache."));
        }    
        
        mJavaGenerationClasses = aJavaGenerationClasses;

        boolean encryptBLOB = false;
        if (mDefPage != null) {
            // A null or empty value becomes "false" and leaves encryption off. Any other text
            // turns encryption on, for example "true" and also "no".
            String value = mDefPage.getString("pyEncryptBLOB");
            value = (value == null || value.length() == 0) ? "false" : value;
            encryptBLOB = !value.equals("false");  // This is consistent with the logic used to initialize usecache, assume true
                                                   // only if set to false
        }
        set(ENCRYPT_BLOB_BIT, encryptBLOB); 
        
        set(EXCLUDE_FROM_FT_INDEX_BIT, aIsExcludedFromFTIndex);
        set(HAS_AUTO_GENERATED_KEY_BIT, aHasAutogeneratedKey);

        // Mark this class definition as a core class
        // The entries for all core class definitions have an entry pyIsCoreClass = "true"
        mIsCoreClass = (mDefPage != null && "true".equals(mDefPage.get("pyIsCoreClass"))) ? (byte) 1 : (byte)0;
    }


    //=========================================================================
    // public methods

    /**
     *  Returns the name of the class.
     */
    @Override
    public String getName()
    { return mName; }

    @Override
    public String getUCName()
    { return mUCName; }

    @Override
    public DatabaseStateToken getStateToken()
    { return mStateToken; }

    /**
     * A class uses inheritance if it specifies inheritance and the class keys begin with pyClassName.
     */
    @Override
    public boolean usesInheritance()
    { return isSet(SPECIFIES_INHERITANCE_BIT) && mKeyPropertyList.size() > 0 && mKeyPropertyList.get(0).equals("pyClassName"); }

    /**
     * Gives the raw directed-parent name taken from the definition. getDirectedParent, by
     * contrast, asks the class map for the resolved definition.
     */
    String getSpecifiedDirectedParentName() { return mSpecifiedDirectedParentName; }

    @Override
    public ClassDefinition getDirectedParent()
    {
      // A BadClassDefinitionException from the class map becomes null. getAllAncestorClasses
      // relies on that null to stop walking up the directed chain.
      try
      {
        return mClassMap.getDirectedParent(this);
      }
      catch (BadClassDefinitionException ex)
      { return null; }
    }


    @Override
    public ClassDefinition getPatternParent()
    {
      // Returns null in the same way when the class map rejects this definition.
      try
      {
        return mClassMap.getPatternParent(this);
      }
      catch (BadClassDefinitionException ex)
      { return null; }
    }


    /**
     * Unlike the public hierarchy getters, this one lets BadClassDefinitionException reach the
     * caller.
     */
    List<EngineClassDefinition.I> getClassGroupMembers() throws BadClassDefinitionException
    { return mClassMap.getClassGroupMembers(this); }


    /**
     * Returns whether or not this class is a descendant of Rule-
     */
    @Override
    public boolean isRule()
    {
        // Only the class map's base class for this class is checked, not every ancestor. For
        // example, "Rule-Obj-Class" counts as a rule when its base class is named "Rule-", and
        // "Rule-" itself counts directly. The answer is cached after the first successful lookup.
        if (mIsRule == 0)
        {
            try
            {
                if (mName.equals("Rule-"))
                {
                    // Z is a descendant of Z (depending on who you ask)
                    mIsRule = 1;
                }
                else
                {
                    ClassDefinitionImpl baseClass = mClassMap.getBaseClass(this);
                    if (baseClass == null)
                    {
                        mIsRule = -1;
                    }
                    else if (baseClass.mName.equals("Rule-"))
                    {
                        mIsRule = 1;
                    }
                    else
                    {
                        mIsRule = -1;
                    }
                }
            }
            catch (BadClassDefinitionException ex)
            {
                // not sure? we'll give it a go again next time
                mIsRule = 0;
            }
        }

        // normalize the result
        return mIsRule > 0;
    }


    /**
     * Returns whether or not this class is a descendant of Work-
     */
    @Override
    public boolean isWork()
    {
        // Same algorithm as isRule but for "Work-": the class is work if it is "Work-" or its base
        // class is named "Work-". The result is cached unless the lookup throws.
        if (mIsWork == 0)
        {
            try
            {
                if (mName.equals("Work-"))
                {
                    // Z is a descendant of Z (depending on who you ask)
                    mIsWork = 1;
                }
                else
                {
                    ClassDefinitionImpl baseClass = mClassMap.getBaseClass(this);
                    if (baseClass == null)
                    {
                        mIsWork = -1;
                    }
                    else if (baseClass.mName.equals("Work-"))
                    {
                        mIsWork = 1;
                    }
                    else
                    {
                        mIsWork = -1;
                    }
                }
            }
            catch (BadClassDefinitionException ex)
            {
                // not sure? we'll give it a go again next time
                mIsWork = 0;
            }
        }

        // normalize the result
        return mIsWork > 0;
    }


    /**
     * Returns whether this class is considered an "invocation" class: neither the class
     * itself nor its base class is one of the excluded classes, and it has a base class.
     */
    @Override
    public boolean isConsideredInvocation()
    {
        // Both this class's own name and its base class's name must pass excludedFromInvocation,
        // and a missing base class counts as excluded. For example, "Log-Foo" is not itself in the
        // list, but if its base class is "Log-" the answer is false.
        if (mConsideredInvocation == 0)
        {
            try
            {
                if (excludedFromInvocation(mName))
                {
                    mConsideredInvocation = -1;
                }
                else
                {
                    ClassDefinitionImpl baseClass = mClassMap.getBaseClass(this);
                    if (baseClass == null)
                    {
                        mConsideredInvocation = -1;
                    }
                    else if (excludedFromInvocation(baseClass.mName))
                    {
                        mConsideredInvocation = -1;
                    }
                    else
                    {
                        mConsideredInvocation = 1;
                    }
                }
            }
            catch (BadClassDefinitionException ex)
            {
                // not sure? we'll give it a go again next time
                mConsideredInvocation = 0;
            }
        }

        // normalize the result
        return mConsideredInvocation > 0;
    }


    /**
     * The names are matched exactly, so "Log-" is excluded while "Log-Foo" is not; prefixes are
     * handled only through the base-class check in isConsideredInvocation. A null or empty name is
     * excluded as well.
     */
    private boolean excludedFromInvocation(String aName)
    {
        if (aName == null || aName.length() == 0)
        {
            return true;
        }
        else if (aName.equals("History-") || aName.equals("Index-") || aName.equals("Link-") || aName.equals("Log-") || aName.equals("System-"))
        {
            return true;
        }
        else if (aName.equals("Data-Admin-Operator-ID") || aName.equals("Rule-Generated-Activity"))
        {
            return true;
        }
        return false;
    }


    @Override
    public boolean isAncestorOf(EngineClassDefinition.I aClass)
    {
        // The argument must be a ClassDefinitionImpl, since the cast throws ClassCastException for
        // any other implementation. Only the name is passed on, so the tenant plays no part.
        ClassDefinitionImpl potentialChild = (ClassDefinitionImpl)aClass;

        try
        {
          return mClassMap.isAncestorOf(mName, potentialChild.mName);
        }
        catch (BadClassDefinitionException ex)
        { return false; }
    }


    @Override
    public boolean isAncestorOf(String aPossibleDescendantName)
    {
      try
      {
        // Any class-map failure becomes false rather than an exception.
        return mClassMap.isAncestorOf(mName, aPossibleDescendantName);
      }
      catch (BadClassDefinitionException ex)
      { return false; }
    }


    /**
     * Return the set of ClassDefinition objects for all
     * direct children of this ClassDefinition.
     */
    @Override
    public Set getChildren()
    {
        try
        {
            // The set comes straight from the class map. It is replaced by the shared immutable
            // empty set only when the definition is bad.
            return mClassMap.getChildren(this);
        }
        catch (BadClassDefinitionException ex)
        { return Collections.EMPTY_SET; }
    }


    @Override
    public String getRuleSetName()
    { return mRulesetName; }

    @Override
    public String getJavaWrapperClassName() {
        return mJavaWrapperClassName;
    }

    /**
     * Returns the class based java generators of this class
     * for the aspects that apply to it.
     */
    @Override
    public Map<String, String[]> getJavaGenerators() {
        // Needs a thread in ThreadContainer, because the generator service resolves aspects for
        // that thread.
        PRThread prtRef = ThreadContainer.get();
        if (prtRef == null) {
            throw new IllegalStateException("No active PRThread available for use");
        }
        Map<String, String[]> mapResults = new HashMap<>();
        try
        {
            List<String> lstAspects = PREngineProvider.getGen().getAspectsForClass(prtRef, this);
        
            // For each aspect that applies, this looks up that aspect's entry in the class-based
            // generator map and copies it into a new result map. For example, an aspect mapped to
            // {"gen.Class", "x"} is kept, while one mapped to {"", "x"} or to a one-element array
            // is dropped.
            for (int i = 0; i < lstAspects.size(); i++)
            {
                Map<String, String[]> mapClassDefs = getClassBasedJavaGenerators();
                String[] sValue = mapClassDefs.get(lstAspects.get(i));
                if (sValue != null && sValue.length == 2 && sValue[0].length() > 0)
                    mapResults.put(lstAspects.get(i), sValue);
            }
        }
        catch (FirstUseAssemblerException fuaEx)
        {
            // Failure to assemble the aspect list is rethrown unchecked, so callers see no checked
            // exception.
            throw new PRRuntimeException("Unable to obtain aspects", fuaEx);
        }

        return mapResults;
    }

    /**
     * Returns Java generators for this class if any have been defined on the
     * class definition page.
     */
    @Override
    public Map<String, String[]> getClassBasedJavaGenerators() {
        // Returns the map passed to the constructor as is, with no filtering by aspect.
        return mJavaGenerationClasses;
    }

    @Override
    public List getKeyPropertyList()
    { return mKeyPropertyList; }

    @Override
    public DatabaseTable getDBStorage(EngineDatabase aDB) throws ConfigurationException, DatabaseException {
        // The table is resolved per database, so the same class can map to different tables in
        // different databases.
        return mClassMap.getDataStoreTableName(mName, aDB);
    }

    @Override
    public boolean canWriteInstances()
    { return isSet(MAY_WRITE_INSTANCES_BIT); }


    @Override
    public StringMap getDefinition()
    { return mDefPage; }

    @Override
    public RulesetContext getRulesetContext(Database aDB) throws DatabaseException {
        // Returns null instead of throwing when there is no database or no definition page.
        if (aDB == null || mDefPage == null) {
            return null;
        }

        // Only the class name, object class, ruleset and ruleset version are copied onto a fresh
        // page; the database derives the context from these four values.
        ClipboardPage thePage = ClipboardPageFactoryImpl.acquire();
        thePage.putString("pxObjClass", mDefPage.getString("pxObjClass"));
        thePage.putString("pyClassName", mDefPage.getString("pyClassName"));
        thePage.putString("pyRuleSet", mDefPage.getString("pyRuleSet"));
        thePage.putString("pyRuleSetVersion", mDefPage.getString("pyRuleSetVersion"));

        return aDB.getRulesetContext(thePage);
    }

    @Override
    public String getDBProductName(PublicAPI aPega) throws ConfigurationException, DatabaseException
    {
      // The cast requires the PublicAPI's database to be an EngineDatabase.
      return getDBProductName((EngineDatabase)aPega.getDatabase());
    }

    @Override
    public String getDBProductName(EngineDatabase aDB) throws ConfigurationException, DatabaseException
    {
      // Resolves the table first, then looks up that table's database name in the data-store
      // information map to read the product name.
      DataStoreTable tableName = mClassMap.getDataStoreTableName(mName, aDB);

      DataStoreInformation dbInfo = DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(tableName.getDBName(), null, aDB);
      return dbInfo.getProductName();
    }

    @Deprecated
    @Override
    public String getDBProductName() throws ConfigurationException, DatabaseException
    {
      // Unlike the overloads that take an argument, this one depends on the current thread and
      // fails with DatabaseException when none is set.
      IPRThread thread = (IPRThread)ThreadContainer.get();
      if (thread == null)
      {
        throw new DatabaseException("We cannot find the current Thread when trying to determine the product name for the database in which class " +
                                    mName + " is stored");
      }
      DatabaseTable tableName = mClassMap.getTableName(mName, (EngineDatabase)thread.getDatabase());
      // Uses the plain get lookup with null arguments rather than getDataStoreInfo, after
      // resolving the table through getTableName.
      DatabaseInformation dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(tableName.getDBName(), null, null);
      return dbInfo.getProductName();
    }

    @Override
    public boolean usesRuleResolution()
    { return isSet(USES_RULE_RESOLUTION_BIT); }
    

    @Override
    public boolean equals(Object aOtherClass)
    {
        if (aOtherClass instanceof ClassDefinitionImpl)
        {
            ClassDefinitionImpl o = (ClassDefinitionImpl)aOtherClass;

            // Name and tenant must both match. A definition with the same name under another
            // tenant is unequal but has the same hash code, which is consistent with the name-only
            // hashCode.
            return mName.equals(o.mName) && StringUtils.compareStringsHandleNulls(mTenantId, o.mTenantId);
        }
        else if (aOtherClass instanceof String)
        {
            // Comparing a class definition with a String is a caller error; log it with a trace and fail.
            oLog.error("Cannot compare ClassDefinitionImpl with String. This functionality is no longer supported. Please create a bug to fix the caller.", new PRRuntimeException());
            // Comparing with a String is rejected outright: the call is logged with a stack trace
            // and then a RuntimeException is thrown instead of returning false.
            throw new RuntimeException("Cannot compare ClassDefinitionImpl with String. This functionality is no longer supported.");
        }
        else
        {
            // Falls back to Object identity for every other type, so any non-ClassDefinitionImpl
            // argument other than a String yields false.
            return super.equals(aOtherClass);
        }
    }


    /**
     * Uses the name only, so definitions that equals treats as equal always hash alike.
     */
    @Override
    public int hashCode()
    { return mName.hashCode(); }

    @Deprecated
    @Override
    public String getTableName() throws ConfigurationException, DatabaseException
    {
      // Needs a thread in ThreadContainer; without one this throws DatabaseException instead of
      // falling back to a default database.
      IPRThread thread = (IPRThread)ThreadContainer.get();
      if (thread == null)
      {
        throw new DatabaseException("We cannot find the current Thread when trying to determine the table name for class " + mName);
      }
      DataStoreTable tableName = mClassMap.getDataStoreTableName(mName, (EngineDatabase)thread.getDatabase());
      return tableName.getTableName();
    }


    @Override
    public String getTableName(PublicAPI aPega) throws ConfigurationException, DatabaseException
    {
      // Resolves through the caller's database instead of the thread's, and the cast requires it
      // to be an EngineDatabase.
      DatabaseTable tableName = mClassMap.getDataStoreTableName(mName, (EngineDatabase)aPega.getDatabase());
      return tableName.getTableName();
    }

    @Override
    public String getDatabase() throws DatabaseException
    {
      // When no thread is set this passes a null database, which the class map receives as the
      // default, instead of throwing like the deprecated getTableName.
      EngineDatabase db = getDatabaseFromThread();
      DataStoreTable tableName = mClassMap.getDataStoreTableName(mName, db);
      return tableName.getDBName();
    }

    @Override
    public String getDatabase(boolean isReportDb) throws DatabaseException
    {
        EngineDatabase db = getDatabaseFromThread();
        // The table decides whether the reporting or the primary database name is returned,
        // according to the flag.
        return mClassMap.getDataStoreTableName(mName, db).getDBName(isReportDb);
    }

    @Override
    public Optional<String> getReportingDatabase() throws DatabaseException {
        // Empty when the resolved table has no reporting database name.
        return mClassMap.getDataStoreTableName(mName, getDatabaseFromThread()).getReportingDBName();
    }

    @Override
    public boolean isInstanceOf(String aOther)
    {
      try
      {
        // The arguments are the reverse of isAncestorOf: this asks whether aOther is an ancestor
        // of this class. Class-map failures become false.
        return mClassMap.isAncestorOf(aOther, mName);
      }
      catch (BadClassDefinitionException ex)
      { return false; }
    }


    @Override
    public boolean isInstanceOf(EngineClassDefinition.I aOther)
    {
      // As with isAncestorOf, the argument must be a ClassDefinitionImpl, and only its name is
      // used.
      ClassDefinitionImpl potentialClass = (ClassDefinitionImpl)aOther;

      try
      {
        return mClassMap.isAncestorOf(potentialClass.mName, mName);
      }
      catch (BadClassDefinitionException ex)
      { return false; }
    }

    @Override
    public final boolean isConcrete()
    { return isSet(IS_CONCRETE_BIT); }


    @Override
    public List getLockPropertyList()
    { return mLockPropertyList; }

    /**
     * This routine handles a request to check a specified property against the context
     * of this class to see if the specified property can be exposed through this class,
     * possibly as a remapped property.
     *
     * @param aPropertyName The exposed property name (NOT the column)
     * @param aContext The PublicAPI context to be used in the lookup.
     * @return true if the property is exposed by this class
     * @throws DatabaseException
     */
    @Override
    public boolean isPropertyExposed(String aPropertyName, PublicAPI aContext) throws DatabaseException {
        // An explicit context takes precedence; otherwise the thread in ThreadContainer is used,
        // and a DatabaseException is thrown if neither exists.
        PRThread prtContext = null;
        if (aContext != null) {
            prtContext = aContext.getThread();
        } else {
            // if you didn't pass a context, we'll do our best...
            // then they'll see we've done our best when we throw an
            // DatabaseException about no context with a trace.
            prtContext = ThreadContainer.get();
        }

        if ( prtContext == null ) {
            throw new DatabaseException("No context available for evaluating property exposure: " + aPropertyName );
        }

        // The property name is normalized before the column-map lookup, since the map's keys were
        // stored without a leading dot.
        aPropertyName = ClassMapImpl.normalizePropertyName(aPropertyName);

        // A mapped property is checked under its column name. For example, with "Amount" ->
        // "AMT_COL" the table is searched for "AMT_COL"; unmapped names are searched for as they
        // are.
        String mappedColumnName = (String)mPropertyToColumnMap.get(aPropertyName);
        if ( mappedColumnName != null ) {
            aPropertyName = mappedColumnName;
        }

        DataStoreTable table = mClassMap.getDataStoreTableName(mName, (EngineDatabase)prtContext.getDatabase());
        DataStoreTableKey tableKey = new DataStoreTableKey(table);
        // Table information is looked up with the context thread's database, and the property
        // counts as exposed only if that table has a matching column.
        DataStoreTableInformation tableInfo = TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, (EngineDatabase)prtContext.getDatabase(), null);

        return tableInfo.getColumn(aPropertyName) != null;
    }

    @Override
    public boolean hasSameCaseProperty(String aPropertyName , PublicAPI aContext ) throws DatabaseException
    {
        // Null or empty names return false before any context is needed.
        if (aPropertyName == null || aPropertyName.isEmpty())
        {
            return false;
        }

        PRThread prtContext = null;
        if (aContext != null) {
            prtContext = aContext.getThread();
        } else {
            // if you didn't pass a context, we'll do our best...
            // then they'll see we've done our best when we throw an
            // DatabaseException about no context with a trace.
            prtContext = ThreadContainer.get();
        }

        if ( prtContext == null ) {
            throw new DatabaseException("No context available for evaluating property: " + aPropertyName );
        }

        // The dictionary is cast to DictionaryImpl. The result is true only when its defined name
        // equals the normalized input exactly, so a name spelled differently, for example
        // differing only in case, gives false.
        DictionaryImpl dictionary = (DictionaryImpl) prtContext.getDictionary();
        String normalizePropertyName = ClassMapImpl.normalizePropertyName(aPropertyName);
        String defPropName = dictionary.getDefinedPropertyName(getName(),normalizePropertyName);
        if (defPropName != null && defPropName.equals(normalizePropertyName))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns 0 if the property has no column, 1 if it has a column,
     * and -1 if it has a column and is mapped to another name (written to aMappedName).
     */
  @Override
  public int isPropertyMappedtoAnotherName(String aPropertyName , PublicAPI aContext, StringBuffer aMappedName) throws DatabaseException
  {
    // Returns 0 when the table has no column for the property, and 1 when it does. It becomes -1
    // when the class map finds an alternate name, which the class map writes into aMappedName.
    // Unlike isPropertyExposed, aContext must not be null here.
    int colPropStatus = 0;
    DataStoreTable table = mClassMap.getDataStoreTableName(mName, (EngineDatabase)aContext.getDatabase());
    DataStoreTableKey tableKey = new DataStoreTableKey(table);
    // The table is resolved with aContext.getDatabase(), but its information is fetched with the
    // database of aContext's thread.
    TableInformation tableInfo = (TableInformation)TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey,
                                                                        (EngineDatabase)aContext.getThread().getDatabase(), null);

    Column dbColumn = tableInfo.getColumn(aPropertyName);

    if (dbColumn != null)
    {
    colPropStatus = 1;
    String columnName = dbColumn.getName();
    if (mClassMap.getAlternatePropertyName(mName,aPropertyName,columnName,(IPRThread)aContext.getThread(),aMappedName))
    {
      colPropStatus = -1;
    }
    }
    return colPropStatus;
  }


  @Override
  public Iterator getAncestorIter()
    {
      try
      {
          // The first element the class map returns is this class itself, so it is consumed here
          // and callers see only the ancestors. A definition the class map rejects yields an empty
          // iterator.
          Iterator ancestorIter = mClassMap.getAncestorIter(mName, mUCName);
          // skip this class itself
          ancestorIter.next();
          return ancestorIter;
      }
      catch (BadClassDefinitionException ex)
      { return Collections.EMPTY_LIST.iterator(); }
    }


    /**
     * Returns an empty iterator if the class definition is bad.
     */
    @Override
    public Iterator getDescendantIter()
    {
      // The iterator comes straight from the class map, which is asked with both name forms.
      try
      { return mClassMap.getDescendantIter(mName, mUCName); }
      catch (BadClassDefinitionException ex)
      { return Collections.EMPTY_LIST.iterator(); }
    }



    @Override
    public void accept(EngineClassDefinitionVisitor aClassVisitor, boolean aDescendants)
    {
        try
        {
            aClassVisitor.visit(this);
            // This class is visited first, then either its descendants or its ancestors, depending
            // on aDescendants.
            Iterator descendantItr = aDescendants ? mClassMap.getDescendantIter(mName, mUCName) : this.mClassMap.getAncestorIter(mName, mUCName);

            // The loop ends as soon as the visitor returns false, so a visitor can stop the walk
            // early; the body is empty because all the work happens in visit.
            while( descendantItr.hasNext() && aClassVisitor.visit( (EngineClassDefinition.I)descendantItr.next() ) ){}
        }
        catch (BadClassDefinitionException ex)
        {
            // Unlike the iterator getters, a bad definition here becomes an unchecked exception
            // instead of an empty walk.
            throw new PRRuntimeException("Cannot get a descendant iterator on class " + mName, ex);
        }
    }

    @Override
    public Iterator getChildrenIter()
    {
      // Returns the class map's iterator over this class's children, or an empty iterator when the
      // definition is bad.
      try
      { return mClassMap.getChildrenIter(mName, mUCName); }
      catch (BadClassDefinitionException ex)
      { return Collections.EMPTY_LIST.iterator(); }
    }


    @Override
    public Iterator getAllChildrenIter()
    {
      // Returns the class map's all-children iterator; unlike getChildrenIter, the lookup is the
      // class map's getAllChildrenIter.
      try
      { return mClassMap.getAllChildrenIter(mName, mUCName); }
      catch (BadClassDefinitionException ex)
      { return Collections.EMPTY_LIST.iterator(); }
    }


    @Override
    public boolean isHeadOfClassGroup()
    { return mClassGroupMembership == CLASSGROUP_HEAD; }

    @Override
    public boolean usesPatternInheritance()
    { return isSet(USES_PATTERN_INHERITANCE_BIT); }


    /**
     * Returns the classgroup that a class is part of.
     * <p/>
     * Each class belongs to at most one classgroup, regardless of where it is
     * in the class hierarchy.
     *
     * @return The class that is the head of the classgroup that we belong to.
     *         So if we belong to Assign-Folder, the classgroup is Assign-
     */
    @Override
    public ClassDefinition getClassGroup()
    {
      try
      {
        // The class map's answer is returned unless it names this class while this class is not
        // the head. For example, a member (membership 2) whose lookup comes back as itself yields
        // null, while the head (membership 1) gets itself back.
        ClassDefinition classGroupClass = mClassMap.getClassGroupClass(this);
        //If the group class is this class but we are not its head, return null.
        return (isHeadOfClassGroup() || !classGroupClass.getName().equals(mName)) ? classGroupClass : null;
      }
      catch (BadClassDefinitionException ex)
      { return null; }
    }


    /**
     * Returns true if the class is marked as one where instances should be marked as deleted
     * instead of actually deleted from the database
     */
    @Override
    public boolean markInstancesAsDeleted()
    { return isSet(MARK_INSTANCES_DELETED_BIT); }


    /**
    * Returns true if this class's descendants are allowed to be locked individually based on object keys,
    * where as, instance locks will have to cover the entire inheritance tree.
    */
    @Override
    public boolean allowsLocking()
    { return isSet(ALLOWS_LOCKING_BIT); }


    /**
    * Returns true if this class has custom lock properties
    */
    @Override
    public boolean hasCustomLockProperties()
    { return isSet(HAS_CUSTOM_LOCK_BIT); }


    @Override
    public String toString()
    { return mName; }

    @Override
    public boolean isMappedToExternalTable() throws DatabaseException
    {
      // Requires a thread in ThreadContainer, and throws an unchecked exception rather than
      // DatabaseException when there is none.
      IPRThread thread = (IPRThread)ThreadContainer.get();
      if (thread == null)
      {
        throw new PRRuntimeException("CannotIdentifyThread");
      }
      EngineDatabase db = (EngineDatabase)thread.getDatabase();
      EngineDatabaseTable table = mClassMap.getDataStoreTableName(mName, db);
      DataStoreTableKey tableKey = new DataStoreTableKey(table);
      DataStoreTableInformation tableInfo = TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, db, null);
      // The answer comes from the cached table information of the class's resolved table.
      return tableInfo.isExternal();
    }

    @Override
    public boolean isMappedToBaseTable() throws DatabaseException
    {
      IPRThread thread = (IPRThread)ThreadContainer.get();
      if (thread == null)
      {
        throw new PRRuntimeException("CannotIdentifyThread");
      }
      EngineDatabase db = (EngineDatabase)thread.getDatabase();
      EngineDatabaseTable table = mClassMap.getDataStoreTableName(mName, db);
      DataStoreTableKey tableKey = new DataStoreTableKey(table);

      TableInformation tableInfo = (TableInformation)TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, db, null);

      String tableClassIsStoredIn = tableInfo.getName().getTableName();
      // The base table name comes from the JDBC connection manager. The comparison is an exact,
      // case-sensitive string match against the table this class is stored in.
      String baseTableName = ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseTableName();

      return tableClassIsStoredIn.equals(baseTableName);
    }

    /**
     * Return the class group membership of this class, derived from pyClassgroupIndicator.
     *
     * @return Membership type in classgroup; see {@link ClassDefinitionImpl#determineMembership(String, String)}
     */
    @Override
    public int getClassGroupMembership()
    { return mClassGroupMembership; }

    /**
     * This examines a pyClassgroupIndicator for a class and determines
     * what kind of class group membership the class has.
     *
     * @param aClassName       Name of the class whose definition we're examining
     * @param aMembershipValue pyClassgroupIndicator value in the Class_Info for the class
     * @return 0 if not part of a classgroup, 1 if head of a classgroup, 2 if it belongs to a classgroup
     */
    public static int determineMembership(String aClassName, String aMembershipValue)
    {
            // Only the exact upper-case keywords are recognized. For example, "ISCLASSGROUP" gives
            // 1 and "HASCLASSGROUP" gives 2, while a lower-case "isclassgroup" falls through to
            // the error log and gives 0, the same as null, empty or "NOCLASSGROUP".
            if (aMembershipValue == null || aMembershipValue.equals(""))
            //Not part of classgroup
            {
                if (oLog.isDebugEnabled()) // important performance check
                {
                    oLog.debug("The pyClassgroupIndicator for " + aClassName + " is blank or null; assuming it is not part of a classgroup");
                }
                return 0;
            }

            if (aMembershipValue.equals("NOCLASSGROUP"))
            {
                if (oLog.isDebugEnabled()) // important performance check
                {
                    oLog.debug("Class " + aClassName + " is not part of a classgroup");
                }
                return 0;
            }

            if (aMembershipValue.equals("ISCLASSGROUP"))
            {
                if (oLog.isDebugEnabled()) // important performance check
                {
                    oLog.debug("Class " + aClassName + " is the head of a classgroup");
                }
                return CLASSGROUP_HEAD;
            }

            if (aMembershipValue.equals("HASCLASSGROUP"))
            {
                if (oLog.isDebugEnabled()) // important performance check
                {
                    oLog.debug("Class " + aClassName + " belongs to a classgroup");
                }
                return 2;
            }

            // An unknown value is logged as an error at every call and treated as no membership
            // instead of failing.
            oLog.error("Unknown pyClassgroupIndicator value \"" + aMembershipValue + "\" for class " + aClassName + "; assuming it is not part of a classgroup");
            return 0;
        }
    @Override
    public String getSchemaName() throws DatabaseException
    {
        // getTable returns the engine interface type, so it is cast back to DataStoreTable to read
        // the schema name.
        DataStoreTable table = (DataStoreTable)this.getTable();
        return table.getSchemaNameForTable(false);
    }

    @Override
    public EngineDatabaseTable getTable() throws DatabaseException
    {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        // With no thread, a null database is passed, so the class map's default applies.
        return mClassMap.getDataStoreTableName(mName, thread == null ? null : (EngineDatabase) thread.getDatabase());
    }

    /*
     * If the class no longer exists, this throws instead of returning null.
     */
    @Override
    public ClassDefinition getBaseClass()
    {
      try
      {
        // Unlike getDirectedParent and getPatternParent, a bad definition here throws instead of
        // returning null.
        return mClassMap.getBaseClass(this);
      }
      catch (BadClassDefinitionException ex)
      {
        throw new PRRuntimeException("Attempting to get the base class of a class that no longer exists: " + mName);
      }
    }

    public DataStoreTable getDataStoreTable() throws DatabaseException
    {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        DataStoreTable table = null;
        if (thread != null)
        {
            // Same resolution as getTable but typed as DataStoreTable: the thread's database when
            // a thread exists, otherwise null for the default.
            table = mClassMap.getDataStoreTableName(mName, (EngineDatabase) thread.getDatabase());
        }
        else
        {
            table = mClassMap.getDataStoreTableName(mName, null);
        }
        return table;
    }
    
    @Override
    public boolean specifiesRuleResolution()
    {
        return isSet(SPECIFIES_RULE_RESOLUTION_BIT);
    }
    
    @Override
    public boolean usesCache()
    {
        // This evaluates as (cache flag AND isRule()) OR isCachedData(). For example, a non-rule
        // data class listed in mCachedDataInstances uses the cache even if pyUseCache is "false",
        // while a rule with pyUseCache "false" does not.
        return isSet(USES_CACHE_BIT) && isRule() || isCachedData();
    }

    @Override
    public boolean hasAutoGeneratedKey() {
        return isSet(HAS_AUTO_GENERATED_KEY_BIT);
    }

    public boolean isCachedData()
    {
        // An exact name match against the fixed set; a subclass of a listed class is not cached
        // data.
        return mCachedDataInstances.contains(mName);
    }

    @Override
    public boolean hasJavaGenerators()
    {
        // Unlike getJavaGenerators, a missing thread only logs a warning, and the null thread is
        // passed on to the aspect lookup.
        PRThread prtRef = ThreadContainer.get();
        if (prtRef == null) {
            oLog.warn("No active PRThread available for use. Probably called from startup.");
            // don't throw exception for backwards compatibility
        }

        try
        {
            // True as soon as any aspect applies. This does not check whether a usable generator
            // entry exists for that aspect.
            return PREngineProvider.getGen().getAspectsForClass(prtRef, this).size() > 0;
        }
        catch (FirstUseAssemblerException fuaEx)
        {
            throw new PRRuntimeException("Unable to obtain aspects", fuaEx);
        }
    }

    @Override
    public boolean encryptBLOB()
    {
        return isSet(ENCRYPT_BLOB_BIT);
    }

    @Override
    public boolean specifiesColumnPropertyMapping() {
        // Reads the definition page directly and reports whether it has a pxColumnMap key at all,
        // even an empty one.
        return mDefPage.containsKey("pxColumnMap");
    }
    
    @Override
    public final Map getColumnMap() {
        // Returns the internal map itself, so changes made by callers affect isPropertyExposed for
        // every later caller.
        return mPropertyToColumnMap;
    }

    private void test()
    {
        ClassMapImpl cm = mClassMap;
        try
        {
            Set children = cm.getChildren(cm.getDef("Clinbtest"));
            if (children == null)
            {
                System.err.println("encountered: children was null");
            }

            Iterator it = cm.getDescendantIter("ClinbTest", "CLINBTEST");
            if (it == null)
            {
                System.err.println("encountered: descendant iterator was null");
            }

            Set<ClassDefinition> desc = new HashSet<ClassDefinition>();
            while (it.hasNext())
            {
                ClassDefinition one  = (ClassDefinition)it.next();
                if (one == null)
                {
                    System.err.println("encountered: descendant instance was null");
                    break;
                }
                desc.add(one);
            }

            System.err.println("children contains " + children.size());
            System.err.println("    desc contains " + desc.size());

            System.err.println("children:");
            it = children.iterator();
            int item = 0;
            while (it.hasNext())
            {
                ClassDefinition one  = (ClassDefinition)it.next();

                System.err.println((++item) + " " + one.getName());
            }
            System.err.println();

            System.err.println("descendants:");
            it = desc.iterator();
            item = 0;
            while (it.hasNext())
            {
                ClassDefinition one  = (ClassDefinition)it.next();

                System.err.println((++item) + " " + one.getName());
            }

        }
        catch (Throwable t)
        {
            System.err.println("encountered: " + t.toString());
        }
    }

    @Override
    public boolean isExcludedFromFTIndex() {
        return isSet(EXCLUDE_FROM_FT_INDEX_BIT);
    }

    @Override
    public Map getPropertyToColumnMap() {
        // Returns a read-only view that still reflects the internal map.
        return Collections.unmodifiableMap(getColumnMap());
    }
    
    // ----------------------------------------------------------------------
    // Bit Manipulation stuff
    // ----------------------------------------------------------------------

    private final boolean isSet(int bitFlag) {
        // Tests a single bit. For example, with mBitFlags 0b10 (concrete only), IS_CONCRETE_BIT
        // (2) gives true and HAS_CUSTOM_LOCK_BIT (1) gives false.
        return (mBitFlags & bitFlag) != 0;
    }

    @SuppressWarnings("unused")
    private final boolean isClear(int bitFlag) {
        return (mBitFlags & bitFlag) == 0;
    }

    private final void set(int bitFlag) {
        // OR-ing turns the bit on and leaves all others unchanged.
        mBitFlags |= bitFlag;
    }

    private final void set(int bitFlag, boolean value) {
        // Lets the constructor store a boolean in one call: true ORs the bit in, false masks it
        // out.
        if (value)
            set(bitFlag);
        else
            clear(bitFlag);
    }

    private final void clear(int bitFlag) {
        // Masks the bit off with its complement. For example, flags 0b11 cleared of bit 1 become
        // 0b01.
        mBitFlags &= ~bitFlag;
    }

    /**
     * Returns an object holding all the bit flags as separate booleans.
     */
    public BooleanView toBooleanView() {
        // Takes a snapshot of the flags as they are now; the view does not track later changes.
        return new BooleanView(mBitFlags);
    }
        
    private class BooleanView {

        private final boolean mHasCustomLockProperties;
        private final boolean mIsConcrete;
        private final boolean mMayWriteInstances;
        private final boolean mSpecifiesInheritance;
        private final boolean mUsesRuleResolution;
        private final boolean mSpecifiesRuleResolution;
        private final boolean mUsesPatternInheritance;
        private final boolean mAllowsLocking;
        private final boolean mUsesCache;
        private final boolean mMarkInstancesDeleted;
        private final boolean mEncryptBLOB;
        private final boolean mIsExcludedFromFTIndex;
        private final boolean mHasAutogeneratedKey;

        /**
         * Decodes every flag from the given short using the same bit constants as isSet.
         */
        protected BooleanView(short flags) {

            mHasCustomLockProperties = (flags & HAS_CUSTOM_LOCK_BIT) != 0;
            mIsConcrete = (flags & IS_CONCRETE_BIT) != 0;
            mMayWriteInstances = (flags & MAY_WRITE_INSTANCES_BIT) != 0;
            mSpecifiesInheritance = (flags & SPECIFIES_INHERITANCE_BIT) != 0;
            mUsesRuleResolution = (flags & USES_RULE_RESOLUTION_BIT) != 0; 
            mSpecifiesRuleResolution = (flags & SPECIFIES_RULE_RESOLUTION_BIT) != 0;
            mUsesPatternInheritance = (flags & USES_PATTERN_INHERITANCE_BIT) != 0;
            mAllowsLocking = (flags & ALLOWS_LOCKING_BIT) != 0;
            mUsesCache = (flags & USES_CACHE_BIT) != 0;
            mMarkInstancesDeleted = (flags & MARK_INSTANCES_DELETED_BIT) != 0;
            mEncryptBLOB = (flags & ENCRYPT_BLOB_BIT) != 0;
            mIsExcludedFromFTIndex = (flags & EXCLUDE_FROM_FT_INDEX_BIT) != 0;
            mHasAutogeneratedKey = (flags & HAS_AUTO_GENERATED_KEY_BIT) != 0;
        }
    }


    /**
     * Get All Ancestor classes using pattern inheritance as a class set
     */
    @Override
    public Set<String> getAllAncestorClasses()
    {
        // Collects this class's pattern ancestors, then walks up the directed-parent chain, adding
        // each parent's name and that parent's pattern ancestors. The walk stops at a null parent
        // or at "@baseClass", and neither that class nor its ancestors are added. Using a set
        // removes duplicates and loses order.
        Set<String> ancestorClassSet = new HashSet<String>();
        Iterator<ClassDefinition> iter_patternAncestors = getAncestorIter();
        
        while (iter_patternAncestors.hasNext()){
            ancestorClassSet.add(iter_patternAncestors.next().getName());
        }
        
        ClassDefinition parentClassDef = getDirectedParent();
        
        while (parentClassDef != null && !parentClassDef.getName().equals("@baseClass")){
            
            iter_patternAncestors = parentClassDef.getAncestorIter();

            while (iter_patternAncestors.hasNext()){
                ancestorClassSet.add(iter_patternAncestors.next().getName());
            }
            
            ancestorClassSet.add(parentClassDef.getName());
            
            parentClassDef = parentClassDef.getDirectedParent();
        }
        
        return ancestorClassSet;
    }
    
    @Override
    public List<String> getAllAncestorClassesListWithoutDuplicates()
    {
        // Follows the same walk as getAllAncestorClasses but keeps the order in which names are
        // first seen. Pattern ancestors of a parent come before the parent's own name, and the
        // linear contains check skips repeats.
        List<String> ancestorClassList = new ArrayList<String>();
        Iterator<ClassDefinition> iter_patternAncestors = getAncestorIter();
        
        while (iter_patternAncestors.hasNext()){
        	
        	String className = iter_patternAncestors.next().getName();
            
            if (!ancestorClassList.contains(className))
            ancestorClassList.add(className);
        }
        
        ClassDefinition parentClassDef = getDirectedParent();
        
        while (parentClassDef != null && !parentClassDef.getName().equals("@baseClass")){
        	
            iter_patternAncestors = parentClassDef.getAncestorIter();

            while (iter_patternAncestors.hasNext()){
            	
            	String className = iter_patternAncestors.next().getName();
                
                if (!ancestorClassList.contains(className))
                ancestorClassList.add(className);
            }
            
            if (!ancestorClassList.contains(parentClassDef.getName()))
            ancestorClassList.add(parentClassDef.getName());
            
            parentClassDef = parentClassDef.getDirectedParent();
        }
        
        return ancestorClassList;
    }
    
    /**
     *     This gets you all the database columns for a given class
     */
        @Override
    public Collection getColumnsInTable() throws DatabaseException
    {
        IPRThread thread = (IPRThread)ThreadContainer.get();
        if (thread == null)
        {
          throw new PRRuntimeException("CannotIdentifyThread");
        }
        EngineDatabase db = (EngineDatabase)thread.getDatabase();
        // Resolves the class through the class map held by DataProviderBridge rather than the
        // mClassMap field, and reads the table map through the bridge as well.
        EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getDataStoreTableName(this.getName(), db);
        DataStoreTableKey tableKey = new DataStoreTableKey(table);
        // The bridge's table map is cast to TableInformationMapImpl to reach
        // getDataStoreTableInfo.
        DataStoreTableInformation tableInfo = ( (TableInformationMapImpl) (DataProviderBridge.get().getTableMap())).getDataStoreTableInfo(tableKey, db, null);
        return tableInfo.getColumnList();
    }
    

    /**
     *     Returns the primary keys and their order for the table mapped to this class
     * @return The primary keys in order
     */
    @Override
    public List<Column> getPrimaryKeys() throws DatabaseException
    {
      IPRThread thread = (IPRThread)ThreadContainer.get();
      if (thread == null)
      {
        throw new PRRuntimeException("CannotIdentifyThread");
      }
      EngineDatabase db = (EngineDatabase)thread.getDatabase();
      EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getDataStoreTableName(this.getName(), db);
      DataStoreTableKey tableKey = new DataStoreTableKey(table);
      DataStoreTableInformation dataStoreTableInformation = ((TableInformationMapImpl) DataProviderBridge.get().getTableMap()).getDataStoreTableInfo(tableKey, db, null);
      
      // Relational table information supplies its own ordered primary-key list. For other stores,
      // the key columns are filtered out of the column list, keeping the column-list order.
      if (dataStoreTableInformation instanceof TableInformationImpl )
      {
    	  return ((TableInformationImpl)dataStoreTableInformation).getPrimaryKeys();
      }
      else
      {
    	  return dataStoreTableInformation.getColumnList().stream().filter(Column::isKey).collect(Collectors.toList());
      }
       
    }

    @Override
    public String getTenantId()
    {
        return mTenantId;
    }

    /*
     *  Returns the map of class -> and tenant -> instance visibility.
     *  
     *  The class and tenant ID are concatenated to form the key to the visibility map.
     */
    private Map<String, PegaClassDefinition.MultitenantInstanceVisibility> getMTInstanceVisibilityMap() {
        // This map belongs to the class map and is shared across its definitions, keyed by
        // getMTVisibilityKey.
        return mClassMap.getMTInstanceVisibilityMap();
    }


    /**
     * The visibility key is built lazily from the name and tenant. Both are final, so the cached
     * value never goes stale.
     */
    private String mtVisibilityKey = null;
    String getMTVisibilityKey() {
        if (mtVisibilityKey == null) {
            mtVisibilityKey = StringUtils.concat(1, mName, getTenantId());
        }
        return mtVisibilityKey;
    }
    
    /**
     * Returns null when pyMTInstanceOverrideAndVisibility is missing or empty; otherwise the value
     * is converted with MultitenantInstanceVisibility.toEnum. The definition page is read without
     * a null check.
     */
    PegaClassDefinition.MultitenantInstanceVisibility getUserDefinedMTVisibility() {

        PegaClassDefinition.MultitenantInstanceVisibility mUserDefinedMTVisibility =  null;

        String instanceOverride = mDefPage.getString("pyMTInstanceOverrideAndVisibility");

        if (instanceOverride != null && instanceOverride.length() > 0) {
            mUserDefinedMTVisibility = PegaClassDefinition.MultitenantInstanceVisibility.toEnum(instanceOverride);

            if (visibilityLog.isDebugEnabled()) {
                visibilityLog.debug("User-defined value for pyMTInstanceOverrideAndVisibility for class " + getName() + " = " + mUserDefinedMTVisibility);
            }

        }
        return mUserDefinedMTVisibility;
    }

    /**
     * Returns the MT instance visibility for the class.
     *
     * The visibility is computed the first time it is requested for this class and tenant.
     *
     * @return the MT instance visibility for the class as defined in the class hierarchy.
     */
    @Override
    public PegaClassDefinition.MultitenantInstanceVisibility getMultitenantInstanceVisibility() {
        // Uses the strict variant, which throws outside a multitenant environment.
        return getMultitenantInstanceVisibility(true);
    }

    /**
     * Return the MT instance visibility for the class.
     * @param throwExceptionIfSystemNotMt True if an exception should be thrown if called from a non Multitenant system, false otherwise
     */
    public PegaClassDefinition.MultitenantInstanceVisibility getMultitenantInstanceVisibility(boolean throwExceptionIfSystemNotMt) {
        // The environment check happens only when throwExceptionIfSystemNotMt is true; with false,
        // the lookup runs in any environment.
        if (!DataProviderBridge.get().isMultiTenantEnvironment() && throwExceptionIfSystemNotMt) {
            throw new IllegalStateException("getMultitenantInstanceVisibility cannot be invoked in a non-multitenant environment.");
        }

        // The first request for this name and tenant asks the class map to compute the visibility
        // and store it in the shared map, and later requests read the stored value. If the
        // computation stores nothing for this key, null is returned.
        if (!getMTInstanceVisibilityMap().containsKey(getMTVisibilityKey())) {
            mClassMap.calculateMultitenantInstanceVisibility(this);
        }
        return getMTInstanceVisibilityMap().get(getMTVisibilityKey());
    }
    
    @Override
    public TableInformation getTableInfo(EngineDatabase aDb) throws DatabaseException
    {
        // Resolves through the class map's getTableName, whereas getDataStoreTableInfo below uses
        // getDataStoreTableName; the result is cast to the relational TableInformation type.
        return (TableInformation)TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(new DataStoreTableKey(DataProviderBridge.get().getClassMap().getTableName(mName, aDb)), aDb, null);
    }
    
    public DataStoreTableInformation getDataStoreTableInfo(EngineDatabase aDb) throws DatabaseException {
        // Returns the store-neutral table information, which is also valid for non-relational
        // stores.
        return TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(new DataStoreTableKey(DataProviderBridge.get().getClassMap().getDataStoreTableName(mName, aDb)), aDb, null);
    }
    
    @Override
    public String getLabel() {
        // Null when there is no definition page or no pyLabel value.
        String label = null;
        if (mDefPage != null) {
            label = mDefPage.getString("pyLabel");
        }
        return label;
    }

    @Override
    public boolean shouldSkipHistorySnapshots() {
        // Computed once and then cached in the two fields. Snapshots are skipped only when a
        // definition page exists, the class is not a rule, and pySkipHistorySnapshots is not
        // exactly "false". A missing value therefore means skip: null gives true, and "false"
        // gives false.
        if (!skipHistorySnapshotsSet) {
            skipHistorySnapshots = mDefPage != null && !isRule() && !"false".equals(mDefPage.get("pySkipHistorySnapshots"));
            skipHistorySnapshotsSet = true;
            if (oLog.isDebugEnabled()) {
                oLog.debug("Set skipHistorySnapshots for " + getName() + " to " + skipHistorySnapshots);
            }
        }
        return skipHistorySnapshots;
    }


    @Override
    public boolean isCoreClass() {
        return mIsCoreClass > 0;
    }
    
    @Override
    public int getDatabaseType() throws DatabaseException
    {
        // The database name comes from getDatabase, so it follows the current thread's database,
        // or the default when there is no thread.
        return  DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(getDatabase(), null, null).getDatabaseType();
    }
    
    
    @Override
    public int getInstanceCount(Database aDatabase) throws DatabaseException
    {       
        // getDatabaseType can be called twice, and each call resolves the table again. The
        // Couchbase path ignores aDatabase and connects to the thread's database.
        if (this.getDatabaseType() == DatabaseInformationImpl.DBType.COUCHBASE.getIntegerId())
        {
            return getInstanceCountForClassCouchbase();
        }
        else if (this.getDatabaseType() == DatabaseInformationImpl.DBType.CASSANDRA.getIntegerId())
        {
            return (int)getInstanceCountForClassCassandra(aDatabase);
        }
        else {
            return getInstanceCountForClassRDB(aDatabase);
        }
    }
    
    @Override
    public boolean hasInstances(Database aDatabase) throws DatabaseException {
        // Couchbase and Cassandra need a full count. Relational stores use the cheaper existence
        // query, which fetches at most one row.
        if (this.getDatabaseType() == DatabaseInformationImpl.DBType.CASSANDRA.getIntegerId() 
                || this.getDatabaseType() == DatabaseInformationImpl.DBType.COUCHBASE.getIntegerId())
        {           
            long instanceCount = getInstanceCount(aDatabase);
            return instanceCount > 0 ? true : false;
        }
        else
        {
            return doesClassHaveInstancesRDB(aDatabase);
        }
    }

    /**
     * If the thread is null, return null to indicate the default database
     */
    private EngineDatabase getDatabaseFromThread() {
        // A null database passed to the class map means the default database.
        IPRThread thread = (IPRThread)ThreadContainer.get();
        return (thread == null) ? null : (EngineDatabase)thread.getDatabase();
    }


    /*
     * Checks whether the table of this class (or of its class group) holds at least one row
     * of this class; external tables are checked without a class filter.
     */
    private  boolean doesClassHaveInstancesRDB(Database aDatabase) throws DatabaseException
    {   
        // Classes that may not write instances are reported as empty without querying.
        if (!canWriteInstances()) // if we cannot write instances of this class then it cannot have any
        {
            return false;
        }
           
        String sTableClass = this.getName();
        boolean bExternal = false;
        // When the class belongs to a class group, the query names the group's class, because
        // {Class:...} resolves to the table that stores the whole group.
        ClassDefinition cdGroup = getClassGroup();
        if (cdGroup != null)
        {
        sTableClass = cdGroup.getName();
        }
        try
        {
            // If the external check fails, the error is logged and bExternal stays false, so the
            // class filter is still applied.
            bExternal = this.isMappedToExternalTable();
        }
        catch (DatabaseException e)
        {
            oLog.error("Error occurred while trying to check if the class is external " + e.getMessage());
        }

        //create SQL string
        StringBuilder strSQL = StringBuilderFactory.acquire(256);
        // For class "Work-X" in group "Work-", this builds: SELECT 'X' as "pyDoesHaveInstances"
        // FROM {Class:Work-} where pxObjClass = {Param.TargetClass}, with TargetClass set to
        // "Work-X". External tables get no where clause and no parameter page.
        strSQL.append("SELECT 'X' as \"pyDoesHaveInstances\" FROM {Class:");
        strSQL.append(sTableClass);
        strSQL.append("} ");
        
        ParameterPage paramPage = null;
        
        if (!bExternal) 
        {
            paramPage = new ParameterPage();

            strSQL.append(" where pxObjClass = {Param.TargetClass}");
            
            paramPage.putParamValue("TargetClass", this.getName());
        }
        
        int maxRecords = 1;
        try {
            // On PostgreSQL, "limit 1" is appended on top of the one-record maximum. If the type
            // lookup fails, only a warning is logged and the query runs without it.
            if (getDatabaseType() == DatabaseInformationImpl.DBType.POSTGRES.getIntegerId()) {
                strSQL.append(" limit 1");
            }
        } catch (DatabaseException ex) {
            oLog.warn("Unable to determine database type to optimize instance check: " + ex.getMessage());
        }

        ClipboardPage resultPage = executeListWithQuery(
                aDatabase, 
                StringBuilderFactory.exchangeForString(strSQL),
                paramPage,
                maxRecords);
        
            // pxResultCount is read from the list page filled by executeListWithQuery; any row
            // found means the class has instances.
            return (resultPage.getInteger("pxResultCount")) > 0 ? true : false;

        }

    private ClipboardPage executeListWithQuery( Database aDatabase, String aQuery, ParameterPage aParams, int maxRecords) throws DatabaseException {

        // Requires a thread in ThreadContainer, because the result page is created by that thread.
        IPRThread thread = (IPRThread)ThreadContainer.get();
        ClipboardPage pgList = thread.createPage("Code-Pega-List", null);
        pgList.putString("pyObjClass", "Rule-Obj-Class");
        String maxRecordsAsString = Integer.toString(maxRecords);
        // The record limit is stored as a string on the list page, which the list spec is built
        // from.
        pgList.putString("pyMaxRecords", maxRecordsAsString);
        
        // aDatabase must be a DatabaseImpl; the spec is created from the query, the list page and
        // the optional parameter page.
        RDBListSpecificationImpl listSpec = (RDBListSpecificationImpl)((DatabaseImpl)aDatabase).createRDBListSpec(aQuery, pgList, false, aParams);

        ResultPackager resultPackager = null;
        
        try
        {
            resultPackager = listSpec.getRDBPageResultPackager();
            ((DatabaseImpl)aDatabase).list(listSpec, resultPackager);
        } 
        finally
        {
            // The packager is closed in finally, so it is released even when list throws; a null
            // check guards against getRDBPageResultPackager failing first.
            if (resultPackager != null)
            {
                resultPackager.close();
            }
        }
        
        // The same page passed into the list spec is returned, so it holds whatever the list call
        // wrote to it, such as pxResultCount and pxResults.
        return pgList;
    }


    /**
     * This method will return the instanceCount of a class, counted with a CASSANDRA query on the class's table.
     * @throws DatabaseException
     */
    private long getInstanceCountForClassCassandra(Database aDatabase) throws DatabaseException
    {
        CassandraConnection connection = null;
        
        try
        {
            // The connection is borrowed for the thread's database and must be returned. The
            // finally block returns it on every path, including when the cast or lookup fails and
            // connection is still null.
            connection = (CassandraConnection) DatabaseImpl.getConnectionBroker()
                    .getDataStoreConnection(this.getDatabase(), (IPRThread) ThreadContainer.get(), false);
            
            // Counts every row in keyspace.table, with no class filter; the table name is resolved
            // against aDatabase.
            String query = "select count(*) from "  + connection.getKeyspace()+ "."  + this.getDBStorage((EngineDatabase)aDatabase).getTableName();     
            
            ResultSet result = connection.getSession().execute(query);
            
            long instanceCount = 0;
            
            // count(*) yields one row; its first column holds the count, and an exhausted result
            // leaves 0.
            if (!result.isExhausted())
            {
                Row row = result.one();          
                instanceCount = (int)row.getLong(0);
            }
            
            return instanceCount;
        }        
        finally
        {
            DatabaseImpl.getConnectionBroker().returnConnection(connection);            
        }
    }


    /**
     * This method will return the instanceCount of a class, counted with a COUCHBASE query on the bucket.
     * Returns the count so far if the query fails.
     */
    private int getInstanceCountForClassCouchbase()
    {
        CouchbaseConnection connection = null;
        int instanceCount = 0;
        try
        {
            // Same borrow-and-return pattern as the Cassandra count, using the bucket of the
            // thread's database.
            connection = (CouchbaseConnection) DatabaseImpl.getConnectionBroker()
                    .getDataStoreConnection(this.getDatabase(), (IPRThread) ThreadContainer.get(), false);
            
            Bucket bucket =  connection.getBucket();
            
            // REQUEST_PLUS consistency makes the index include mutations made before the query, so
            // recent writes are counted. The class name is bound to the positional parameter $1
            // instead of being spliced into the text.
            ParameterizedN1qlQuery query = N1qlQuery.parameterized(
                    "select count(*) from "  + connection.getDataSourceIdentity().getCouchbaseBucketName() + " where pxObjClass = $1",
                    JsonArray.from(getName()),
                    N1qlParams.build().consistency(ScanConsistency.REQUEST_PLUS));
            
            N1qlQueryResult results = bucket.query(query);
            
            Iterator<N1qlQueryRow> resultIter = results.rows();
            
            if (resultIter.hasNext())
            {
                N1qlQueryRow result = resultIter.next();            
                // An unaliased count(*) projection is returned under the field name "$1" in N1QL
                // results, which is why the value is read from that key.
                instanceCount = result.value().getInt("$1");
            }
            else
            {
                instanceCount = 0;
            }
        }
        catch (Exception e)
        {
            // Any failure, including a failed connection, is only logged; the method then returns
            // 0 because the count was not assigned.
            oLog.error("Error occured while trying to check if the class has instances in Couchbase " + e.getMessage());
        }
        finally
        {
            DatabaseImpl.getConnectionBroker().returnConnection(connection);            
        }
        
        return instanceCount;
    }


    /*
     * Counts the rows of this class in the table of this class (or of its class group);
     * external tables are counted without a class filter.
     */
    private  int getInstanceCountForClassRDB(Database aDatabase) throws DatabaseException
    {   
        // Mirrors doesClassHaveInstancesRDB: the same early exit, class-group table choice and
        // external handling, but it selects count(*) as "pyCount".
        if (!canWriteInstances()) // if we cannot write instances of this class then it cannot have any
        {
            return 0;
        }
           
        String sTableClass = this.getName();
        boolean bExternal = false;
        ClassDefinition cdGroup = getClassGroup();
        if (cdGroup != null)
        {
        sTableClass = cdGroup.getName();
        }
        try
        {
            bExternal = this.isMappedToExternalTable();
        }
        catch (DatabaseException e)
        {
            oLog.error("Error occurred while trying to check if the class is external " + e.getMessage());
        }

        //create SQL string
        StringBuilder strSQL = StringBuilderFactory.acquire(256);
        strSQL.append("SELECT count(*) as \"pyCount\" FROM {Class:");
        strSQL.append(sTableClass);
        strSQL.append("} ");
        
        ParameterPage paramPage = null;
        
        if (!bExternal) 
        {
            paramPage = new ParameterPage();

            strSQL.append(" where pxObjClass = {Param.TargetClass}");
            
            paramPage.putParamValue("TargetClass", this.getName());
        }
        
        int maxRecords = 0;
        ClipboardPage resultPage = executeListWithQuery(
                aDatabase, 
                StringBuilderFactory.exchangeForString(strSQL),
                paramPage,
                maxRecords);	
        
        	// The count is read from the first result row, pxResults(1).
        	return resultPage.getPage("pxResults(1)").getInteger("pyCount");
        }
    

    @Override
    public EngineDataStoreInformation getDataStoreInformation(EngineDatabase aDb) throws DatabaseException {
        // Resolves the table for the given database, then looks up the store information of that
        // table's database.
        DataStoreTable tableName = mClassMap.getDataStoreTableName(mName, aDb);
        return DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(tableName.getDBName(), null,aDb);
    }

    @Override
    public boolean isStreamingEnabled() throws DatabaseException
    {
        // Combines the current database type with the cloud check from the thread's API.
        return this.isStreamingEnabled(this.getDatabaseType(), this.isOnCloud());
    }
    
    @VisibleForTesting
    protected boolean isStreamingEnabled(int dbType, boolean isOnCloud)
    {
        // Streaming is on by default and turned off only for PostgreSQL outside the cloud. For
        // example, PostgreSQL on-premises gives false, PostgreSQL on the cloud gives true, and any
        // other type gives true.
        boolean isEnabled = true;
         
        if (dbType == DatabaseInformationImpl.DBType.POSTGRES.getIntegerId()
                && !isOnCloud)
        {
            isEnabled = false;
        }
        
        return isEnabled;
    }
    
    @VisibleForTesting
    protected boolean isOnCloud()
    {
        // Needs a thread in ThreadContainer; its public API is cast to reach the cloud check.
        PRThread thisThread = ThreadContainer.get();
        PegaAPI pegaAPI = (PegaAPI) thisThread.getPublicAPI();
        
        return pegaAPI.isPegaCloud();
    }
    @Override
    public boolean isSkipHistorySnapshotSettingBlank() {
      // Reports whether the setting is blank (no page, null or ""). shouldSkipHistorySnapshots
      // treats that same blank case as skipping.
      if(mDefPage == null) {
        return true;
       }

      String skipHistory = mDefPage.getString("pySkipHistorySnapshots");
      return skipHistory == null || "".equals(skipHistory);
    }

}
