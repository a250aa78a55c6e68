/*
 * Serves as the exec subsystem's provider, where each accessor hands out either a shared instance
 * from an implementation class or a new object built from the caller's arguments, typed as the
 * external interfaces. initialize() fills the static defaults: the conclusion cache (sized and
 * throttled from settings), the default client device, locale and specializations, the mobile
 * user-agent pattern, the static content environment, and the modules provider. The static content
 * resolver and utilities stay null until initStaticContent() runs. Declarative cache managers are
 * kept in a static concurrent map keyed by tenant hash and are built lazily on first use. Many
 * declarative accessors and constructors resolve the current thread's tenant through that map on
 * every call, so their results depend on which thread calls them.
 */
package com.lanritec.belvarex.exec.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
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
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.InternalCryptography;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSCryptoUtilsImpl;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.IKeyCacheManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager;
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
import com.lanritec.belvarex.exec.internal.util.PRClassLoaderUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.PRCryptoUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.PRExecProcessImpl;
import com.lanritec.belvarex.exec.internal.util.SpecializerImpl;
import com.lanritec.belvarex.exec.internal.util.StringBufferWriterImpl;
import com.lanritec.belvarex.exec.internal.util.StringBuilderWriterImpl;
import com.lanritec.belvarex.exec.internal.util.UTF8OutputStreamWriterImpl;
import com.lanritec.belvarex.exec.internal.util.UTF8StreamUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.UserSpecializationsImpl;
import com.lanritec.belvarex.exec.internal.util.authorization.Base64AltUtilImpl;
import com.lanritec.belvarex.exec.internal.util.collections.ComplexStringMapImpl;
import com.lanritec.belvarex.exec.internal.util.crypto.KeyringImpl;
import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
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
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

/**
 * Sub-system provider.
 */
public class PRExecProviderImpl extends SubsystemProviderImpl implements PRExecProvider
{

  /**
   * Registers the id string with ModuleVersion when the class loads and keeps the value that the
   * call returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRExecProviderImpl.java 0 2019-10-10 14:58:58Z - $");

  private static LogHelper oLog = new LogHelper(PRExecProviderImpl.class);
  
  /**
   * Map holding references to different DeclarativeCacheManager instances for different tenants.
   */
  private static final ConcurrentMap<String, DeclarativeCacheManagerImpl> oDCMTenantInstances = new ConcurrentHashMap<>();

  /**
   * Built by initialize() and returned unchanged by getConclusionCache(); it holds null until
   * initialize() has run.
   */
  private static ConclusionCache oConclusionCache;

  /**
   * Specializations for new users of this engine.
   */
  private static UserSpecializations DEFAULT_SPECALIZATIONS;

  /**
   * Pattern to detect various mobile user agent strings.
   */
  private static Pattern oMobileUserAgentPattern;

  /**
   * The Default client device.
   */
  private static ClientDevice DEFAULT_DEVICE;

  /**
   * The default locale.
   */
  private static BasicLocale DEFAULT_LOCALE;

  /**
   * Default content resolver used by the engine
   */
  private static StaticContentResolverImpl oDefaultContentResolver;

  /**
   * Default static content utilities used by the engine
   */
  private static StaticContentUtilsImpl oDefaultStaticUtils;

  /**
   * Information about the static content paths on the
   * local filesystem and where those paths should be served
   */
  private static StaticContentEnvironment oDefaultStaticScopes;
  
  /**
   * Provider for extension modules for exec
   */
  private PRExecProviderForModules execProviderForModules;

  /**
   * Builds the static defaults in dependency order: the device and locale are created before the
   * specializations that capture them, and the scopes are created before initStaticContent() can
   * use them. Calling it again replaces every static default with new objects.
   */
  public void initialize()
  {
    // Initialize package-specific settings from the global settings
    boolean enableConclusionWriteThrottling = getSettings().getAsBoolean("initialization/dictionary/EnableConclusionWriteThrottling", true);
    // Both settings fall back to literal defaults when absent: with neither key configured, the
    // cache is built with write throttling on and an initial type count of 11.
    int initialTypeCount = getSettings().getAsInt("initialization/dictionary/ConclusionCacheInitialSize", 11);
    // Chains the builder with the default aging controller and the two setting values, so the
    // cache's behaviour is fixed at initialization; later changes to the settings do not reach
    // this instance.
    oConclusionCache = new ConclusionCacheBuilder().useDefaultAgingController().setWriteThrottling(enableConclusionWriteThrottling).setTypeCount(initialTypeCount).build();

    // use the system defaults for the device type and the locale - use a
    // non-mobile instance
    // for the default device
    DEFAULT_DEVICE = new ClientDeviceImpl("", false);

    // A parse failure is rethrown as IllegalStateException, so initialize() aborts rather than
    // leaving DEFAULT_LOCALE null for later callers.
    try
    {
      // Passes the JVM default locale's string form, such as en_US for English in the United
      // States, to the same factory that ctorBasicLocale uses.
      DEFAULT_LOCALE = BasicLocaleImpl.createLocale(java.util.Locale.getDefault().toString());
    }
    catch (InvalidLocaleException e)
    {
      // can't happen that getDefault returns something that's not parseable by
      // createLocale
      throw new IllegalStateException("Could not parse default locale: " + java.util.Locale.getDefault());
    }

    // Must follow the device and locale assignments because the constructor receives their current
    // references; it pairs them with the shared default tenant so requests without user data still
    // get a complete set of specializations.
    DEFAULT_SPECALIZATIONS = new UserSpecializationsImpl(DEFAULT_DEVICE, DEFAULT_LOCALE, TenantIdentifier.oDefaultShared);

    // initialize the pattern for mobile user agent string matching
    oMobileUserAgentPattern = Pattern.compile(".*(iPad|iPhone|iPod|Android|BlackBerry.*?WebKit).*", Pattern.CASE_INSENSITIVE);

    // The default environment describes the local static content paths and where they are served;
    // initStaticContent() passes it to both the resolver and the utilities it builds.
    oDefaultStaticScopes = new DefaultStaticContentEnvironment();
    // One modules provider is created per initialize() call and returned by
    // getExecProviderForModules() until the next call.
    execProviderForModules = new PRExecProviderForModulesImpl();
  }

  /**
   * Each call builds new requestor state around the given requestor and the passivated context
   * map, which may carry state restored from an earlier passivation.
   */
  public final PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    return new PRExecRequestorStateImpl(aRequestor, aPassivatedContext);
  }

  /**
   * Same arguments as ctorPRRequestorState, but it builds the synchronous variant of the requestor
   * state.
   */
  public final PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    return new SyncPRExecRequestorStateImpl(aRequestor, aPassivatedContext);
  }

  /**
   * Each call creates new exec thread state for the given engine thread.
   */
  public final PRThreadState ctorPRThreadState(IPRThread aThread)
  {
    return new PRExecThreadStateImpl(aThread);
  }

  /**
   * Gets the internal Keyring instance for the given file.
   * 
   * @param aFile
   *          Location for private key database
   * @return Keyring instance
   */
  public Keyring getKeyring(File aFile)
  {
    // Delegates to KeyringImpl with the key database location.
    return KeyringImpl.getInstance(aFile);
  }

  @Override
  public IPRCrypto getCrypto()
  {
    return PRCryptoImpl.getInstance();
  }

  /**
   * Method to get DeclareChangesHelper instance.
   */
  @Override
  public DeclareChangesHelper getDeclareChangesHelper()
  {
    // Looks up the current thread's tenant DCM on every call, so two threads in different tenants
    // get different helpers.
    return getDCMTenantInstance().getDeclareChangesHelper();
  }

  /**
   * Get the trigger instance of the current tenant's declarative cache manager.
   */
  public Trigger getTrigger()
  {
    // Same tenant lookup as getDeclareChangesHelper, returning that manager's trigger.
    return getDCMTenantInstance().getTrigger();
  }

  /**
   * Method to get ConclusionCache instance.
   */
  @Override
  public ConclusionCache getConclusionCache()
  {
    // Only one conclusion cache exists for all tenants, unlike the per-tenant declarative cache
    // managers.
    return oConclusionCache;
  }
  
  @Override
  public ISecurityCacheProvider getSecurityCacheProvider()
  {
    // Comes from the session subsystem; this provider does not hold the security cache itself.
    return PREngineProvider.getSession().getSecurityCacheProvider();
  }
  
  @Override
  public ListOfObject acquireListOfObject(int aSize)
  {
    // Pairs with release(ListOfObject), which returns the object to the same ListOfObjectFactory.
    return ListOfObjectFactory.acquire(aSize);
  }

  @Override
  public void release(ListOfObject aObj)
  {
    // Hands the list back to ListOfObjectFactory, the same factory that acquireListOfObject draws
    // from.
    ListOfObjectFactory.release(aObj);
  }

  public ThreadLocalIntArrayFactory ctorThreadLocalIntArrayFactory(String aOwner, int aArraySize)
  {
    // A new factory per call, labelled with the owner string and making arrays of the given size.
    return new ThreadLocalIntArrayFactoryImpl(aOwner, aArraySize);
  }

  @Override
  public ChainingEngineUtil getChainingEngineUtil()
  {
    // Returns the shared ChainingEngineUtilImpl instance; the result does not depend on tenant.
    return ChainingEngineUtilImpl.getInstance();
  }

  /**
   * Returns a new ComplexStringMap instance.
   */
  public ComplexStringMap ctorComplexStringMap()
  {
    // Each call returns a new, separate map.
    return new ComplexStringMapImpl();
  }

  public UTF8OutputStreamWriter ctorUTF8OutputStreamWriter(OutputStream aTarget) throws java.io.IOException
  {
    // Wraps the caller's stream; the constructor may throw IOException, which is passed on to the
    // caller.
    return new UTF8OutputStreamWriterImpl(aTarget);
  }

  @Override
  public StaticContentResolver getStaticContentResolver()
  {
    // Returns the resolver field, which is null until initStaticContent() has run.
    return oDefaultContentResolver;
  }

  public StringBufferWriter ctorStringBufferWriter(StringBuffer aTarget)
  {
    // The writer appends to the caller's buffer, so the caller reads the output from that buffer.
    return new StringBufferWriterImpl(aTarget);
  }

  public StringBuilderWriter ctorStringBuilderWriter(StringBuilder aTarget)
  {
    // Same as ctorStringBufferWriter but targets an unsynchronized StringBuilder.
    return new StringBuilderWriterImpl(aTarget);
  }

  /**
   * Construct a new BasicLocale.
   */
  @Override
  public BasicLocale ctorBasicLocale(String aLocaleString) throws InvalidLocaleException
  {
    // Uses the same factory as the default locale in initialize(); invalid strings raise
    // InvalidLocaleException to the caller.
    return BasicLocaleImpl.createLocale(aLocaleString);
  }

  /**
   * Get reference to shared memory estimation object for this VM.
   */
  @Override
  public MemoryEstimation getMemoryEstimator()
  {
    // Returns one shared estimator for the whole VM rather than one per tenant or thread.
    return MemoryEstimationImpl.getInstance();
  }

  public OrientationCache getOrientationCache()
  {
    // Returns the shared OrientationCacheImpl instance.
    return OrientationCacheImpl.getInstance();
  }

  public StandardRulesetList ctorStandardRulesetList(UserSpecializations specializations)
  {
    // Builds a localized list, passing true, from the caller's specializations.
    return new StandardRulesetListImpl(specializations, true);
  }

  public StandardRulesetList ctorStandardRulesetListUnlocalized()
  {
    // Builds an unlocalized list, passing false, from the default specializations; these are null
    // if initialize() has not run.
    return new StandardRulesetListImpl(getDefaultSpecializations(), false);
  }

  @Override
  public StaticRulesetList getStaticRulesetList()
  {
    // Returns the shared StaticRulesetListImpl instance.
    return StaticRulesetListImpl.getInstance();
  }

  @Override
  public RulesetListBuilder getRulesetListBuilder()
  {
    // Returns the shared RulesetListBuilderImpl instance.
    return RulesetListBuilderImpl.getInstance();
  }

  @Override
  public OSFileUtils getOSFileUtils()
  {
    // Returns the shared OSFileUtilsImpl instance.
    return OSFileUtilsImpl.getInstance();
  }

  @Override
  public SystemSettings getSystemSettings()
  {
    // Returns the shared SystemSettingsImpl instance.
    return SystemSettingsImpl.getInstance();
  }

  public ToggleController getToggleController()
  {
    // Returns the shared ToggleControllerImpl instance.
    return ToggleControllerImpl.getInstance();
  }

  @Override
  public RuleSetSpecificationCache getRuleSetSpecificationCache()
  {
    // Returns the shared RuleSetSpecificationCacheImpl cache.
    return RuleSetSpecificationCacheImpl.getCache();
  }

  /**
   * Construct a new InfEngUtils instance with thread context.
   */
  public InfEngUtils ctorInfEngUtils(PRThread aThread)
  {
    // Binds the new utilities to the given thread and to the DCM of the tenant current when this
    // runs, not when the utilities are later used.
    return new InfEngUtilsImpl(aThread, getDCMTenantInstance());
  }

  /**
   * Get an instance of the inference Engine.
   */
  public InferenceEngine getInferenceEngine()
  {
    // Passes null so that the current tenant's manager is chosen.
    return getInferenceEngine(null);
  }

  /**
   * Get an instance of the inference Engine.
   */
  public InferenceEngine getInferenceEngine(DeclarativeCacheManager aDCM)
  {
    // A null manager selects the calling thread's tenant DCM; any other argument is cast to
    // DeclarativeCacheManagerImpl, so a different DeclarativeCacheManager implementation fails
    // with ClassCastException.
    if (aDCM == null)
    {
      return getDCMTenantInstance().getInferenceEngine();
    }
    else
    {
      return ((DeclarativeCacheManagerImpl)aDCM).getInferenceEngine();
    }
  }

  /**
   * Creates a new variable change.
   */
  public VariableChange ctorVariableChange(VariableDescription aVarDesc, ClipboardProperty aProp, ClipboardPage aParentPage, ClipboardPage aPageValue, ClipboardPage aTopLevelPage)
  {
    // Like every ctorVariableChange overload, it captures the current tenant's DCM at construction
    // time.
    return new VariableChangeImpl(aVarDesc, aProp, aParentPage, aPageValue, aTopLevelPage, getDCMTenantInstance());
  }

  /**
   * Returns a copy of a variable change with the same values for page/property,
   * but new parent page and clipboard property.
   * 
   * @param aSourceVarChange
   *          the source variable change to copy from
   * @param aNewProp
   * @param aNewParentPage
   * @return the new variable change
   */
  public VariableChange ctorVariableChange(VariableChange aSourceVarChange, ClipboardProperty aNewProp, ClipboardPage aNewParentPage, ClipboardPage aTopLevelPage)
  {
    // Keeps the source change's page and property values and takes the new property, parent page
    // and top-level page from the arguments.
    return new VariableChangeImpl(aSourceVarChange, aNewProp, aNewParentPage, aTopLevelPage, getDCMTenantInstance());
  }

  /**
   * Construct a variable change instance from an existing representation.
   */
  public VariableChange ctorVariableChange(ClipboardPageAPI aTopLevelPage, IPRThread aThread, SerializableVariableChange aSerializedVariableChange)
  {
    // Rebuilds a change from its serializable form, resolving it against the given top-level page
    // and thread.
    return new VariableChangeImpl(aTopLevelPage, aThread, aSerializedVariableChange, getDCMTenantInstance());
  }

  public VariableChange ctorVariableChange(AtomicChangeReference aChange, DeclarativeRuleInternal aChangeMatch, ClipboardProperty aProp, PropertyReference.I aRef, ClipboardPage aParentPage,
      ClipboardPage aPageValue, ClipboardPage aTopLevelPage, List<ReferenceAndContext> aAllRefs)
  {
    // Used when the change comes from matching an atomic change against a declarative rule; the
    // full list of references and contexts is passed with it.
    return new VariableChangeImpl(aChange, aChangeMatch, aProp, aRef, aParentPage, aPageValue, aTopLevelPage, aAllRefs, getDCMTenantInstance());
  }

  @Override
  public DescribeUtils getDescribeUtils()
  {
    // Resolved through the current tenant's DCM on every call.
    return getDCMTenantInstance().getDescribeUtils();
  }

  @Override
  public ProcessingSupport getProcessingSupport()
  {
    // Same as getProcessingSupport(null): always the current tenant's manager.
    return getDCMTenantInstance().getProcessingSupport();
  }

  public ProcessingSupport getProcessingSupport(DeclarativeCacheManager aDCM)
  {
    // Null means the current tenant's manager. Unlike getInferenceEngine(DeclarativeCacheManager),
    // no cast is made, so any implementation of the interface is accepted.
    if (aDCM == null)
    {
      return getDCMTenantInstance().getProcessingSupport();
    }
    else
    {
      return aDCM.getProcessingSupport();
    }
  }

  public ReferencedRule ctorReferencedRule(String aObjClass, String aAppliesTo, String aPurpose)
  {
    // Each call creates a new reference from the class, applies-to and purpose strings.
    return new ReferencedRuleImpl(aObjClass, aAppliesTo, aPurpose);
  }

  @Override
  public DeclarativeCacheManager getDeclarativeCacheManager()
  {
    // Returns the current thread's tenant manager.
    return getDCMTenantInstance();
  }
  
  @Override
  public ThreadLocalStringMapFactory getThreadLocalStringMapFactory()
  {
    // Returns the shared ThreadLocalStringMapFactoryImpl factory.
    return ThreadLocalStringMapFactoryImpl.getFactory();
  }

  public ThreadLocalExecutionChainFactory getThreadLocalExecutionChainFactory()
  {
    // Returns the shared ThreadLocalExecutionChainFactoryImpl factory.
    return ThreadLocalExecutionChainFactoryImpl.getFactory();
  }

  public ThreadLocalExecutionLinkFactory getThreadLocalExecutionLinkFactory()
  {
    // Returns the shared ThreadLocalExecutionLinkFactoryImpl factory.
    return ThreadLocalExecutionLinkFactoryImpl.getFactory();
  }

  public DeclarativePageConstants getDeclarativePageConstants()
  {
    // Returns the shared DeclarativePageConstantsImpl instance.
    return DeclarativePageConstantsImpl.getInstance();
  }

  @Override
  public DeclarativePageDefinitionCache getDeclarativePageDefinitionCache()
  {
    // Returns the shared page definition cache, which is not tenant-specific at this level.
    return DeclarativePageDefinitionCacheImpl.getCache();
  }

  @Override
  public DeclarativePageDirectory getDeclarativePageDirectory()
  {
    // Returns the shared DeclarativePageDirectoryImpl instance.
    return DeclarativePageDirectoryImpl.getInstance();
  }

  public DataPageSaver getDataPageSaver()
  {
    // Returns the shared DataPageSaverImpl instance.
    return DataPageSaverImpl.getInstance();
  }

  public DeclarativePageUtils ctorDeclarativePageUtils(IPRThread aThread)
  {
    // Each call creates utilities bound to the given thread.
    return new DeclarativePageUtilsImpl(aThread);
  }

  public DataImportUtils ctorDataImportUtils(IPRThread aThread)
  {
    // Each call creates import utilities bound to the given thread.
    return new DataImportUtilsImpl(aThread);
  }
  
  public RuleCollectionUtil getRuleCollectionUtil()
  {
    // Returns the shared RuleCollectionUtilImpl instance.
    return RuleCollectionUtilImpl.getInstance();
  }

  public FUAWhenUtil getFUAWhenUtil()
  {
    // Returns the shared FUAWhenUtilImpl instance.
    return FUAWhenUtilImpl.getInstance();
  }

  public FUAWhenHelper ctorFUAWhenHelper()
  {
    // Each call creates a new helper with no arguments.
    return new FUAWhenHelperImpl();
  }

  @Override
  public DeclarativeCommon getDeclarativeCommon()
  {
    // Returns the shared DeclarativeCommonImpl instance.
    return DeclarativeCommonImpl.getInstance();
  }
  
  @Override
  public DeclarativeMetadataUtil getDeclarativeMetadataUtil()
  {
    // Returns the shared DeclarativeMetadataUtilImpl instance.
    return DeclarativeMetadataUtilImpl.getInstance();
  }

  @Override
  public Settings getSettings()
  {
    // initialize() reads its own values through this accessor, so the settings singleton must be
    // usable before the rest of this provider is.
    return SettingsImpl.getInstance();
  }

  @Override
  public PRDateTimeUtils getDateTimeUtils()
  {
    // The instance is cast to PRDateTimeUtils because getInstance() is not declared to return that
    // type.
    return (PRDateTimeUtils) PRDateTimeUtilsImpl.getInstance();
  }

  @Override
  public StaticContentUtilsAPI getStaticContentUtils()
  {
    // Returns the utilities field, which is null until initStaticContent() builds it together with
    // the resolver.
    return oDefaultStaticUtils;
  }

  public DependentRuleSetListPool getDependentRuleSetListPool()
  {
    // Returns the shared DependentRuleSetListPoolImpl pool.
    return DependentRuleSetListPoolImpl.getPool();
  }

  @Override
  public PRClassLoaderUtils getPRClassLoaderUtils()
  {
    // Returns the shared PRClassLoaderUtilsImpl instance.
    return PRClassLoaderUtilsImpl.getInstance();
  }

  public PRExecProcess ctorPRExecProcess()
  {
    // Each call creates a new process object.
    return new PRExecProcessImpl();
  }

  public ApplicationRulesetList ctorApplicationRulesetListUnlocalized()
  {
    // Unlocalized, passing false, and built from the default specializations, like
    // ctorStandardRulesetListUnlocalized.
    return new ApplicationRulesetListImpl(getDefaultSpecializations(), false);
  }

  public Base64AltUtil getBase64AltUtil()
  {
    // Returns the shared Base64AltUtilImpl instance.
    return Base64AltUtilImpl.getInstance();
  }

  @Override
  public Random getRandom()
  {
    // The random source comes from the security core of the platform modules provider, not from
    // this subsystem.
    return PRModulesProvider.get().getSecurityCore().getRandom();
  }

  public ThreadLocalCharArrayFactory ctorThreadLocalCharArrayFactory(String aOwner, int aArraySize)
  {
    // A new factory per call, labelled with the owner string and making char arrays of the given
    // size.
    return new ThreadLocalCharArrayFactoryImpl(aOwner, aArraySize);
  }

  @Override
  public PRCryptoUtils getPRCryptoUtils()
  {
    // Returns the shared PRCryptoUtilsImpl instance.
    return PRCryptoUtilsImpl.getInstance();
  }

  public UTF8StreamUtils getUTF8StreamUtils()
  {
    // Returns the shared UTF8StreamUtilsImpl instance.
    return UTF8StreamUtilsImpl.getInstance();
  }

  public DeclarativeConversionUtility ctorDeclarativeConversionUtility(PublicAPI aTools, boolean aNoWrite)
  {
    // The flag is passed through as given, so the utility is built in no-write mode when it is
    // true.
    return new DeclarativeConversionUtilityImpl(aTools, aNoWrite);
  }

  public StaticContentETierStats getStaticContentDBStats()
  {
    // Returns the statistics object from StaticContentETierStatsImpl.
    return StaticContentETierStatsImpl.getStaticContentDBStats();
  }

  /**
   * Evaluates a when block for a page when the thread has no suitable stack frame yet, by building
   * a temporary frame, evaluating in it and removing it.
   */
  public boolean evaluateWhenWithNoExistingContext(IPRThread aThread, ParameterPage aParamPage, ClipboardPage aPage, String aBlockName)
  {
    // Takes the executable for this thread from the session subsystem; the frame and the
    // evaluation both act on it.
    IExecutable _stackPtr = PREngineProvider.getSession().getExecutableInstance(aThread);
    // The pushed frame makes the parameter page and the page current, so the when block is
    // evaluated against them.
    _stackPtr.pushStackFrame(aParamPage, aPage, true, false, PRStackFrame.Type.DEFAULT, "");
    try
    {
      // The when rule is chosen by class name and block name; for a page of class X with block
      // name B, the map holds pyClassName=X and pyBlockName=B.
      StringMap whenParams = new HashStringMap();
      whenParams.putString("pyClassName", aPage.getClassName());
      whenParams.putString("pyBlockName", aBlockName);
      // The result of the evaluation is returned only after the finally block has popped the
      // frame.
      return _stackPtr.evaluateWhen(whenParams);
    }
    finally
    {
      // Runs on success and on exception, so the temporary frame never stays on the thread's
      // stack.
      _stackPtr.pop();
    }
  }

  public IGCLogAnalyzer getGCLogAnalyzer()
  {
    // Returns the shared GCLogAnalyzerImpl instance.
    return GCLogAnalyzerImpl.getInstance();
  }

  @Override
  public AssemblerHelper getAssemblerHelper()
  {
    // Returns the shared AssemblerHelperImpl instance.
    return AssemblerHelperImpl.getInstance();
  }

  /**
   * Gets the declarative cache manager instance for the current thread's tenant.
   */
  public static DeclarativeCacheManagerImpl getInternalDeclarativeCacheManagerImpl()
  {
    // A static entry point, so code without a provider instance can reach the same per-tenant
    // manager.
    return getDCMTenantInstance();
  }
  
  /**
   * Whether the cache should be preloaded at system startup.
   * The logic is as follows:
   * <ul>
   * <li> If the cache is explicitly configured then do what the prconfig says
   * <li> otherwise if minimal startup mode is enabled then false
   * <li> otherwise use the default behaviour. Default behaviour is specified by the caller
   * </ul>
   * @return true  if the cache should be preloaded at system startup,
   * false otherwise. 
   */
  @Override
  public boolean shouldCacheBePreLoaded(String aCachePreloadFlag, boolean aDefaultBehaviour)
  {
    // A flag counts as explicitly configured only when it is non-null and the settings hold a
    // value for it. Traces: with the flag set to true, the method returns true; with the flag
    // unset and minimalStartup true, it returns false; with the flag unset and minimalStartup
    // false or missing, it returns aDefaultBehaviour.
    boolean isCacheExplicitlyConfigured = aCachePreloadFlag == null ? false : PREngineProvider.getExec().getSettings().getSetting(aCachePreloadFlag) != null;
    // Starts from the caller's default; the branches below can only override it.
    boolean isCachePreLoadEnabled = aDefaultBehaviour;

    if (isCacheExplicitlyConfigured) {      
      // An explicit setting wins over minimal startup mode; the minimal startup check below is
      // reached only when the flag has no value.
      isCachePreLoadEnabled = PREngineProvider.getExec().getSettings().getAsBoolean(aCachePreloadFlag, aDefaultBehaviour);
    }
    else {
      // Minimal startup can only turn preloading off; it never turns preloading on when the
      // default is false.
      if (PREngineProvider.getExec().getSettings().getAsBoolean("initialization/minimalStartup", false))
      {
        isCachePreLoadEnabled = false;
      }
    }

    return isCachePreLoadEnabled;
  }
  
  /**
   * This method returns the default locale.
   */
  public BasicLocale getDefaultLocale()
  {
    // Null until initialize() has run.
    return DEFAULT_LOCALE;
  }

  /**
   * This method returns the default device.
   */
  public ClientDevice getDefaultDevice()
  {
    // Built as non-mobile with an empty user agent; createClientDevice also returns this same
    // object for every non-mobile agent.
    return DEFAULT_DEVICE;
  }

  /**
   * This method returns the default specializations.
   */
  @Override
  public UserSpecializations getDefaultSpecializations()
  {
    // Null until initialize() has run.
    return DEFAULT_SPECALIZATIONS;
  }

  /**
   * This method will create a new client device.
   */
  @Override
  public ClientDevice createClientDevice(String aUserAgentString)
  {
    // matches() needs the whole string to match, hence the leading and trailing wildcards, and
    // matching ignores case. For example, an agent containing "iPhone" or "android" is mobile,
    // while a "BlackBerry" agent is mobile only if "WebKit" appears after it.
    if (oMobileUserAgentPattern.matcher(aUserAgentString).matches())
    {
      // Mobile agents get a new device object that keeps their agent string.
      return new ClientDeviceImpl(aUserAgentString, true);
    }
    else
    {
      // Non-mobile agents share the default device, so their own agent string is not kept.
      return DEFAULT_DEVICE;
    }
  }

  /**
   * This method will create a new UserSpecializations
   */
  public UserSpecializations createUserSpecializations(BasicLocale locale, ClientDevice device, TenantIdentifier aTenant)
  {
    // The constructor takes the device before the locale, the reverse of this method's parameter
    // order.
    return new UserSpecializationsImpl(device, locale, aTenant);
  }

  @Override
  public Specializer getSpecializer()
  {
	// Returns the shared SpecializerImpl instance.
	return SpecializerImpl.getInstance();
  }

public AppCentricRulesetList ctorAppCentricRulesetList(AppInfo appStack) {
		  
		   // Each call builds a new, unlocalized list for the given application stack, based on
		   // the default specializations.
		   return new AppCentricRulesetListImpl(appStack, getDefaultSpecializations(), false);
	    }
	
public IAsyncServicesExecutor getAsyncServiceExecutor() 
{
	// Returns the shared AsyncServicesExecutor instance.
	return AsyncServicesExecutor.getInstance();
}

@Override
public IAsyncServicesManager getAsyncServicesManager() {
    // The manager comes from AsyncServiceManagerFactory.
    return AsyncServiceManagerFactory.getAsyncManager();
}

/**
 * This method will return whether we should create distributedAA4Branch or not.
 * 
 */
public boolean enableDistributedAA4Branch()
{
  // Read from the settings on every call, so a changed setting takes effect at once; a missing
  // setting means true.
  return PREngineProvider.getExec().getSettings().getAsBoolean("fua/enabledistributedaa4branch", true);
}


public CurrencyProperties getCurrencyProperties(String aCurrencyCode) {
  
  // Delegates to CurrencyPropertiesLookup by currency code.
  return CurrencyPropertiesLookup.getCurrencyProperties(aCurrencyCode);
  
}

public CurrencyProperties getCurrencyProperties(Locale aLocale) {

  // Delegates to CurrencyPropertiesLookup by locale.
  return CurrencyPropertiesLookup.getCurrencyProperties(aLocale);
       
}
  
  /**
   * Returns the current thread's tenant hash, or the default shared tenant hash when there is no tenant specified.
   */
  public static String getThreadTenantHash()
  {
    // Starts as null so that a missing thread or requestor hash falls through to the shared hash
    // below.
    String tenantHash = null;
    // call it  every time as it can change at runtime
    PRThread _prthread = ThreadContainer.get();
    // Threads with no engine thread context get the default shared tenant.
    if (_prthread != null)
    {
      // The requestor is cast to IPRRequestor to reach its tenant id hash.
      tenantHash = ((IPRRequestor) _prthread.getRequestor()).getTenantIDHash();
    }
    // Both null and empty hashes fall back, so the map never gets an empty-string key from this
    // path.
    if (tenantHash == null || tenantHash.equals(""))
    {
      tenantHash = TenantIdentifier.oDefaultShared.getTenantHash();
    }
    return tenantHash;
  }

  
  /**
   * Gets DeclarativeCacheManager instance per thread requestor and tenant.If instance not exists 
   * creates new one, initialize and return it.
   */
  public static DeclarativeCacheManagerImpl getDCMTenantInstance()
  {
    // In a single-tenant environment every caller is routed to the shared manager, so only the
    // shared hash key is used there.
    if (PREngineProvider.getData().isMultiTenantEnvironment())
    {
      String tenantHash = getThreadTenantHash();
      // Checks first so that an existing manager is returned without building anything.
      if (!oDCMTenantInstances.containsKey(tenantHash))
      {
        IPRThread prThread = (com.lanritec.belvarex.session.external.mgmt.IPRThread) ThreadContainer.get();
        // no new DCM is created unless the thread allows inference engine loading
        if(prThread != null && !prThread.getInferenceEngineLoad())
        {
          return null;
        }
        // Each tenant gets its own group of declarative caches and the default config reader, and
        // is identified by the tenant hash.
        DeclarativeCacheManagerImpl dcm = new DeclarativeCacheManagerImpl.Builder()
            .createAndInjectNewGroupOfDeclarativeCaches()
            .useDefaultConfigReader()
            .setTenantIdFromName(tenantHash)
            .build();

        // The helper is initialized before the manager is stored, so other threads never read an
        // uninitialized manager from the map.
        dcm.getDeclareChangesHelper().initialize();
        // If two threads build at the same time, putIfAbsent keeps whichever was stored first.
        oDCMTenantInstances.putIfAbsent(tenantHash,  dcm);
      }
      // Reads from the map instead of returning dcm, so a thread that lost the putIfAbsent race
      // still returns the stored instance.
      return oDCMTenantInstances.get(tenantHash);
    }
    else
    {
      return getDCMSharedInstance();
    }
  }

  
  
  /**
   * Gets the DeclarativeCacheManager instance of the default shared tenant. If instance not exists 
   * creates new one, initialize and return it.
   */
  public static DeclarativeCacheManagerImpl getDCMSharedInstance()
  {
    // Uses the same map and key scheme as the tenant lookup, so in a multi-tenant environment the
    // shared tenant's entry is the same one getDCMTenantInstance reaches for requests without a
    // tenant.
    String sharedTenantHash = TenantIdentifier.oDefaultShared.getTenantHash();
    // Built only once per key; later calls return the stored manager.
    if (!oDCMTenantInstances.containsKey(sharedTenantHash))
    {
      IPRThread prThread = (com.lanritec.belvarex.session.external.mgmt.IPRThread) ThreadContainer.get();
      // no new DCM is created unless the thread allows inference engine loading
      if(prThread != null && !prThread.getInferenceEngineLoad())
      {
        // Same guard as the tenant path: no manager exists yet and the thread disallows inference
        // engine loading.
        return null;
      }
      
      DeclarativeCacheManagerImpl dcm = new DeclarativeCacheManagerImpl.Builder()
        .createAndInjectNewGroupOfDeclarativeCaches()
        .useDefaultConfigReader()
        .setTenantIdFromName(sharedTenantHash)
        .build();

      // Initialized before it is stored, as in the tenant path.
      dcm.getDeclareChangesHelper().initialize();
      // Concurrent builders may both get here; the first stored instance wins.
      oDCMTenantInstances.putIfAbsent(sharedTenantHash,  dcm);
    }
    // Returns the stored instance even when this thread's own build was not the one kept.
    return oDCMTenantInstances.get(sharedTenantHash);
  }
  
  @Override
  public void forEachQualifyingDeclarativeCacheManager(DeclarativeCacheManager.ConditionalOperation op)
  {
    // Iterates over the keys of the concurrent map, so managers added during the loop may or may
    // not be visited, and no lock is held while each action runs.
    for (String tenantName : oDCMTenantInstances.keySet())
    {
      DeclarativeCacheManagerImpl dcm = oDCMTenantInstances.get(tenantName);
      // The operation decides per manager; action runs only on managers for which qualifies
      // returns true.
      if (op.qualifies(dcm))
      {
        op.action(dcm);
      }
    }     
  }

  @Override
  public void resetTenantDeclarativeCacheManager(String tenantId)
  {
    // A null id does nothing.
    if (tenantId != null)
    {
      // The id is used directly as a map key, so it must be a tenant hash as produced by
      // getThreadTenantHash.
      DeclarativeCacheManagerImpl dcm = oDCMTenantInstances.get(tenantId);
      if (dcm != null)
      {
        // Resets the manager in place; the entry stays in the map, so later lookups for the tenant
        // return this same, reset object.
        dcm.reset();
      }
    }
  }
  
  @Override
  public void addGuardrailMessage(ClipboardProperty aAddToProperty, String aRuleMessageName, StringMap aMessageParameters, PublicAPI aTools)
  {
    // Passes null as the final argument of the helper's five-argument overload.
    AssemblerHelperImpl.addGuardrailMessage(aAddToProperty, aRuleMessageName, aMessageParameters, aTools, null);
  }

  public ClipboardPage getUnlocalizedRuleMessage(String aStrClassName, String aRuleMessageName, PublicAPI aTools)
  {
    // Delegates to AssemblerHelperImpl with the class name, message name and tools.
    return AssemblerHelperImpl.getUnlocalizedRuleMessage(aStrClassName, aRuleMessageName, aTools);
  }

  public String getStringFormOfRuleMessage(ClipboardPage aMessagePage, StringMap aMessageParameters)
  {
    // The message parameters go with the page to AssemblerHelperImpl, which builds the string.
    return AssemblerHelperImpl.getStringFormOfRuleMessage(aMessagePage, aMessageParameters);
  }

  /**
   * Method getCORSProvider
   * @return the cors provider
   */
  public CORSProvider getCORSProvider()
  {
    // Returns the shared CORSProviderImpl instance.
    return CORSProviderImpl.getInstance();
  }

  /**
   * Method to get file storage interface instance
   */
  @Override
  public FileStorageUtils getFileStorageUtils()
  {
    // Returns the shared FileStorageUtilsImpl instance.
    return FileStorageUtilsImpl.getInstance();
  }

  /**
   * Method used to construct PushNotificationsUtils object.
   */
  public PushNotificationsUtils ctorPushNotificationsUtils(IPRThread aThread)
  {
    // Each call creates utilities bound to the given thread.
    return new PushNotificationsUtilsImpl(aThread);
  }
  
  /**
   * Methods to get and init static content
   */
  public StaticContentResolverImpl getEngineStaticContentResolver()
  {
    // Returns the concrete resolver type, unlike getStaticContentResolver(); both read the same
    // field.
    return oDefaultContentResolver;
  }
  
  public StaticContentEnvironment getStaticContentConfig()
  {
    // Set in initialize(); it is the environment passed to the resolver and utilities.
    return oDefaultStaticScopes;
  }

  /**
   * Synchronized and guarded by the null check, so any number of calls builds the resolver and
   * utilities once. It relies on initialize() having set the scopes, which go to both
   * constructors.
   */
  public synchronized void initStaticContent()
  {
    if (oDefaultContentResolver == null)
    {
      // The resolver is assigned before the utilities because the utilities' constructor takes it.
      oDefaultContentResolver = new StaticContentResolverImpl(oDefaultStaticScopes);
      oDefaultStaticUtils = new StaticContentUtilsImpl(oDefaultContentResolver, oDefaultStaticScopes);
      // init() runs after both fields are assigned.
      oDefaultContentResolver.init();
    }
  }

  public ImportABVContext createABVContextForImport(String appName, String appVersion)
  {
    // Each call creates a new import context for the given application name and version.
    return new ImportABVContextImpl(appName, appVersion);
  }

  public ImportABVContext getDefaultABVContextForImport()
  {
    // Returns the shared default instance instead of creating one.
    return ImportABVContextImpl.DefaultInst;
  }

  public CORSPolicyCache getCorsPolicyCache() 
  {
    return CORSPolicyCacheImpl.getInstance();
  }

  public PRExecProviderForModules getExecProviderForModules()
  {
    // Returns the provider created by initialize(); it is null before that.
    return execProviderForModules;
  }

  public KMSCryptoUtils getKMSCryptoUtils() 
  {
    // Returns the shared KMSCryptoUtilsImpl instance.
    return (KMSCryptoUtilsImpl.getInstance());
  }

  public IKeyCacheManager getKeyCacheManager() 
  {
    // Returns the shared KeyCacheManager instance.
    return (KeyCacheManager.getInstance());
  }
  
  // operation 1 encrypts
  @Override
  public String encryptInternal(String text, IPRThread prThread) 
  {
    // Both directions go through the same InternalCryptography singleton and pass the caller's
    // thread along.
    return InternalCryptography.getInstance().cryptographyOperation(text, 1, prThread);
  }
  
  // operation 2 decrypts
  @Override 
  public String decryptInternal(String text, IPRThread prThread) 
  {
    // Same call as encryptInternal except for the operation code.
    return InternalCryptography.getInstance().cryptographyOperation(text, 2, prThread);
  }

  @Override
  public DeclareTriggerStateManager getDeclareTriggerStateManager()
  {
    // The state manager comes from the execution engine of the modules provider, not from this
    // class.
    return PRModulesProvider.get().getExecutionEngine().getDeclareTriggerStateManager();
  }
}
