/*
 * Implements the execution subsystem's provider. Most methods either construct a new helper object
 * or return a shared singleton, so callers reach execution services through this one type. Static
 * state is filled in two steps. initialize builds the conclusion cache, the default device, locale
 * and specializations, the mobile user-agent pattern and the static content environment.
 * initStaticContent later builds the static content resolver and utilities on top of that
 * environment. Declarative cache managers are kept per tenant hash in a concurrent map and are
 * created lazily on first lookup, so many results here depend on the calling thread's tenant.
 */
package com.lanritec.belvarex.exec.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesExecutor;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.external.basic.AppCentricRulesetList;
import com.lanritec.belvarex.exec.external.basic.ApplicationRulesetList;
import com.lanritec.belvarex.exec.external.basic.DependentRuleSetListPool;
import com.lanritec.belvarex.exec.external.basic.OrientationCache;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.exec.external.basic.Specializer;
import com.lanritec.belvarex.exec.external.basic.StandardRulesetList;
import com.lanritec.belvarex.exec.external.basic.StaticRulesetList;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentETierStats;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentEnvironment;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentResolver;
import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.DeclarativeConversionUtility;
import com.lanritec.belvarex.exec.external.declare.DeclareChangesHelper;
import com.lanritec.belvarex.exec.external.declare.infengine.ChainingEngineUtil;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeCommon;
import com.lanritec.belvarex.exec.external.declare.infengine.ImportABVContext;
import com.lanritec.belvarex.exec.external.declare.infengine.InferenceEngine;
import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.Trigger;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableDescription;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DescribeUtils;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ThreadLocalExecutionChainFactory;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ThreadLocalExecutionLinkFactory;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.AutoPopulateSaver;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageSaver;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstants;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDirectory;
import com.lanritec.belvarex.exec.external.rules.AssemblerHelper;
import com.lanritec.belvarex.exec.external.rules.FUAWhenHelper;
import com.lanritec.belvarex.exec.external.rules.FUAWhenUtil;
import com.lanritec.belvarex.exec.external.rules.RuleCollectionUtil;
import com.lanritec.belvarex.exec.external.util.Base64AltUtil;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.exec.external.util.OSFileUtils;
import com.lanritec.belvarex.exec.external.util.PRClassLoaderUtils;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.exec.external.util.PRExecProcess;
import com.lanritec.belvarex.exec.external.util.StringBufferWriter;
import com.lanritec.belvarex.exec.external.util.StringBuilderWriter;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.external.util.UTF8OutputStreamWriter;
import com.lanritec.belvarex.exec.external.util.UTF8StreamUtils;
import com.lanritec.belvarex.exec.external.util.collections.ComplexStringMap;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.external.util.crypto.Keyring;
import com.lanritec.belvarex.exec.external.util.factory.ThreadLocalCharArrayFactory;
import com.lanritec.belvarex.exec.external.util.factory.ThreadLocalIntArrayFactory;
import com.lanritec.belvarex.exec.external.util.gc.IGCLogAnalyzer;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleController;
import com.lanritec.belvarex.exec.internal.async.AsyncServiceManagerFactory;
import com.lanritec.belvarex.exec.internal.async.AsyncServicesExecutor;
import com.lanritec.belvarex.exec.internal.async.PushNotificationsUtilsImpl;
import com.lanritec.belvarex.exec.internal.basic.AppCentricRulesetListImpl;
import com.lanritec.belvarex.exec.internal.basic.ApplicationRulesetListImpl;
import com.lanritec.belvarex.exec.internal.basic.DependentRuleSetListPoolImpl;
import com.lanritec.belvarex.exec.internal.basic.OrientationCacheImpl;
import com.lanritec.belvarex.exec.internal.basic.RuleSetSpecificationCacheImpl;
import com.lanritec.belvarex.exec.internal.basic.RulesetListBuilderImpl;
import com.lanritec.belvarex.exec.internal.basic.StandardRulesetListImpl;
import com.lanritec.belvarex.exec.internal.basic.StaticRulesetListImpl;
import com.lanritec.belvarex.exec.internal.basic.SystemSettingsImpl;
import com.lanritec.belvarex.exec.internal.basic.config.SettingsImpl;
import com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionCacheBuilder;
import com.lanritec.belvarex.exec.internal.basic.staticcontent.DefaultStaticContentEnvironment;
import com.lanritec.belvarex.exec.internal.basic.staticcontent.StaticContentETierStatsImpl;
import com.lanritec.belvarex.exec.internal.basic.staticcontent.StaticContentResolverImpl;
import com.lanritec.belvarex.exec.internal.basic.staticcontent.StaticContentUtilsImpl;
import com.lanritec.belvarex.exec.internal.basic.toggle.ToggleControllerImpl;
import com.lanritec.belvarex.exec.internal.cors.CORSPolicyCacheImpl;
import com.lanritec.belvarex.exec.internal.cors.CORSProviderImpl;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.IKeyCacheManager;
import com.lanritec.belvarex.exec.internal.declare.DeclarativeConversionUtilityImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingEngineUtilImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeMetadataUtil;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeMetadataUtilImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.belvarex.exec.internal.declare.infengine.ImportABVContextImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableChangeImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ReferencedRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ThreadLocalExecutionChainFactoryImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ThreadLocalExecutionLinkFactoryImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.AutoPopulateSaverImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DataPageSaverImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageConstantsImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageDefinitionCacheImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageDirectoryImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageUtilsImpl;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.FUAWhenHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.FUAWhenUtilImpl;
import com.lanritec.belvarex.exec.internal.rules.RuleCollectionUtilImpl;
import com.lanritec.belvarex.exec.internal.util.BasicLocaleImpl;
import com.lanritec.belvarex.exec.internal.util.ClientDeviceImpl;
import com.lanritec.belvarex.exec.internal.util.MemoryEstimationImpl;
import com.lanritec.belvarex.exec.internal.util.OSFileUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.PRExecProcessImpl;
import com.lanritec.belvarex.exec.internal.util.SpecializerImpl;
import com.lanritec.belvarex.exec.internal.util.StringBufferWriterImpl;
import com.lanritec.belvarex.exec.internal.util.StringBuilderWriterImpl;
import com.lanritec.belvarex.exec.internal.util.PRClassLoaderUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.UTF8OutputStreamWriterImpl;
import com.lanritec.belvarex.exec.internal.util.UTF8StreamUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.UserSpecializationsImpl;
import com.lanritec.belvarex.exec.internal.util.authorization.Base64AltUtilImpl;
import com.lanritec.belvarex.exec.internal.util.collections.ComplexStringMapImpl;
import com.lanritec.belvarex.exec.internal.util.currency.CurrencyPropertiesLookup;
import com.lanritec.belvarex.exec.internal.util.factory.ListOfObjectFactory;
import com.lanritec.belvarex.exec.internal.util.factory.ThreadLocalCharArrayFactoryImpl;
import com.lanritec.belvarex.exec.internal.util.factory.ThreadLocalIntArrayFactoryImpl;
import com.lanritec.belvarex.exec.internal.util.gc.GCLogAnalyzerImpl;
import com.lanritec.belvarex.exec.internal.util.importexport.DataImportUtilsImpl;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.priv.web.CORSPolicyCache;
import com.lanritec.belvarex.priv.web.CORSProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.KMSCryptoUtils;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.ThreadLocalStringMapFactory;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.ISecurityCacheProvider;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.storage.FileStorageUtils;
import com.lanritec.belvarex.storage.FileStorageUtilsImpl;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.inmemory.cache.CacheProvider;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.ticker.TickerStrategy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

/**
 * All fields are static, so every instance of this provider shares the same caches and defaults.
 * Methods that return that state give null until initialize has run, and for static content until
 * initStaticContent has run.
 */
public class PRExecProviderImpl extends SubsystemProviderImpl implements PRExecProvider {

    private static final String VERSION = ModuleVersion.register("$Id: PRExecProviderImpl.java 203744 2016-07-15 11:50:13Z jdoe $");

    static private LogHelper oLog = new LogHelper(PRExecProviderImpl.class);

    /**
     * Maps a tenant hash to that tenant's declarative cache manager; the shared default tenant's
     * hash is one of the keys. Entries are added with putIfAbsent and no method in this class
     * removes one, so the map only grows. It is a concurrent map because any request thread may
     * create or read a manager.
     */
    private static final ConcurrentMap<String, DeclarativeCacheManagerImpl> oDCMTenantInstances = new ConcurrentHashMap<String, DeclarativeCacheManagerImpl>();

    /**
     * Built once in initialize and returned as is by getConclusionCache, which gives null if
     * called before initialize.
     */
    private static ConclusionCache oConclusionCache;

    /**
     * Combines DEFAULT_DEVICE, DEFAULT_LOCALE and the shared default tenant, so it can be built
     * only after both of those are set in initialize. It backs every unlocalized ruleset list
     * built here.
     */
    private static UserSpecializations DEFAULT_SPECALIZATIONS;

    /**
     * Compiled once in initialize; createClientDevice uses it to decide whether a user agent
     * counts as mobile.
     */
    private static Pattern oMobileUserAgentPattern;

    /**
     * Non-mobile device with an empty user-agent string. createClientDevice hands back this same
     * instance for every user agent that does not match the mobile pattern.
     */
    private static ClientDevice DEFAULT_DEVICE;

    private static BasicLocale DEFAULT_LOCALE;

    /**
     * Stays null until initStaticContent runs. getStaticContentResolver and
     * getEngineStaticContentResolver return this field directly, so before then they give null.
     */
    private static StaticContentResolverImpl oDefaultContentResolver;

    /**
     * Built in initStaticContent from the resolver and the static scopes, and null until then.
     */
    private static StaticContentUtilsImpl oDefaultStaticUtils;

    /**
     * Created in initialize and passed to both static content objects in initStaticContent, so
     * initialize has to come first.
     */
    private static StaticContentEnvironment oDefaultStaticScopes;

    /**
     * Cached result of the environment setting read by mustIgnoreTenantSpecificDeclaratives. It is
     * meaningful only once readIgnoreTenantSpecificDeclarativesConfig is true.
     */
    private static boolean ignoreTenantSpecificDeclaratives  = false;
    /**
     * Set once the setting has been read, so later calls skip the configuration lookup and the
     * warning log.
     */
    private static boolean readIgnoreTenantSpecificDeclarativesConfig = false;
    
    /**
     * Environment configuration key that, when true, sends every thread to the shared declarative
     * cache manager even in a multi-tenant environment. It defaults to false where it is read.
     */
    public static final String DISABLETENANTSPECIFICDECLARTATIVESCONFIG = "declaratives/ignoretenantspecificdeclartatives";

    /**
     * Initializes each new subsystem once engine is launched.
     */
    @Override
    public void initialize() {
        // Both settings fall back to their defaults when absent: throttling on, and an initial
        // type count of 11.
        final boolean enableConclusionWriteThrottling = getSettings().getAsBoolean("initialization/dictionary/EnableConclusionWriteThrottling", true);
        int initialTypeCnt = getSettings().getAsInt("initialization/dictionary/ConclusionCacheInitialSize", 11);
        // The cache gets the default aging controller, the throttling flag and the type count read
        // above. Calling initialize again replaces the cache with a new, empty one.
        oConclusionCache = new ConclusionCacheBuilder()
                .useDefaultAgingController()
                .setWriteThrottling(enableConclusionWriteThrottling)
                .setTypeCount(initialTypeCnt)
                .build();

        // The device is created before the locale and the specializations because
        // DEFAULT_SPECALIZATIONS is built from it.
        DEFAULT_DEVICE = new ClientDeviceImpl("", false);
        try {
            // The JVM default locale is converted through its toString form; for example, a
            // default of English in the US gives "en_US".
            DEFAULT_LOCALE = BasicLocaleImpl.createLocale(Locale.getDefault().toString());
        } catch (InvalidLocaleException e) {
            // A default locale the engine cannot parse stops initialization here, so none of the
            // later defaults are set.
            throw new IllegalStateException("Could not parse default locale: " + Locale.getDefault());
        }
        // Uses the shared default tenant identifier, so these defaults carry no specific tenant.
        DEFAULT_SPECALIZATIONS = new UserSpecializationsImpl(DEFAULT_DEVICE, DEFAULT_LOCALE, TenantIdentifier.oDefaultShared);

        // The match is case-insensitive and must cover the whole string; the leading and trailing
        // ".*" let the keyword appear anywhere. An agent containing "iPhone" or "android" matches.
        // "BlackBerry" matches only if "WebKit" appears somewhere after it.
        oMobileUserAgentPattern = Pattern.compile(".*(iPad|iPhone|iPod|Android|BlackBerry.*?WebKit).*", Pattern.CASE_INSENSITIVE);

        oDefaultStaticScopes = new DefaultStaticContentEnvironment();

    }

    @Override
    public final PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext) {
        // Builds a new requestor state for each call, passing along the passivated context map the
        // caller supplies.
        return new PRExecRequestorStateImpl(aRequestor, aPassivatedContext);
    }

    @Override
    public final PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext) {
        // Same inputs as ctorPRRequestorState, but builds the synchronous requestor state type.
        return new SyncPRExecRequestorStateImpl(aRequestor, aPassivatedContext);
    }

    @Override
    public final PRThreadState ctorPRThreadState(IPRThread aThread) {
        return new PRExecThreadStateImpl(aThread);
    }

    @Override
    public Keyring getKeyring(File aFile) {
        // The keyring comes from KeyringImpl.getInstance for the given file; this provider keeps
        // no keyring state of its own.
        return com.lanritec.belvarex.exec.internal.util.crypto.KeyringImpl.getInstance(aFile);
    }

    @Override
    public IPRCrypto getCrypto() {
        return com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl.getInstance();
    }

    @Override
    public DeclareChangesHelper getDeclareChangesHelper() {
        // Resolved through the current thread's tenant manager, so different tenants can get
        // different helpers.
        return getDCMTenantInstance().getDeclareChangesHelper();
    }

    @Override
    public Trigger getTrigger() {
        // Also tenant-dependent: the trigger belongs to whichever cache manager
        // getDCMTenantInstance returns for this thread.
        return getDCMTenantInstance().getTrigger();
    }

    @Override
    public ConclusionCache getConclusionCache() {
        return oConclusionCache;
    }

    @Override
    public ISecurityCacheProvider getSecurityCacheProvider() {
        // Delegates to the session subsystem rather than keeping a security cache here.
        return PREngineProvider.getSession().getSecurityCacheProvider();
    }

    @Override
    public ListOfObject acquireListOfObject(int aSize) {
        // Lists come from a shared pool. Each acquired list is meant to go back through release so
        // the pool can reuse it.
        return ListOfObjectFactory.acquire(aSize);
    }

    @Override
    public void release(ListOfObject aObj) {
        ListOfObjectFactory.release(aObj);
    }

    @Override
    public ThreadLocalIntArrayFactory ctorThreadLocalIntArrayFactory(final String aOwner, final int aArraySize) {
        // A new factory is created on every call; the owner name and array size are passed through
        // unchanged.
        return new ThreadLocalIntArrayFactoryImpl(aOwner, aArraySize);
    }

    @Override
    public ChainingEngineUtil getChainingEngineUtil() {
        return ChainingEngineUtilImpl.getInstance();
    }

    @Override
    public ComplexStringMap ctorComplexStringMap() {
        return new ComplexStringMapImpl();
    }

    @Override
    public UTF8OutputStreamWriter ctorUTF8OutputStreamWriter(OutputStream aTarget) throws IOException {
        return new UTF8OutputStreamWriterImpl(aTarget);
    }

    @Override
    public StaticContentResolver getStaticContentResolver() {
        // Returns null until initStaticContent has run.
        return oDefaultContentResolver;
    }

    @Override
    public StringBufferWriter ctorStringBufferWriter(StringBuffer aTarget) {
        return new StringBufferWriterImpl(aTarget);
    }

    @Override
    public StringBuilderWriter ctorStringBuilderWriter(StringBuilder aTarget) {
        return new StringBuilderWriterImpl(aTarget);
    }

    @Override
    public BasicLocale ctorBasicLocale(String aLocaleString) throws InvalidLocaleException {
        // Throws InvalidLocaleException for a string the engine cannot parse, unlike initialize,
        // which turns that failure into an IllegalStateException.
        return BasicLocaleImpl.createLocale(aLocaleString);
    }

    @Override
    public MemoryEstimation getMemoryEstimator() {
        return MemoryEstimationImpl.getInstance();
    }

    @Override
    public OrientationCache getOrientationCache() {
        return OrientationCacheImpl.getInstance();
    }

    @Override
    public StandardRulesetList ctorStandardRulesetList(UserSpecializations aSpecializations) {
        // The true flag marks the list as localized for the given specializations; the unlocalized
        // variant below passes false with the defaults.
        return new StandardRulesetListImpl(aSpecializations, true);
    }

    @Override
    public StandardRulesetList ctorStandardRulesetListUnlocalized() {
        // Uses the default device, locale and shared tenant instead of a caller's specializations.
        return new StandardRulesetListImpl(getDefaultSpecializations(), false);
    }

    @Override
    public StaticRulesetList getStaticRulesetList() {
        return StaticRulesetListImpl.getInstance();
    }

    @Override
    public RulesetListBuilder getRulesetListBuilder() {
        return RulesetListBuilderImpl.getInstance();
    }

    @Override
    public OSFileUtils getOSFileUtils() {
        return OSFileUtilsImpl.getInstance();
    }

    @Override
    public SystemSettings getSystemSettings() {
        return SystemSettingsImpl.getInstance();
    }

    @Override
    public ToggleController getToggleController() {
        return ToggleControllerImpl.getInstance();
    }

    @Override
    public RuleSetSpecificationCache getRuleSetSpecificationCache() {
        return RuleSetSpecificationCacheImpl.getCache();
    }

    @Override
    public InfEngUtils ctorInfEngUtils(PRThread aThread) {
        // Each utility is tied to the given thread and to the tenant manager resolved on the
        // current thread at construction time.
        return new InfEngUtilsImpl(aThread, getDCMTenantInstance());
    }

    @Override
    public InferenceEngine getInferenceEngine() {
        // Passing null makes the overload below resolve the manager from the calling thread's
        // tenant.
        return getInferenceEngine(null);
    }

    @Override
    public InferenceEngine getInferenceEngine(DeclarativeCacheManager aDCM) {
        // A non-null manager is cast to DeclarativeCacheManagerImpl, so a manager of any other
        // implementation causes a ClassCastException here.
        if (aDCM == null)
            return getDCMTenantInstance().getInferenceEngine();
        else
            return ((DeclarativeCacheManagerImpl) aDCM).getInferenceEngine();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableChange ctorVariableChange(VariableDescription aVarDesc, ClipboardProperty aProp, ClipboardPage aParentPage, ClipboardPage aPageValue, ClipboardPage aTopLevelPage) {
        // Each VariableChange is bound to the calling thread's tenant cache manager when it is
        // built, not when it is used later.
        return new VariableChangeImpl(aVarDesc, aProp, aParentPage, aPageValue, aTopLevelPage, getDCMTenantInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableChange ctorVariableChange(VariableChange aSourceVarChange, ClipboardProperty aNewProp, ClipboardPage aNewParentPage, ClipboardPage aTopLevelPage) {
        // Builds a change from an existing one with a new property and parent, again bound to the
        // current tenant's manager.
        return new VariableChangeImpl(aSourceVarChange, aNewProp, aNewParentPage, aTopLevelPage, getDCMTenantInstance());
    }

    @Override
    public VariableChange ctorVariableChange(ClipboardPageAPI aTopLevelPage, IPRThread aThread, SerializableVariableChange aSerializedVariableChange) {
        // Rebuilds a change from its serialized form, bound to the current tenant's manager.
        return new VariableChangeImpl(aTopLevelPage, aThread, aSerializedVariableChange, getDCMTenantInstance());
    }

    @Override
    public VariableChange ctorVariableChange(AtomicChangeReference aChange, DeclarativeRuleInternal aChangeMatch, ClipboardProperty aProp, PropertyReference.I aRef,
            ClipboardPage aParentPage, ClipboardPage aPageValue, ClipboardPage aTopLevelPage, List<ReferenceAndContext> aAllRefs) {
        // Every reference found for the change is passed through in aAllRefs together with the
        // matched rule, again bound to the current tenant's manager.
        return new VariableChangeImpl(aChange, aChangeMatch, aProp, aRef, aParentPage, aPageValue, aTopLevelPage, aAllRefs, getDCMTenantInstance());
    }

    @Override
    public DescribeUtils getDescribeUtils() {
        // Tenant-dependent, like the other accessors that go through getDCMTenantInstance.
        return getDCMTenantInstance().getDescribeUtils();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessingSupport getProcessingSupport() {
        return getDCMTenantInstance().getProcessingSupport();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessingSupport getProcessingSupport(DeclarativeCacheManager aDCM) {
        // Unlike getInferenceEngine, this uses a given manager through its interface with no cast,
        // so any implementation works.
        if (aDCM == null)
            return getDCMTenantInstance().getProcessingSupport();
        else
            return aDCM.getProcessingSupport();
    }

    @Override
    public ReferencedRule ctorReferencedRule(String aObjClass, String aAppliesTo, String aPurpose) {
        return new ReferencedRuleImpl(aObjClass, aAppliesTo, aPurpose);
    }

    @Override
    public DeclarativeCacheManager getDeclarativeCacheManager() {
        // Returns the current tenant's manager; in the cases where getDCMTenantInstance returns
        // null, so does this.
        return getDCMTenantInstance();
    }

    @Override
    public ThreadLocalStringMapFactory getThreadLocalStringMapFactory() {
        return ThreadLocalStringMapFactoryImpl.getFactory();
    }

    @Override
    public ThreadLocalExecutionChainFactory getThreadLocalExecutionChainFactory() {
        return ThreadLocalExecutionChainFactoryImpl.getFactory();
    }

    @Override
    public ThreadLocalExecutionLinkFactory getThreadLocalExecutionLinkFactory() {
        return ThreadLocalExecutionLinkFactoryImpl.getFactory();
    }

    @Override
    public DeclarativePageConstants getDeclarativePageConstants() {
        return DeclarativePageConstantsImpl.getInstance();
    }

    @Override
    public DeclarativePageDefinitionCache getDeclarativePageDefinitionCache() {
        return DeclarativePageDefinitionCacheImpl.getCache();
    }

    @Override
    public DeclarativePageDirectory getDeclarativePageDirectory() {
        return DeclarativePageDirectoryImpl.getInstance();
    }

    @Override
    public DataPageSaver getDataPageSaver() {
        return DataPageSaverImpl.getInstance();
    }

    @Override
    public AutoPopulateSaver getAutoPopulateSaver() {
        return AutoPopulateSaverImpl.getInstance();
    }

    @Override
    public DeclarativePageUtils ctorDeclarativePageUtils(IPRThread aThread) {
        // A new utility object is created per call for the given thread.
        return new DeclarativePageUtilsImpl(aThread);
    }

    @Override
    public DataImportUtils ctorDataImportUtils(IPRThread aThread) {
        // A new import helper is created per call for the given thread.
        return new DataImportUtilsImpl(aThread);
    }

    @Override
    public RuleCollectionUtil getRuleCollectionUtil() {
        return RuleCollectionUtilImpl.getInstance();
    }

    @Override
    public FUAWhenUtil getFUAWhenUtil() {
        return FUAWhenUtilImpl.getInstance();
    }

    @Override
    public FUAWhenHelper ctorFUAWhenHelper() {
        // Unlike getFUAWhenUtil, each call builds a new helper instead of returning a singleton.
        return new FUAWhenHelperImpl();
    }

    @Override
    public DeclarativeCommon getDeclarativeCommon() {
        return DeclarativeCommonImpl.getInstance();
    }

    @Override
    public DeclarativeMetadataUtil getDeclarativeMetadataUtil() {
        return DeclarativeMetadataUtilImpl.getInstance();
    }

    @Override
    public Settings getSettings() {
        return SettingsImpl.getInstance();
    }

    @Override
    public PRDateTimeUtils getDateTimeUtils() {
        // The cast adapts the singleton's declared type to the PRDateTimeUtils return type.
        return (PRDateTimeUtils) PRDateTimeUtilsImpl.getInstance();
    }

    @Override
    public StaticContentUtilsAPI getStaticContentUtils() {
        // Null until initStaticContent has built the utilities.
        return oDefaultStaticUtils;
    }

    @Override
    public DependentRuleSetListPool getDependentRuleSetListPool() {
        return DependentRuleSetListPoolImpl.getPool();
    }

    @Override
    public PRClassLoaderUtils getPRClassLoaderUtils() {
        return PRClassLoaderUtilsImpl.getInstance();
    }

    @Override
    public PRExecProcess ctorPRExecProcess() {
        return new PRExecProcessImpl();
    }

    @Override
    public ApplicationRulesetList ctorApplicationRulesetListUnlocalized() {
        // Built from the default specializations with localization switched off, matching
        // ctorStandardRulesetListUnlocalized.
        return new ApplicationRulesetListImpl(getDefaultSpecializations(), false);
    }

    @Override
    public Base64AltUtil getBase64AltUtil() {
        return Base64AltUtilImpl.getInstance();
    }

    @Override
    public Random getRandom() {
        // The random source belongs to the module provider's security core, not to this provider.
        return PRModulesProvider.get().getSecurityCore().getRandom();
    }

    @Override
    public ThreadLocalCharArrayFactory ctorThreadLocalCharArrayFactory(String aOwner, int aArraySize) {
        return new ThreadLocalCharArrayFactoryImpl(aOwner, aArraySize);

    }

    @Override
    public PRCryptoUtils getPRCryptoUtils() {
        return com.lanritec.belvarex.exec.internal.util.PRCryptoUtilsImpl.getInstance();
    }

    @Override
    public UTF8StreamUtils getUTF8StreamUtils() {
        return UTF8StreamUtilsImpl.getInstance();
    }

    @Override
    public DeclarativeConversionUtility ctorDeclarativeConversionUtility(PublicAPI aTools, boolean aNoWrite) {
        // The aNoWrite flag is passed through unchanged to the conversion utility.
        return new DeclarativeConversionUtilityImpl(aTools, aNoWrite);
    }

    @Override
    public StaticContentETierStats getStaticContentDBStats() {
        return StaticContentETierStatsImpl.getStaticContentDBStats();
    }

    @Override
    public boolean evaluateWhenWithNoExistingContext(IPRThread aThread, ParameterPage aParamPage, ClipboardPage aPage, String aBlockName) {
        // Pushes a new default frame on the thread's executable stack. The when condition
        // therefore runs against the given parameter page and page rather than against any context
        // the caller already had.
        IExecutable StackPtr = PREngineProvider.getSession().getExecutableInstance(aThread);
        StackPtr.pushStackFrame(aParamPage, aPage, true, false, PRStackFrame.Type.DEFAULT, "");
        try {
            // Names the condition block to evaluate and the page's class, which the when lookup
            // uses as the starting class.
            StringMap lWhenParams = new HashStringMap();
            lWhenParams.putString("pyClassName", aPage.getClassName());
            lWhenParams.putString("pyBlockName", aBlockName);
            return StackPtr.evaluateWhen(lWhenParams);
        } finally {
            // Popping in finally keeps the stack balanced even when evaluateWhen throws, so the
            // frame pushed above never leaks into the caller's context.
            StackPtr.pop();
        }
    }

    @Override
    public IGCLogAnalyzer getGCLogAnalyzer() {
        return GCLogAnalyzerImpl.getInstance();
    }

    @Override
    public AssemblerHelper getAssemblerHelper() {
        return AssemblerHelperImpl.getInstance();
    }
    
    /**
     * Static access to the current tenant's manager, for code that needs the implementation type
     * rather than the interface.
     */
    public static DeclarativeCacheManagerImpl getInternalDeclarativeCacheManagerImpl() {
        return getDCMTenantInstance();
    }

    @Override
    public boolean shouldCacheBePreLoaded(String aCachePreloadFlag, boolean aDefaultBehaviour) {
        //Check if the config is explicitly present
        boolean isCacheExplicitlyConfigured = ((aCachePreloadFlag == null) ? false : PREngineProvider.getExec().getSettings().getSetting(aCachePreloadFlag) != null);
        boolean isCachePreLoadEnabled = aDefaultBehaviour;
        // An explicit setting wins over everything. For example, a flag set to false with a
        // default of true gives false even when minimal startup is off.
        if (isCacheExplicitlyConfigured) {
            isCachePreLoadEnabled = PREngineProvider.getExec().getSettings().getAsBoolean(aCachePreloadFlag, aDefaultBehaviour);
        } else if (PREngineProvider.getExec().getSettings().getAsBoolean("initialization/minimalStartup", false)) {
            isCachePreLoadEnabled = false; 
        }        
        return isCachePreLoadEnabled;
    }
    
    @Override
    public BasicLocale getDefaultLocale() {
        return DEFAULT_LOCALE;
    }

    @Override
    public ClientDevice getDefaultDevice() {
        return DEFAULT_DEVICE;
    }

    @Override
    public UserSpecializations getDefaultSpecializations() {
        return DEFAULT_SPECALIZATIONS;
    }

    @Override
    public ClientDevice createClientDevice(String aUserAgentString) {
        // Pattern.matcher throws NullPointerException for a null user agent, and the pattern
        // itself is null before initialize. Callers therefore need a non-null string and an
        // initialized provider.
        if (oMobileUserAgentPattern.matcher(aUserAgentString).matches()) {
            // A mobile device keeps the caller's user-agent string, while a non-mobile one is
            // replaced by the shared default with an empty string.
            return new ClientDeviceImpl(aUserAgentString, true);
        } else {
            return DEFAULT_DEVICE;
        }
    }

    @Override
    public UserSpecializations createUserSpecializations(BasicLocale locale, ClientDevice device, TenantIdentifier aTenant) {
        return new UserSpecializationsImpl(device, locale, aTenant);
    }

    @Override
    public Specializer getSpecializer() {
        return SpecializerImpl.getInstance();
    }

    @Override
    public AppCentricRulesetList ctorAppCentricRulesetList(AppInfo appStack) {
        // The app stack is combined with the default specializations and localization switched
        // off, whatever the caller's own locale or device.
        return new AppCentricRulesetListImpl(appStack, getDefaultSpecializations(), false);
    }

    @Override
    public IAsyncServicesExecutor getAsyncServiceExecutor() {
        return AsyncServicesExecutor.getInstance();
    }

    @Override
    public IAsyncServicesManager getAsyncServicesManager() {
        return AsyncServiceManagerFactory.getAsyncManager();
    }

    @Override
    public boolean enableDistributedAA4Branch() {
        // Read from the settings on every call, with true as the default when the setting is
        // absent.
        return PREngineProvider.getExec().getSettings().getAsBoolean("fua/enabledistributedaa4branch", true);
    }

    @Override
    public CurrencyProperties getCurrencyProperties(String aCurrencyCode) {
        return CurrencyPropertiesLookup.getCurrencyProperties(aCurrencyCode);
    }

    @Override
    public CurrencyProperties getCurrencyProperties(Locale aLocale) {
        return CurrencyPropertiesLookup.getCurrencyProperties(aLocale);
    }

    public static String getThreadTenantHash() {
        // The cast below assumes the thread's requestor is an IPRRequestor, which supplies the
        // tenant hash.
        PRThread prthread = ThreadContainer.get();
        String tenantHash = null;
        if (prthread != null)
            tenantHash = ((IPRRequestor) prthread.getRequestor()).getTenantIDHash();
        // A missing thread, or a requestor with a null or empty hash, falls back to the shared
        // default tenant. Work outside any tenant thread therefore lands in the shared manager.
        if (tenantHash == null || tenantHash.equals(""))
            tenantHash = TenantIdentifier.oDefaultShared.getTenantHash();
        return tenantHash;
    }

    public static DeclarativeCacheManagerImpl getDCMTenantInstance() {

        // Per-tenant managers are used only in a multi-tenant environment with the ignore setting
        // off; in every other case, all threads share one manager.
        if (PREngineProvider.getData().isMultiTenantEnvironment() && !mustIgnoreTenantSpecificDeclaratives()) {
            String tenantHash = getThreadTenantHash();
            // First lookup for this tenant hash. The check and the insert below are separate
            // steps, so two threads can both build a manager; putIfAbsent keeps the first one
            // stored, and both threads then read that one back.
            if (!oDCMTenantInstances.containsKey(tenantHash)) {
                // No tenant specific cache manager is created for a thread
                // that does not load inference engines
                IPRThread prThread = (IPRThread) ThreadContainer.get();
                // A thread that does not load inference engines gets null and causes no manager to
                // be built. With no current thread at all, construction goes ahead.
                if (prThread != null && !prThread.getInferenceEngineLoad()) {
                    return null;
                }

                DeclarativeCacheManagerImpl dcm;
                dcm = new DeclarativeCacheManagerImpl.Builder()
                        .createAndInjectNewGroupOfDeclarativeCaches()
                        .useDefaultConfigReader()
                        .setTenantIdFromName(tenantHash)
                        .build();

                // The change helper is initialized before the manager is published to the map, so
                // other threads only ever see an initialized manager.
                dcm.getDeclareChangesHelper().initialize();
                oDCMTenantInstances.putIfAbsent(tenantHash, dcm);
            }
            // Reading back from the map rather than using dcm returns the manager that won
            // putIfAbsent if another thread raced this one.
            DeclarativeCacheManagerImpl declarativeCacheManager = oDCMTenantInstances.get(tenantHash);

            // Runs on every tenant lookup so a manager flagged for reset is reset before use. The
            // shared path below does not call it.
            declarativeCacheManager.resetIfNeeded();
            return declarativeCacheManager;
        }

        // Single-tenant environments, and multi-tenant ones with tenant-specific declaratives
        // switched off, all resolve to the shared manager.
        return getDCMSharedInstance();
    }
    
    private static boolean mustIgnoreTenantSpecificDeclaratives() {
      if(!readIgnoreTenantSpecificDeclarativesConfig) {
        // Read from the environment configuration with false as the default; the describe text
        // documents the setting.
        ignoreTenantSpecificDeclaratives = PRModulesProvider.get().getEnvironment().getConfiguration()
        .get(EnvironmentSettings.env(DISABLETENANTSPECIFICDECLARTATIVESCONFIG,
        false,
        EnvironmentSettings.describe("for tenant specific declarative rules, this is a toggle to disable"))).booleanValue();
        
        if(ignoreTenantSpecificDeclaratives) {
          // Logged once, on the first read, because the flag below stops any further reads.
          oLog.warnForced(String.format("Ignoring all tenant specific declarative rules as the prconfig %s is set to true", DISABLETENANTSPECIFICDECLARTATIVESCONFIG));
        }
        
        // The flag is set only after the value and the warning, so the value is already stored
        // when later calls see the flag set.
        readIgnoreTenantSpecificDeclarativesConfig = true;
      }
      return ignoreTenantSpecificDeclaratives;
    }
    
    public static DeclarativeCacheManagerImpl getDCMSharedInstance() {
        // The shared manager lives in the same map as the tenant managers, under the shared
        // default tenant's hash.
        String sharedTenantHash = TenantIdentifier.oDefaultShared.getTenantHash();
        if (!oDCMTenantInstances.containsKey(sharedTenantHash)) {
            // No shared cache manager is created for a thread that does not
            // load inference engines
            IPRThread prThread = (IPRThread) ThreadContainer.get();
            // Same rule as the tenant path: a thread that does not load inference engines gets
            // null and no shared manager is created.
            if (prThread != null && !prThread.getInferenceEngineLoad()) {
                return null;
            }

            DeclarativeCacheManagerImpl dcm;
            dcm = new DeclarativeCacheManagerImpl.Builder()
                    .createAndInjectNewGroupOfDeclarativeCaches()
                    .useDefaultConfigReader()
                    .setTenantIdFromName(sharedTenantHash)
                    .build();
            // Initialized before publishing for the same reason as on the tenant path; if two
            // threads race, putIfAbsent keeps the first manager stored.
            dcm.getDeclareChangesHelper().initialize();
            oDCMTenantInstances.putIfAbsent(sharedTenantHash, dcm);
        }
        return oDCMTenantInstances.get(sharedTenantHash);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forEachQualifyingDeclarativeCacheManager(DeclarativeCacheManager.ConditionalOperation op) {

        // Iterates a concurrent map, so managers added while this loop runs may or may not be
        // visited. The shared manager is included, since it lives in the same map.
        for (String tenantName : oDCMTenantInstances.keySet()) {
            DeclarativeCacheManagerImpl dcm = oDCMTenantInstances.get(tenantName);
            // The operation decides for itself which managers get its action; those that do not
            // qualify are skipped.
            if (op.qualifies(dcm)) {
                op.action(dcm);
            }
        }
    }

    @Override
    public void resetTenantDeclarativeCacheManager(String tenantId) {
        // The argument is looked up as a map key, which is a tenant hash. A null or unknown key
        // does nothing, and the manager stays in the map after reset.
        if (tenantId != null) {
            DeclarativeCacheManagerImpl dcm = oDCMTenantInstances.get(tenantId);
            if (dcm != null) {
                dcm.reset();
            }
        }
    }

    @Override
    public void addGuardrailMessage(ClipboardProperty aAddToProperty, String aRuleMessageName, StringMap aMessageParameters, PublicAPI aTools) {
        // Delegates with a trailing null argument that this provider never sets.
        AssemblerHelperImpl.addGuardrailMessage(aAddToProperty, aRuleMessageName, aMessageParameters, aTools, null);
    }

    @Override
    public ClipboardPage getUnlocalizedRuleMessage(String aStrClassName, String aRuleMessageName, PublicAPI aTools) {
        return AssemblerHelperImpl.getUnlocalizedRuleMessage(aStrClassName, aRuleMessageName, aTools);
    }

    @Override
    public String getStringFormOfRuleMessage(ClipboardPage aMessagePage, StringMap aMessageParameters) {
        return AssemblerHelperImpl.getStringFormOfRuleMessage(aMessagePage, aMessageParameters);
    }

    @Override
    public CORSProvider getCORSProvider() {
        return CORSProviderImpl.getInstance();
    }

    @Override
    public FileStorageUtils getFileStorageUtils() {
        return FileStorageUtilsImpl.getInstance();
    }
    
    @Override
    public PushNotificationsUtils ctorPushNotificationsUtils(IPRThread aThread) {
        return new PushNotificationsUtilsImpl(aThread);
    }
    
    public StaticContentResolverImpl getEngineStaticContentResolver() {
        return oDefaultContentResolver;
    }

    @Override
    public StaticContentEnvironment getStaticContentConfig() {
        return oDefaultStaticScopes;
    }

    @Override
    public synchronized void initStaticContent() {
        // The synchronized method plus the null check make repeated calls build the resolver only
        // once. initialize must have run first, because both objects are built from
        // oDefaultStaticScopes.
        if (oDefaultContentResolver == null) { // ensure single-initialized
                                               // in case of multiple calls
            oDefaultContentResolver = new StaticContentResolverImpl(oDefaultStaticScopes);
            // The utilities are built before the resolver's init call; the resolver is stored in
            // the field before init runs.
            oDefaultStaticUtils = new StaticContentUtilsImpl(oDefaultContentResolver, oDefaultStaticScopes);
            oDefaultContentResolver.init();
        }
    }

    @Override
    public ImportABVContext createABVContextForImport(String appName, String appVersion) {
        return new ImportABVContextImpl(appName, appVersion);
    }

    @Override
    public ImportABVContext getDefaultABVContextForImport() {
        // Every call returns the same shared default context, while createABVContextForImport
        // builds a new one each time.
        return ImportABVContextImpl.DefaultInst;
    }
    
    @Override
    public CORSPolicyCache getCorsPolicyCache() {
        return CORSPolicyCacheImpl.getInstance();
    }
    
    @Override
    public KMSCryptoUtils getKMSCryptoUtils() {
        return com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCryptoUtilsImpl.getInstance();
    }
    
    @Override
    public IKeyCacheManager getKeyCacheManager() {
        return com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager.getInstance();
    }
    
    @Override
    public String encryptInternal(String text, IPRThread prThread) {
        // Encryption and decryption share one method and differ only in the operation code passed:
        // 1 here, 2 in decryptInternal.
        return com.lanritec.belvarex.exec.internal.crypto.dataencryption.InternalCryptography.getInstance().cryptographyOperation(text, 1, prThread);
    }

    @Override
    public String decryptInternal(String text, IPRThread prThread) {
        return com.lanritec.belvarex.exec.internal.crypto.dataencryption.InternalCryptography.getInstance().cryptographyOperation(text, 2, prThread);
    }
    
    @Override
    public DeclareTriggerStateManager getDeclareTriggerStateManager() {
        // Owned by the module provider's execution engine; this provider keeps no trigger state of
        // its own.
        return PRModulesProvider.get().getExecutionEngine().getDeclareTriggerStateManager();
    }

    @Override
    public TickerStrategy getTickerStrategy() {
        return PRModulesProvider.get().getTickerStrategy();
    }

    public CacheProvider getInMemoryCacheProvider() {
        // Returns the module provider's cache provider directly; this provider does not cache it.
        return PRModulesProvider.get().getCacheProvider();
    }
}
