/*
 * Declares the service surface of the execution subsystem as a SubsystemProvider. get-prefixed
 * methods return services such as crypto, caches, the inference engine and static content helpers.
 * ctor- and create-prefixed methods take construction arguments and return an object of the named
 * type. Several calls chain by their types: a ClipboardPage from getUnlocalizedRuleMessage feeds
 * getStringFormOfRuleMessage, and UserSpecializations from createUserSpecializations feed
 * ctorStandardRulesetList. Thread-bound helpers receive the PRThread or IPRThread they serve as an
 * argument.
 */
package com.lanritec.belvarex.exec.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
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
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.IKeyCacheManager;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeMetadataUtil;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
import com.lanritec.belvarex.priv.web.CORSPolicyCache;
import com.lanritec.belvarex.priv.web.CORSProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.KMSCryptoUtils;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.ThreadLocalStringMapFactory;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.ISecurityCacheProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.storage.FileStorageUtils;
import com.lanritec.platform.ticker.TickerStrategy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public interface PRExecProvider
extends SubsystemProvider
{
  /**
   * Interface fields are implicitly public static final, so ModuleVersion.register runs when the
   * interface is initialized, with this id string as its argument.
   */
  static final String VERSION = ModuleVersion.register("$Id: PRExecProvider.java 203743 2016-07-15 11:49:31Z DevUserA $");

  /**
   * Only a File is passed and no checked exception is declared, so a missing or unreadable key
   * file is not reported to callers through a checked exception.
   */
  public Keyring getKeyring(File keyfile);

  public IPRCrypto getCrypto();

  public DeclareChangesHelper getDeclareChangesHelper();

  public Trigger getTrigger();

  public ConclusionCache getConclusionCache();

  public ISecurityCacheProvider getSecurityCacheProvider();

  /**
   * Declared together with release(ListOfObject); cap is a plain int whose range the signature
   * does not restrict, so zero or negative values are left to each implementation.
   */
  public ListOfObject acquireListOfObject(int cap);

  public void release(ListOfObject list);

  /**
   * Takes a prefix string and an int cap, the same argument pair that
   * ctorThreadLocalCharArrayFactory takes for char arrays.
   */
  public ThreadLocalIntArrayFactory ctorThreadLocalIntArrayFactory(String prefix, int cap);

  public ChainingEngineUtil getChainingEngineUtil();

  public ComplexStringMap ctorComplexStringMap();

  public StaticContentResolver getStaticContentResolver();

  /**
   * Declares IOException, so callers must catch or rethrow it when the writer is built over
   * output.
   */
  public UTF8OutputStreamWriter ctorUTF8OutputStreamWriter(OutputStream output) throws IOException;

  /**
   * StringBuffer and StringBuilder buffers get separate writer methods, picked by the buffer type
   * the caller already holds.
   */
  public StringBufferWriter ctorStringBufferWriter(StringBuffer buffer);

  public StringBuilderWriter ctorStringBuilderWriter(StringBuilder buffer);

  /**
   * Declares InvalidLocaleException for a locale string it rejects, so callers passing
   * user-supplied locale text need a path to handle it.
   */
  public BasicLocale ctorBasicLocale(String local) throws InvalidLocaleException;

  public MemoryEstimation getMemoryEstimator();

  public OrientationCache getOrientationCache();

  /**
   * The localized variant takes UserSpecializations, for example from createUserSpecializations or
   * getDefaultSpecializations, while ctorStandardRulesetListUnlocalized takes none.
   */
  public StandardRulesetList ctorStandardRulesetList(UserSpecializations userSpecializations);

  public StandardRulesetList ctorStandardRulesetListUnlocalized();

  public StaticRulesetList getStaticRulesetList();

  public RulesetListBuilder getRulesetListBuilder();

  public OSFileUtils getOSFileUtils();

  public SystemSettings getSystemSettings();

  public ToggleController getToggleController();

  public RuleSetSpecificationCache getRuleSetSpecificationCache();

  public InfEngUtils ctorInfEngUtils(PRThread aThread);

  /**
   * Two overloads: this one takes no cache manager and the next takes a DeclarativeCacheManager
   * explicitly; getProcessingSupport follows the same pattern.
   */
  public InferenceEngine getInferenceEngine();

  public InferenceEngine getInferenceEngine(DeclarativeCacheManager cacheManager);

  /**
   * The four VariableChange overloads differ by source; this one starts from a VariableDescription
   * plus the property and its parent, value and top-level pages.
   */
  public VariableChange ctorVariableChange(VariableDescription variable, ClipboardProperty property,
    ClipboardPage aParentPage, ClipboardPage aPageValue, ClipboardPage aTopLevelPage);

  /**
   * Starts from an existing VariableChange, supplying a new parent page and a top-level page for
   * the given property.
   */
  public VariableChange ctorVariableChange(
      VariableChange changeIn,
      ClipboardProperty property,
      ClipboardPage aNewParentPage,
      ClipboardPage aTopLevelPage);

  /**
   * Takes a SerializableVariableChange together with the clipboard page and thread it is to be
   * read against.
   */
  public VariableChange ctorVariableChange(ClipboardPageAPI clipboardPage,
      IPRThread thread, SerializableVariableChange serializedChange);

  /**
   * The fullest overload, additionally taking the atomic change reference, the declarative rule, a
   * property reference and a list of ReferenceAndContext instructions.
   */
  public VariableChange ctorVariableChange(
      AtomicChangeReference cbreference,
      DeclarativeRuleInternal rule,
      ClipboardProperty property,
      PropertyReference.I propertyReference,
      ClipboardPage aParentPage,
      ClipboardPage aPageValue, ClipboardPage aTopLevelPage,
      List<ReferenceAndContext> instructions);

  public DescribeUtils getDescribeUtils();

  public ProcessingSupport getProcessingSupport();

  public ProcessingSupport getProcessingSupport(DeclarativeCacheManager cacheManager);

  /**
   * Takes three strings in the order object class, applies-to, purpose; swapped arguments still
   * compile, so only callers keep the order right.
   */
  public ReferencedRule ctorReferencedRule(String aObjClass, String aAppliesTo,
    String aPurpose);

  public DeclarativeCacheManager getDeclarativeCacheManager();

  /**
   * Declared without public, but interface methods are implicitly public, so these three factories
   * are as visible as the rest.
   */
  ThreadLocalExecutionLinkFactory getThreadLocalExecutionLinkFactory();

  ThreadLocalStringMapFactory getThreadLocalStringMapFactory();

  ThreadLocalExecutionChainFactory getThreadLocalExecutionChainFactory();

  public DeclarativePageConstants getDeclarativePageConstants();

  public DeclarativePageDefinitionCache getDeclarativePageDefinitionCache();

  public DeclarativePageDirectory getDeclarativePageDirectory();

  public DataPageSaver getDataPageSaver();

  public AutoPopulateSaver getAutoPopulateSaver();

  public DeclarativePageUtils ctorDeclarativePageUtils(IPRThread aThread);

  public DataImportUtils ctorDataImportUtils(IPRThread aThread);

  public RuleCollectionUtil getRuleCollectionUtil();

  public FUAWhenUtil getFUAWhenUtil();

  public FUAWhenHelper ctorFUAWhenHelper();

  public DeclarativeCommon getDeclarativeCommon();

  public DeclarativeMetadataUtil getDeclarativeMetadataUtil();

  public Settings getSettings();

  public PRDateTimeUtils getDateTimeUtils();

  public StaticContentUtilsAPI getStaticContentUtils();

  public DependentRuleSetListPool getDependentRuleSetListPool();

  public PRClassLoaderUtils getPRClassLoaderUtils();

  public PRExecProcess ctorPRExecProcess();

  public ApplicationRulesetList ctorApplicationRulesetListUnlocalized();

  Base64AltUtil getBase64AltUtil();

  Random getRandom();

  ThreadLocalCharArrayFactory ctorThreadLocalCharArrayFactory(
      String prefix,
      int cap);

  PRCryptoUtils getPRCryptoUtils();

  UTF8StreamUtils getUTF8StreamUtils();

  /**
   * isApi is a separate flag from the PublicAPI argument, so both must be passed on each
   * construction.
   */
  DeclarativeConversionUtility ctorDeclarativeConversionUtility(PublicAPI api, boolean isApi);

  StaticContentETierStats getStaticContentDBStats();

  CORSProvider getCORSProvider();

  /**
   * Returns the named when rule's boolean result using only the thread, parameter page and input
   * page given, for callers that have no existing execution context.
   */
  boolean evaluateWhenWithNoExistingContext(
      IPRThread thread,
      ParameterPage parameterPage,
      ClipboardPage inputPage,
      String whenRuleName);

  IGCLogAnalyzer getGCLogAnalyzer();

  AssemblerHelper getAssemblerHelper();

  /**
   * The caller supplies defaultPreloadEnabled for the named cache, and the returned boolean is the
   * preload decision for that cache.
   */
  boolean shouldCacheBePreLoaded(String cacheName, boolean defaultPreloadEnabled);

  /**
   * These default getters pair with the create methods below: createUserSpecializations combines a
   * BasicLocale, a ClientDevice and a TenantIdentifier, and getDefaultLocale and getDefaultDevice
   * can supply the first two.
   */
  BasicLocale getDefaultLocale();

  ClientDevice getDefaultDevice();

  UserSpecializations getDefaultSpecializations();

  ClientDevice createClientDevice(String aUserAgentString);

  UserSpecializations createUserSpecializations(BasicLocale basicLocale, ClientDevice defaultDevice, TenantIdentifier tenant);

  Specializer getSpecializer();

  AppCentricRulesetList ctorAppCentricRulesetList(AppInfo appInfo);

  IAsyncServicesExecutor getAsyncServiceExecutor();

  IAsyncServicesManager getAsyncServicesManager();

  /**
   * A boolean switch with no parameters, so its answer cannot vary by any caller or thread
   * argument.
   */
  boolean enableDistributedAA4Branch();

  /**
   * Two lookups for CurrencyProperties: by currency code string or by Locale.
   */
  CurrencyProperties getCurrencyProperties(String currencyCode);

  CurrencyProperties getCurrencyProperties(Locale locale);

  /**
   * Applies the given ConditionalOperation to each DeclarativeCacheManager it qualifies, instead
   * of returning the managers to the caller.
   */
  void forEachQualifyingDeclarativeCacheManager(DeclarativeCacheManager.ConditionalOperation currOp);

  /**
   * Scoped to one tenant by ID, while forEachQualifyingDeclarativeCacheManager works across every
   * manager it qualifies.
   */
  void resetTenantDeclarativeCacheManager(String tenantID);

  /**
   * The message is named by key, filled with the StringMap substitutions and tied to the given
   * ClipboardProperty.
   */
  void addGuardrailMessage(ClipboardProperty theClipboardProperty, String messageKey, StringMap theSubstitutions,
      PublicAPI publicAPI);

  /**
   * Returns the message as a ClipboardPage; getStringFormOfRuleMessage then takes that page and a
   * substitution StringMap to produce text.
   */
  ClipboardPage getUnlocalizedRuleMessage(String aStrClassName, String aRuleMessageName, PublicAPI act);

  String getStringFormOfRuleMessage(ClipboardPage pgMessage, StringMap subMap);

  FileStorageUtils getFileStorageUtils();

  PushNotificationsUtils ctorPushNotificationsUtils(IPRThread aThread);

  StaticContentEnvironment getStaticContentConfig();

  void initStaticContent();

  /**
   * Takes an application name and version; getDefaultABVContextForImport supplies a context
   * without them.
   */
  ImportABVContext createABVContextForImport( String appName, String appVer );

  ImportABVContext getDefaultABVContextForImport();

  CORSPolicyCache getCorsPolicyCache();

  KMSCryptoUtils getKMSCryptoUtils();

  IKeyCacheManager getKeyCacheManager();

  /**
   * Encrypts and decrypts with the thread passed in; decryptInternal takes a value that
   * encryptInternal produced.
   */
  String encryptInternal( String value, IPRThread prThread );

  String decryptInternal( String encryptedValue, IPRThread prThread );

  DeclareTriggerStateManager getDeclareTriggerStateManager();

  TickerStrategy getTickerStrategy();
}
