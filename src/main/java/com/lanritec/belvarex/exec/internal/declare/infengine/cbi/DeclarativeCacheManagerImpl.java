package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheSummary;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.PRExecProviderImpl;
import com.lanritec.belvarex.exec.internal.declare.DeclareChangesHelperImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.InferenceEngineImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.TriggerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableChangeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DeclarativeCacheManagerImpl implements DeclarativeCacheManager
{

    public static final String COPYRIGHT = "Copyright (c) 2006  " + "Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: DeclarativeCacheManagerImpl.java 0 2019-10-10 14:59:00Z - $");

    static final LogHelper oLog = new LogHelper(DeclarativeCacheManagerImpl.class);

    private final static String GLOBAL_CACHE_KEY = "_global";

    private final static String BIG_HAMMER_MSG = "Big hammer for now!, Currently something is changing in DCM of Shared layer in MT environment, all the tenant DCMs will be reset. This will introduce big performance hit, but it is implemented knowingly as a short term fix";

    /**
     * Query used to retrieve System-Declare-Changes information.
     */
    private static final String gSharedHelperCachesQuery    =    "select pxChangeType as \"pxChangeType\", "+
                                                                 "pxChangeProperty AS \"pxChangeProperty\" , "+
                                                                 "pxChangePurpose as \"pxChangePurpose\", " +
                                                                 "pxRuleObjClass as \"pxRuleObjClass\", " +
                                                                 "pxChangeObjClass as \"pxChangeObjClass\", "+
                                                                 "pxRuleKey as \"pxRuleKey\"  from {Class:System-Declare-Changes}";

    /**
     * MT version of the above query. The same rules applies as for the legacy query w/ exception of
     * a condition selecting rules that are tenant specific or shared across all the tenants.
     */
    private static final String gMTHelperCachesQuery        =    "select pxChangeType as \"pxChangeType\", "+
                                                                 "pxChangeProperty AS \"pxChangeProperty\" , "+
                                                                 "pxChangePurpose as \"pxChangePurpose\", " +
                                                                 "pxRuleObjClass as \"pxRuleObjClass\", " +
                                                                 "pxChangeObjClass as \"pxChangeObjClass\", "+
                                                                 "pxRuleKey as \"pxRuleKey\", " +
                                                                 "pzTenantId as \"pzTenantId\" " +
                                                                 "from {Class:System-Declare-Changes} " +
                                                                 " where (pzTenantId = {pzSDCQueryInsertsPage.pzTenantId} or pzTenantId = 'shared')";

    private final GlobalCache                                            mGlobalCache;
    private final DescribeUtilsImpl                                      mDescribeUtils;
    private final ProcessingSupportImpl                                  mProcessingSupport;
    private final InferenceEngineImpl                                    mInferenceEngineImpl;
    private final DeclareChangesHelperImpl                               mDeclareChangesHelperImpl;
    private final TriggerImpl                                            mTriggerImpl;
    private final ConfigReader                         mConfigReader;
    private final TenantIdentifier mTenantId;

    /**
     * Long.MAX_VALUE is the "no reset scheduled" value used by resetIfNeeded.
     */
    private AtomicLong resetAtTime = new AtomicLong(Long.MAX_VALUE);

    public enum GDCPreLoadSetting {NONE, PRPC, REFERENCED, ALL};

    /**
     * Reads configuration values from PRConfig.
     */
    public static class PRConfigFileReader implements ConfigReader {

        GDCPreLoadSetting gdcPreLoadSetting = GDCPreLoadSetting.ALL;

        public PRConfigFileReader()
        {

            String gdcPreLoad = PREngineProvider.getExec().getSettings().getSetting("initialization/declarative/EnableGlobalDeclarativeCachePreLoad");
            if(gdcPreLoad == null)
            {
                // special case: if no setting for EnabledGlobalDeclarativeCachePreLoad is specified and minimalStartup=true
                // we want to turn off the pre-load.
                if(PREngineProvider.getExec().getSettings().getAsBoolean("initialization/minimalStartup", false))
                {
                    DeclarativeCacheManagerImpl.oLog.infoForced("Setting EnabledGlobalDeclarativeCachePreLoad to NONE as minimal startup is enabled.");
                    gdcPreLoad = "NONE";
                }
                else
                {
                    gdcPreLoad = "ALL";
                }
            }

            // Upper-casing lets the setting be written in any case, such as "referenced".
            gdcPreLoad = StringUtils.toUpperCase(null, gdcPreLoad);

            try
            {
                // Anything other than NONE, PRPC, REFERENCED or ALL falls back to ALL.
                this.gdcPreLoadSetting = GDCPreLoadSetting.valueOf(gdcPreLoad);
            }
            catch(IllegalArgumentException ex)
            {
                DeclarativeCacheManagerImpl.oLog.error("Unrecognized setting for EnabledGlobalDeclarativeCachePreLoad '" + gdcPreLoad + "' - using ");
                this.gdcPreLoadSetting = GDCPreLoadSetting.ALL;
            }
            catch(NullPointerException npe)
            {
                this.gdcPreLoadSetting = GDCPreLoadSetting.ALL;
            }
        }

        @Override
        public GDCPreLoadSetting getPreLoadLevel() {
            return gdcPreLoadSetting;
        }
        
    }

    /**
     * Instances of this class can be used to configure a declarative manager instance.
     * 
     * An example of building a manager:
     * 
     * DeclarativeCacheManager dcm = new DeclarativeCacheManagerImpl.Builder()
     *     .createAndInjectNewGroupOfDeclarativeCaches()
     *     .setTenantIdFromName("aTenantName")
     *     .useDefaultConfigReader()
     *     .build();
     */
    public static class Builder {

        private GlobalCache mGlobalCache;
        private DescribeUtilsImpl mDescribeUtils;
        private ProcessingSupportImpl mProcessingSupport;
        private InferenceEngineImpl mInferenceEngine;
        private DeclareChangesHelperImpl mDeclareChangesHelper;
        private TriggerImpl mTriggerImpl;
        private TenantIdentifier mTenantIdentifier;
        private ConfigReader mConfigReader;

        private void createInferenceEngineImpl()
        {
            mInferenceEngine = new InferenceEngineImpl();
        }

        private void createDeclareChangesHelperImpl()
        {
            mDeclareChangesHelper = new DeclareChangesHelperImpl();
        }

        private void createTriggerImpl()
        {
            mTriggerImpl = new TriggerImpl();
        }

        private void createGlobalCache()
        {
            mGlobalCache = new GlobalCache();
        }

        private void createDescribeUtils()
        {
            mDescribeUtils = new DescribeUtilsImpl();
        }

        private void createProcessingSupport()
        {
            mProcessingSupport = new ProcessingSupportImpl();
        }

        /**
         * Uses a method chain to create and inject a new group of subcomponents used.
         * 
         * @return the builder for further use.
         */
        public Builder createAndInjectNewGroupOfDeclarativeCaches()
        {
            createInferenceEngineImpl();
            createDeclareChangesHelperImpl();
            createTriggerImpl();
            createGlobalCache();
            createDescribeUtils();
            createProcessingSupport();

            return this;
        }

        /**
         * Allocates a tenant identifier based on the tenant name passed in.
         * 
         * @param tenantName the name of the tenant.
         * 
         * @return a builder instance for further use.
         */
        public Builder setTenantIdFromName(String tenantName)
        {
            mTenantIdentifier = new TenantIdentifier(tenantName);

            return this;
        }

        /**
         * Injects a config reader into the builder.
         * 
         * @param configReader the reader.
         * 
         * @return the builder for further use.
         */
        public Builder setConfigReader(final ConfigReader configReader)
        {
            mConfigReader = configReader;

            return this;
        }

        /**
         * Injects a default config reader into the builder.
         * 
         * @return the builder for further use.
         */
        public Builder useDefaultConfigReader()
        {
            return setConfigReader(new PRConfigFileReader());
        }

        /**
         * Builds the manager using the data that has been injected to the builder.
         * 
         * @return the configured DCM.
         * 
         * @exception IllegalStateException in case any mandatory element is not set.
         */
        public DeclarativeCacheManagerImpl build()
        {
            if (mGlobalCache == null)
            {
                throw new IllegalStateException("Must set a global cache implementation or specify to use the default one.");
            }

            if (mDescribeUtils == null)
            {
                throw new IllegalStateException("Must set a describe utils implementation or specify to use the default one.");
            }

            if (mProcessingSupport == null)
            {
                throw new IllegalStateException("Must set a processing support implementation or specify to use the default one.");
            }

            if (mInferenceEngine == null)
            {
                throw new IllegalStateException("Must set an inference engine implementation or specify to use the default one.");
            }

            if (mDeclareChangesHelper == null)
            {
                throw new IllegalStateException("Must set a declare changes helper implementation or specify to use the default one.");
            }

            if (mTriggerImpl == null)
            {
                throw new IllegalStateException("Must set a trigger implementation or specify to use the default one.");
            }

            if (mConfigReader == null)
            {
                throw new IllegalStateException("Must set a config reader or specify to use the default one.");
            }

            if (mTenantIdentifier == null)
            {
                throw new IllegalStateException("Must set a tenant Id.");
            }

            // Subcomponents get the manager only after it is fully constructed. All eight items
            // must have been set, or build throws.
            final DeclarativeCacheManagerImpl impl = new DeclarativeCacheManagerImpl(
                    mGlobalCache, mDescribeUtils, mProcessingSupport, mInferenceEngine, mDeclareChangesHelper, mTriggerImpl,
                    mTenantIdentifier,
                    mConfigReader);
            
            // Inject the manager into each of its subcomponents.
            mGlobalCache.initManager(impl);
            mDescribeUtils.initManager(impl);
            mProcessingSupport.initManager(impl);
            mInferenceEngine.initManager(impl);
            mDeclareChangesHelper.initManager(impl);
            mTriggerImpl.initManager(impl);

            return impl;
        }
    }

    /**
     * Interface class allowing JUnit hooks that we would probably not see in a
     * production environment.
     */
    public static class JUnitInterface
    {
        /**
         * Assign a change listener for purposes of verifying desired code path
         * executions during unit tests.
         * 
         * @param aManager
         *            DeclarativeCacheMangerImpl instance being instrumented
         * @param aListener
         *            CacheChangeListener instance
         * 
         * @return CacheChangeListener instance just assigned
         */
        static CacheChangeListener setChangeListener(DeclarativeCacheManagerImpl aManager,
                                                     CacheChangeListener aListener)
        {
            // A new ThreadLocal replaces any earlier one, so the listener is seen only by the
            // calling thread. Listeners set on other threads before are dropped.
            aManager.mChangeListener = new ThreadLocal<CacheChangeListener>();
            aManager.mChangeListener.set(aListener);
            return aListener;
        }

        /**
         * Remove change listener from consideration.
         * 
         * @param aManager
         *            DeclarativeCacheMangerImpl instance being instrumented
         */
        static void removeChangeListener(DeclarativeCacheManagerImpl aManager)
        {
            if (aManager.mChangeListener != null)
            {
                aManager.mChangeListener.remove();
            }
            aManager.mChangeListener = null;
        }
    }

    DeclarativeCacheManagerImpl(GlobalCache aGlobalCache, DescribeUtilsImpl aDescribeUtils, ProcessingSupportImpl aProcessingSupport,
            InferenceEngineImpl aInferenceEngineImpl, DeclareChangesHelperImpl aDeclareChangesHelperImpl, TriggerImpl aTriggerImpl, TenantIdentifier aTenantId,
            ConfigReader aConfigReader)
    {
        mGlobalCache = aGlobalCache;
        mDescribeUtils = aDescribeUtils;
        mProcessingSupport = aProcessingSupport;
        mInferenceEngineImpl = aInferenceEngineImpl;
        mDeclareChangesHelperImpl = aDeclareChangesHelperImpl;
        mTriggerImpl = aTriggerImpl;
        mConfigReader = aConfigReader;
        mTenantId = aTenantId;
    }

    /**
     * Runtime caches keyed by authorization key.
     */
    private final Map<String, RuntimeCacheImpl> gRuntimeCaches = new HashMap<String, RuntimeCacheImpl>();

    /**
     * RDC pool provides a way for a runtime request to retrieve a runtime
     * component instance that has already been built whether or not the runtime
     * request instance had been built.
     */
    private final Map<String, RuntimeDeclarativeClassCore> gRDCPool      = new HashMap<String, RuntimeDeclarativeClassCore>();

    /**
     * True if the either properties or rules supporting declarative network construction are NOT available in the rule cache. 
     */
    private AtomicBoolean mDeclarativeInfoDisabled = new AtomicBoolean(false);

    /**
     * True if declarative referencing work has been completed (so the next step knows to skip the work)
     */
    private AtomicBoolean mDeclarativeInfoInitialized = new AtomicBoolean(false);

    /**
     * This enum determines property participation in declarative network.
     */
    enum PropDeclarativeType {
        /** used as inference engine input only */
        When,
        /** used as declarative output only */
        Will,
        /** used as both in network */
        Both,
        /** not used in network */
        None;
    };

    /**
     * Reader/writer lock to allow multithreaded access.
     */
    protected final ReentrantReadWriteLock     mLock = new ReentrantReadWriteLock();

    /**
     * This hash table keeps track of all properties that are referenced
     * declaratively (i.e. are referenced by declarative rules)
     */
    private HashMap<String, PropDeclarativeType>                 mDeclarativeProperties = new HashMap<String, PropDeclarativeType>();

    /**
     * This set keeps track of all whens that are being used by the inference
     * engine (i.e. referenced by other rules)
     */
    private HashSet<String>                                      mWhensReferencingRules = new HashSet<String>();

    /**
     * This hash keeps track of decision rules that are referenced by declarative rules
     * <<ClassName, <DecisionPurpose>>
     */
    private final Map<String, Set<String>>                mDecisionRulesReferencedByDeclaratives = new HashMap<String, Set<String>>();

    /**
     * This hash keeps track of decision rules (keys) that refer to other decision rules (keys) <<ClassName, <DecisionPurpose, <DecisionPurposeOfReferee>>>
     */
    private final Map<String, Map<String, Set<String>>>         mDecisionsReferencedByDecisions = new HashMap<String, Map<String, Set<String>>>();

    /**
     * Properties referenced by decision rules
     * <<ClassName, <DecisionPurpose, <PropertiesReferredByIt>>>
     */
    private HashMap<String, Map<String, Set<String>>>            mPropertiesReferencedByDecisions = new HashMap<String, Map<String, Set<String>>>();

    /**
     * Thread local storage containing an object instance of
     * CacheChangeListener. Used to advise of cache changes for unit test
     * purposes.
     */
    private ThreadLocal<CacheChangeListener>                     mChangeListener = null;

    /**
     * Runtime statistics tracking
     */
    private int                                                  gNumRuntimeClassRequests                    = 0;
    private int                                                  gNumRuntimeClassBuilds                = 0;
    private int                                                  gNumRuntimeClassReuses                = 0;
    private int                                                  gNumRuntimeClassInvalidates                 = 0;
    private int                                                  gNumRuntimeClassInvalidatesPersonal         = 0;
    private int                                                  gNumRuntimeRulesConsidered                  = 0;
    private int                                                  gNumGlobalClassRequests                     = 0;
    private int                                                  gNumGlobalClassBuilds                       = 0;
    private int                                                  gNumGlobalClassInvalidates                  = 0;
    private int                                                  gNumRuleLoads                               = 0;
    private int                                                  gNumRuleInvalidates                         = 0;
    private int                                                  gNumRuleInvalidatesAvoided                  = 0;

    /**
     * Whether decision rules referenced only by backward chaining expressions are dropped from the helper caches.
     */
    private boolean gDropDecisionRulesReferencedOnlyByBackwardChainingExpressions = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/DropDecisionsReferencedByBCExpr", true);

    /**
     * Return flag determining whether check out rule sets are included as
     * tenableRuleSets
     */
    private boolean                                              gShareNetworkNodesForUsersWithCheckOut      = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/ShareNetworkNodesForUsersWithCheckOut", false);

    /**
     * Return flag used for turning on/off cache change processing for debugging
     * purposes
     */
    private boolean                                              gProcessRuleChanges                         = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/processrulechanges", true);

    /**
     * Flag for case insensitive handling of pxChangeProperty.
     */
    private boolean gIsCaseInSensitiveForPxChangePropertyEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("declarative/enableCaseInSensitiveForPxChangeProperty", false);

    public boolean setCaseInSensitiveForPxChangePropertyEnabled(boolean aValue)
    {
    	boolean oldValue = gIsCaseInSensitiveForPxChangePropertyEnabled;
    	gIsCaseInSensitiveForPxChangePropertyEnabled = aValue;

    	return oldValue;
    }

    public boolean getCaseInSensitiveForPxChangePropertyEnabled()
    {
    	return gIsCaseInSensitiveForPxChangePropertyEnabled;
    }

    /**
     * Note a request for a runtime class instance.
     */
    void recordRuntimeClassRequest()
    {
        ++gNumRuntimeClassRequests;
    }

    /**
     * Note a runtime class build and notify the change listener, if any.
     * 
     * @param aRequiresKey
     * @param aClassName
     * @param aCore
     */
    void recordRuntimeClassBuild(String aRequiresKey, String aClassName, RuntimeDeclarativeClassCore aCore)
    {
        if (mChangeListener != null)
        {
            CacheChangeListener listener = mChangeListener.get();
            if (listener != null)
                listener.notifyRuntimeDeclarativeClassBuild(aRequiresKey, aClassName, aCore);
        }
        ++gNumRuntimeClassBuilds;
    }

    /**
     * Notify the change listener, if any, of a runtime class invalidation.
     */
    void recordRuntimeClassInvalidation()
    {
        if (mChangeListener != null)
        {
            CacheChangeListener listener = mChangeListener.get();
            if (listener != null)
                listener.notifyRuntimeDeclarativeClassInvalidation();
        }
    }

    /**
     * Note a runtime rule being considered.
     */
    void recordRuntimeRuleConsidered()
    {
        ++gNumRuntimeRulesConsidered;
    }

    /**
     * Note a request for a global class instance.
     */
    void recordGlobalClassRequest()
    {
        ++gNumGlobalClassRequests;
    }

    /**
     * Note a global class build and notify the change listener, if any.
     * 
     * @param aGlobalDeclarativeClass
     */
    void recordGlobalClassBuild(String aGlobalDeclarativeClass)
    {
        if (mChangeListener != null)
        {
            CacheChangeListener listener = mChangeListener.get();
            if (listener != null)
                listener.notifyGlobalDeclarativeClassBuild(aGlobalDeclarativeClass);
        }

        ++gNumGlobalClassBuilds;
    }

    /**
     * Note a global class invalidation and notify the change listener, if any.
     */
    void recordGlobalClassInvalidation()
    {
        if (mChangeListener != null)
        {
            CacheChangeListener listener = mChangeListener.get();
            if (listener != null)
                listener.notifyGlobalDeclarativeClassInvalidation();
        }
        ++gNumGlobalClassInvalidates;
    }

    /**
     * Record a rule load request.
     */
    void recordRuleLoad()
    {
        ++gNumRuleLoads;
    }

    /**
     * Note a rule invalidation and notify the change listener, if any.
     */
    void recordRuleInvalidate()
    {
        if (mChangeListener != null)
        {
            CacheChangeListener listener = mChangeListener.get();
            if (listener != null)
                listener.notifyDeclarativeRuleInvalidation();
        }

        ++gNumRuleInvalidates;
    }

    /**
     * Note an invalidation avoided and notify the change listener, if any.
     */
    void recordRuleInvalidateAvoided()
    {
        if (mChangeListener != null)
        {
            CacheChangeListener listener = mChangeListener.get();
            if (listener != null)
                listener.notifyDeclarativeRuleInvalidationAvoided();
        }

        ++gNumRuleInvalidatesAvoided;
    }

    /**
     * Set the value of the instance attribute determining whether incoming rule
     * changes will be processed.
     * 
     * @param aNewValue
     *            New value of this flag
     * 
     * @return Original value of this flag
     */
    public boolean setProcessRuleChanges(boolean aNewValue)
    {
        boolean oldValue = gProcessRuleChanges;
        if (aNewValue != oldValue)
        {
            gProcessRuleChanges = aNewValue;
            oLog.warnForced("Declarative network cache rule change processing set to '" + gProcessRuleChanges + "'");

        }

        return oldValue;
    }

    /**
     * Determine if the specified property is referenced by any declarative
     * rules.
     * 
     * @param aThread
     *            Current thread
     * @param aPropertyName
     *            String specifying the property reference.
     * 
     * @return boolean true - property references any declarative rules false -
     *         property does not reference any declarative rules
     */
    public boolean isPropertyUsedByDeclaratives(PRThread aThread, String aPropertyName)
    {
        return getPropertyUsageType(aThread, aPropertyName) != PropDeclarativeType.None;
    }

    /**
     * Determine if the specified property is referenced by any declarative rules as target
     * 
     * @param aThread
     *            Current thread
     * @param aPropertyName
     *            String specifying the property reference.
     * 
     * @return boolean true - property is a declarative target false -
     *         property is not a declarative target
     */
    public boolean isPropertyDeclarativeTarget(PRThread aThread, String aPropertyName)
    {
        PropDeclarativeType type = getPropertyUsageType(aThread, aPropertyName);
        return type == PropDeclarativeType.Both || type == PropDeclarativeType.Will;
    }

    /**
     * Determine if the specified property is referenced by any declarative rules as their input.
     * 
     * @param aThread
     *            Current thread
     * @param aPropertyName
     *            String specifying the property reference.
     * 
     * @return boolean true - property is a declarative input false -
     *         property is not a declarative input
     */
    public boolean isPropertyDeclarativeSource(PRThread aThread, String aPropertyName)
    {
        PropDeclarativeType type = getPropertyUsageType(aThread, aPropertyName);
        return type == PropDeclarativeType.Both || type == PropDeclarativeType.When;
    }

    /**
     * Store a RuntimeDeclarativeClass instance in the cache pool. This method
     * returns an instance that should be used in the instance from which the
     * call was made. It allows a runtime component instance to search the cache
     * pool for a previously built equivalent instance and return that instance
     * instead of the specified instance.
     * 
     * @param aRDCCore
     *            RuntimeDeclarativeClassCore instance with key defined
     * 
     * @return RuntimeDeclarativeClassCore The instance the RuntimeDeclarative
     *         class was added under. Will be the existing instance if there was
     *         one, or the one specified if not.
     */
    RuntimeDeclarativeClassCore exchangeRuntimeDeclarativeClassForCachedInstance(RuntimeDeclarativeClassCore aRDCCore)
    {
        RuntimeDeclarativeClassCore result = null;

        synchronized (gRDCPool)
        {
            // The digested key identifies equal cores. The first one stored wins, and later
            // callers get that instance.
            result = gRDCPool.get(aRDCCore.getDigestedKey());
            if (result == null)
            {
                // We don't have this one in the cache yet.
                gRDCPool.put(aRDCCore.getDigestedKey(), aRDCCore);
                result = aRDCCore;
            }
            else
            {
                // We found a previous instance in the RDC cache pool, so
                // increment our reuse counter and return reference to caller.
                ++gNumRuntimeClassReuses;
            }
        }
        return result;
    }

    /**
     * Remove the specified cache pool entry and bump the statistical counters.
     * 
     * @param aDigestedKey
     *            String specifying the cache pool key identifying the entry to
     *            remove.
     * @param personalEntryOnly
     *            boolean true if entry to be removed contains personal rule
     *            elements false if entry to be removed does not contain
     *            personal rule elements
     */
    void removeCachedRuntimeDeclarativeClass(String aDigestedKey, boolean personalEntryOnly)
    {
        synchronized (gRDCPool)
        {
            gRDCPool.remove(aDigestedKey);
            // update statistics so we can collect invalidate counts
            if (personalEntryOnly)
                gNumRuntimeClassInvalidatesPersonal++;
            gNumRuntimeClassInvalidates++;
        }

        recordRuntimeClassInvalidation();
    }

    /**
     * Get the number entries present in the runtime rulecache pool.
     * 
     * @return int representing the number of class levels
     */
    int getCachedRuntimeDeclarativeClassCount()
    {
        int result = 0;
        synchronized (gRDCPool)
        {
            result = gRDCPool.size();
        }

        return result;
    }

    /**
     * Reset the Global cache. This is sufficient b/c runtime cache validity is
     * dependent on the validity of the Global cache and Runtime Cache validity
     * is established upon access.
     */
    @Override
    public void setNextInvalidationTimeStamp()
    {
      // A blank interval counts as zero, so the deadline becomes "now" and the next resetIfNeeded
      // call after this millisecond resets. A non-numeric value makes Long.valueOf throw
      // NumberFormatException. For example, an interval of 60000 set at time 1000 arms a reset for
      // time 61000.
      long resetInterval = StringUtils.isBlank(CacheResetIntervalManager.CACHE_RESET_INTERVAL) ? 0
              : Long.valueOf(CacheResetIntervalManager.CACHE_RESET_INTERVAL);
      long resetTime = System.currentTimeMillis() + resetInterval;
      DeclarativeCacheDetailsLogger.getInstance()
              .logInvalidationIntervalIncEvent(mTenantId.getTenantName(), resetTime);
      // Setting the deadline again moves it rather than adding a second one, because only one
      // deadline value is kept.
      resetAtTime.set(resetTime);
    }

    @Override
    public void resetIfNeeded()
    {
      // Long.MAX_VALUE means no reset is scheduled; this cheap check avoids reading the clock on
      // every call until setNextInvalidationTimeStamp arms a deadline.
      if (resetAtTime.get() == Long.MAX_VALUE)
      {
        return;
      }
      long currentTime = System.currentTimeMillis();
      // The update swaps in Long.MAX_VALUE only when the deadline has passed and returns the old
      // value, so when several threads race past the same deadline exactly one sees an old value
      // below currentTime and runs reset(); the others see MAX_VALUE and skip.
      if (resetAtTime.getAndUpdate(resetTime -> resetTime < currentTime ? Long.MAX_VALUE : resetTime) < currentTime)
      {
        reset();
      }
    }

    @Override
    public void reset()
    {
        // Lock order here matches noteChangeInternal. The global cache is cleared first, and
        // runtime caches are only bulk-invalidated afterwards.
        synchronized (mGlobalCache)
        {
            // caches must be cleared in same order as incremental update
            mGlobalCache.reset();

            synchronized (gRuntimeCaches)
            {
                Iterator iterCaches = gRuntimeCaches.values().iterator();
                while (iterCaches.hasNext())
                {
                    // bulk invalidation as GDC has already been cleared
                    ((RuntimeCacheImpl) iterCaches.next()).invalidate();

                }
                gRuntimeCaches.clear();

                synchronized (gRDCPool)
                {
                    gRDCPool.clear();
                }
            }
        }

        // Runs after the monitors are released; it takes only mLock. initialized then goes false,
        // so helper caches rebuild on next use.
        clearDecisionRuleLookupMaps();

        // reset debug counters
        resetUsageCounters();
    }

    /**
     * Reset without synchronizing on the global cache, unsafely clearing the
     * runtime caches.
     */
    public void unsafeReset()
    {
        // Takes no mGlobalCache lock. Callers must make sure no concurrent rule-change processing
        // runs.
        this.mGlobalCache.reset();

        synchronized (gRuntimeCaches)
        {
            Iterator iterCaches = gRuntimeCaches.values().iterator();
            while (iterCaches.hasNext())
            {
                RuntimeCacheImpl rc = (RuntimeCacheImpl) iterCaches.next();
                rc.unsafeClear();
            }
            gRuntimeCaches.clear();

            synchronized (gRDCPool)
            {
                gRDCPool.clear();
            }
        }

        clearDecisionRuleLookupMaps();

        // reset debug counters
        resetUsageCounters();
    }
    /**
     * Reset the debug usage counters back to zero.
     */
    private void resetUsageCounters()
    {
        gNumGlobalClassBuilds = 0;
        gNumGlobalClassInvalidates = 0;
        gNumRuleLoads = 0;
        gNumRuleInvalidates = 0;
        gNumRuleInvalidatesAvoided = 0;

        gNumGlobalClassRequests = 0;
        gNumRuntimeClassBuilds = 0;
        gNumRuntimeClassInvalidates = 0;
        gNumRuntimeClassRequests = 0;
        gNumRuntimeClassReuses = 0;
        gNumRuntimeRulesConsidered = 0;
    }

    /**
     * Return a map containing statistics about DCM usage.
     * 
     * @return StringMap mapping statistics names to string-based values.
     */
    StringMap getUsageStatistics()
    {
        StringMap results = new HashStringMap();

        results.putString("NumGlobalClassBuilds", Integer.toString(gNumGlobalClassBuilds));
        results.putString("NumGlobalClassInvalidates", Integer.toString(gNumGlobalClassInvalidates));
        results.putString("NumGlobalClassRequests", Integer.toString(gNumGlobalClassRequests));
        results.putString("NumRuntimeClassBuilds", Integer.toString(gNumRuntimeClassBuilds));
        results.putString("NumRuntimeClassInvalidates", Integer.toString(gNumRuntimeClassInvalidates));
        results.putString("NumRuntimeClassInvalidatesPersonal", Integer.toString(gNumRuntimeClassInvalidatesPersonal));
        results.putString("NumRuntimeClassRequests", Integer.toString(gNumRuntimeClassRequests));
        results.putString("NumRuntimeClassReuses", Integer.toString(gNumRuntimeClassReuses));
        results.putString("NumRuleLoads", Integer.toString(gNumRuleLoads));
        results.putString("NumRuleInvalidates", Integer.toString(gNumRuleInvalidates));
        results.putString("NumRuleInvalidatesAvoided", Integer.toString(gNumRuleInvalidatesAvoided));
        results.putString("NumGlobalClasses", Integer.toString(mGlobalCache.getSizeOfGlobalClasses()));
        results.putString("NumRules", Integer.toString(mGlobalCache.getRuleCacheCount()));
        results.putString("NumRuleReferences", Integer.toString(mGlobalCache.getRuleReferencesCount()));
        results.putString("NumChangeReferences", Integer.toString(mGlobalCache.getChangeReferencesCount()));
        results.putString("NumRuntimeRulesConsidered", Integer.toString(gNumRuntimeRulesConsidered));
        return results;
    }

    /**
     * This method reports the stats of the helper caches information that will 
     * be used by declarative engine
     */
    private String getHelperCachesStats()
    {
        StringBuilder logMessage = StringBuilderFactory.acquire(300);
        logMessage.append("\nHelper cache stats:");
        logMessage.append("\nProperties involved in declarative networks - " + getNumDeclarativeInvolvedProperties());
        logMessage.append("\nDecision rules involved in declarative networks - " + getNumDecisionRulesReferencedByDeclaratives());
        logMessage.append("\nProperties involved in decision rules - " + getNumOfPropertiesReferredByDecisions());
        logMessage.append("\nDecision rules involved in decision rules - " + getNumDecisionsReferringDecisions());
        logMessage.append("\nWhens referring other properties (or rules) - " + getNumWhensReferringOtherRules());
        return StringBuilderFactory.exchangeForString(logMessage);
    }
    /**
     * This method is used to find out whether any other rules are referencing the when or not.
     * Checks if the aWhenInsName is not null and then looks into the mWhensReferencingRules to determine the information.
     * If it does not find the aWhenInsName, it returns false i.e. no other rule references the same when. 
     * If the helper caches could not be initialized, it returns true, so the caller cleans up the whole network to be safe.
     * 
     * @param aWhenInsName - Name of the when which is being queried
     * @param aThread - the prthread on which this check is done
     * @return true if the when is referenced by any other rule false if not (no other rule is using it)
     */
    public boolean isAnyOtherRuleReferencedByWhen(String aWhenInsName, IPRThread aThread)
    {
        // A null or empty name is reported as unreferenced. Helper caches that cannot be built
        // report it as referenced, which makes the caller clean the whole network.
        boolean retVal = false;
        // Handle cases where the input parameter came in as null
        if (aWhenInsName == null || aWhenInsName.length() == 0)
        {
            retVal = false;
        }
        else
        {
            // Initialize the helper caches if needed; if that is not possible, assume the when is referenced
            if (initializeDeclarativeReferencingInfoIfNeeded(aThread))
            {
                try
                {
                    mLock.readLock().lock();
                    // check if some other rule is referring this when by looking it up from our own cache
                    retVal = mWhensReferencingRules.contains(aWhenInsName);
                }
                finally
                {
                    mLock.readLock().unlock();
                }
            }
            else
            {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Gets the properties referenced by the named decision rule of the given decision class.
     * 
     * @param decisionType
     * @param decisionRuleName
     * @param aThread
     * @return
     */
    public Set<String> getPropertiesReferencedByDecisions(String decisionType, String decisionRuleName, IPRThread aThread)
    {
        // Returns a copy, so callers may change the set without touching the cache. Empty if the
        // caches are not available.
        Set<String> resultProps = new HashSet<String>();
        if (initializeDeclarativeReferencingInfoIfNeeded(aThread))
        {

            // Stored keys are expected upper-case. decisionRuleName must be non-null.
            String decisionFamilyNameUC = decisionRuleName.toUpperCase();
            try
            {
                mLock.readLock().lock();
                if (mPropertiesReferencedByDecisions.containsKey(decisionType)
                        && mPropertiesReferencedByDecisions.get(decisionType).containsKey(decisionFamilyNameUC))
                {
                    resultProps.addAll(mPropertiesReferencedByDecisions.get(decisionType).get(decisionFamilyNameUC));
                }

            }
            finally
            {
                mLock.readLock().unlock();
            }
        }

        return resultProps;
    }

    /**
     * Determine property participation in declarative network.  
     * @param aThread
     * @param aPropertyName
     * @return
     */
    private PropDeclarativeType getPropertyUsageType(PRThread aThread, String aPropertyName)
    {
        // An empty name never reaches the lock or the database.
        if (aPropertyName.length() == 0)
        {
            // If empty string, then no usage - return false
            return PropDeclarativeType.None;
        }
        // Names with parameters such as "Prop(1)" are not looked up. They are reported as Both,
        // which makes every caller treat them as declarative.
        if (aPropertyName.indexOf('(') >= 0)
        {
            // any property with options will have the same declarative usage
            // as the base property (does not include fields embedded in
            // substituted fields)
            return PropDeclarativeType.Both; // hack
        }
        // Both is the answer whenever the helper caches cannot be initialized or the read lock is
        // busy, so callers err toward cleanup.
        PropDeclarativeType result = PropDeclarativeType.Both;
        String normalizedPropName = StringUtils.toUpperCase(null, aPropertyName);
        {
            if (initializeDeclarativeReferencingInfoIfNeeded((IPRThread) aThread))
            {
                boolean gotLock = false;
                try
                {
                    // if an attempt to acquire the read lock is unsuccessful,
                    // assume the property is used
                    gotLock = mLock.readLock().tryLock();
                    if (gotLock)
                    {
                        // Keys are stored upper-cased, so the lookup name is normalized the same
                        // way.
                        result = mDeclarativeProperties.get(normalizedPropName);
                        if (result == null)
                        {
                            result = PropDeclarativeType.None;
                        }
                    }
                }
                // release the lock if we got it
                finally
                {
                    if (gotLock)
                    {
                        mLock.readLock().unlock();
                    }
                }

            }
        }
        return result;
    }

    /**
     * This is the decision rule used by the inference engine to determine if
     * the decision rule should be invoked or not.
     * 
     * @param aDecisionClassName
     * @param aInstanceFamilyName
     * @param aThread
     * @return
     */
    public boolean isDecisionInstanceReferencedByDeclaratives(String aDecisionClassName, String aInstanceFamilyName, IPRThread aThread)
    {
        Set referencedDecisionFamilyNames = null;
        // Handle cases where the input parameter came in as null
        if (aDecisionClassName == null || aInstanceFamilyName == null || aDecisionClassName.length() == 0 || aInstanceFamilyName.length() == 0)
        {
            return false;
        }
        else
        {
            // Initialize the helper caches if needed; if that is not possible, assume the decision rule is referenced
            if (initializeDeclarativeReferencingInfoIfNeeded(aThread))
            {
                try
                {
                    mLock.readLock().lock();
                    // First check if the mDecisionRulesReferencedByDeclaratives
                    // has the family names out there
                    referencedDecisionFamilyNames = mDecisionRulesReferencedByDeclaratives.get(aDecisionClassName);
                    // If we did not find any family names, then return false
                    if (referencedDecisionFamilyNames == null)
                    {
                        return false;
                    }
                    return referencedDecisionFamilyNames.contains(aInstanceFamilyName);
                }
                finally
                {
                    mLock.readLock().unlock();
                }
            }
            else
            {
                return true;
            }
        }
    }

    /**
     * Computes the helper caches on first need rather than at engine startup.
     * 1. Used by inference engine to understand if a property is used in any declarative rule (if some when for example uses the property) or not
     * 2. Used by inference engine to understand if a decision rule is referenced by any declarative rule, so it can invoke/ not invoke the rule
     * 3. mDeclarativeProperties - Used to keep a track of all the declarative info that is used for a property, so that new nodes can be added to the network
     * 4. mWhensReferencingRules - Keeps a track of which whens referring to other rules(properties / decisions) so that they are not deleted one at a time from the network
     * Returns true if processing already done or is done successfully
     * Returns false if processing could not be done
     * Sets the disabled flag to true if the query returned no rows
     * 
     * @param aThread
     */
    private boolean initializeDeclarativeReferencingInfoIfNeeded(IPRThread aThread)
    {
        // Runs at most until one pass succeeds. Later calls pay only the atomic read. reset() and
        // clearDecisionRuleLookupMaps() set the flag back to false, which forces a rebuild on next
        // use.
        if (!mDeclarativeInfoInitialized.get() && metaCacheTablesAndClassesReady(aThread))
        {
            boolean origInfEngineStatus = aThread.getInferenceEngineEnabled();
            boolean propertyInfo = aThread.getPropertyInfoLookupEnabled();
            // Inference and property-info lookups are switched off on this thread while the helper
            // query runs. Clipboard work done here then cannot re-enter this initialization. Both
            // settings are restored in the finally block, even on failure.
            aThread.setInferenceEngineEnabled(false);
            aThread.setPropertyInfoLookupEnabled(false);
            // set up helpers
            final boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();
            final String currentTenantName = mTenantId.getTenantName();
            try
            {
                // Acquire a write lock on our read write lock
                mLock.writeLock().lock();
                ClipboardPage resultsPage = aThread.createPage("Code-Pega-List", "");
                resultsPage.putString("pyMaxRecords", "0");

                Map<String, Set<String>> targetPropsToDecisionRulesReferringThem = null;
                Set<String> propertiesReferredByNonDecisionRules = null;
                ClipboardPage queryInsertsPage = null;

                if(isMTEnv){
                    // In MT environment, another query insert page is needed to store the current tenant id.
                    queryInsertsPage = aThread.createPage("", "pzSDCQueryInsertsPage", true);

                    // For MT environment, the current tenant name is needed in the query insert page.
                    queryInsertsPage.putString(".pzTenantId", mTenantId.getTenantName());
                }

                // call to get the counts
                int ruleCount = ((EngineDatabase)aThread.getDatabase()).executeRDB(isMTEnv ? gMTHelperCachesQuery : gSharedHelperCachesQuery,
                                                                                   resultsPage,
                                                                                   false,
                                                                                   true);

                // The page is removed straight after the query so it does not stay on the thread's
                // clipboard.
                if(queryInsertsPage != null){
                    // This page is only needed for asking the database.
                    queryInsertsPage.removeFromClipboard();
                }

                if (ruleCount > 0)
                {
                    boolean isSharedDCM;
                    
                    // Tenant DCMs fall back to the shared DCM's helper caches.
                    if (isMTEnv && !"shared".equals(currentTenantName)) {
                        final DeclarativeCacheManagerImpl sharedDCM = PRExecProviderImpl.getDCMSharedInstance();
                   
                        mDeclarativeProperties = new DCMTenantMap<String, PropDeclarativeType>(sharedDCM.mDeclarativeProperties);
                        mWhensReferencingRules = new DCMTenantSet<String>(sharedDCM.mWhensReferencingRules);
                        mPropertiesReferencedByDecisions = new DCMTenantMap<String, Map<String, Set<String>>>(sharedDCM.mPropertiesReferencedByDecisions);
                    }
                    
                    Iterator iter = resultsPage.getProperty("pxResults").iterator();
                    targetPropsToDecisionRulesReferringThem = new HashMap<String, Set<String>>();
                    propertiesReferredByNonDecisionRules = new HashSet<String>();

                    // A tenant DCM does not cache entries coming from shared rules
                    isSharedDCM = isMTEnv ? isSharedDeclarativeCacheManager() : true;

                    while (iter.hasNext()){
                        ClipboardPage cpRuleRef = ((ClipboardProperty) iter.next()).getPageValue();
                        String pxChangeType = cpRuleRef.getString("pxChangeType");
                        String ruleObjClass = cpRuleRef.getString("pxRuleObjClass");
                        String ruleKey = cpRuleRef.getString("pxRuleKey");
                        String ruleFamilyName = PREngineProvider.getExec().getDeclareChangesHelper().getFamilyFromKey(ruleKey);

                        // Find out if we are free to add the data to the cache or not
                        String ruleTenantId = isMTEnv ? ((ClipboardPageAPI) cpRuleRef).getTenantId() : "shared";
                        // Rows from shared rules are still read on a tenant DCM, to build the
                        // local decision bookkeeping. They are just not written into the tenant's
                        // own caches, because the fallback already supplies them.
                        boolean addCacheEntry = isSharedDCM || ! "shared".equals(ruleTenantId);

                        //Content of If block reads the Rule Requirement information out of the helper caches
                        if ("RReq".equals(pxChangeType))
                        {
                            String changeClass = cpRuleRef.getString("pxChangeObjClass");
                            String changePurpose = cpRuleRef.getString("pxChangePurpose");
                            if (! DeclarativeCommonImpl.getInstance().isDecisionClass(ruleObjClass))
                            {
                                // A false return means the decision rule is referenced only
                                // directly by a backward-chaining expression. The rest of this row
                                // is then skipped.
                                if (! addDecisionRuleReferencedByDeclarative(aThread, ruleKey, changeClass, changePurpose, ruleObjClass))
                                {
                                    // only backward-chaining referencing this decision rule
                                    // -> no need to track decision rules referenced by this decision rule
                                    // -> no need to track while/will properties referenced by this decision rule
                                    continue;
                                }
                            }
                            else
                            {
                                // add decision rule referenced directly or indirectly by declaratives
                                addDecisionRuleReferringDecisionRule(mDecisionsReferencedByDecisions, ruleObjClass, ruleFamilyName, changeClass, changePurpose);
                            }
                        }
                        else
                        // this means some property's used by declarative network
                        {
                            String pxChangeProperty = cpRuleRef.getString("pxChangeProperty");
                            if (pxChangeProperty != null)
                            {
                                pxChangeProperty = StringUtils.toUpperCase(null, pxChangeProperty);
                                PropDeclarativeType type = mDeclarativeProperties.get(pxChangeProperty);
                                PropDeclarativeType thisType = null;
                                if (pxChangeType != null)
                                {
                                    // pxChangeType must be the exact name of a PropDeclarativeType
                                    // constant here. There is no catch for an unknown name in this
                                    // loop.
                                    thisType = PropDeclarativeType.valueOf(pxChangeType);
                                }

                                // if this is the first time we see pxChangeProperty, set the type to when/will
                                if (type == null)
                                {
                                    type = thisType;
                                    if (addCacheEntry)
                                    {
                                        mDeclarativeProperties.put(pxChangeProperty, type);
                                    }
                                }
                                // The previous type was not the same as this
                                // type
                                // so set it to both
                                else if (type != thisType)
                                {
                                    type = PropDeclarativeType.Both;
                                    if (addCacheEntry)
                                    {
                                        mDeclarativeProperties.put(pxChangeProperty, type);
                                    }
                                }
                                // track properties used by decision rules, and the decision rules using each property
                                if (DeclarativeCommonImpl.getInstance().isDecisionClass(ruleObjClass) )
                                {
                                    if (addCacheEntry)
                                    {
                                        Map<String, Set<String>> decisionRulesOfThisClass = mPropertiesReferencedByDecisions.get(ruleObjClass);
                                        if (decisionRulesOfThisClass == null)
                                        {
                                            decisionRulesOfThisClass = new HashMap<String, Set<String>>();
                                            mPropertiesReferencedByDecisions.put(ruleObjClass, decisionRulesOfThisClass);
                                        }
                                        Set<String> decisionRulesToProps = decisionRulesOfThisClass.get(ruleFamilyName);
                                        if (decisionRulesToProps == null)
                                        {
                                            decisionRulesToProps = new HashSet<String>();
                                            decisionRulesOfThisClass.put(ruleFamilyName, decisionRulesToProps);
                                        }
                                        decisionRulesToProps.add(pxChangeProperty);
                                    }
                                    // This is collected for every decision-rule reference, even
                                    // one not cached on this DCM. The filter after the loop needs
                                    // the full picture.
                                    Set<String> decisionsUsingThisProp = targetPropsToDecisionRulesReferringThem.get(pxChangeProperty);
                                    if (decisionsUsingThisProp == null)
                                    {
                                        decisionsUsingThisProp = new HashSet<String>();
                                        targetPropsToDecisionRulesReferringThem.put(pxChangeProperty, decisionsUsingThisProp);
                                    }
                                    decisionsUsingThisProp.add(ruleKey);
                                }
                                else
                                {
                                    // property referred by a non-decision rule
                                    propertiesReferredByNonDecisionRules.add(pxChangeProperty);
                                }

                            }
                        }
                        // Only whens recorded here are treated as shared by other rules.
                        // isAnyOtherRuleReferencedByWhen checks this set.
                        if (addCacheEntry && "Rule-Obj-When".equals(ruleObjClass))
                        {
                            // if this when is supposed to reference any other rule
                            String insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(ruleKey);
                            if (insName != null)
                            {
                                mWhensReferencingRules.add(insName);
                            }
                        }
                    }

                    // Track the decision rules referenced (transitively) by declaratives
                    findAndTrackDecisionRulesTrackedByDeclaratives(mDecisionsReferencedByDecisions);

                    // properties also referred by non-decision rules stay declarative
                    for(String prop : propertiesReferredByNonDecisionRules){
                        targetPropsToDecisionRulesReferringThem.remove(prop);
                    }

                    // Retain only the decision rules that are used in declarative networks
                    filterOutPropsUsedByDecisionsNotReferencedByDeclaratives(aThread, targetPropsToDecisionRulesReferringThem);

                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Helper caches initialized.");
                        oLog.debug(getHelperCachesStats());
                    }
                    mDeclarativeInfoInitialized.set(true);
                }
                else
                {
                    // set all helpers disabled as the SDC query did not have any rows
                    mDeclarativeInfoDisabled.set(true);
                }
            }
            catch (DatabaseException dbEx)
            {
                oLog.error(dbEx);
            }
            finally
            {
                mLock.writeLock().unlock();
                aThread.setInferenceEngineEnabled(origInfEngineStatus);
                aThread.setPropertyInfoLookupEnabled(propertyInfo);
            }
        }
        // Returns the initialized flag, not the outcome of this call. A query with zero rows or a
        // DatabaseException leaves the flag false, so callers get false and fall back to their
        // conservative answer.
        return mDeclarativeInfoInitialized.get();
    }

    /**
     * Enables the declarative network initialization using the meta cache (e.g. helper caches / use for declarative engine).
     * NOTE: This is extremely dangerous if used at the wrong time because meta cache classes may not be in a stable, ready state.
     */
    public void noteMetaCacheTablesAndClassesReady()
    {
        // Only clears the disabled flag. The next lookup then repeats the schema check and the
        // helper query.
        mDeclarativeInfoDisabled.set(false);
    }

    /**
     * Verify the schema is ready. Both class def and columns must be present. If the System-Declare-Changes
     * class does not exist or its prerequisites are not good, the helper caches are disabled.
     */
    private boolean metaCacheTablesAndClassesReady(IPRThread aThread)
    {
        boolean areMetaCachesDisabled = mDeclarativeInfoDisabled.get();

        // only want to fall into this block once, unless noteMetaCacheTablesAndClassesReady is called
        if (!areMetaCachesDisabled && !mDeclarativeInfoInitialized.get())
        {
            // first, check for class existence. If class does not exist, early out as false case.
            if (PREngineProvider.getData().getClass("System-Declare-Changes") == null)
            {
                final String message = String.format("Class <%s> does not exist, while trying to initialize declarative reference information for PRThread <%s>.",
                        "System-Declare-Changes",
                        aThread.getName());
                oLog.warn(message);
                if (oLog.isDebugEnabled())
                    oLog.debug(message, new Exception());
                areMetaCachesDisabled = true;
            }
            else
            {

                // key columns of System-Declare-Changes
                final Set<String> gClassSDCKeyProperties = new HashSet<String>();
                gClassSDCKeyProperties.add("pxRuleKey");
                gClassSDCKeyProperties.add("pxDefIndex");

                // columns used by the helper cache query
                final Set<String> gClassSDCQueryProperties = new HashSet<String>();
                gClassSDCQueryProperties.add("pxChangeType");
                gClassSDCQueryProperties.add("pxChangeProperty");
                gClassSDCQueryProperties.add("pxChangePurpose");
                gClassSDCQueryProperties.add("pxRuleObjClass");
                gClassSDCQueryProperties.add("pxChangeObjClass");
                gClassSDCQueryProperties.add("pxRuleKey");
                // if not good, no point in trying to initialize helpers.
                areMetaCachesDisabled = !PREngineProvider.getData().determineIfPreRequisitesAreGood("System-Declare-Changes",
                        gClassSDCQueryProperties,
                        gClassSDCKeyProperties);

            }
            mDeclarativeInfoDisabled.set(areMetaCachesDisabled);
        }
        // return true only if we're ready
        return !areMetaCachesDisabled;
    }

    /**
     * Note a change to the system's declare rule definitions.
     * 
     * @param aThread
     *            Calling thread
     * @param aChangeProperty
     *            String specifying the property being referenced by the
     *            declarative rule.
     * @param aChangeType
     *            Type of declarative change being performed for aRuleKey
     * @param aRuleKey
     *            String specifying the full key of the change that occurred
     * @param aRuleObjClass
     *            - Optional Rule obj class if aChangeType is When or Will
     * @param aChangeClass
     *            - Optional Change class if aChangeType is RReq
     * @param aChangePurpose
     *            - Optional Change purpose if aChangeType is RReq
     * @param aIsDelete
     *            boolean true if this change notification for a delete of the
     *            SDC false if this change notification not for a delete of the
     *            SDC
     * @implNotes This is where the declarative property cache will be
     *            maintained.
     */
    public void noteDecChgChange(IPRThread aThread, String aChangeProperty, String aChangeType, String aRuleKey, String aRuleObjClass, String aChangeClass,
            String aChangePurpose, boolean aIsDelete)
    {
       noteDecChgChange(aThread, aChangeProperty, aChangeType, aRuleKey, aRuleObjClass, aChangeClass, aChangePurpose, aIsDelete, null);
    }

    /**
     * Note a change to the system's declare rule definitions.
     * 
     * @param aThread
     *            Calling thread
     * @param aChangeProperty
     *            String specifying the property being referenced by the
     *            declarative rule.
     * @param aChangeType
     *            Type of declarative change being performed for aRuleKey
     * @param aRuleKey
     *            String specifying the full key of the change that occurred
     * @param aRuleObjClass
     *            - Optional Rule obj class if aChangeType is When or Will
     * @param aChangeClass
     *            - Optional Change class if aChangeType is RReq
     * @param aChangePurpose
     *            - Optional Change purpose if aChangeType is RReq
     * @param aIsDelete
     *            boolean true if this change notification for a delete of the
     *            SDC false if this change notification not for a delete of the
     *            SDC
     * @param tenantId
     *            string the tenant Id to which this rule change notification is for
     * @implNotes This is where the declarative property cache will be
     *            maintained.
     */
    public void noteDecChgChange(IPRThread aThread, String aChangeProperty, String aChangeType, String aRuleKey, String aRuleObjClass, String aChangeClass,
            String aChangePurpose, boolean aIsDelete, final String tenantId)
    {
        // <{DebugCheck}>
        if (PREngineProvider.getData().isMultiTenantEnvironment() && TenantIdentifier.oDefaultShared == mTenantId)
        {
            if (oLog.isDebugEnabled())
                oLog.warnForced("DeclarativeCacheMeanagerImpl noteDecChgChange: shared rule in MT environment: change type = " + aChangeType +
                        " , rule key = " + aRuleKey + " , rule obj class = " + aRuleObjClass + " , change property = " + aChangeProperty + " , change class = " + aChangeClass +
                        " , change purpose = " + aChangePurpose + " , aIsDelete = " + aIsDelete);
        }
        // </{DebugCheck}>

        final boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();
        final boolean isSharedDCMInMT = isMTEnv && isSharedDeclarativeCacheManager();

        // We have to clean up the caches if helpers are activated
        if (aIsDelete)
        {
            if (DeclareChangesHelperImpl.gStrictCachesForHelperCaches)
            {
                // NOTE: For MT, all the tenants DCMS have to be reseted.
                clearDecisionRuleLookupMaps();
                if (isMTEnv)
                {
                    // A shared change resets every tenant DCM, because their caches fall back to
                    // the shared one. A tenant change resets only that tenant.
                    if (isSharedTenantIdOrTenantContext(tenantId))
                    {
                        if (oLog.isDebugEnabled())
                            oLog.debug(BIG_HAMMER_MSG);
                        clearAllTenantDCMsExceptSharedDCM();
                    }
                    else
                    {
                        clearTenantDCM(tenantId);
                    }
                }
            }
            return;
        }

        // if help caches are not initialized , no need to maintain them.
        if (mDeclarativeInfoInitialized.get())
        {
            boolean origInfEngineStatus = aThread.getInferenceEngineEnabled();
            aThread.setInferenceEngineEnabled(false);
            try
            {
                // Acquire a write lock on our read write lock
                mLock.writeLock().lock();
                String ruleFamilyName = null;
                String insName = null;

                boolean cleanTenantsHelperCaches = false;

                // If the key cannot be parsed, ruleFamilyName and insName stay null. The when
                // branch below then skips, and the decision maps may get a null family key.
                try
                {
                    ruleFamilyName = PREngineProvider.getExec().getDeclareChangesHelper().getFamilyFromKey(aRuleKey);
                    insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(aRuleKey);
                }
                catch (BadClassDefinitionException e)
                {
                    // do nothing
                    // ruleFamilyName/ insName won't be used downstream
                }
                // content of if block will maintain helper cache with the when/ will rules
                if ("When".equals(aChangeType) || "Will".equals(aChangeType))
                {
                    String normalizedPropName = StringUtils.toUpperCase(null, aChangeProperty);
                    boolean handleChangeProp = true;
                    if (aRuleObjClass != null && DeclarativeCommonImpl.getInstance().isDecisionClass(aRuleObjClass))
                    {
                        Set<String> decisionsReferredByDeclaratives = mDecisionRulesReferencedByDeclaratives.get(aRuleObjClass);
                        Map<String, Set<String>> decisionRulesOfThisClass;

                        // A tenant DCM only looks at its own entries here, not at the shared fall back.
                        if (isMTEnv && ! isSharedDCMInMT)
                        {
                            // The cast holds because an initialized tenant DCM in MT always has a
                            // DCMTenantMap, installed during initialization.
                            decisionRulesOfThisClass = ((DCMTenantMap<String, Map<String, Set<String>>>)mPropertiesReferencedByDecisions).get(aRuleObjClass, true);
                        }
                        else
                        {
                            decisionRulesOfThisClass = mPropertiesReferencedByDecisions.get(aRuleObjClass);
                        }

                        if (decisionRulesOfThisClass == null)
                        {
                            decisionRulesOfThisClass = new HashMap<String, Set<String>>();
                            mPropertiesReferencedByDecisions.put(aRuleObjClass, decisionRulesOfThisClass);
                        }
                        Set<String> decisionRulesToProps = decisionRulesOfThisClass.get(ruleFamilyName);
                        if (decisionRulesToProps == null)
                        {
                            decisionRulesToProps = new HashSet<String>();
                            decisionRulesOfThisClass.put(ruleFamilyName, decisionRulesToProps);
                        }
                        decisionRulesToProps.add(normalizedPropName);

                        // The property is still recorded against the decision rule. It becomes
                        // declarative only when the rule is known to be used by declaratives.
                        // considerAddingDeclarativeInvolvedDecisions may promote it later.
                        if (decisionsReferredByDeclaratives == null || !decisionsReferredByDeclaratives.contains(ruleFamilyName))
                        {
                            // the decision rule is not referenced by declaratives, so its properties are not tracked
                            handleChangeProp = false;
                        }
                    }
                    if (handleChangeProp)
                    {
                        handleChangeProperty(normalizedPropName, aChangeType);
                        cleanTenantsHelperCaches = true;
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("Added property - " + normalizedPropName + " to declarative property cache");
                        }
                    }
                }
                // content of if block maintains helper cache with the rule references
                else if ("RReq".equals(aChangeType))
                {
                    cleanTenantsHelperCaches = true;
                    // A fresh map holding only the new edge lets the closure below spread from
                    // this change alone before the edge joins the full map.
                    Map referencesBetweenDecisionRules = new HashMap<String, Map<String, Set<String>>>();
                    // update the decision rule cache with information about the new decision rule referenced by the rule save
                    if (!DeclarativeCommonImpl.getInstance().isDecisionClass(aRuleObjClass))
                    {
                        try
                        {
                            addDecisionRuleReferencedByDeclarative(aThread, aRuleKey, aChangeClass, aChangePurpose, aRuleObjClass);
                        }
                        catch (DatabaseException dbEx)
                        {
                            oLog.error(dbEx);
                        }
                    }
                    else
                    {
                        // add decision rule referring another decision rule
                        addDecisionRuleReferringDecisionRule(referencesBetweenDecisionRules, aRuleObjClass, ruleFamilyName, aChangeClass, aChangePurpose);
                        findAndTrackDecisionRulesTrackedByDeclaratives(referencesBetweenDecisionRules);
                        addDecisionRuleReferringDecisionRule(mDecisionsReferencedByDecisions, aRuleObjClass, ruleFamilyName, aChangeClass, aChangePurpose);

                    }

                    // Covers the case where the newly referenced decision rule, or something it
                    // reaches, was already tracked. Its properties must then become When
                    // properties.
                    considerAddingDeclarativeInvolvedDecisions(aChangeClass, aChangePurpose);
                }
                if ("Rule-Obj-When".equals(aRuleObjClass) && insName != null)
                {
                    mWhensReferencingRules.add(insName);
                    cleanTenantsHelperCaches = true;
                }

                // Any helper-cache change here outdates tenant DCMs, so the same shared/tenant
                // reset rule as for deletes applies.
                if (cleanTenantsHelperCaches && isMTEnv)
                {
                    if (isSharedTenantIdOrTenantContext(tenantId))
                    {
                        if (oLog.isDebugEnabled())
                            oLog.debug(BIG_HAMMER_MSG);
                        clearAllTenantDCMsExceptSharedDCM();
                    }
                    else
                    {
                        clearTenantDCM(tenantId);
                    }
                }

            }

            // Release the write lock
            finally
            {
                mLock.writeLock().unlock();
                aThread.setInferenceEngineEnabled(origInfEngineStatus);
            }
        }

        if (oLog.isInfoEnabled())
            oLog.info("Maintaining up declarative property cache / declarative when cache entry for prop: " + aChangeProperty
                    + (aRuleKey == null ? "" : " and when: " + aRuleKey));
    }

    /**
     * Maintain decision rules used in decision networks  
     * For a modified rule, get all related decision rules from mDecisionsReferencedByDecisions and see if they need to be added in mDecisionRulesReferencedByDeclaratives
     * @param aStartingChangeClass
     * @param aStartingDecisionPurpose
     */
    private void considerAddingDeclarativeInvolvedDecisions(String aStartingChangeClass, String aStartingDecisionPurpose)
    {
        Set<String> decisionsToAdd = new HashSet<String>();
        // Entries use the "Class!Purpose" form, which the split below relies on. The starting rule
        // is seeded so it is both added and never revisited.
        decisionsToAdd.add(StringUtils.concat(0, aStartingChangeClass, "!", aStartingDecisionPurpose));

        // Nothing is added unless at least one rule in the reachable set is already referenced by
        // declaratives.
        if (this.accumulateAllDecisionsInvolved(aStartingChangeClass, aStartingDecisionPurpose, decisionsToAdd))
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Added new decision rules and associated properties to helper caches, as these decision rules are not referenced by declarative rules - " + decisionsToAdd);
            }
            for (String decision : decisionsToAdd)
            {
                String[] referredDecision = decision.split("!");
                // <<ClassName, <DecisionPurpose>>
                Set<String> thisKindDecisionsInvolved = mDecisionRulesReferencedByDeclaratives.get(referredDecision[0]);

                if (thisKindDecisionsInvolved == null)
                {
                    thisKindDecisionsInvolved = new HashSet<String>();
                    mDecisionRulesReferencedByDeclaratives.put(referredDecision[0], thisKindDecisionsInvolved);
                }

                thisKindDecisionsInvolved.add(referredDecision[1]);

                // <<ClassName, <<DecisionPurpose, <PropertiesReferredByIt>>>
                Map<String, Set<String>> decisionsAndProps = mPropertiesReferencedByDecisions.get(referredDecision[0]);
                if (decisionsAndProps != null)
                {
                    Set<String> props = decisionsAndProps.get(referredDecision[1]);
                    if (props != null)
                    {
                        for (String prop : props)
                        {
                            // Properties of newly tracked decision rules are treated as inputs
                            // (When).
                            handleChangeProperty(prop, "When");
                        }
                    }
                }
            }
        }

    }

    /**
     * Accumulates the decision rules referenced, directly or indirectly, by the starting decision rule.
     * @param aStartingDecisionClass
     * @param startingDecisionPurpose
     * @param decisionPropsToAdd
     * @return true if any of these decision rules is referenced by declaratives
     */
    private boolean accumulateAllDecisionsInvolved(String aStartingDecisionClass, String startingDecisionPurpose, Set<String> decisionPropsToAdd)
    {
        boolean isDeclarativeInvolved = false;
        // <<ClassName, <DecisionPurpose>>
        Set<String> decisionsOfThisClass = mDecisionRulesReferencedByDeclaratives.get(aStartingDecisionClass);
        if (decisionsOfThisClass != null && decisionsOfThisClass.contains(startingDecisionPurpose))
        {
            // the decision rule is accessed
            isDeclarativeInvolved = true;
        }

        // <<ClassName, <DecisionPurpose, <DecisionPurposeOfReferee>>>
        Map<String, Set<String>> decisionsToDecisions = mDecisionsReferencedByDecisions.get(aStartingDecisionClass);

        if (decisionsToDecisions != null)
        {
            // <DecisionPurposeOfReferee>
            Set<String> decisions = decisionsToDecisions.get(startingDecisionPurpose);
            if (decisions != null)
            {
                for (String decision : decisions)
                {
                    // The visited set stops the recursion on cycles between decision rules.
                    // Example: with A→B and B→A each rule is visited once.
                    if (!decisionPropsToAdd.contains(decision))
                    {
                        decisionPropsToAdd.add(decision);
                        String[] decisionRule = decision.split("!");
                        // recursively check if the decisions are used by declaratives
                        isDeclarativeInvolved = this.accumulateAllDecisionsInvolved(decisionRule[0], decisionRule[1], decisionPropsToAdd) || isDeclarativeInvolved;
                    }
                }
            }
        }
        return isDeclarativeInvolved;
    }

    /**
     * Clear the part of runtime rule cache entries which make use of the changed
     * rule's class.
     * 
     * @param aThread
     *            PRThread for which change was noted.
     * @param aObjClass
     *            String specifying class of object being changed.
     * @param aRuleSet
     *            String specifying rule sets of object being changed.
     * @param aInsKey
     *            String specifying key of object being changed.
     */
    public void notePulseChange(IPRThread aThread, String aObjClass, String aRuleSet, String aInsKey)
    {
        noteChangeInternal(aThread, null, aObjClass, aRuleSet, aInsKey, false);
    }

    public void notePulseChange(IPRThread aThread, String aObjClass, String aRuleSet, String aInsKey, final String tenantId)
    {
        noteChangeInternal(aThread, null, aObjClass, aRuleSet, aInsKey, false, tenantId);
    }    
    /**
     * Clear declarative cache entries which make use of the changed rule. 
     * This method is invoked when a declarative rule is deleted.
     * 
     * @param aThread
     *            PRThread for which change was noted.
     * @param aHandle
     *            String specifying key of object being deleted.
     */
    @Override
    public void noteChangeDelete(IPRThread aThread, String aHandle)
    {
        if (aHandle != null)
        {
            noteDecChgChange(aThread, null, null, aHandle, null, null, null, true);
        }
    }

    /**
     * Classified "OnLocalChange" handler that delegates the call to correct
     * location.
     * 
     * @param aThread
     *            PRThread for which change was noted.
     * @param aInstance
     *            ClipboardPage adapter instance of object being changed.
     * @param aIsDelete
     *            boolean true if the change is a delete false if the change is
     *            not a delete
     */
    public void noteLocalChange(IPRThread aThread, ClipboardPage aInstance, boolean aIsDelete)
    {
        String className = aInstance.getClassName();
        // Cascade changes to the System-Declare-Changes
        // table to deferred forChangesTo path
        if ("System-Declare-Changes".equals(className))
        {
            String changeType = aInstance.getString("pxChangeType");
            String ruleKey = aInstance.getString("pxRuleKey");
            String pxRuleObjClass = aInstance.getString("pxRuleObjClass");
            String pxChangeObjClass = aInstance.getString("pxChangeObjClass");
            String changeProperty = null;
            String changePurpose = null;
            if ("When".equals(changeType) || "Will".equals(changeType))
            {
                changeProperty = aInstance.getString("pxChangeProperty");
            }
            else if ("RReq".equals(changeType))
            {
                changePurpose = aInstance.getString("pxChangePurpose");
            }
            noteDecChgChange(aThread, changeProperty, changeType, ruleKey, pxRuleObjClass, pxChangeObjClass, changePurpose, aIsDelete);
        }
        else
        {
            // this gets performed if it is not checked out
            String pxInstanceLockedBy = aInstance.getString("pxInstanceLockedBy");
            boolean bThisIsACheckedOutRule = pxInstanceLockedBy != null && pxInstanceLockedBy.trim().length() > 0;
            // Changes to checked-out rules, meaning pxInstanceLockedBy is non-blank, cause no
            // invalidation here.
            if (!bThisIsACheckedOutRule)
            {
                noteChangeInternal(aThread, aInstance, className, null, aInstance.getString("pzInsKey"), aIsDelete);
            }
        }
    }

    /**
     * Clear declarative cache entries for the rule classes and rule.
     * 
     * @param aThread
     *            PRThread for which change was noted.
     * @param aInstance
     *            ClipboardPage of changed instance, or null.
     * @param aObjClass
     *            String specifying class name of changed instance.
     * @param aRuleSet
     *            String specifying rule set of changed instance.
     * @param aInsKey
     *            String specifying key of changed instance.
     * @param aIsDelete
     *            true if this is for a delete of the instance false this is not
     *            for a delete of the instance
     */
    private void noteChangeInternal(IPRThread aThread, ClipboardPage aInstance, String aObjClass, String aRuleSet, String aInsKey, boolean aIsDelete)
    {
        noteChangeInternal(aThread, aInstance, aObjClass, aRuleSet, aInsKey, aIsDelete, null);
    }
    
    /**
     * Clear declarative cache entries for the rule classes and rule.
     * 
     * @param aThread
     *            PRThread for which change was noted.
     * @param aInstance
     *            ClipboardPage of changed instance, or null.
     * @param aObjClass
     *            String specifying class name of changed instance.
     * @param aRuleSet
     *            String specifying rule set of changed instance.
     * @param aInsKey
     *            String specifying key of changed instance.
     * @param aIsDelete
     *            true if this is for a delete of the instance
     *            false this is not for a delete of the instance
     * @param tenantId
     *            string identifying the tenant associated with this change.
     */
    private void noteChangeInternal(IPRThread aThread, ClipboardPage aInstance, String aObjClass, String aRuleSet, String aInsKey, boolean aIsDelete, final String tenantId)
    {
        // A null or empty key is ignored entirely, with no invalidation.
        if (aInsKey == null || aInsKey.equals(""))
        {
            return;
        }
        boolean doNetworkCleanup = false;
        // If the keys for the element is known for a decision rule, then it is a decision rule
        String decisionKey = null;
        // <{DebugCheck}>
        if (PREngineProvider.getData().isMultiTenantEnvironment() && TenantIdentifier.oDefaultShared == mTenantId)
        {
            if (oLog.isDebugEnabled())
                oLog.warnForced("DeclarativeCacheMeanagerImpl noteChangeInternal: shared rule in MT environment: class = " + aObjClass +
                        " , key = " + aInsKey + " , rule set = " + aRuleSet + " , aIsDelete = " + aIsDelete);
        }
        // </{DebugCheck}>
        if (aObjClass.equals("Rule-Obj-Property"))
        {
            // A page gives the property name directly; otherwise it is parsed from the key.
            String propertyName = aInstance != null ? aInstance.getString("pyPropertyName") : getPropNameFromKey(aInsKey);
            doNetworkCleanup = isPropertyUsedByDeclaratives(aThread, propertyName);
            if (!doNetworkCleanup)
                recordRuleInvalidateAvoided();
        }
        else
        // check if the elements being modified is a decision rule
        if ((decisionKey = DictionaryName.oDeclarativeKeyNames.getString(aObjClass)) != null)
        {
            String insName = null;
            String instanceFamilyName = null;
            try
            {
                instanceFamilyName = PREngineProvider.getExec().getDeclareChangesHelper().getFamilyFromKey(aInsKey);
                insName = PREngineProvider.getExec().getDeclareChangesHelper().getKeyStringFromKey(aInsKey);
            }
            catch (BadClassDefinitionException e1)
            {
                // do nothing
            }
            doNetworkCleanup = isDecisionInstanceReferencedByDeclaratives(aObjClass, instanceFamilyName, aThread);
            if (doNetworkCleanup)
            {
                // If the rule is a when then before cleaning up the whole network we have to check if any other rule refers to the same when
                if (aObjClass.equals("Rule-Obj-When"))
                {
                    // A referenced when leads to cleanup only if some other rule still refers to
                    // it.
                    doNetworkCleanup = isAnyOtherRuleReferencedByWhen(insName, aThread);
                }
            }
            else
            {
                if (oLog.isDebugEnabled()){
                    oLog.debug("Avoided invalidation on save of rule of class "+aObjClass+" and key "+aInsKey);
                }
                recordRuleInvalidateAvoided();
            }
        }
        else
        {
            // Notice the save of manually created declarative rules: process standard declarative classes and custom declarative classes only.
            Set<String> customDeclaratives = Sets.difference(mDeclareChangesHelperImpl.getClassesThatGenerateDeclareChanges(), mDeclareChangesHelperImpl.getStandardClassesThatGenerateDeclareChanges());
            doNetworkCleanup = (aObjClass.equals("Rule-Declare-Constraints") || aObjClass.equals("Rule-Declare-Expressions") || aObjClass.equals("Rule-Declare-Index") || aObjClass.equals("Rule-Declare-OnChange") || aObjClass.equals("Rule-Declare-Trigger") || aObjClass.equals("Rule-Obj-Class") || customDeclaratives.contains(aObjClass));
        }
        if (doNetworkCleanup)
        {
            if (aRuleSet == null)
                aRuleSet = aInstance != null ? aInstance.getString("pyRuleSet") : null;
            // a personal rule set name contains '@'
            boolean changedDeclarativeRuleIsInPersonalRuleSet = false;
            // A rule set name containing '@' is a personal rule set. Only runtime caches with that
            // same personal rule set get personal-entry cleanup.
            if (aRuleSet != null)
                changedDeclarativeRuleIsInPersonalRuleSet = aRuleSet.indexOf('@') >= 0;

            if (gProcessRuleChanges)
            {
                String sRootClass = PREngineProvider.getExec().getDeclareChangesHelper().getAppliesToClass(aInsKey);

                if (oLog.isInfoEnabled())
                {
                    oLog.info("Noted change to: " + aInsKey + ", cleaning up starting with root class: " + sRootClass);
                    String message = "Change performed by: " + aThread.getRequestor().getId();
                    if (oLog.isDebugEnabled())
                        oLog.debug(message, new Throwable());
                    else
                        oLog.info(message);
                }

                // Synchronize globally so no two threads remove and recalculate the same set of nodes.
                synchronized (mGlobalCache)
                {
                    // A decision save whose references did not change leaves the networks valid,
                    // so invalidation is skipped. Deletes always invalidate.
                    if (decisionKey != null && !aIsDelete)
                    { 
                        BaseRule existingRule = getRuleFromCacheIfPresent(sRootClass, aInsKey);
                        if (existingRule != null)
                        {
                            // if we actually have a rule of this key with this root-class in the cache,
                            // attempt to ignore this change based on its reference info
                            ClipboardPage updateRuleFromDB = null;
                            try
                            {
                                // Rules needing the full definition are not compared.
                                // updateRuleFromDB stays null and invalidation goes ahead.
                                if (! existingRule.requiresFullDefinition())
                                {
                                    updateRuleFromDB = aInstance != null ? aInstance : aThread.getDatabase().open(aInsKey, false);
                                }
                                if (updateRuleFromDB != null)
                                {
                                    // construct a temporary rule around the changed definition
                                    DecisionRuleImpl tempDecisionRule = new DecisionRuleImpl(aThread, updateRuleFromDB, true, this);
                                    if (tempDecisionRule.hasSameReferencesInfo((DecisionRuleImpl) existingRule))
                                    {
                                        recordRuleInvalidateAvoided();

                                        // skip our invalidation entirely
                                        return;
                                    }
                                }
                            }
                            catch (DatabaseException dbEx)
                            {
                                oLog.error("Unable to open/create decision rule instance", dbEx);
                            }
                        }
                    }

                    // Clear global cache classes and compilers for this rule
                    Set<String> alClearThese = null;
                    alClearThese = mGlobalCache.noteChangeApplyingToClass(aThread, aInsKey, sRootClass);

                    // A null result means no global classes were affected, so the runtime caches
                    // stay untouched.
                    if (alClearThese != null)
                    // Clear runtime caches containing the global cache classes
                    {
                        synchronized (gRuntimeCaches)
                        {
                            Iterator iterRuntimes = gRuntimeCaches.entrySet().iterator();
                            while (iterRuntimes.hasNext())
                            {
                                boolean entryHasPersonalRuleset = false;
                                Map.Entry meRuntimeEntry = (Map.Entry) iterRuntimes.next();
                                // get the authorization key
                                String sRuntimeKey = (String) meRuntimeEntry.getKey();
                                if (oLog.isDebugEnabled())
                                    oLog.debug("Removing runtime information for: " + sRuntimeKey);
                                // fetch the RuntimeCache entry
                                RuntimeCacheImpl rcEntry = (RuntimeCacheImpl) meRuntimeEntry.getValue();
                                // indicate to personal processing that passed in ruleset was found
                                // in the entry being processed else indicate that it was not found
                                if (changedDeclarativeRuleIsInPersonalRuleSet)
                                {
                                    entryHasPersonalRuleset = aRuleSet.equals(rcEntry.getPersonalRuleSet());
                                }
                                // clear requested entry for requested rule IDs
                                rcEntry.cleanup(aThread, alClearThese, entryHasPersonalRuleset);
                                // if the entry no longer contains any classes, just remove it from the runtime cache
                                if (rcEntry.getClassCount() == 0)
                                {
                                    // invalidate it just in case it still might be referenced elsewhere so it's no
                                    // longer functional
                                    rcEntry.invalidate();
                                    // remove it from runtime cache
                                    iterRuntimes.remove();
                                }
                            }
                        }
                    }

                }
                
                // Tenant DCMs are reset even when no runtime cache was cleared, following the same
                // shared/tenant rule as noteDecChgChange.
                final boolean isMTEnv = PREngineProvider.getData().isMultiTenantEnvironment();
                
                if (isMTEnv)
                {
                    if (isSharedTenantIdOrTenantContext(tenantId))
                    {
                        if (oLog.isDebugEnabled())
                            oLog.debug(BIG_HAMMER_MSG);
                        clearAllTenantDCMsExceptSharedDCM();
                    }
                    else
                    {
                        clearTenantDCM(tenantId);
                    }
                }
            }
            else
            {
                oLog.warnForced("Declarative cache ignoring rule change: " + aInsKey + ", enable with prconfig setting <env name=\"Declarative/ProcessRuleChanges\" value=\"true\"/>");
            }
        }
    }

    /**
     * Derives a property name from an instance key by dropping the first two space-separated words
     * and everything from the last " #" on. It is used when no clipboard page of the property is
     * at hand.
     */
    private String getPropNameFromKey(String aInstanceKey)
    {
        // Worked example for a key "A B C #1": startIndex is 2 and endIndex is 5. The second space
        // is at 3, so the result is substring(4, 5) = "C". startIndex is always at least 0 because
        // indexOf returns -1 at worst. Only a missing " #" makes this return "".
        final int startIndex = aInstanceKey.indexOf(' ') + 1; // skip past first word
        final int endIndex = aInstanceKey.lastIndexOf(" #"); // note space
        if ((startIndex >= 0) && (endIndex >= 0))
        { // skip the second word as well and return the rest up to " #"
            return aInstanceKey.substring(aInstanceKey.indexOf(' ', startIndex) + 1, endIndex);
        }
        else
        {
            return "";
        }

    }

    private BaseRule getRuleFromCacheIfPresent(String aClassName, String aRuleInsKey)
    {
        BaseRule rule = null;
        final String normalizedClassName = StringUtils.toUpperCase(null, aClassName);

        GlobalDeclarativeClass gdcRef = mGlobalCache.getGlobalClassIfPresent(normalizedClassName);

        if (gdcRef != null)
        {
            rule = gdcRef.getRule(aRuleInsKey);
        }
        return rule;
    }

    /**
     * This is a helper method to clear all the in memory caches that are used for declarative engine.
     * The name is not exactly indicative of it's purpose.
     */
    private void clearDecisionRuleLookupMaps()
    {

        try
        {
            // Acquire a write lock on our read write lock
            mLock.writeLock().lock();

            mDeclarativeProperties.clear();
            mDecisionRulesReferencedByDeclaratives.clear();
            mWhensReferencingRules.clear();
            mDecisionsReferencedByDecisions.clear();
            mPropertiesReferencedByDecisions.clear();
            mDeclarativeInfoInitialized.set(false);
        }

        // Release the write lock
        finally
        {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Retrieve a RuntimeCache instance based on the current authorization.
     * 
     * @param aThread
     *            PRThread needing the runtime cache
     * @return RuntimeCacheImpl instance which may be shared with other threads
     */
    private RuntimeCacheImpl getRuntimeCache(IPRThread aThread)
    {
        // First look in the execution state. If found, return it there
        RuntimeCacheImpl rcEntry = (RuntimeCacheImpl) aThread.getExecThreadState().getDeclarativeRuntimeCache();
        // The thread's stored cache is used only while still valid. An invalidated one falls
        // through to the shared lookup by authorization key.
        if (rcEntry != null && rcEntry.isValid())
            return rcEntry;

        // If not found in execution state, look it up via thread and if found,
        // ensure its in the execution state and return it
        String sAuthKey = getAuthorizationKey(aThread);
        synchronized (gRuntimeCaches)
        {
            rcEntry = gRuntimeCaches.get(sAuthKey);
            // One runtime cache is shared by all threads with the same encoded rule set list.
            if (rcEntry == null)
            {
                // It wasn't found in the runtime cache
                // Build it and put it in there...
                rcEntry = new RuntimeCacheImpl(aThread, this);
                gRuntimeCaches.put(sAuthKey, rcEntry);

            }
        }
        // store it in the executionState before returning
        aThread.getExecThreadState().storeDeclarativeRuntimeCache(rcEntry);
        return rcEntry;
    }

    /**
     * Return the named runtime declarative class in the current thread context.
     * 
     * @param aThread
     *            PRThread which contains the intended context
     * @param aClassName
     *            String specifying the declarative class to return
     * @return RuntimeDeclarativeClass instance or null if Inference engine is deactivated
     * @throws AuthorizationChangeRequiresRetry
     *             in case the session authorization changes during runtime
     *             class build
     */
    public RuntimeDeclarativeClass getRuntimeClass(IPRThread aThread, String aClassName)
    {
    	if (!mInferenceEngineImpl.isActive(aThread))
    	{
    		return null;
    	}
        RuntimeDeclarativeClass result = null;

        int numTries = 0;
        boolean needToRetry;

        do
        {
            try
            {
                result = getRuntimeCache(aThread).getRuntimeClass(aThread, aClassName);
                needToRetry = false;
            }
            catch (AuthorizationChangeRequiresRetry ex)
            {
                // At most 3 attempts in total. The third AuthorizationChangeRequiresRetry is
                // rethrown to the caller.
                needToRetry = (++numTries < 3);

                if (! needToRetry)
                {
                    throw ex;
                }
                // Clearing the stored cache makes the next attempt look up the cache again under
                // the new authorization key.
                aThread.getExecThreadState().storeDeclarativeRuntimeCache(null);

                if (oLog.isInfoEnabled()) oLog.info("retrying after caught AuthorizationChangeRequiresRetry with message " + ex.getMessage());
            }
        } while (needToRetry);

        return result;
    }

    /**
     * Retrieve runtime class from cache -- if present
     */
    public RuntimeDeclarativeClass getRuntimeClassIfPresent(IPRThread aThread, String aClassName)
    {
        return getRuntimeCache(aThread).getRuntimeClassIfPresent(aThread, aClassName);
    }

    /**
     * Return the authorization key to use for the current authorization configuration.
     * 
     * <p>It cannot be assumed that the lock will be held.</p>
     * 
     * @param aThread
     *            PRThread containing authorization to test
     * @return String token for the unique authorization configuration
     */
    protected String getAuthorizationKey(IPRThread aThread)
    {
        // When users with checkouts share network nodes, the encoded list is asked to leave the
        // checkout part out, hence the negation.
        return ((IAuthorization) aThread.getAuthorization()).getEncodedRuleSetList( ! gShareNetworkNodesForUsersWithCheckOut);
    }

    /**
     * Return the legacy network of the runtime cache for the current authorization.
     * 
     * @param aThread
     *            PRThread used to interact with the engine
     * @param aFlavorConst
     *            int specifying the field flavor
     * @param aTopLevelPage
     *            ClipboardPage used as primary operation target.
     */
    public LegacyNetwork getLegacyNetwork(IPRThread aThread, int aFlavorConst, ClipboardPage aTopLevelPage)
    {
        return getRuntimeCache(aThread).getLegacyNetwork(aThread, aFlavorConst, aTopLevelPage);
    }

    /**
     * <p>If the cache entry for the current authorization has not yet been
     * initialized, do so. Then get FragmentCollection matching the property
     * path of the variable change from the declarative cache for the current authorization configuration.</p>
     * 
     * @param aThread
     *            - The PRThread containing the current authorization to test
     * @param aEvalContext
     *            - Any needed context-sensitive reference point (predominantly
     *            for variable A)
     * @param aVarChange
     *            - The variable change supplying the logical property path and
     *            the legacy context
     * @param aWorking
     *            - A pre-allocated FragmentKey instance. Pre-allocated to speed
     *            lookup via reuse.
     */
    protected FragmentCollection getFragmentCollection(IPRThread aThread, ClipboardPage aEvalContext, VariableChangeImpl aVarChange, FragmentKey aWorking)
    {
        return getRuntimeCache(aThread).getFragmentCollection(aThread, aEvalContext, aVarChange.getPropertyPath(), aWorking, aVarChange);
    }

    /**
     * If the cache entry for the current authorization has not yet been
     * initialized, do so. Then get FragmentCollection matching the specified
     * logical path from the declarative cache for the current authorization configuration.
     * 
     * @param aThread
     *            - The PRThread containing the current authorization to test
     * @param aEvalContext
     *            - Any needed context-sensitive reference point (predominantly
     *            for variable A)
     * @param aPropertyPath
     *            - The logical property path to lookup
     * @param aWorking
     *            - A pre-allocated FragmentKey instance. Pre-allocated to speed
     *            lookup via reuse.
     */
    protected FragmentCollection getFragmentCollection(IPRThread aThread, ClipboardPage aEvalContext, String aPropertyPath, FragmentKey aWorking)
    {
        return getRuntimeCache(aThread).getFragmentCollection(aThread, aEvalContext, aPropertyPath, aWorking, null);
    }

    /**
     * Dump defined caches to a LogHelper.
     * 
     * @param oLog
     *            LogHelper instance to which cache information will be sent.
     */
    public final void dumpToLog(LogHelper oLog)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("// ---- Start of 5.3 Declarative Cache Dump ---- //");
            mGlobalCache.dumpToLog();
            oLog.debug("Runtime Caches: ");
            synchronized (gRuntimeCaches)
            {
                Iterator iterCaches = gRuntimeCaches.values().iterator();
                while (iterCaches.hasNext())
                {
                    oLog.debug(iterCaches.next().toString());
                }
            }
            oLog.debug("// ---- End of 5.3 Declarative Cache Dump ---- //");
        }
        else
        {
            oLog.infoForced("// ---- Declarative Cache Dump suppressed - enable \"debug\" messages for DeclarativeCacheManagerImpl ---- //");
        }
    }

    /**
     * Add summaries of the runtime caches, sorted by rule set list, and of the global cache (first) to the list.
     */
    protected void listCaches(ArrayList aReportTo)
    {
        // Add all the cache identifiers into the list of summaries.
        synchronized (gRuntimeCaches)
        {
            Iterator iterRuntimeCaches = gRuntimeCaches.values().iterator();
            while (iterRuntimeCaches.hasNext())
            {
                RuntimeCacheImpl rcEntry = (RuntimeCacheImpl) iterRuntimeCaches.next();
                aReportTo.add(new CacheSummaryImpl(rcEntry.getCacheKey(), rcEntry.getSourceRuleSetList(), rcEntry.getClassCount(), mTenantId.getTenantName()));
            }
        }
        // Now sort those cache identifiers:
        CompareCacheSummary comp1 = new CompareCacheSummary();
        // The global entry is inserted at index 0 only after the sort, so it always comes first.
        Collections.sort(aReportTo, comp1);
        // NOTE: Global cache isn't part of the sortable set. This ensures it always
        // appears at top of the tool GUI.
        int nGlobalClassCount = mGlobalCache.getSizeOfGlobalClasses();
        aReportTo.add(0, new CacheSummaryImpl(DeclarativeCacheManagerImpl.GLOBAL_CACHE_KEY, "Global Shared Objects", nGlobalClassCount, mTenantId.getTenantName()));
    }

    /**
     * Compare operator for purpose of sorting cache summaries based on RuleSetList
     * string.
     */
    static class CompareCacheSummary implements Comparator
    {
        @Override
        public int compare(Object aFirst, Object aSecond)
        {
            CacheSummary firstSummary;
            CacheSummary secondSummary;

            firstSummary = (CacheSummary) aFirst;
            secondSummary = (CacheSummary) aSecond;
            return firstSummary.getRuleSetList().compareToIgnoreCase(secondSummary.getRuleSetList());
        }
    }

    /**
     * @return the runtime number of global class invalidations performed.
     */
    public int getNumGlobalClassInvalidates()
    {
        return gNumGlobalClassInvalidates;
    }

    /**
     * @return the runtime number of runtime class invalidations performed.
     */
    public int getNumRuntimeClassInvalidates()
    {
        return gNumRuntimeClassInvalidates;
    }

    /**
     * @return the runtime number of personal cache class/rule invalidations performed.
     */
    public int getNumRuntimeClassInvalidatesPersonal()
    {
        return gNumRuntimeClassInvalidatesPersonal;
    }

    /**
     * @return the runtime number of rule invalidations performed.
     */
    public int getNumRuleInvalidates()
    {
        return gNumRuleInvalidates;
    }

    /**
     * @return the runtime number of rule invalidations avoided.
     */
    public int getNumRuleInvalidatesAvoided()
    {
        return gNumRuleInvalidatesAvoided;
    }

    /**
     * Retrieve number of RuntimeDeclarative classes built during engine
     * operation.
     * 
     * @return int count of RuntimeDeclarative objects built during engine
     *         operation
     */
    public int getNumRuntimeClassBuilds()
    {
        return gNumRuntimeClassBuilds;
    }

    /**
     * Retrieve number of global declarative classes built during engine
     * operation.
     * 
     * @return int count of GlobalDeclarative objects built during engine
     *         operation
     */
    public int getNumGlobalClassBuilds()
    {
        return gNumGlobalClassBuilds;
    }

    /**
     * Report the total number of cache entries present in the entire cache.
     * 
     * @return The count of class instances present in all runtime instances
     *         plus the global cache.
     */
    public int getTotalCacheCount()
    {
        return getCachedRuntimeDeclarativeClassCount() + mGlobalCache.getSizeOfGlobalClasses();
    }

    /**
     * Report an estimated size for all cache entries present in the entire
     * cache, using fixed per-entry estimates.
     * 
     * @return The total of estimated size of all cache components which may be
     *         expressed to the tools as number of bytes.
     */
    public int getTotalCacheSizeEstimate()
    {
        // Fixed per-item estimates. Example: 10 pool entries, 20 global classes and 100 rules give
        // 140000 + 26000 + 50000 = 216000.
        return getCachedRuntimeDeclarativeClassCount() * 14000 + mGlobalCache.getSizeOfGlobalClasses() * 1300 + mGlobalCache.getRuleCacheCount() * 500;
    }

    /**
     * Retrieve statistics about the parcticular cache identified by the
     * requested name.
     * 
     * @param aCacheKey
     *            String cache key token for the cache
     * 
     * @return CacheDetail object providing access to statistics required by the
     *         tools, or null if the specified key does not point to an existing
     *         cache.
     */
    protected CacheDetail getCacheDetail(String aCacheKey)
    {
        if (aCacheKey.equals(DeclarativeCacheManagerImpl.GLOBAL_CACHE_KEY))
        {
            return mGlobalCache.getCacheDetail(aCacheKey);
        }

        // --- Must be a runtime cache, find it and let it handle it
        RuntimeCacheImpl rcEntry = null;

        synchronized (gRuntimeCaches)
        {
            rcEntry = gRuntimeCaches.get(aCacheKey);
        }
        if (rcEntry == null)
            return null;
        else
            return rcEntry.getCacheDetail();
    }

    /**
     * Retrieve a class detail object from the global cache or the specified runtime cache.
     * 
     * @param aCacheKey
     *            String cache key of the cache to query
     * @param aClassName
     *            String class name of the desired class
     * 
     * @return CacheClassDetail object for the class found, null if not found
     */
    protected CacheClassDetail getCacheClassDetail(String aCacheKey, String aClassName)
    {
        // Normalize classname for lookup
    	final String sNormalizedName = aClassName.toUpperCase();

        // First, see if this is a cache lookup or a global cache lookup
        if (aCacheKey.equals(DeclarativeCacheManagerImpl.GLOBAL_CACHE_KEY))
        {
            return mGlobalCache.getCacheClassDetail(sNormalizedName);
        }

        // --- Must be a runtime cache, find it and let it handle it
        RuntimeCacheImpl rcEntry = null;

        synchronized (gRuntimeCaches)
        {
            rcEntry = gRuntimeCaches.get(aCacheKey);
        }
        if (rcEntry == null)
            return null;
        else
            return rcEntry.getCacheClassDetail(aClassName);

    }

    /**
     * Retrieve the global declarative class for the named class. Will build the
     * class if necessary so a return of null indicates a class that either no
     * longer exists or is one whose rules do not normally generate any
     * declarative cache entries.
     * 
     * @param aThread
     *            PRThread within which cache instance is to be maintained
     * @param aClassName
     *            String class name of desired class
     * @return GlobalDeclarativeClass instance
     */
    public GlobalDeclarativeClass getGlobalClass(IPRThread aThread, String aClassName)
    {
        return mGlobalCache.getGlobalClass(aThread, aClassName);
    }

    /**
     * Estimate the number of bytes required to contain this cache component and
     * its dependencies. Should include all data currently in the cache.
     * 
     * @return int estimated size of this component and its dependencies
     */
    public int estimateSize()
    {
        int size = 0;
        size += mGlobalCache.estimateSize();
        // adjust by number of fields
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 4;
        
        // The helper maps are counted only once initialized, and under the read lock.
        if(mDeclarativeInfoInitialized.get())
        {
            try
            {
                mLock.readLock().lock();  
                if(mDecisionRulesReferencedByDeclaratives != null)
                {
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                    for(Map.Entry<String, Set<String>> entry1 : mDecisionRulesReferencedByDeclaratives.entrySet())
                    {
                        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                        for(String entry2 : entry1.getValue())
                        {
                            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2, false, false);
                        }
                    }
                }
                if(mDeclarativeProperties != null)
                {
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                    for(String entry1 : mDeclarativeProperties.keySet())
                    {
                        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1, false, false);
                    }
                }
                if(mDecisionsReferencedByDecisions != null)
                {
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                    for(Map.Entry<String, Map<String, Set<String>>> entry1 : mDecisionsReferencedByDecisions.entrySet())
                    {
                        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                        for(Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet())
                        {
                            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2.getKey(), true, false);
                            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                            for(String entry3 : entry2.getValue())
                            {
                                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry3, false, false);
                            }
                        }
                    }
                }
                if(mPropertiesReferencedByDecisions != null)
                {    
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                    for(Map.Entry<String, Map<String, Set<String>>> entry1 : mPropertiesReferencedByDecisions.entrySet())
                    {
                        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                        for(Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet())
                        {
                            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2.getKey(), true, false);
                            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                            for(String entry3 : entry2.getValue())
                            {
                                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry3, false, false);
                            }
                        }
                    }
                }
                if(mWhensReferencingRules != null)
                {    
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                    for(String entry1 : mWhensReferencingRules)
                    {
                        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1, false, false);
                    }
                }
            }
            finally
            {
                mLock.readLock().unlock();      
            }
        }
        if(gRDCPool != null)
        {
            synchronized (gRDCPool)
            {
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                for(Map.Entry<String, RuntimeDeclarativeClassCore> entry1 : gRDCPool.entrySet())
                {
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                    size += entry1.getValue().estimateSize();
                }
            }
        }
        if(gRuntimeCaches != null)
        {    
            synchronized (gRuntimeCaches)
            {
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                for(Map.Entry<String, RuntimeCacheImpl> entry1 : gRuntimeCaches.entrySet())
                {
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                    size += entry1.getValue().estimateSize();
                }
            }
        }
        
        return size; 
    }

    /**
     * @return int count of active decision rules that reference other
     *         decision rules.
     */
    private int getNumDecisionsReferringDecisions()
    {
        int size = 0;
        // start at zero in case of NULL
        if (mDeclarativeInfoInitialized.get())
        {
            try
            {
                mLock.readLock().lock();

                if (mDecisionsReferencedByDecisions != null)
                {
                    for (Map.Entry<String, Map<String, Set<String>>> entry1 : mDecisionsReferencedByDecisions.entrySet())
                    {
                        for (Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet())
                        {
                            size += entry2.getValue().size();
                        }
                    }
                }
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }
        return size;
    }

    /**
     * @return int count of properties referred by decision rules, summed over the decision rules
     */
    private int getNumOfPropertiesReferredByDecisions()
    {
        int size = 0;
        // start at zero in case of NULL
        if (mDeclarativeInfoInitialized.get())
        {
            try
            {
                mLock.readLock().lock();

                if (mPropertiesReferencedByDecisions != null)
                {
                    for (Map.Entry<String, Map<String, Set<String>>> entry1 : mPropertiesReferencedByDecisions.entrySet())
                    {
                        for (Map.Entry<String, Set<String>> entry2 : entry1.getValue().entrySet())
                        {
                            size += entry2.getValue().size();
                        }
                    }
                }
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }
        return size;
    }

    /**
     * @return int count of active whens that reference other rules either properties or decisions.
     */
    private int getNumWhensReferringOtherRules()
    {
        int size = 0;
        // start at zero in case of NULL
        if (mDeclarativeInfoInitialized.get())
        {
            try
            {
                mLock.readLock().lock();

                if (mWhensReferencingRules != null)
                {
                    size += mWhensReferencingRules.size();
                }
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }
        return size;
    }

    /**
     * @return int count of decision rules that are referenced by declaratives
     * 
     */
    private int getNumDecisionRulesReferencedByDeclaratives()
    {
        int size = 0;
        // start at zero in case of NULL
        if (mDeclarativeInfoInitialized.get())
        {
            try
            {
                mLock.readLock().lock();

                if (mDecisionRulesReferencedByDeclaratives != null)
                {
                    for (Map.Entry<String, Set<String>> entry1 : mDecisionRulesReferencedByDeclaratives.entrySet())
                    {
                        size += entry1.getValue().size();
                    }
                }
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }
        return size;
    }

    /**
     * @return int count of active properties that are used by declaratives
     * analyzed to help internal debugging.
     */
    private int getNumDeclarativeInvolvedProperties()
    {
        int size = 0;
        // start at zero in case of NULL
        if (mDeclarativeInfoInitialized.get())
        {
            try
            {
                mLock.readLock().lock();

                if (mDeclarativeProperties != null)
                {
                    size += mDeclarativeProperties.size();
                }
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }
        return size;
    }

    /**
     * <p>Returns with the level of GDC preload that should be performed as specified in the config.</p>
     */
    public GDCPreLoadSetting getGDCPreLoadSetting()
    {
        return mConfigReader.getPreLoadLevel();
    }

    /**
     * Loads all PRPC declarative classes, and any classes they directly or transitively reference into the GDC (if they
     * are not already loaded). The level of preload to perform is governed by the prconfig setting EnabledGlobalDeclarativeCachePreLoad.
     * @param aThread
     * @return The number of global declarative class instances loaded
     */
    public int loadGlobalDeclarativeClasses(IPRThread aThread)
    {
        // NONE skips everything. PRPC and REFERENCED each load one group, and ALL loads both in
        // that order.
        final GDCPreLoadSetting gdcPreLoad = getGDCPreLoadSetting();

        // early out if gdcPreLoad = none (or is minimal startup and no other level specified)
        if(gdcPreLoad == GDCPreLoadSetting.NONE)
        {
            oLog.infoForced("Skipping global declarative cache pre-load because prconfig setting initialization/declarative/EnableGlobalDeclarativeCachePreLoad = none or prconfig setting initialization/minimalStartup = true");
            return 0;
        }

        oLog.infoForced("Starting global declarative cache pre-load...");

        final long startTime = System.currentTimeMillis();
        long elapsedTime = 0;

        int numPRPCClassesLoaded = 0;
        int numReferencedClassesLoaded = 0;
        int numTotalLoaded = 0;
        try
        {
            // Load PRPC classes
            if(gdcPreLoad == GDCPreLoadSetting.ALL || gdcPreLoad == GDCPreLoadSetting.PRPC)
            {
                numPRPCClassesLoaded = mGlobalCache.loadPRPCClasses(aThread);
                numTotalLoaded += numPRPCClassesLoaded;
                oLog.info("Loaded " + numPRPCClassesLoaded + " PRPC global declarative cache instances.");
            }

            // Load referenced classes
            if(gdcPreLoad == GDCPreLoadSetting.ALL || gdcPreLoad == GDCPreLoadSetting.REFERENCED)
            {
                numReferencedClassesLoaded = mGlobalCache.loadReferencedClasses(aThread);
                numTotalLoaded += numReferencedClassesLoaded;
                oLog.info("Loaded " + numReferencedClassesLoaded + " referenced global declarative cache instances.");
            }
        }
        finally
        {
            // Elapsed time is taken in finally, but an exception still propagates before it is
            // logged.
            elapsedTime = System.currentTimeMillis() - startTime;
        }

        if(oLog.isInfoEnabled())
        {
            oLog.info("Loaded " + numTotalLoaded + " global declarative cache instances in " + (int) elapsedTime + " ms.");
        }
        else
        {
            oLog.infoForced("Loaded " + numTotalLoaded + " global declarative cache instances");
        }

        return numTotalLoaded;
    }

    public GlobalCache getGlobalCache() {
        return mGlobalCache;
    }

    public DescribeUtilsImpl getDescribeUtils() {
        return mDescribeUtils;
    }

    @Override
    public ProcessingSupportImpl getProcessingSupport() {
        return mProcessingSupport;
    }

    public InferenceEngineImpl getInferenceEngine() {
        return mInferenceEngineImpl;
    }

    public DeclareChangesHelperImpl getDeclareChangesHelper() {
        return mDeclareChangesHelperImpl;
    }

    public TriggerImpl getTrigger() {
        return mTriggerImpl;
    }

    public String getTenantName() {
        return mTenantId.getTenantName();
    }

    public String getTenantHash() {
        return mTenantId.getTenantHash();
    }

    /**
     * Record a decision rule as referenced by a declarative rule.
     * 
     * @return false if the decision rule is referenced by a backward chaining expression
     *         and dropping such references is enabled, true otherwise
     */
    private boolean addDecisionRuleReferencedByDeclarative(PRThread aThread,
                                                           String ruleKey,
                                                           String changeClass,
                                                           String changePurpose,
                                                           String ruleObjClass)
                    throws DatabaseException
    {
        // This only applies when the setting is on and the referrer is an expression rule. Every
        // other referrer registers the decision rule.
        if (gDropDecisionRulesReferencedOnlyByBackwardChainingExpressions
                && "Rule-Declare-Expressions".equals(ruleObjClass))
        {
            // NB: only the case where there is a "direct" reference from the expression
            //     to the decision rule is considered here
            boolean threadCacheStatus = true;
            ClipboardPage expressionRuleDef;
            try
            {
                // The rule cache is off for this open so the current definition is read. The
                // setting is restored even if open throws.
                threadCacheStatus = aThread.getCacheEnabled();
                aThread.setCacheEnabled(false);
                expressionRuleDef = aThread.getDatabase().open(ruleKey, false);
            }
            finally
            {
                aThread.setCacheEnabled(threadCacheStatus);
            }
            // A missing expression only logs a warning and then falls through to registering the
            // reference.
            if (expressionRuleDef == null)
            {
                if (oLog.isWarnEnabled())
                {
                    oLog.warn("encountered stale ref from non-existing expression " + ruleKey + " to decision rule " + changeClass + ':' + changePurpose);
                }
            }
            else
            {
                ExpressionRuleImpl.EvaluationModeDescription evaluationModeDescription = ExpressionRuleImpl.getEvaluationModeDescription(expressionRuleDef);
                // 'i' is the one mode that keeps the reference. Any other mode drops it and
                // returns false.
                if (evaluationModeDescription.mLegacyVariableDescription != 'i')
                {
                    // this is a backward-chaining expression which
                    // _directly_ references the decision rule.
                    // -> we don't want the decision rule to be registered as referenced by declarative rules
                    // -> there is no use to track other decision rules that are referenced by this decision rule
                    // -> there is no use to track properties used by this decision rule
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("initial pass: decision rule " + changeClass + ':' + changePurpose + " is referenced by backward chaining expression " + ruleKey);
                    }
                    return false;
                }
            }
        }
        // This will only be for decision rules referenced by declarative rules
        Set<String> referencedSet = mDecisionRulesReferencedByDeclaratives.get(changeClass);
        if (referencedSet == null)
        {
            referencedSet = new HashSet<String>();
            mDecisionRulesReferencedByDeclaratives.put(changeClass, referencedSet);
        }
        referencedSet.add(changePurpose);
        if (oLog.isDebugEnabled()) {
        }
        return true;
    }

    private void addDecisionRuleReferringDecisionRule(Map<String, Map<String, Set<String>>> referencesBetweenDecisionRules,
                                                      String ruleObjClass,
                                                      String ruleFamilyName,
                                                      String changeClass,
                                                      String changePurpose)
    {
        Map<String, Set<String>> familyNameToListOfReferees = referencesBetweenDecisionRules.get(ruleObjClass);
        if (familyNameToListOfReferees == null)
        {
            familyNameToListOfReferees = new HashMap<String, Set<String>>();
            referencesBetweenDecisionRules.put(ruleObjClass, familyNameToListOfReferees);
        }

        Set<String> setOfReferees = familyNameToListOfReferees.get(ruleFamilyName);
        if (setOfReferees == null)
        {
            setOfReferees = new HashSet<String>();
            familyNameToListOfReferees.put(ruleFamilyName, setOfReferees);
        }

        // The referee is stored as "Class!Purpose", the format the split-based readers expect.
        setOfReferees.add(StringUtils.concat(0, changeClass, "!", changePurpose));
        if (oLog.isDebugEnabled()) {
        }
    }

    /**
     * <p> Transitive closure of all decision rules referenced by declaratives.<br/>
     * Find out from decision rules referenced by other decision rules if they are used by declaratives.
     * If they are, add the decision rules they reference to the mDecisionRulesReferencedByDeclaratives.</p>
     * @param aDecisionsReferencedByDecision
     */
    private void findAndTrackDecisionRulesTrackedByDeclaratives(Map<String, Map<String, Set<String>>> aDecisionsReferencedByDecision)
    {
        // Repeat the sweep till no more decision rules get tracked
        int sweepCounter = 0;
        if (aDecisionsReferencedByDecision != null)
        {
            // holds decision class and family names of decision rules which are tracked by declaratives
            Set<String> trackedDecisions = new HashSet<String>();
            // The map is never shrunk, so the loop ends through the break once a sweep tracks no
            // new rule. Each sweep can only extend mDecisionRulesReferencedByDeclaratives, so it
            // stops after finitely many sweeps.
            while (aDecisionsReferencedByDecision.size() > 0)
            {
                int removedCount = 0;
                ++sweepCounter;
                for (Map.Entry<String, Map<String, Set<String>>> anEntry : aDecisionsReferencedByDecision.entrySet())
                {
                    String decisionClass = anEntry.getKey();
                    // <DecisionRuleFamilyName, <DecisionRulesReferencedByIt>>
                    Iterator<Map.Entry<String, Set<String>>> aDecisionAndReferencedDecisionsIter = anEntry.getValue().entrySet().iterator();
                    while (aDecisionAndReferencedDecisionsIter.hasNext())
                    {
                        Map.Entry<String, Set<String>> aDecisionAndReferencedDecisions = aDecisionAndReferencedDecisionsIter.next();
                        String decisionFamilyName = aDecisionAndReferencedDecisions.getKey();
                        String trackedKey = StringUtils.concat(0, decisionClass, "!", decisionFamilyName);

                        // skip if this one is already tracked
                        if (!trackedDecisions.contains(trackedKey))
                        {

                            // Check if this decisionFamily is tracked by declarative rules
                            Set<String> declarativeInvolvedDecisions = mDecisionRulesReferencedByDeclaratives.get(decisionClass);
                            if (declarativeInvolvedDecisions != null && declarativeInvolvedDecisions.contains(decisionFamilyName))
                            {
                                // Decision tracked by declaratives
                                // Add decision rules referenced by it to the mDecisionRulesReferencedByDeclaratives
                                for (String referencedKeys : aDecisionAndReferencedDecisions.getValue())
                                {
                                    // Referenced keys are in "Class!Purpose" form. Everything
                                    // after the first '!' is the purpose.
                                    int indexOfSep = referencedKeys.indexOf("!");
                                    String changeClass = referencedKeys.substring(0, indexOfSep);
                                    Set<String> referencedSet = mDecisionRulesReferencedByDeclaratives.get(changeClass);
                                    if (referencedSet == null)
                                    {
                                        referencedSet = new HashSet<String>();
                                        mDecisionRulesReferencedByDeclaratives.put(changeClass, referencedSet);
                                    }
                                    referencedSet.add(referencedKeys.substring(indexOfSep + 1));

                                    if (oLog.isDebugEnabled())
                                    {
                                        oLog.debug("sweep " + sweepCounter + ": decision rule " + changeClass + ':' + referencedKeys.substring(indexOfSep + 1)
                                                + " is referenced by " + decisionClass + ':' + decisionFamilyName);
                                    }
                                }
                                // add this rule to list of processed rules
                                trackedDecisions.add(trackedKey);

                                // track number of rules processed in this sweep
                                ++removedCount;
                            }
                            else
                            {
                                if (oLog.isDebugEnabled())
                                {
                                    oLog.debug(
                                            "sweep " + sweepCounter + ": decision rule "
                                                    + decisionClass + ':' + decisionFamilyName
                                                    + " is not referenced");
                                }
                            }
                        }
                    }
                }

                if (removedCount == 0)
                {
                    // no declarative involvement detected, stop now
                    break;
                }
            }
        }
    }

    /**
     * Takes a map <PropertyName, <DecisionRuleKeys>> of properties used by decision rules.
     * For properties not used as both input and target, drops the decision rules not referenced by declaratives,
     * and removes the property from mDeclarativeProperties if no decision rule remains.
     */
    private void filterOutPropsUsedByDecisionsNotReferencedByDeclaratives(PRThread aThread,
                                                                          Map<String, Set<String>> targetPropsOfDecisionRules)
    {
        for (Map.Entry<String, Set<String>> anEntry : targetPropsOfDecisionRules.entrySet())
        {
            String propName = anEntry.getKey();
            PropDeclarativeType type = mDeclarativeProperties.get(propName);
            // Properties already typed Both stay in mDeclarativeProperties whatever their decision
            // rules are.
            if (type != PropDeclarativeType.Both)
            {
                Set<String> decisionKeys = anEntry.getValue();
                Iterator<String> iter = decisionKeys.iterator();
                while (iter.hasNext())
                {
                    String decisionKey = iter.next();
                    // keep the decision rule only if it is referenced by declaratives
                    String objClass = PREngineProvider.getExec().getDeclareChangesHelper().getObjClassFromKey((IPRThread) aThread, decisionKey);
                    String decisionPurpose = null;
                    try
                    {
                        decisionPurpose = PREngineProvider.getExec().getDeclareChangesHelper().getFamilyFromKey(decisionKey);
                    }
                    catch (BadClassDefinitionException e)
                    {
                        // ignored
                    }
                    Set<String> listOfDecisionsReferringDeclaratives = mDecisionRulesReferencedByDeclaratives.get(objClass);
                    if (listOfDecisionsReferringDeclaratives != null && listOfDecisionsReferringDeclaratives.contains(decisionPurpose))
                    {
                        continue;
                    }
                    // Decision rules not used by declaratives are dropped. If none remain, the
                    // property is no longer declarative.
                    iter.remove();
                }
                if (decisionKeys.size() == 0)
                {
                    mDeclarativeProperties.remove(propName);
                }
            }
        }
    }

    /**
     * Record the property as declarative with the given change type, or as Both if it was already
     * recorded with a different type.
     */
    private void handleChangeProperty(String aNormalizedPropName, String aChangeType)
    {
        PropDeclarativeType type = mDeclarativeProperties.get(aNormalizedPropName);
        PropDeclarativeType newtype = PropDeclarativeType.None;
        try
        {
            // An unknown change type maps to None instead of failing.
            newtype = PropDeclarativeType.valueOf(aChangeType);
        }
        catch (IllegalArgumentException e)
        {
            // keep None
        }

        if (type == null)
        {
            type = newtype;
            mDeclarativeProperties.put(aNormalizedPropName, type);
            // Remove in case the cache entry is already populated with a property info conclusion
            PREngineProvider.getExec().getConclusionCache().removePropertyInfoConclusion(aNormalizedPropName);
        }
        else if (type != newtype)
        {
            type = PropDeclarativeType.Both;
            mDeclarativeProperties.put(aNormalizedPropName, type);
        }
    }

    private void clearAllTenantDCMsExceptSharedDCM()
    {
        PREngineProvider.getExec().forEachQualifyingDeclarativeCacheManager(
                new DeclarativeCacheManager.AllTenantsExceptSharedOperation()
                {
                    @Override
                    public void action(DeclarativeCacheManager dcm)
                    {
                        dcm.reset();
                    }
                }
                );
    }

    private void clearTenantDCM(String tenantId)
    {
        PREngineProvider.getExec().resetTenantDeclarativeCacheManager(tenantId);
    }
    
    public boolean isgDeclarativeInfoInitialized()
    {
        return mDeclarativeInfoInitialized.get();
    }
    
    /**
     * Throws outside MT. Callers must check isMultiTenantEnvironment first.
     */
    public boolean isSharedDeclarativeCacheManager()
    {   
        if (!PREngineProvider.getData().isMultiTenantEnvironment()) {
            throw new IllegalStateException("isSharedDeclarativeCacheManager cannot be invoked in a non-multitenant environment.");
        }
        
        return TenantIdentifier.oDefaultShared.getTenantHash().equals(mTenantId.getTenantHash());
    }
    
    /**
     * @param tenantId the tenant identifier, may be blank.
     * @return if tenantId is not blank, true if it is the shared tenant's hash;
     *         otherwise true if this is the shared declarative cache manager.
     */
    public boolean isSharedTenantIdOrTenantContext(final String tenantId)
    {
        if (! PREngineProvider.getData().isMultiTenantEnvironment()) {
            throw new IllegalStateException("isSharedDeclarativeCacheManager cannot be invoked in a non-multitenant environment.");
        }
        
        // A non-blank tenantId is compared with the shared tenant's hash, so callers pass hashes,
        // not names. A blank one falls back to whether this DCM is shared.
        if (! StringUtils.isBlank(tenantId))
        {
            return TenantIdentifier.oDefaultShared.getTenantHash().equals(tenantId);
        }
        
        return isSharedDeclarativeCacheManager();
    }
    
    /**
     * Specialized map that utilizes the shared tenant's map as fall back cache.
     */
    class DCMTenantMap<K, V> extends HashMap<K, V>
    {
        private static final long serialVersionUID = 5254408289561041334L;
        
        private final HashMap<K, V> mSharedCache;
        
        public DCMTenantMap(HashMap<K, V> aSharedCache)
        {
            super();
            
            mSharedCache = aSharedCache;
        }
        
        @Override
        public V get(Object aKey)
        {
            return get(aKey, false);
        }
        
        public V get(Object aKey, boolean aTenantOnly)
        {
            if (super.containsKey(aKey))
            {
                return super.get(aKey);
            }
            else
            {
                // aTenantOnly=true hides the shared fallback. Code that is about to mutate the
                // returned value uses it.
                return aTenantOnly ? null : mSharedCache.get(aKey);
            }
        }
        
        @Override
        public boolean containsKey(Object aKey)
        {
            return containsKey(aKey, false);
        }
        
        public boolean containsKey(Object aKey, boolean aTenantOnly)
        {
            if (super.containsKey(aKey))
            {
                return true;
            }
            else
            {
                return aTenantOnly ? false : mSharedCache.containsKey(aKey);
            }
        }
        
        @Override
        public boolean containsValue(Object aValue)
        {
            return containsValue(aValue, false);
        }
        
        public boolean containsValue(Object value, boolean aTenantOnly)
        {
            if (super.containsValue(value))
            {
                return true;
            }
            else
            {
                return aTenantOnly ? false : mSharedCache.containsValue(value);
            }
        }
    }
    
    /**
     * Specialized set that utilizes the shared tenant's set as fall back cache.
     */
    class DCMTenantSet<E> extends HashSet<E>
    {
        private static final long serialVersionUID = -6532058459172133357L;
        
        private final HashSet<E> mSharedCache;
        
        public DCMTenantSet(HashSet<E> aSharedCache)
        {
            super();
            
            mSharedCache = aSharedCache;
        }
        
        @Override
        public boolean contains(Object aEntry)
        {
            return contains(aEntry, false);
        }
        
        public boolean contains(Object aEntry, boolean aTenantOnly)
        {
            if (super.contains(aEntry))
            {
                return true;
            }
            else
            {
                return aTenantOnly ? false : mSharedCache.contains(aEntry);
            }
        }
    }

    public Map<String, List<String>> getExpressionMetadataForClass(String aClassName, PublicAPI aTools)
    {
        return getRuntimeCache((IPRThread) aTools.getThread()).getExpressionMetadataForClass(aClassName, aTools);
    }

    interface CacheChangeListener
    {
        /**
         * Notification that a runtime declarative class has been built.
         * 
         * @param aRequiresKey
         *        String documenting the cache requires key for the runtime
         *        class.
         * @param aClassName
         *        String documenting the runtime class name.
         * @param aCore
         *        RuntimeDeclarativeClassCore instance which was built
         */
        void notifyRuntimeDeclarativeClassBuild(String aRequiresKey, String aClassName, RuntimeDeclarativeClassCore aCore);

        /**
         * Notification that a global declarative class has been built.
         * 
         * @param aGlobalDeclarativeClass
         *        String documenting the global runtime class name.
         */
        void notifyGlobalDeclarativeClassBuild(String aGlobalDeclarativeClass);

        /**
         * Notification that a runtime declarative class has been invalidated.
         * 
         */
        void notifyRuntimeDeclarativeClassInvalidation();

        /**
         * Notification that a global declarative class has been invalidated.
         * 
         */
        void notifyGlobalDeclarativeClassInvalidation();

        /**
         * Notification that rules have been invalidated.
         */
        void notifyDeclarativeRuleInvalidation();

        /**
         * Notification that rule invalidation was avoided.
         */
        void notifyDeclarativeRuleInvalidationAvoided();
    }
    
    /**
     * Interface used to provide configuration values from an arbitrary source.
     */
    public interface ConfigReader {
        GDCPreLoadSetting getPreLoadLevel();
    }

}
