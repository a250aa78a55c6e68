package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;

/**
 * The external interface of the data access cache containers.
 */
public interface CacheContainer
{
    public static final String VERSION = ModuleVersion.register("$Id: CacheContainer.java 166735 2015-12-08 18:21:23Z GwenPark $");

    /**
     * Two shared sentinel pages, created once when the interface loads. Callers must compare
     * against them by identity and must never modify them.
     */
    public static final ClipboardPage oCachedNotFound = ClipboardPageFactory.acquire();
    public static final ClipboardPage oCacheDirty = ClipboardPageFactory.acquire();

    
    /**
     * Empties the cache without turning it off. disable and enable control that separately.
     */
    public void clear();
    /**
     * Checks whether caching is on for this thread. enabledGlobally ignores per-thread state.
     */
    public boolean enabled(PRThread threadObj);
    public boolean enabledGlobally();
    public void disable();
    public void enable();
    public void updateInstanceCachePruningAge();
    public StringMap getDataSizeAndStatus();
    /**
     * Fills strEstimates with a text report and also returns the figures as an array.
     */
    public int[] estimateDataSize(StringBuffer strEstimates);
    public ClipboardPage getClassStatistics(String strName);
    public ClipboardPage getCacheStatistics();
    public ClipboardPage getInstanceStatistics(String strName, boolean countLiveObjects);

    /**
     * Placing a page into the cache regardless of whether the class definition is cacheable or not
     * @param cd
     * @param clip
     */
    void putInstance(ClassDefinition cd, ClipboardPage clip);

    /**
     * Placing a page into the cache as long as the class definition is configured to be cacheable and
     * not explicitly to skip cacheing this instance
     * @param cd
     * @param clip
     * @param stopCaching
     */
    void putInstance(ClassDefinition cd, ClipboardPage clip, boolean stopCaching);

    /**
     * Records that a key is absent, so later lookups can hit without going to the database.
     */
    void putInstanceNotFound(ClassDefinition cd, String formattedKey);
    ClipboardPage getPageIfCached(ClassDefinition cd, String formattedKey, EngineDatabase edb);
    boolean remove(ClassDefinition cd, String formattedKey, Database db);
    boolean checkIfCachedObject(ClassDefinition cd, String formattedKey, EngineDatabase edb, StorageStream ss);
    RuleResolutionCandidates getRRInfoIfCached(ClassDefinition cd, String sClassName, RulesetList aplRulesetList, String sPurpose, EngineDatabase edb);
    /**
     * Its result must be passed back to endAssemblyOrOtherCacheBuildSection as started, so that
     * only a call that opened a section closes one.
     */
    boolean startAssemblyOrOtherCacheBuildSection(PRThread threadObj);
    void endAssemblyOrOtherCacheBuildSection(PRThread threadObj, boolean started);
    String formatRRKeyWithClassAlreadyInName(String sClassName, boolean bNotPrivate, String sPurpose);
    String formatRRKey(ClassDefinition cd, String sClassName, boolean bNotPrivate, String sPurpose);
    /**
     * Returns a list because one key can map to several shared cache keys. The second overload can
     * also include the class name.
     */
    List<String> formatSharedKey( String key, boolean bNotPrivate, String sPurpose, String sOriginalClassName );
    List<String> formatSharedKey( String key, boolean bNotPrivate, String sPurpose, String sOriginalClassName, boolean includeClassName, String findClass);
	 
    Map getRuleResolutionAliases();
    CachedAlias getRuleResolutionAlias(String key);

    public void rebuildInstanceFilter();
    public void noteInstanceFilterChange(ClassDefinition cd, String key);
    /**
     * A false result means the instance is absent. True only means it may exist.
     */
    public boolean doesInstanceMaybeExist(ClassDefinition cd, String key);
    public CachedInstance getFromInstanceCache(String formattedKey);

    /**
     * Generic interface to visit each cached page in a ClassIndex.
     * This is used to unpack the results of an accept() visitor.
     */
    static public interface ClassIndexVisitor
    {
        void visit(Object o)
            throws Exception;
    }

    /**
     * An interface used by Thread.operateByClassOrNot*
     * which defines which ThreadContainer/cache sets are to be
     * included in any given user-based operation.
     * The specific calls which may take a Database argument are given that argument
     * so the caller (tests) can know the results of decisions that are not made
     * until that point in the code.
     */
    public interface ConditionalOperation
    {
        /**
         * Indicate if the given ThreadContainer/cache set is qualified to be included in this operation.
         * @param cc
         * @return boolean qualification value
         */
        public boolean qualifies(CacheContainer cc);

        /**
         * Perform the operation on the given ThreadContainer/cache set.
         * @param cc
         * @param cachingDB The specific DB section identifier of the sub-map to operate on.
         * @throws DatabaseException
         */
        public void action(CacheContainer cc, String cachingDB) throws DatabaseException;

    }

    /**
     * This class implements a common qualifier for use with ConditionalOperation.
     * It can be overridden for more specific filtering necessary to specific calls.
     */
    static abstract public class AllOrExactTenantOperation
        implements CacheContainer.ConditionalOperation
    {
        /**
         * Both fields are fixed at construction. initiatedFromShared is read once, so a later
         * change on the container is not seen.
         */
        CacheContainer initiatingCacheContainer;
        boolean initiatedFromShared;

        /**
         * This class client wants the cache/ThreadContainer that's passed in
         * @param initiatingCache
         */
        public AllOrExactTenantOperation(CacheContainer initiatingCache)
        {
            initiatingCacheContainer = initiatingCache;
            // Dereferences the argument, so a null container throws here.
            initiatedFromShared = initiatingCacheContainer.isSharedCacheContainer();
        }

        /**
         * This base qualifying condition is all or a given tenant.
         */
        @Override
        public boolean qualifies(CacheContainer cc)
        {
            // A shared initiator qualifies every container. Otherwise only the very same instance
            // qualifies, compared by identity and not by equals.
            return initiatedFromShared || cc == initiatingCacheContainer;
        }
    }

    /**
     * Visits the identity index: each rule identity with the set of rule keys filed under it.
     */
    public interface IdentityIndexVisitor
    {
        void visit(String ruleIdentity, java.util.Set<String> rules) throws Exception;
    }

    /**
     * Visits the instance cache: each rule identity with its cached instance.
     */
    public interface InstanceVisitor
    {
        void visit(String ruleIdentity, CachedInstance instance) throws Exception;
    }

    /**
     * Visits the instance-exists filter: each class it keeps the existing instances of.
     */
    public interface InstanceExistsFilterVisitor
    {
        void visit(String className) throws Exception;
    }

    /**
     * Visits the instances saved but not yet committed: each rule identity with its member key.
     */
    public interface NotYetCommittedDirtyVisitor
    {
        void visit(String ruleIdentity, String member) throws Exception;
    }

    /**
     * Visits the rule resolution alias cache: each rule identity with its cached alias.
     */
    public interface RuleResolutionAliasVisitor
    {
        void visit(String ruleIdentity, CachedAlias alias) throws Exception;
    }

    /**
     * Visitor entry points. Any exception the visitor throws propagates to the caller.
     */
    public void accept(IdentityIndexVisitor iiv)
        throws Exception;

    public void accept(RuleResolutionAliasVisitor raiv)
        throws Exception;

    public boolean isSharedCacheContainer();

    /**
     * Drains every entry. This is separate from clear.
     */
    public void drainAll();
}
