/*
 * Runs the offline packaging work for one requestor thread. Each public package* method wraps its
 * inputs in a component packager and passes it to packageComponent. That method runs the packager
 * at once, unless another component is already running; in that case it attaches the new one as a
 * child and runs it after the parent finishes. startPackaging must come first: it reads the
 * compression settings, builds the record and cache managers, and decides delta-sync mode from the
 * client store on PackageRequest. Data pages recorded between startDataPageRecording and
 * stopDataPageRecording are filtered through black and white lists from the config parser, then
 * either packaged or deferred as private data for cached full sync. cleanup resets the run and
 * detaches the instance from its thread, while the static maps hold sync packs and responses for
 * all instances.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.DataPageAccessDetail;
import com.lanritec.belvarex.priv.runtime.IActionQueueProcessor;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.priv.runtime.IDataSyncHandler;
import com.lanritec.belvarex.priv.runtime.IPackageConfig;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannelConfiguration;
import com.lanritec.belvarex.priv.runtime.mobile.NativeListDataSource;
import com.lanritec.belvarex.priv.runtime.packaging.IBaseConfigParser;
import com.lanritec.belvarex.priv.runtime.packaging.ICache;
import com.lanritec.belvarex.priv.runtime.packaging.ICacheManager;
import com.lanritec.belvarex.priv.runtime.packaging.ICachedDataPageInfo;
import com.lanritec.belvarex.priv.runtime.packaging.IDataPageConfig;
import com.lanritec.belvarex.priv.runtime.packaging.IDataSyncCache;
import com.lanritec.belvarex.priv.runtime.packaging.ILargeDataPageDefinition;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineCase;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.priv.runtime.packaging.IRecordManager;
import com.lanritec.belvarex.priv.runtime.synchronization.ISynchronizationResponseStreamer;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundleBuilder;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundleProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.alert.PEGA0107Alert;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.advancedconfig.AdvancedConfigParser;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.advancedconfig.ConfigParser;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.AttachmentsMapping;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.ClientKnownToServerAttachment;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.LinkAttachmentStub;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.ServerCommittedAttachment;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.ServerStubAttachment;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache.ClientKnownToServerAttachmentsCache;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache.ClientNewAttachmentsCache;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache.ServerCommittedAttachmentsCache;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache.ServerStubsAttachmentsCache;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache.CacheManager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache.CachedDataPageInfo;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache.CachedPackageEntry;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache.PackagingCacheManager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.DecisionTableRulePackager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.DecisionTreeRulePackager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.ILPackagingContext;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.WhenRulePackager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.InsID;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.localization.ILocalizations;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.localization.MessageLocalizations;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.offlinesyncmap.OfflineSyncMap;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.offlinesyncmap.OfflineSyncNodeMap;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.privatedata.PrivateDataPackager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.privatedata.WorkListHandler;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.recording.RecordManager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.staticpage.StaticSystemPagePropertyPackager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.syncsizeestimation.FullSyncSizeEstimator;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.DataSyncContext;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.DataSyncHandler;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.Packager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.actionqueue.ActionQueueProcessor;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling.SynchronizationBundleBuilder;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling.SynchronizationBundleDao;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling.SynchronizationBundleProvider;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.bundling.SynchronizationBundleScheduler;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.request.dao.ISyncRecordDao;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.request.dao.SyncRecordDaoFactory;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.response.SynchronizationResponseStreamer;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.response.bundling.SynchronizationBundleResponseStreamer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * getInstance keeps one instance on the IPRThread, and cleanup removes it from there. Instance
 * state therefore covers one packaging run on one thread, while the static map fields outlive it.
 */
public class PackageRuntime implements IPackageRuntime {

  /** The current version of the PackageRuntime class file */
  private static final String VERSION = ModuleVersion.register("$Id: PackageRuntime.java 202112 2016-07-06 12:01:54Z SampleAuthor $");

  /** The log facility for the PackageRuntime class */
  protected static final LogHelper oLog = new LogHelper(PackageRuntime.class);

  /** The Constant PACKAGE_REQUEST. */
  public static final String PACKAGE_REQUEST = "PackageRequest";

  /** The Constant PY_CLIENTSTORE_PROP. */
  public static final String PY_CLIENTSTORE_PROP = ".pyClientStore";
  
  /** The Constant PY_TMP_CLIENTSTORE_PROP for caching purpose. */
  public static final String PY_TMP_CLIENTSTORE_PROP = ".pyTmpClientStore";

  /** The Constant PY_CATEGORY. */
  public static final String PY_CATEGORY = "pyCategory";

  /** The Constant PZ_INSKEY. */
  public static final String PZ_INSKEY = "pzInsKey";

  /** The Constant PY_USERNAME. */
  public static final String PY_USER_NAME = "pyUserName";

  /** The Constant EXCLAMATION. */
  public static final String EXCLAMATION = "!";

  /** The Constant ROH_PXOBJCLASS. */
  private static final String ROH_PXOBJCLASS = "Rule-Obj-HTML";

  /** The Constant PX_OBJ_CLASS. */
  private static final String PX_OBJ_CLASS = "pxObjClass";

  /** The Constant PY_CLASS_NAME. */
  private static final String PY_CLASS_NAME = "pyClassName";

  /** The Constant PY_STREAM_NAME. */
  private static final String PY_STREAM_NAME = "pyStreamName";

  /** The Constant PY_CATEGORIES. */
  private static final String PY_CATEGORIES = "pyCategories";

  /** The Constant PY_BLOCK_NAME. */
  private static final String PY_BLOCK_NAME = "pyBlockName";

  /** The Constant PY_DATA_PAGE_NAME. */
  private static final String PY_DATA_PAGE_NAME = "pyDataPageName";

  /** The Constant WHITELIST_DELIMITER. */
  private static final String WHITELIST_DELIMITER = "\\r?\\n";

  /** The Constant PY_PAGENAME. */
  public static final String PY_PAGENAME = "pyPageName";

  /** The Constant RULE_DECLARE_PAGES. */
  private static final String RULE_DECLARE_PAGES = "Rule-Declare-Pages";

  /** The Constant PY_PARAMETERS. */
  private static final String PY_PARAMETERS = "pyParameters";

  /** The Constant ENGINE_API. */
  private static final String ENGINE_API = "ENGINE API:";

  /** The Constant COMMA. */
  private static final String COMMA = ", ";

  /** The Constant OPEN_SQUARE. */
  private static final String OPEN_SQUARE = "[";

  /** The Constant CLOSE_SQUARE. */
  private static final String CLOSE_SQUARE = "]";

  /** The Constant for FAILED THRESHOLD */
  private static final int FAILED_THRESHOLD = 3;

  /** The Constant ROOT_OFFLINEPACKAGE. */
  public static final String ROOT_OFFLINEPACKAGE = "OfflinePackage";

  /** The Constant MOBILE_WIDGET_CONFIGURATION_DATA_PAGE. */
  private static final String MOBILE_WIDGET_CONFIGURATION_DP = "D_pzTodayWidgetConfiguration";

  /** The Constant MOBILE_SEARCH_CONFIGURATION_DATA_PAGE. */
  private static final String MOBILE_SEARCH_CONFIGURATION_DP = "D_pzSearchConfiguration";

  /** The Constant MOBILE_SEARCH_RECENTS_DATA_PAGE. */
  private static final String MOBILE_SEARCH_RECENTS_DP = "D_pxRecentsForSearchGadget";

  /** The Constant MOBILE_SEARCH_IS_ENABLED_WHEN. */
  private static final String MOBILE_SEARCH_IS_ENABLED_WHEN = "pyIsLocalStorageForMobileSearchEnabled";

  /** The Constant MOBILE_CLIENT_WHEN. */
  private static final String MOBILE_CLIENT_WHEN = "pxIsMobileClient";

  /** The Constant HC_WHEN. */
  private static final String HC7_WHEN = "pyIsHybridClient";

  /** The Constant USES_OFFLINE_WHEN. */
  private static final String USES_OFFLINE_WHEN = "pxUsesOffline";

  /** The Constant APPLICATION_PAGE. */
  private static final String APPLICATION_PAGE = "Application";

  /** The Constant MOBILE_WIDGET_SOURCE_DATA_PAGE. */
  private static final String MOBILE_WIDGET_SOURCE_DP = "pyTodayWidgetSourceDataPage";

  /** The Constant MOBILE_WIDGET_ENABLED_PROPERTY. */
  private static final String MOBILE_WIDGET_ENABLED_PROPERTY = "pyTodayWidgetEnabled";

  /** The Constant DEFAULT_COMPRESSION_LEVEL. */
  private static final int DEFAULT_COMPRESSION_LEVEL = 3;

  /** The current packager. */
  private BaseComponentPackager currentPackager = null;

  /** The component in progress. */
  private boolean isComponentInProgress = false;

  /** The private data pages */
  private Set<ICachedDataPageInfo> privateDataPages;

  /** Flag indicating if package is running in delta-sync mode. */
  private boolean isDeltaSync = false;

  /** Flag indicating if package is running in optimized case packaging mode. */
  private boolean isOptimizedCasePackaging = false;

  /** The p components. */
  private Set<String> pComponents = new HashSet<String>();

  /** The p failed components. */
  private Map<String, Integer> pFailedComponents = new HashMap<String, Integer>();

  /** The enable packaging. */
  private boolean enablePackaging = false;

  /** The packaging start time. */
  private double packagingStartTime;

  /** The packaging end time. */
  private double packagingEndTime;

  /** The set of pages/streams registered for change tracking. */
  private Set<String> pagesToChangeTrack = new HashSet<String>();

  /** The data page black list. */
  private Set<String> dataPageBlackList = new HashSet<String>();

  /** The data page white list. */
  private Set<IDataPageConfig> dataPageWhiteList = new HashSet<>();

  /**
   * Names read from the config parser's delta-sync black list. packageDataPages skips them only
   * while isDeltaSync is true. prepareDeltaDataPageBlackList replaces the set during
   * startDataPageRecording, and cleanup leaves it as it is.
   */
  private Set<String> dataPageDeltaSyncBlackList = new HashSet<>();

  /** The set of datapage names packaged by white-list */
  private Set<String> packagedFromWhiteList = new HashSet<>();

  /** The set of datapage names packaged by FullSync mode no matter it's parmaeterized or not */
  private Set<String> forcePackageableDataPageList = new HashSet<>();

  /**
   * Replaced in packageComponent with the save values of each packager as it starts running, and
   * returned by getStreamSaveValuesMap. Until the first component runs, the getter returns this
   * empty map.
   */
  private StringMap saveValues = new HashStringMap();

  /** The record manager. */
  private IRecordManager recordManager;

  /** The cache manager. */
  private ICacheManager cacheManager;

  /** The offline util. */
  private OfflineUtils offlineUtil;
  
  /**
   * Set in init from a dynamic system setting and passed to ClipboardPagePackager and
   * WorkItemPackager. A blank or unparsable setting gives Integer.MAX_VALUE; for example "2048"
   * gives 2048.
   */
  private int minimumItemDataSizeThatRequiresCompression;

  /**
   * Set in init from a dynamic system setting and passed alongside the size threshold. A blank or
   * unparsable setting falls back to DEFAULT_COMPRESSION_LEVEL (3). No range check is applied
   * here.
   */
  private int itemDataCompressionLevel;

  /** The mobile remote Log request map. */
  private static MobileRemoteLogRequestMap mobileRemoteLogRequestMap = new MobileRemoteLogRequestMap();

  /**
   * IL packaging context object is responsible for passing state between IL rule packagers as well
   * as to/from BaseComponentPackager implementors but it doesn't form a chain of responsibility.
   */
  private ILPackagingContext ilPackagingContext = new ILPackagingContext();

  /**
   * The parser responsible for reading offline configurations from FW or Custom template
   */
  private IBaseConfigParser configParser;

  /**
   * The channel id for any of the channels configured in the application
   */
  private String channelId = "";

  /**
   * Gets the single instance of PackageRuntime.
   * 
   * @param mThread
   *          the m thread
   * @return single instance of PackageRuntime
   */
  public static IPackageRuntime getInstance(IPRThread mThread) {
    // Lazily creates the runtime and stores it on the thread, so later calls on the same thread
    // return the same object. After cleanup sets the thread's context to null, the next call
    // builds a fresh instance.
    IPackageRuntime context = mThread.getPackageRuntimeContext();
    if (context == null) {
      context = new PackageRuntime();
      mThread.setPackageRuntimeContext(context);
    }
    return context;
  }

  /**
   * {@inheritDoc}
   */
  public void startPackaging() {
    // The start time is recorded only when debug logging is on. Otherwise packagingStartTime stays
    // 0, which is harmless because endPackaging reads it only inside the same debug check.
    if (oLog.isDebugEnabled()) {
      final ClipboardPage packageRequest = getTools().findPage(PACKAGE_REQUEST);
      if (packageRequest != null) {
        oLog.debug(ENGINE_API + "Starting packaging for jobid :" + packageRequest.getString("pyJobId"));
      }
      packagingStartTime = System.currentTimeMillis();
    }
    // Set before init so that canPackage reports true for the rest of the run. Only cleanup sets
    // it back to false.
    enablePackaging = true;
    init();
  }

  /**
   * To initialize package runtime.
   */
  private void init() {
    // Every start builds new record and cache managers, discarding any created lazily by
    // getRecordManager or getCacheManager before packaging began.
    recordManager = new RecordManager();
    cacheManager = new CacheManager(); // instantiate the cache manager - we might need system settings before we read the very first record in case of caching.
    // A fresh set for each run. cleanup sets it to null, so getPrivateDataPages returns null
    // outside a started run.
    privateDataPages = new HashSet<ICachedDataPageInfo>(); // Initializing the data pages accessed list
    
    try {
       String setting = getTools().getSystemSettings().getDynamic("Pega-ProcessCommander", "offline/packaging/itemDataCompression/minSize");
       // Example: a setting of "4096" parses to 4096. "4k" throws NumberFormatException, which the
       // catch below logs before falling back to Integer.MAX_VALUE.
       minimumItemDataSizeThatRequiresCompression = StringUtils.isBlank(setting) ? Integer.MAX_VALUE : Integer.parseInt(setting);
    } catch (NumberFormatException e) {
       oLog.warn("Ignoring offline/packaging/itemDataCompression/minSize system setting due to incorrect format.", e);
       minimumItemDataSizeThatRequiresCompression = Integer.MAX_VALUE;
    }
    
    try {
       String setting = getTools().getSystemSettings().getDynamic("Pega-ProcessCommander", "offline/packaging/itemDataCompression/level");
       // Example: "9" parses to 9, a blank value gives 3, and "high" is caught below and also
       // gives 3.
       itemDataCompressionLevel = StringUtils.isBlank(setting) ? DEFAULT_COMPRESSION_LEVEL : Integer.parseInt(setting);
    } catch (NumberFormatException e) {
       oLog.warn("Ignoring offline/packaging/itemDataCompression/level system setting due to incorrect format.", e);
       itemDataCompressionLevel = DEFAULT_COMPRESSION_LEVEL;
    }
    
    // Called for its side effect: offlineUtil is created and initialised here, because
    // populateClientStoreSIIPs below and the case-type methods use the field directly rather than
    // through the getter.
    getOfflineUtils();

    final ClipboardPage packageRequest = getTools().findPage(PACKAGE_REQUEST);
    boolean isAfterBundle = false;
    // Without a data sync context, isAfterBundle stays false and only the client store decides
    // delta mode.
    if (getDataSyncContext() != null) {
      isAfterBundle = getDataSyncContext().isAfterBundle();
    }

    // Delta sync is chosen only when PackageRequest exists, its .pyClientStore list has at least
    // one entry, and the request is not after a bundle. Otherwise isDeltaSync keeps its current
    // value, which is false on a fresh instance or whatever updateSyncMode set.
    if (packageRequest != null && packageRequest.getProperty(PY_CLIENTSTORE_PROP).size() > 0 && !isAfterBundle) {
      isDeltaSync = true;
      // The data sync cache is filled from the request before the client store SIIP page is
      // populated.
      getCacheManager().getDataSyncCache().populateCache(packageRequest);
      offlineUtil.populateClientStoreSIIPs(); // Populate the SIIP page for client store items
    }
  }

  /**
   * {@inheritDoc}
   */
  public void endPackaging() {
    // Only logs. Per-run state is reset by cleanup, not here.
    final PublicAPI tools = getTools();

    if (oLog.isDebugEnabled()) {
      final ClipboardPage packageRequest = tools.findPage(PACKAGE_REQUEST);
      packagingEndTime = System.currentTimeMillis();
      if (packageRequest != null) {
        oLog.debug(ENGINE_API + "Ending packaging for jobid :" + packageRequest.getString("pyJobId"));
      }

      oLog.debug(ENGINE_API + "Time taken" + (packagingEndTime - packagingStartTime));
    }
  }

  private boolean shouldPackageDataPageInPrivateData(final String pageName) {
    // Precondition: a data sync context must exist, since its package config is read without a
    // null check.
    final IPackageConfig packageConfig = getDataSyncContext().getPackageConfig();
    // Returns true only in full sync with caching on, when the page is requestor- or
    // thread-scoped, or node-scoped with checkIfShouldBeCached false. Example: a node page the
    // config says to cache returns false and is packaged now. In delta sync the result is always
    // false.
    if (!isDeltaSync() && packageConfig.isCachingOn()) {
      // Reads the scope from the requestor's data page definition. Callers check isValidDataPage
      // first, so the definition lookup runs only for known page names.
      final DeclarativePageConstantsAPI.Scope dpScope = ((IPRRequestor) getTools().getRequestor()).getDataPageDefinition(pageName, getTools().getThread()).getScope();
      if (dpScope.equals(DeclarativePageConstantsAPI.Scope.requestor) || dpScope.equals(DeclarativePageConstantsAPI.Scope.thread) ||
              (dpScope.equals(DeclarativePageConstantsAPI.Scope.node) && !packageConfig.checkIfShouldBeCached(pageName))) {
        return true;
      }
    }
    return false;
  }
  /**
   * To check whether large dataPage can be packaged or to be stored in "private data" depending on datapage scope and full-sync caching. If dp scope is thread
   * or requestor it means it is thread or users pirvate data and hence should be packaged by each full-sync requestor. Same should be applied when caching is not switched on - so
   * opportunity to modify dataPageBlackList. We add large page to "private data pages" so that it can be used on next full sync without packaging on
   * server.
   *
   * @param dataPageName
   * @param addToBlacklist
   */
  private void handleLargeDataPagePackaging(final String dataPageName, final boolean addToBlacklist) {
    // Invalid names are only logged. A deferred page is recorded with the large flag so
    // packagePrivateDataPages4FullSync later routes it to packageLargeDataPage. Only the
    // direct-packaging path can add the name to the black list.
    if (getTools().isValidDataPage(dataPageName)) {
      if (shouldPackageDataPageInPrivateData(dataPageName)) {
        final CachedDataPageInfo dataPageInfo = new CachedDataPageInfo();
        dataPageInfo.setDataPageName(dataPageName);
        dataPageInfo.setLargeDataPage(true);
        privateDataPages.add(dataPageInfo);
      } else {
        packageLargeDataPage(dataPageName);

        // Add to Blacklist
        if (addToBlacklist) {
          dataPageBlackList.add(dataPageName);
        }
      }
    } else {
      oLog.error(ENGINE_API + "Not packaging large datapage - " + dataPageName + " as it is not a valid datapage.");
    }
  }

  /**
   * To check whether parameterized/unparameterized datapage can be packaged or to be stored in "private data" depending on datapage scope and full-sync caching. If dp scope is
   * thread or requestor it means it is thread or users pirvate data and hence should be packaged by each full-sync requestor. Same should be applied when caching is not switched on -
   * so opportunity to modify dataPageBlackList. We add parameterized/unparameterized page to "private data pages" so that it can be used on next full sync without packaging on server.
   *
   * @param dataPageName
   * @param isParametrizedDataPage
   * @param addToBlackList
   */
  private void handleDataPagePackaging(final String dataPageName, final boolean isParametrizedDataPage, final boolean addToBlackList) {
    // Same flow as the large-page variant, except the deferred record carries the parameterized
    // flag. The direct path picks the parameterized or plain packager from that flag.
    if (getTools().isValidDataPage(dataPageName)) {
      if (shouldPackageDataPageInPrivateData(dataPageName)) {
        final CachedDataPageInfo dataPageInfo = new CachedDataPageInfo();
        dataPageInfo.setDataPageName(dataPageName);
        dataPageInfo.setParameterizedDataPage(isParametrizedDataPage);
        privateDataPages.add(dataPageInfo);
      } else {
        if (isParametrizedDataPage) {
          packageParameterizedDataPage(dataPageName);
        } else {
          packageDataPage(dataPageName);
        }

        // Add to Blacklist
        if (addToBlackList) {
          dataPageBlackList.add(dataPageName);
        }
      }
    } else {
      oLog.error(ENGINE_API + "Not packaging datapage - " + dataPageName + " as it is not a valid datapage.");
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean canPackage() {
    // True between startPackaging and cleanup.
    return enablePackaging;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageHarness(final String harnessName, final String contextPageRef, final String className, final String harnessType, final String editMode) {

    // All harness overloads only build a HarnessPackager and queue it. Whether it runs now or as a
    // child depends on packageComponent.
    oLog.debug(ENGINE_API + "Queue packaging harness with inputs[" + harnessName + COMMA + className + COMMA + harnessType + COMMA + editMode + CLOSE_SQUARE);
    final BaseComponentPackager harnessPackager = new HarnessPackager(harnessName, contextPageRef, className, harnessType, editMode);
    packageComponent(harnessPackager);
  }

  @Override
  public void packageHarness(final String harnessName, final String contextPageRef, final String className, final String harnessType, final String editMode, final boolean forCreateStage) {

    oLog.debug(ENGINE_API + "Queue packaging harness with inputs[" + harnessName + COMMA + className + COMMA + harnessType + COMMA + editMode + CLOSE_SQUARE);
    final HarnessPackager harnessPackager = new HarnessPackager(harnessName, contextPageRef, className, harnessType, editMode);
    // The flag is set before queuing, because packageComponent may run the packager immediately.
    harnessPackager.setIsForCreateStage();
    packageComponent(harnessPackager);
  }

  @Override
  public void packageHarness(final String harnessName, final String className, final String harnessType, final String editMode) {

    oLog.debug(ENGINE_API + "Queue packaging harness with inputs[" + harnessName + COMMA + className + COMMA + harnessType + COMMA + editMode + CLOSE_SQUARE);
    // This overload has no context page reference and uses the four-argument HarnessPackager
    // constructor.
    final BaseComponentPackager harnessPackager = new HarnessPackager(harnessName, className, harnessType, editMode);
    packageComponent(harnessPackager);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageSection(final String streamName, final String contextPageRef, final String className) {
    // Change tracking defaults to true for the three-argument form.
    packageSection(streamName, contextPageRef, className, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageSection(final String streamName, final String contextPageRef, final String className, final boolean bChangeTrack) {
    oLog.debug(ENGINE_API + "Queue packaging section with inputs[" + streamName + COMMA + contextPageRef + COMMA + className + COMMA + bChangeTrack + COMMA + pagesToChangeTrack + CLOSE_SQUARE);
    // Hands over the runtime's pagesToChangeTrack field, so pages registered through
    // registerPagesToChangeTrack reach every section packager built afterwards.
    final BaseComponentPackager sectionPackager = new SectionPackager(streamName, contextPageRef, className, bChangeTrack);
    ((StreamPackager) sectionPackager).setPagesToChangeTrack(pagesToChangeTrack);
    // Save values are preserved before queuing, because packageComponent copies getSaveValues into
    // saveValues as soon as the packager starts.
    sectionPackager.preserveSaveValues();
    packageComponent(sectionPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageSection(final String streamName, final String contextPageRef, final String className, final boolean bChangeTrack, final String hash) {
    oLog.debug(ENGINE_API + "Queue packaging section with inputs[" + streamName + COMMA + contextPageRef + COMMA + className + COMMA + bChangeTrack + COMMA + pagesToChangeTrack + COMMA + hash + CLOSE_SQUARE);
    // Same as the four-argument form, plus a hash passed to the SectionPackager constructor.
    final BaseComponentPackager sectionPackager = new SectionPackager(streamName, contextPageRef, className, bChangeTrack, hash);
    ((StreamPackager) sectionPackager).setPagesToChangeTrack(pagesToChangeTrack);
    sectionPackager.preserveSaveValues();
    packageComponent(sectionPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageStream(final String key, final String category, final String className, final String stream) {
    oLog.debug(ENGINE_API + "Queue packaging stream with inputs[" + key + COMMA + category + COMMA + className);
    // The stream content is passed straight to the packager together with its key, category and
    // class.
    final BaseComponentPackager simpleStreamPackager = new SimpleStreamPackager(key, category, className, stream);
    packageComponent(simpleStreamPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowAction(final String actionName, final String contextPageRef, final String className) {
    oLog.debug(ENGINE_API + "Queue packaging flowaction with inputs[" + actionName + COMMA + contextPageRef + COMMA + className + CLOSE_SQUARE);
    // This form and the hashed overload below differ only in whether a hash reaches
    // FlowActionPackager.
    final BaseComponentPackager flowActionPackager = new FlowActionPackager(actionName, contextPageRef, className);
    packageComponent(flowActionPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowAction(final String actionName, final String contextPageRef, final String className, final String hash) {
    oLog.debug(ENGINE_API + "Queue packaging flowaction with inputs[" + actionName + COMMA + contextPageRef + COMMA + className + COMMA + hash + CLOSE_SQUARE);
    final BaseComponentPackager flowActionPackager = new FlowActionPackager(actionName, contextPageRef, className, hash);
    packageComponent(flowActionPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageLocalAction(final String actionName, final String contextPageRef, final String className) {
    oLog.debug(ENGINE_API + "Queue packaging localaction with inputs[" + actionName + COMMA + contextPageRef + COMMA + className + CLOSE_SQUARE);
    final BaseComponentPackager localActionPackager = new LocalActionPackager(actionName, contextPageRef, className);
    packageComponent(localActionPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageCaseTypes(final ClipboardPage caseList) {
    // The caseList argument is not read. Non-optimized offline case types are packaged first, then
    // optimistic ones.
    packageOfflineCaseTypes();
    packageOptimisticCaseTypes();
  }

  /**
   * Method to package all the offline case types.
   */
  @Override
  public void packageOfflineCaseTypes() {
    // Uses the offlineUtil field directly, so startPackaging or getOfflineUtils must have run
    // first; after cleanup the field is null.
    final List<String> fullPackagableCases = offlineUtil.getOfflineEnabledNonOptimizedCaseList();
    packageCaseTypeList(fullPackagableCases);
  }

  /**
   * Method to package all the optimistic case types.
   */
  @Override
  public void packageOptimisticCaseTypes() {
    // The offline utility supplies the optimistic case list, and each entry goes through the
    // optimized path below.
    final List<IOfflineCase> optimizedPackagableCases = offlineUtil.getPackagableOptimsticCases();
    processOptimizedCasePackaging(optimizedPackagableCases);
  }

  /**
   * The method packages all the case rules supplied.
   *
   * @param caseTypeList
   *          containing name of the case types to be packaged
   */
  private void packageCaseTypeList(final List<String> caseTypeList) {
    ClipboardPage caseType = null;
    StringMap keyMap;

    // Each name is looked up as the Rule-Obj-CaseType with purpose pyDefault in that class. A
    // fresh key map per iteration keeps the keys of one name out of the next.
    for (final String caseTypeProp : caseTypeList) {
      keyMap = new HashStringMap();
      keyMap.putString(PX_OBJ_CLASS, "Rule-Obj-CaseType");
      keyMap.putString(PY_CLASS_NAME, caseTypeProp);
      keyMap.putString("pyPurpose", "pyDefault");
      caseType = null;
      try {
        caseType = getTools().getDatabase().open(keyMap, true);
      } catch (DatabaseException e) {
        oLog.error(ENGINE_API + "Failed to package case type " + caseTypeProp, e);
      }
      // On a database failure caseType stays null and that case type is skipped.
      if (caseType != null) {
        processCasePackaging(caseType);
      }

    }
  }

  /*
   * This method supports offline case type optimization. In case only Assignment flows are packaged, we were not able to get the first set of assignment and also the data page.
   * Below is the method for packaging the case rule and do other operations for offline case optimization.
   */
  private void processOptimizedCasePackaging(final List<IOfflineCase> caseTypeList) {
    ClipboardPage caseType = null, caseCPPage;
    ClipboardPage processListForOffline, processPage, pyWorkPage;
    List<String> flows;
    String classNameForCase;
    String workPageClass;
    HashStringMap packagingWhenMap;
    DateTimeUtils dtu;
    ParameterPage tempParamPage;
    StringMap aKeyMap;
    Boolean hasPackagableFlows = false, isPackageAssignmentFlows, isCasePackaged;

    // Per-case flags and workPageClass are reset at the top of each iteration, so one case's
    // parent-class flow does not leak into the next case.
    for (final IOfflineCase tempCaseTypeObj : caseTypeList) {

      flows = null;
      isCasePackaged = false;
      isPackageAssignmentFlows = false;
      hasPackagableFlows = false;
      classNameForCase = null;
      workPageClass = null;
      caseType = tempCaseTypeObj.getCaseType();

      ((PegaAPI) getTools()).setStepPage("", caseType);
      // Any existing Cases page is removed and a new one filled from the rule's JSON. Later
      // putString calls therefore change this copy, not the opened rule; if adoption fails,
      // caseType stays the original page.
      caseCPPage = getTools().findPage("Cases", true);
      if (caseCPPage != null)
        caseCPPage.removeFromClipboard();
      caseCPPage = getTools().createPage("", "Cases");
      try {
        caseCPPage.adoptJSONObject(caseType.getJSON(false));
        caseType = caseCPPage;
      } catch (InvalidStreamError e) {
        oLog.error(ENGINE_API + "Failed to adoptJSONObject of case type rule", e);
      }
      flows = tempCaseTypeObj.getPyFlows();
      classNameForCase = caseType.getString("pyClassName");
      isCasePackaged = tempCaseTypeObj.isPyIsCasePackaged();
      packagingWhenMap = new HashStringMap();
      packagingWhenMap.putString(PX_OBJ_CLASS, "Rule-Obj-When");
      packagingWhenMap.putString(PY_CLASS_NAME, classNameForCase);
      packagingWhenMap.putString(PY_BLOCK_NAME, "pyPackageAssignmentFlows");

      // Evaluates the pyPackageAssignmentFlows when rule in the case class; the result chooses
      // between the assignment-flow path and full case packaging.
      isPackageAssignmentFlows = (Boolean) getTools().evaluateWhen(packagingWhenMap);

      //In case of Optimized Case packaging, update the caseType page with additional parameter to know whether only assignment flows are packaged or not
      caseType.putString("pyPackageAssignmentFlows", isPackageAssignmentFlows.toString());
      if (isPackageAssignmentFlows) {
        final boolean isCaseTypeWithInitializationStage = offlineUtil.isCaseTypeWithInitializationStage(classNameForCase);
        /*
         * Packages the flows which are part of the Assignments
         */
        processListForOffline = getTools().findPage("ProcessListForOffline", false);
        processPage = null;
        hasPackagableFlows = false;
        // hasPackagableFlows becomes true only if the flow list has at least one entry; an empty
        // list later skips packageCaseRule.
        for (final Iterator<String> flowIterator = flows.iterator(); flowIterator.hasNext();) {
          hasPackagableFlows = true;

          final String flowHandleString = flowIterator.next();
          // Handles are split at the last "!": "Work-A!Review" gives class "Work-A" and flow
          // "Review". Each handle must contain "!", since lastIndexOf returns -1 otherwise and
          // substring(0, -1) throws.
          final String flowClass = flowHandleString.substring(0, flowHandleString.lastIndexOf(EXCLAMATION));
          final String flowName = flowHandleString.substring(flowHandleString.lastIndexOf(EXCLAMATION) + 1, flowHandleString.length());

          // When the flow class differs from the case class and the case class's info reports
          // isAncestorOf(flowClass), workPageClass takes that flow class. If several flows match,
          // the last one wins.
          if (!classNameForCase.equalsIgnoreCase(flowClass)
              && getTools().getThread().getDictionary().getClassInfo(classNameForCase).isAncestorOf(flowClass)) {
            //if the assignment flow is from the parent class, it has to be flagged as it will be later used to create the temporary work page with the flow class as work page class.
            workPageClass = flowClass;
          }
          // One Rule-Obj-Flow page per handle is appended to pxResults, which packageFlows reads
          // later.
          processPage = getTools().createPage("Rule-Obj-Flow", "");
          processPage.putString("pyClassName", flowClass);
          processPage.putString("pyFlowType", flowName);
          processListForOffline.putPage("pxResults(<APPEND>)", processPage);
        }
        // The start-case flow and temporary work page are prepared only when the case rule has not
        // already been packaged.
        if (!isCasePackaged) {
          //set the property on the case type page to track the fact that Initialization stage is added to the case type package - which will be used on the server side
          caseType.putString("CaseTypeWithInitializationStage", String.valueOf(isCaseTypeWithInitializationStage));
          // pyStartCase is added only for case types without an initialization stage.
          if (!isCaseTypeWithInitializationStage) {
            processPage = getTools().createPage("Rule-Obj-Flow", "");
            processPage.putString("pyClassName", workPageClass != null ? workPageClass : classNameForCase);
            processPage.putString("pyFlowType", "pyStartCase");
            processListForOffline.putPage("pxResults(<APPEND>)", processPage);
          }
          /*
           * Calls the activity to create temporary work page
           */
          tempParamPage = new ParameterPage();
          // The temporary work page uses workPageClass when a matching flow was found, and the
          // case class otherwise.
          tempParamPage.putParamValue("InsClass", workPageClass != null ? workPageClass : classNameForCase);
          if (!isCaseTypeWithInitializationStage)
            tempParamPage.putParamValue("FlowType", "pyStartCase");

          aKeyMap = new HashStringMap();
          aKeyMap.putString("pyClassName", "@baseclass");
          aKeyMap.putString("pyActivityName", "pzDataSyncGenerateTempWorkPage");
          // Runs pzDataSyncGenerateTempWorkPage from @baseclass with the copied case type as step
          // page.
          getTools().doActivity(aKeyMap, caseType, tempParamPage);
        }
        /*
         * Clear any messages on pyWorkPage before packaging the flows, so that they are not treated as errors during flow validation.
         */
        pyWorkPage = getTools().findPage("pyWorkPage", false);
        if (pyWorkPage != null && pyWorkPage.hasMessages())
          pyWorkPage.clearMessages();
        // The case type is passed to the flow packagers only when it has an initialization stage;
        // otherwise they receive null.
        packageFlows(processListForOffline, (isCaseTypeWithInitializationStage ? caseType : null));

        processListForOffline.removeFromClipboard();
        /*
         * calls the API to package the case rule
         */
        if (hasPackagableFlows) {
          dtu = ThreadContainer.get().getDateTimeUtils();
          caseType.putString("pxPackageDateTime", dtu.getCurrentTimeStamp());
          if (workPageClass != null) {
            // The copy is retargeted to the flow class: "Work-A" gives pxInsName
            // "WORK-A!PYDEFAULT" and pyClassName "Work-A" before packaging.
            caseType.putString("pxInsName", workPageClass.toUpperCase() + "!" + "PYDEFAULT");
            caseType.putString("pyClassName", workPageClass);
            packageCaseRule(caseType);
          } else {
            packageCaseRule(caseType);
          }
        }
      } else {
        // A case type whose when rule is false gets full stage-based packaging, but only if it has
        // not already been packaged.
        if (!isCasePackaged) {
          processCasePackaging(caseType);
        }
      }

    }
  }

  /**
   * The method finds all the full packagable flows and packages them explicitly.
   *
   * @param caseType
   */
  private void processCasePackaging(ClipboardPage caseType) {

    ((PegaAPI) getTools()).setStepPage("", caseType);
    ClipboardPage caseCPPage = getTools().findPage("Cases", true);
    if (caseCPPage != null)
      caseCPPage.removeFromClipboard();
    caseCPPage = getTools().createPage("", "Cases");
    try {
      caseCPPage.adoptJSONObject(caseType.getJSON(false));
      caseType = caseCPPage;
    } catch (InvalidStreamError e) {
      oLog.error(ENGINE_API + "Failed to adoptJSONObject of case type rule", e);
    }
    ClipboardPage processPage;

    /*
     * Collects the flows of the case type into ProcessListForOffline
     */
    final String classNameForCase = caseType.getString("pyClassName");
    // The initialization-stage check decides both whether pyStartCase is added and what
    // packageFlows receives.
    final boolean isCaseTypeWithInitializationStage = offlineUtil.isCaseTypeWithInitializationStage(classNameForCase);
    final ClipboardPage processListForOffline = getTools().findPage("ProcessListForOffline", false);

    final ClipboardProperty pyStages = caseType.getProperty("pyStages");
    processPage = null;
    // Each stage contributes its pyProcesses and then its pyOptionalProcesses, all under the case
    // class. Both read the flow name from pyFlowName.
    for (final Iterator stageIterator = pyStages.iterator(); stageIterator.hasNext();) {
      final ClipboardPage stage = ((ClipboardProperty) stageIterator.next()).getPageValue();
      final ClipboardProperty pyProcesses = stage.getProperty("pyProcesses");
      // Adding the main processes for each stage to ProcessListForOffline
      for (final Iterator processesIterator = pyProcesses.iterator(); processesIterator.hasNext();) {
        final ClipboardPage pyProcess = ((ClipboardProperty) processesIterator.next()).getPageValue();
        processPage = getTools().createPage("Rule-Obj-Flow", "");
        processPage.putString("pyClassName", classNameForCase);
        processPage.putString("pyFlowType", pyProcess.getString("pyFlowName"));
        processListForOffline.putPage("pxResults(<APPEND>)", processPage);
      }
      final ClipboardProperty optionalProcesses = stage.getProperty("pyOptionalProcesses");
      // Adding the optional processes for each stage to ProcessListForOffline
      for (final Iterator optionalProcessIterator = optionalProcesses.iterator(); optionalProcessIterator.hasNext();) {
        final ClipboardPage pyOptionalProcess = ((ClipboardProperty) optionalProcessIterator.next()).getPageValue();
        processPage = getTools().createPage("Rule-Obj-Flow", "");
        processPage.putString("pyClassName", classNameForCase);
        processPage.putString("pyFlowType", pyOptionalProcess.getString("pyFlowName"));
        processListForOffline.putPage("pxResults(<APPEND>)", processPage);
      }
    }
    // Adding the supporting optional processes for the Case Type (or at a level of the Case Type) to ProcessListForOffline
    final ClipboardProperty caseWideSupportingProcess = caseType.getProperty("pyFlowsToStart");
    // Case-wide supporting processes come from pyFlowsToStart and are read through pyFlowType
    // rather than pyFlowName.
    for (final Iterator supportingProcessIterator = caseWideSupportingProcess.iterator(); supportingProcessIterator.hasNext();) {
      final ClipboardPage pySupportingProcess = ((ClipboardProperty) supportingProcessIterator.next()).getPageValue();
      processPage = getTools().createPage("Rule-Obj-Flow", "");
      processPage.putString("pyClassName", classNameForCase);
      processPage.putString("pyFlowType", pySupportingProcess.getString("pyFlowType"));
      processListForOffline.putPage("pxResults(<APPEND>)", processPage);
    }
    //set the property on the case type page to track the fact that Initialization stage is added to the case type package - which will be used on the server side
    caseType.putString("CaseTypeWithInitializationStage", String.valueOf(isCaseTypeWithInitializationStage));
    if (!isCaseTypeWithInitializationStage) {
      // Adding Start case main process
      processPage = getTools().createPage("Rule-Obj-Flow", "");
      processPage.putString("pyClassName", classNameForCase);
      processPage.putString("pyFlowType", "pyStartCase");
      processListForOffline.putPage("pxResults(<APPEND>)", processPage);

    }
    /*
     * Calls the activity to create temporary work page
     */
    final ParameterPage tempParamPage = new ParameterPage();
    // The work page class here is always the case class; only the optimized path can substitute a
    // parent-class flow.
    tempParamPage.putParamValue("InsClass", classNameForCase);
    if (!isCaseTypeWithInitializationStage)
      tempParamPage.putParamValue("FlowType", "pyStartCase");
    final StringMap aKeyMap = new HashStringMap();
    aKeyMap.putString("pyClassName", "@baseclass");
    aKeyMap.putString("pyActivityName", "pzDataSyncGenerateTempWorkPage");
    getTools().doActivity(aKeyMap, caseType, tempParamPage);
    // Flows are queued before the case rule, so in a top-level call they are packaged before
    // packageCaseRule is reached.
    packageFlows(processListForOffline, (isCaseTypeWithInitializationStage ? caseType : null));
    processListForOffline.removeFromClipboard();
    packageCaseRule(caseType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlows(final ClipboardPage flowList, final ClipboardPage caseType) {
    // Walks pxResults in order and queues one flow rule per page under the given case type.
    final ClipboardProperty flowPxResults = flowList.getProperty("pxResults");
    final Iterator ite = flowPxResults.iterator();

    while (ite.hasNext()) {
      final ClipboardProperty flowProp = (ClipboardProperty) ite.next();
      final ClipboardPage flowPage = flowProp.getPageValue();
      // A page labelled "No cases available." ends the loop, so no entry after it is packaged.
      if (flowPage.getString("pyLabel").equals("No cases available."))
        break;
      final String pyClassName = flowPage.getString("pyClassName");
      final String pyFlowType = flowPage.getString("pyFlowType");
      packageFlowRule(caseType, pyClassName, pyFlowType);
    }
    // The list page is removed after its flows are queued.
    flowList.removeFromClipboard();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowRule(final ClipboardPage flowPage) {
    oLog.debug(ENGINE_API + "Queue packaging flow rule with inputs[" + flowPage + CLOSE_SQUARE);
    // Builds the flow packager from the flow page as given.
    final BaseComponentPackager flowPackager = new FlowPackager(flowPage);
    packageComponent(flowPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowRule(final String flowClass, final String flowType) {
    // Chains to the case-type form with no case type, which then sets isSubProcess to false.
    packageFlowRule(null, flowClass, flowType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowRule(final ClipboardPage caseType, final String flowClass, final String flowType) {
    packageFlowRule(caseType, flowClass, flowType, false);
  }

  @Override
  public void packageFlowRule(final String flowClass, final String flowType, final StringMap callParamsPage) {
    // Chains with isSubProcess false.
    packageFlowRule(flowClass, flowType, callParamsPage, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowRule(final String flowClass, final String flowType, final boolean isSubProcess) {
    oLog.debug(ENGINE_API + "Queue packaging flow rule with inputs[" + flowClass + COMMA + flowType + CLOSE_SQUARE);
    final BaseComponentPackager flowPackager = new FlowPackager(null, flowClass, flowType, isSubProcess);

    packageComponent(flowPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowRule(final ClipboardPage caseType, final String flowClass, final String flowType, final boolean isSubProcess) {
    oLog.debug(ENGINE_API + "Queue packaging flow rule with inputs[" + flowClass + COMMA + flowType + CLOSE_SQUARE);
    // Every flow overload ends in a FlowPackager queued through packageComponent, so repeated
    // flows collapse by key.
    final BaseComponentPackager flowPackager = new FlowPackager(caseType, flowClass, flowType, isSubProcess);

    packageComponent(flowPackager);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowRule(final String flowClass, final String flowType, final StringMap callParamsPage, final boolean isSubProcess) {
    oLog.debug(ENGINE_API + "Queue packaging flow rule with inputs[" + flowClass + COMMA + flowType + CLOSE_SQUARE);
    final BaseComponentPackager flowPackager = new FlowPackager(flowClass, flowType, callParamsPage, isSubProcess);

    packageComponent(flowPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowRule(final String flowClass, final String flowType, final StringMap callParamsPage, final boolean isSubProcess, String hash) {
    oLog.debug(ENGINE_API + "Queue packaging flow rule with inputs[" + flowClass + COMMA + flowType + CLOSE_SQUARE);
    final BaseComponentPackager flowPackager = new FlowPackager(flowClass, flowType, callParamsPage, isSubProcess, hash);
    packageComponent(flowPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageCaseRule(final String aClassName, final String aPurpose) {
    oLog.debug(ENGINE_API + "Queue packaging case rule with inputs[" + aClassName + COMMA + aPurpose + CLOSE_SQUARE);
    final BaseComponentPackager casePackager = new CasePackager(aClassName, aPurpose);
    packageComponent(casePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageCaseRule(final ClipboardPage aCasePage) {
    oLog.debug(ENGINE_API + "Queue packaging case rule with inputs[" + aCasePage + CLOSE_SQUARE);
    final BaseComponentPackager casePackager = new CasePackager(aCasePage);
    packageComponent(casePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageDataPage(final String aDpName) {
    oLog.debug(ENGINE_API + "Queue packaging data page with inputs[" + aDpName + CLOSE_SQUARE);
    // Plain data pages take this path from handleDataPagePackaging and
    // packagePrivateDataPages4FullSync.
    final BaseComponentPackager dataPagePackager = new DataPagePackager(aDpName);
    packageComponent(dataPagePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageDataPage(final String aDpName, final Boolean forcePackage) {
    // forcePackage must not be null: both toString and booleanValue dereference it.
    oLog.debug(ENGINE_API + "Queue packaging data page with inputs[" + aDpName + ", " + forcePackage.toString() + CLOSE_SQUARE);
    final BaseComponentPackager dataPagePackager = new DataPagePackager(aDpName, forcePackage.booleanValue());
    packageComponent(dataPagePackager);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void packageLargeDataPage(final String aDpName) {
    oLog.debug(ENGINE_API + "Queue packaging large data page with inputs[" + aDpName + CLOSE_SQUARE);
    // Large data pages are queued here from the white list, search and native-list paths, and from
    // deferred private data.
    final BaseComponentPackager dataPagePackager = new LargeDataPagePackager(aDpName);
    packageComponent(dataPagePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageParameterizedDataPage(String aDpName) {
    oLog.debug(ENGINE_API + "Queue packaging data page with inputs[" + aDpName + CLOSE_SQUARE);
    // Chosen when a recorded or white-listed page is judged parameterized.
    BaseComponentPackager clipboardPagePackager = new ParameterizedDataPagePackager(aDpName);
    packageComponent(clipboardPagePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageClipboardPage(final String contextPageRef, final String itemKey, final String itemCategory) {
    // The short overloads pass null for the missing insKey, update time and property list.
    packageClipboardPage(contextPageRef, itemKey, itemCategory, null, null, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageClipboardPage(final String contextPageRef, final String itemKey, final String itemCategory, final String insKey, final String updateDateTime) {
    packageClipboardPage(contextPageRef, itemKey, itemCategory, insKey, updateDateTime, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageClipboardPage(final String contextPageRef, final String itemKey, final String itemCategory, final String insKey, final String updateDateTime, final List<String> propertiesToAccess) {
    oLog.debug(ENGINE_API + "Queue packaging clipboard page with inputs[" + contextPageRef + COMMA + itemKey + COMMA + itemCategory + COMMA + updateDateTime + COMMA + propertiesToAccess + CLOSE_SQUARE);
    // Passes on the compression threshold and level read in init.
    final BaseComponentPackager clipboardPagePackager = new ClipboardPagePackager(contextPageRef, itemKey, itemCategory, insKey, updateDateTime, propertiesToAccess, minimumItemDataSizeThatRequiresCompression, itemDataCompressionLevel);
    packageComponent(clipboardPagePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageLocale(final String localeName, final String dataJSON) {
    oLog.debug(ENGINE_API + "Queue packaging clipboard page with inputs[" + localeName + COMMA + dataJSON + CLOSE_SQUARE);
    final BaseComponentPackager localePackager = new LocalePackager(localeName, dataJSON);
    packageComponent(localePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageParagraph(final String paragraphKey, final String htmlStream) {
    // The two-argument form passes an empty insKey.
    packageParagraph(paragraphKey, htmlStream, "");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageParagraph(final String paragraphKey, final String htmlStream, final String insKey) {
    oLog.debug(ENGINE_API + "Queue packaging clipboard page with inputs[" + paragraphKey + COMMA + htmlStream + COMMA + insKey + CLOSE_SQUARE);
    BaseComponentPackager paragraphPackager = new ParagraphPackager(paragraphKey, htmlStream, insKey);
    packageComponent(paragraphPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageSignature(final String key, final String data, final String insKey, final String createdDateTime) {
    oLog.debug(ENGINE_API + "Queue packaging signature with inputs[" + key + COMMA + data + COMMA + insKey + COMMA + createdDateTime + CLOSE_SQUARE);
    // Queues the signature data with its key, insKey and creation time.
    BaseComponentPackager attachmentPackager = new SignaturePackager(key, data, insKey, createdDateTime);
    packageComponent(attachmentPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String packageReportDefinition(final String reportDefinitionName, final String contextClassName, final String pzInsKey, final String data) {
    oLog.debug(ENGINE_API + "Queue packaging ReportDefinition with inputs[" + reportDefinitionName + COMMA + contextClassName + COMMA + pzInsKey + CLOSE_SQUARE);
    BaseComponentPackager rdPackager = new ReportDefinitionPackager(reportDefinitionName, contextClassName, pzInsKey, data);
    packageComponent(rdPackager);
    // The key is returned after queuing, even when packageComponent skipped the packager as a
    // duplicate.
    return rdPackager.getKey();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageValidate(final String validateName, final String className) {
    oLog.debug(ENGINE_API + "Queue packaging Validate with inputs[" + validateName + COMMA + className + CLOSE_SQUARE);
    // Builds the validate packager from the rule name and class.
    final BaseComponentPackager validatePackager = new ValidatePackager(validateName, className);
    packageComponent(validatePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageValidate(final ClipboardPage validatePage) {
    oLog.debug(ENGINE_API + "Queue packaging Validate with inputs[" + validatePage + CLOSE_SQUARE);
    final BaseComponentPackager validatePackager = new ValidatePackager(validatePage);
    packageComponent(validatePackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageReferencedDecisionTables(ClipboardPage page) {
    // Each referenced-rule method filters pxRuleReferences by one rule class and passes (name,
    // class) to the matching package method.
    packageReferencedRule(page, "Rule-Declare-DecisionTable", this::packageDecisionTable);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageReferencedDecisionTrees(ClipboardPage page) {
    packageReferencedRule(page, "Rule-Declare-DecisionTree", this::packageDecisionTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageReferencedWhenRules(ClipboardPage page) {
    packageReferencedRule(page, "Rule-Obj-When", this::packageWhenRule);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageReferencedValidates(ClipboardPage page) {
    packageReferencedRule(page, "Rule-Obj-Validate", this::packageValidate);
  }

  /**
   * Add command to delete (physically and slice) attachment
   * @param siip
   */
  @Override
  public void packageRemoveBinaryAttachment(final ClipboardPage siip){
    oLog.debug(ENGINE_API + "Queue packaging attachment with inputs[" + siip + CLOSE_SQUARE);
    // The single-argument AttachmentPackager form builds the delete command from the SIIP page.
    BaseComponentPackager attachmentPackager = new AttachmentPackager(siip);
    packageComponent(attachmentPackager);
  }

  /**
   * Add command to move/copy attachment (physically and slice)
   * @param attachment
   */
  @Override
  public void packageMoveBinaryAttachment(final ClipboardPage attachment, String clientTempHandle){
    oLog.debug(ENGINE_API + "Queue packaging attachment with inputs[" + attachment + COMMA + clientTempHandle + CLOSE_SQUARE);
    // The client temp handle tells the packager which client attachment to move.
    BaseComponentPackager attachmentPackager = new AttachmentPackager(attachment, clientTempHandle);
    packageComponent(attachmentPackager);
  }

  /**
   * Add command to add (physically and slice) attachment
   * @param attachment
   */
  @Override
  public void packageAddBinaryAttachment(final ClipboardPage attachment){
    oLog.debug(ENGINE_API + "Queue packaging attachment with inputs[" + attachment + CLOSE_SQUARE);
    // A null client handle selects the add case of AttachmentPackager.
    BaseComponentPackager attachmentPackager = new AttachmentPackager(attachment, null);
    packageComponent(attachmentPackager);
  }

  /**
   * Add command to add (only patition, without .pxInternalContent) attachment
   * @param stub
   */
  @Override
  public void packageBinaryAttachmentStub(final ClipboardPage stub){
    oLog.debug(ENGINE_API + "Queue packaging attachment stub with inputs[" + stub + CLOSE_SQUARE);
    // Stubs go through a separate packager for partition data only.
    BaseComponentPackager attachmentPackager = new AttachmentStubPackager(stub);
    packageComponent(attachmentPackager);
  }

  /**
   * Package the validate rules present in the white-list
   */
  @Override
  public void packageWhitelistedValidates() {
    // Rows have the form "Class!Name": "Work-A!ValidateAddress" queues
    // packageValidate("ValidateAddress", "Work-A"). Blank rows are skipped, rows without "!" are
    // logged, and parts after the second are ignored. Unlike packageWhitelistedRule, rows are not
    // trimmed.
    final String[] validateRows = getConfigParser().getValidateRuleWhiteList();
    String[] validateRowValues;
    String validateClassName, validateName;

    for (final String validateRow : validateRows) {
      if (!StringUtils.isBlank(validateRow)) {
        validateRowValues = validateRow.split(PackageRuntime.EXCLAMATION);
        if (validateRowValues.length > 1) {
          validateClassName = validateRowValues[0];
          validateName = validateRowValues[1];
          packageValidate(validateName, validateClassName);
        } else {
          oLog.debug(ENGINE_API + "Not packaging whitelisted validate. Invalid row: " + validateRow);
        }
      }
    }
  }

  /**
   * Package the when rules present in the white-list
   */
  @Override
  public void packageWhitelistedWhenRules() {
    // When, decision table and decision tree white lists all go through packageWhitelistedRule
    // with their own package method.
    this.packageWhitelistedRule(getConfigParser().getWhenRuleWhiteList(), this::packageWhenRule);
  }

  /**
   * Package the decision tables present in the white-list
   */
  @Override
  public void packageWhitelistedDecisionTables() {
    this.packageWhitelistedRule(getConfigParser().getDecisionTablesWhiteList(), this::packageDecisionTable);
  }

  /**
   * Package the decision trees present in the white-list
   */
  @Override
  public void packageWhitelistedDecisionTrees() {
    this.packageWhitelistedRule(getConfigParser().getDecisionTreeWhiteList(), this::packageDecisionTree);
  }

  /**
   * Package the rules present in the white-list
   *
   * @param whiteList the whiteList entry value
   * @param packagingFunction Function to handle packaging, the string arguments
   * are stream name, className
   */
  protected void packageWhitelistedRule(String[] whiteList, BiConsumer<String, String> packagingFunction) {
    // Rows are trimmed and split on "!", and the consumer receives (name, class), the reverse of
    // the row order. " Work-A!IsOpen " gives ("IsOpen", "Work-A").
    htmlRuleRowStream(whiteList).map(row -> row.split(PackageRuntime.EXCLAMATION))
                                .forEach(ruleIDArray -> {
                                  if (ruleIDArray.length > 1) {
                                    packagingFunction.accept(ruleIDArray[1], ruleIDArray[0]);
                                  } else {
                                    oLog.debug(String.format("%s Invalid row %s in whitelist %s", ENGINE_API, Arrays.toString(ruleIDArray), Arrays.toString(whiteList)));
                                  }
                                });

  }

  /**
   * Clean and stream 
   *
   * @param htmlRuleRows
   * @return
   */
  public static Stream<String> htmlRuleRowStream(String[] htmlRuleRows) {
    // Drops blank rows and trims the others: [" Work-A!W1 ", "  "] gives ["Work-A!W1"].
    return Arrays.stream(htmlRuleRows)
                 .filter(StringUtils::isNotBlank)
                 .map(String::trim);
  }

  @Override
  public void packageDataPages() {

    // Order matters. White-listed pages are handled first so their names are in
    // packagedFromWhiteList before the recorded-page loop. Widget, search and native-list pages
    // pass addToBlacklist true where they are packaged directly, so the loop skips them too.
    if (!isDeltaSync()) {
      packageWhitelistDataPages();
    }

    packageMobileWidgetDataPage();
    if (isMobileSearchEnabled()) {
      packageMobileSearchDataPages();
    }

    if (isNativeListPackagingSupported()) {
      packageNativeListDataPages();
    }

    // These are the data pages the thread recorded since startDataPageRecording.
    final Set<DataPageAccessDetail> dPSet = getCurrentThread().getRecordedDataPagesDetails();

    for (final DataPageAccessDetail dPDetail : dPSet) {
      final String dataPageName = dPDetail.getDataPageName();
      // Example: a recorded page in the full-sync black list is skipped in both modes. A page only
      // in the delta black list is skipped in delta sync but packaged in full sync.
      if (dataPageBlackList.contains(dataPageName) || packagedFromWhiteList.contains(dataPageName) || (isDeltaSync() && dataPageDeltaSyncBlackList.contains(dataPageName))) {
        oLog.debug(ENGINE_API + "Not packaging blacklisted or whitelisted datapage - " + dataPageName);
      } else {
        // Recorded pages are not added to the black list; duplicates among them are caught by
        // packageComponent's key check.
        handleDataPagePackaging(dataPageName, isParameterizedDataPage(dPDetail), false);
      }
    }
  }

  @Override
  public void packagePrivateDataPages4FullSync() {
    // Runs only in full sync with caching on; in any other case nothing is queued.
    final IPackageConfig packageConfig = getDataSyncContext().getPackageConfig();
    if (!isDeltaSync() && packageConfig.isCachingOn()) {
      ClipboardPage caseTypeList;
      Set<ICachedDataPageInfo> localDataPages = null;
      final CachedPackageEntry commonPackage = PackagingCacheManager.getInstance().getCachedPackageEntry();

      // CaseStrList is created when absent so the cached case type list can be written to its
      // pyLabel.
      caseTypeList = getTools().findPage("CaseStrList");
      if (caseTypeList == null) {
        caseTypeList = getTools().createPage("", "CaseStrList");
      }

      // If the commonPackage is not null and there is no new common package pending for update, then go ahead with package common.
      if (commonPackage != null && !commonPackage.isPendingUpdate()) {
        caseTypeList.putString("pyLabel", commonPackage.getCaseTypeListStr());
        localDataPages = commonPackage.getPrivateDataPageSet();
        final Map<String, String> recordedflowCache = commonPackage.getFlowCache();
        final ICache flowCache = getCacheManager().getCache("RULE-OBJ-FLOW");
        // Each recorded flow key is put into the RULE-OBJ-FLOW cache before the data pages are
        // queued.
        for (final Map.Entry<String, String> entry : recordedflowCache.entrySet()) {
          flowCache.put(entry.getKey(), entry.getKey());
        }
      } else {
        localDataPages = privateDataPages;
      }

      // Package all the datapages above.
      for (final ICachedDataPageInfo dPDetail : localDataPages) {
        final String dpName = dPDetail.getDataPageName();
        // The large flag is checked before the parameterized flag, so a page marked both is
        // packaged as large.
        if (dPDetail.isLargeDataPage()) {
          packageLargeDataPage(dpName);
        } else if (dPDetail.isParameterizedDataPage()) {
          packageParameterizedDataPage(dpName);
        } else {
          packageDataPage(dpName);
        }
      }

    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cleanup() {
    // Per-run collections are replaced rather than cleared, so any packager still holding an old
    // set keeps it unchanged.
    pComponents = new HashSet<String>();
    pFailedComponents = new HashMap<String, Integer>();
    currentPackager = null;
    isComponentInProgress = false;
    enablePackaging = false;
    dataPageBlackList = new HashSet<String>();
    dataPageWhiteList = new HashSet<>();
    packagedFromWhiteList = new HashSet<>();
    ilPackagingContext.cleanup();
    packagingStartTime = packagingEndTime = 0;
    isDeltaSync = false;
    privateDataPages = null;
    offlineUtil = null;
    configParser = null;
    // Clearing the thread's context makes the next getInstance on this thread build a new object.
    // Fields not reset above therefore do not carry into the next run through getInstance.
    getCurrentThread().setPackageRuntimeContext(null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerPagesToChangeTrack(final String... clipboardPageName) {
    // Duplicate names collapse in the set. Because section packagers receive this set itself,
    // names registered here reach later section packaging.
    for (final String pageName : clipboardPageName) {
      pagesToChangeTrack.add(pageName);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageRecordedReportDefinitions() {
    // Each recorded map must carry pyClassName and pyName; they select the report definition rule
    // to open.
    final List<Map<String, String>> reportDefinitions = (List) getRecordManager().getReportDefinitionRecorder().getRecords();
    for (final Map<String, String> rd : reportDefinitions) {
      final String className = rd.get("pyClassName");
      final String name = rd.get("pyName");
      StringMap keyMap = new HashStringMap();
      keyMap.putString(PX_OBJ_CLASS, "RULE-OBJ-REPORT-DEFINITION");
      keyMap.putString(PY_CLASS_NAME, className);
      keyMap.putString(PY_STREAM_NAME, name);
      ClipboardPage rdPage;
      try {
        rdPage = getTools().getDatabase().open(keyMap, false);
        // The filters page under .pyContent is serialised to JSON and sent as the report's data
        // along with its pzInsKey.
        final ClipboardPage filtersPage = rdPage.getProperty(".pyContent.pyFilters").getPageValue();
        packageReportDefinition(name, className, rdPage.getStringIfPresent("pzInsKey"), filtersPage.getJSON(false));
      } catch (DatabaseException e) {
        oLog.error(ENGINE_API + "Error opening report definition from DB for inputs : " + className + EXCLAMATION + name + e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageProperty(final String propertyReference, final String className) {
    oLog.debug(ENGINE_API + "Queue packaging Property with inputs[" + propertyReference + COMMA + className);
    // The property reference and class are passed to PropertyPackager unchanged.
    final BaseComponentPackager propertyPackager = new PropertyPackager(propertyReference, className);
    packageComponent(propertyPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFlowActionRule(final String flowActionName, final String className) {
    oLog.debug(ENGINE_API + "Queue packaging FlowActionRule with inputs[" + flowActionName + COMMA + className);
    // FlowActionRulePackager takes the class first and the flow action name second.
    final BaseComponentPackager flowActionPackager = new FlowActionRulePackager(className, flowActionName);
    packageComponent(flowActionPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFunctionAlias(final String functionAliasName, final String className) {
    oLog.debug(ENGINE_API + "Queue packaging FunctionAlias with inputs[" + functionAliasName + COMMA + className);
    packageComponent(new FunctionAliasPackager(className, functionAliasName));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageFunction(final String functionName, final String libraryName) {
    oLog.debug(ENGINE_API + "Queue packaging Function with inputs[" + functionName + COMMA + libraryName);
    packageComponent(new FunctionPackager(functionName, libraryName));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageWorkItem(final String insKey) {
    oLog.debug(ENGINE_API + "Queue packaging WorkItem with inputs[" + insKey + CLOSE_SQUARE);
    // Work items by key use the same compression threshold and level as clipboard pages.
    final BaseComponentPackager workItemPackager = new WorkItemPackager(insKey, minimumItemDataSizeThatRequiresCompression, itemDataCompressionLevel);
    packageComponent(workItemPackager);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageWorkItem(final ClipboardPage workItem) {
    oLog.debug(ENGINE_API + "Queue packaging WorkItem with inputs[" + workItem + CLOSE_SQUARE);
    BaseComponentPackager workItemPackager = new WorkItemPackager(workItem, minimumItemDataSizeThatRequiresCompression, itemDataCompressionLevel);
    packageComponent(workItemPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageAdditionalCases(final String dataPageName) {
    oLog.debug(ENGINE_API + "Queue packaging AdditionalCases with inputs" + dataPageName);
    // Queues the additional cases named by the data page.
    BaseComponentPackager additionalCasePackager = new AdditionalCasesPackager(dataPageName);
    packageComponent(additionalCasePackager);
  }
  
/**
 * {@inheritDoc}
 */
@Override
public void packageAdditionalCases(Set<String> cases) {
	oLog.debug(ENGINE_API + "Queue packaging AdditionalCases");
	// Queues the given set of cases as one packager.
	BaseComponentPackager additionalCasePackager = new AdditionalCasesPackager(cases);
	packageComponent(additionalCasePackager);
}

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageBinaryOfflineAttachments() {

    try {

      // The mapping links client handles to server handles. It is consulted in all three passes
      // and cleaned at the end.
      final AttachmentsMapping mapping = new AttachmentsMapping(); // mapping store in each thread
      final boolean inDeltaSync = isDeltaSync();

      final ServerCommittedAttachmentsCache serverCommittedAttachments = new ServerCommittedAttachmentsCache();
      final ServerStubsAttachmentsCache serverAttachmentsStubs = new ServerStubsAttachmentsCache();
      final ClientNewAttachmentsCache clientAttachmentsNew = new ClientNewAttachmentsCache();
      
      // The known-to-server cache is built with the delta flag.
      final ClientKnownToServerAttachmentsCache clientAttachmentsKnownToServer = new ClientKnownToServerAttachmentsCache(inDeltaSync);

      //Iterate over attachments known to server and find those which should be deleted
      for (ClientKnownToServerAttachment knownToServerAttachment : clientAttachmentsKnownToServer) {

        // An attachment the client reports as known is removed only when its handle appears
        // nowhere on the server: not among the stubs, not among committed attachments, and not as
        // the server handle it maps to.
        final boolean isInStubs                         = serverAttachmentsStubs.contains(knownToServerAttachment.getHandle());
        final boolean isInAttachmentsByServerHandle     = serverCommittedAttachments.contains(knownToServerAttachment.getHandle());
        final boolean isInAttachmentsByClientHandle     = serverCommittedAttachments.contains(mapping.findServerHandle(knownToServerAttachment.getHandle()));

        if(!isInStubs && !isInAttachmentsByServerHandle && !isInAttachmentsByClientHandle){

          // Attachment is deleted on the server, so delete it in the client
          packageRemoveBinaryAttachment(knownToServerAttachment.getPage());
        }

      }


      //Iterate over stubs list from server and send as a stub
      for (ServerStubAttachment attachment : serverAttachmentsStubs) {

        // In delta sync a stub is sent only when the client reports that handle as new; in full
        // sync every stub is sent.
        if (inDeltaSync && !clientAttachmentsNew.contains(attachment.getHandle())) {
          // In delta sync and it's not new attachment on client, so we don't need the stub
          continue;
        }

        packageBinaryAttachmentStub(attachment.getPage());
      }

      //Iterate over attachments created on server and move/add them on the client
      for (ServerCommittedAttachment attachment : serverCommittedAttachments) {

        // Example: committed S1 maps to client C1. If C1 is in the client's new or known list, a
        // move using C1 is queued. Otherwise an add is queued unless the client already knows S1,
        // in which case nothing is sent.
        final String clientHandle = mapping.findClientHandle(attachment.getHandle());

        final boolean isInNew = clientAttachmentsNew.contains(clientHandle);
        final boolean isInKnownToServerByClientHandle = clientAttachmentsKnownToServer.contains(clientHandle);
        final boolean isInKnownToServerByServerHandle = clientAttachmentsKnownToServer.contains(attachment.getHandle());

        if (isInNew || isInKnownToServerByClientHandle) {
          // Move it from the client if the attachment has already been committed on client
          packageMoveBinaryAttachment(attachment.getPage(), clientHandle);
        } else if (!isInKnownToServerByServerHandle) {
          // Add the attachment if the client does not know it yet
          packageAddBinaryAttachment(attachment.getPage());
        }

      }

      // The mapping is cleaned against both client lists after all commands are queued.
      mapping.clean(clientAttachmentsNew, clientAttachmentsKnownToServer);

    } catch (DatabaseException e) {
      oLog.error("Error while packaging binary attachments: " + e.getMessage());
    }

  }


  @Override
  public void populateOfflineAttachmentListWithStubs(ClipboardPage pzOfflineAttachmentList){

    // Stubs are appended after any rows already in pxResults.
    final ClipboardProperty linkAttachPxResults = pzOfflineAttachmentList.getProperty("pxResults");

    //Get attachments stubs
    final ServerStubsAttachmentsCache serverStubAttachments;
    try {
      serverStubAttachments = new ServerStubsAttachmentsCache();
    } catch (DatabaseException e) {
      // If the stub list cannot be read, the list is left unchanged.
      oLog.error("Error while retrieving attachment stubs list from database: " + e.getMessage());
      return;
    }

    final String userName = getTools().getRequestor().getRequestorPage().getString(PY_USER_NAME);

    //Append attachment stubs to the end of the list
    for (ServerStubAttachment stubAttachment : serverStubAttachments) {
      // Each stub becomes a link-attachment page tagged with the requestor's pyUserName.
      ClipboardPage linkAttachmentStubPage = LinkAttachmentStub.create(stubAttachment.getPage(), userName);
      linkAttachPxResults.add(linkAttachmentStubPage);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startDataPageRecording() {
    getCurrentThread().startRecordingDataPageAccess(); // Start the data page recording at the thread level so that all data pages accessed on the thread e.g. when-gen-activity

    // Populate the blacklisted and whitelisted data pages
    prepareDataPageBlackList();
    // The lists are prepared at the start of recording, so stopDataPageRecording's call to
    // packageDataPages sees them. This is also where the config parser is first built if nothing
    // built it earlier.
    prepareDataPageWhiteList();
    prepareDeltaDataPageBlackList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopDataPageRecording() {
    getCurrentThread().stopRecordingDataPageAccess(); // stop the data page recording at the end of processing

    /*
     * Packaging the data-pages used in the case
     */
    packageDataPages();

  }

  @Override
  public void addDataPageToForcePackagingList(String datapageName) {
    // Blank names are ignored; each name is kept for the rest of this instance.
    if (StringUtils.isNotBlank(datapageName)) {
      forcePackageableDataPageList.add(datapageName);
    }
  }

  @Override
  public boolean isDataPageInForcePackagingList(String datapageName) {
    // Blank names return false without consulting the set.
    if (StringUtils.isNotBlank(datapageName)) {
      return forcePackageableDataPageList.contains(datapageName);
    }
    return false;
  }

  @Override
  public List<ILargeDataPageDefinition> getLargeDataPageList() {
    // Starts from the white-listed large pages. Search pages are added only when search is enabled
    // and the client is hybrid or mobile, and native-list pages only when native lists are
    // supported.
    final Set<ILargeDataPageDefinition> set = getConfigParser().getWhiteListLargeDataPages();

    if (isMobileSearchEnabled() && isNativeSearchSupported()) {
      set.addAll(getMobileSearchLargeDataPages());
    }

    if (isNativeListPackagingSupported()) {
      set.addAll(getNativeListLargeDataPages());
    }

    // Returned as a list built from the combined set.
    return new ArrayList<>(set);
  }

  @Override
  public ISynchronizationResponseStreamer getSynchronizationResponseStreamer() {
    // A new streamer is created on each call.
    return new SynchronizationResponseStreamer(getTools());
  }

  @Override
  public ISynchronizationBundleProvider getSynchronizationBundleProvider() {
    PegaAPI tools = (PegaAPI) getTools();

    SynchronizationBundleDao dao = new SynchronizationBundleDao(tools);
    // Provider and scheduler share one DAO created for this call.
    return new SynchronizationBundleProvider(dao, new SynchronizationBundleScheduler(tools, dao));
  }

  @Override
  public ISynchronizationBundleBuilder getSynchronizationBundleBuilder() {
    PegaAPI tools = (PegaAPI) getTools();

    // The builder gets its own DAO, a bundle response streamer and a newly built data sync
    // handler.
    return new SynchronizationBundleBuilder(
      tools, new SynchronizationBundleDao(tools), new SynchronizationBundleResponseStreamer(tools), createDataSyncHandler());
  }

  @Override
  public IDataSyncCache getDataSyncCache() {
    // Delegates to the cache manager, creating it lazily if startPackaging has not run.
    return getCacheManager().getDataSyncCache();
  }

  @Override
  public void addMessageLocalizations(final List<String> localeRuleSets, final Map localeItem) {

    final List<String> messageInsNames = new ArrayList<>();
    // Collects the pxInsName of each recorded MESSAGE record and passes them with the locale
    // rulesets to MessageLocalizations, which adds entries to localeItem.
    for (final Map<String, String> recordedMessage : getRecords(Recorder.MESSAGE)) {
      messageInsNames.add(recordedMessage.get("pxInsName"));
    }

    final ILocalizations messageLocalizationsPackager = new MessageLocalizations(messageInsNames, localeRuleSets);
    messageLocalizationsPackager.addLocalizations(localeItem);
  }

  @Override
  public Set<ICachedDataPageInfo> getPrivateDataPages() {
    // Returns the live set, which is null before startPackaging and after cleanup.
    return privateDataPages;
  }

  /**
   * Insert the component in the packager queue.
   * 
   * @param basePackager
   *          the base packager
   */
  private void packageComponent(final BaseComponentPackager basePackager) {
    // A packager that cannot process is cleaned up and dropped without being recorded as packaged
    // or failed.
    if (!canProcess(basePackager)) {
      basePackager.cleanup();
      return;
    }
    // Skips keys packaged earlier in this run, and keys whose failure count exceeds
    // FAILED_THRESHOLD. With a threshold of 3, a component that keeps failing runs four times
    // (counts 1 to 4) and is skipped from the fifth request on.
    if (pComponents.contains(basePackager.getKeyWithCategory()) || (pFailedComponents.containsKey(basePackager.getKeyWithCategory())
        && pFailedComponents.get(basePackager.getKeyWithCategory()) > FAILED_THRESHOLD)) {
      basePackager.processDuplicate();
      basePackager.cleanup();
      oLog.debug(ENGINE_API + "Skipping packaging on duplicate item with key - " + basePackager.getKeyWithCategory());
    } else {
      // Not reentrant. While a packager runs, any packageComponent call it triggers is attached as
      // its child and handled after it finishes. Because the flag is reset before processChildren,
      // each child runs as top level and its own nested calls become its children, giving
      // depth-first order.
      if (!isComponentInProgress) {

        currentPackager = basePackager;
        isComponentInProgress = true;
        try {
          oLog.debug(ENGINE_API + "Begin packaging item with key - " + basePackager.getKeyWithCategory());
          // Get the packager save values. Clip would be set during packageComponent()
          saveValues = basePackager.getSaveValues();
          // Marks the key as packaged only if this completes; an exception sends it to the failure
          // counter instead, so it may be retried.
          basePackager.packageComponent();

          pComponents.add(basePackager.getKeyWithCategory());
          oLog.debug(ENGINE_API + "Finished packaging item with key - " + basePackager.getKeyWithCategory());
        } catch (final Exception e) {
          // Any Exception is counted and logged, and packaging moves on; the run is not aborted.
          incrementFailedComponentsThreshHold(basePackager.getKeyWithCategory());

          // Catch other exceptions also as this error need to be ignored and continue
          // with other components.
          oLog.error(ENGINE_API + "Error packaging item with key - " + basePackager.getKeyWithCategory() + ". Exception " + e);
          final StringWriter sw = new StringWriter();
          // The full stack trace is rendered into a string so it is logged as one error entry.
          e.printStackTrace(new PrintWriter(sw));
          final String exceptionAsString = sw.toString();
          oLog.error(ENGINE_API + "Exception stacktrace: " + exceptionAsString);

        }
        isComponentInProgress = false;

        // Children are processed even when the parent failed, then the parent is cleaned up.
        processChildren(basePackager);
        basePackager.cleanup();
      } else {
        // The child's canProcess check has already passed. Its duplicate check and cleanup happen
        // later, when processChildren feeds it back through this method.
        currentPackager.addChildPackager(basePackager);
      }

    }
  }

  /**
   * Get list of rules referenced by a specific rule class and process it with supplied function
   * @param page Clipboard page of operated rule, which refernces are processed
   * @param ruleObjClass className of referenced rules
   * @param packagingFunction Function to handle packaging function of referenced element
   */
  private void packageReferencedRule(ClipboardPage page, String ruleObjClass, BiConsumer<String, String> packagingFunction) {
    // Matching is case-insensitive on pxRuleObjClass: a reference of class "rule-obj-when" matches
    // "Rule-Obj-When". The consumer receives pyRuleName and pxRuleClassName.
    ClipboardProperty references = page.getProperty("pxRuleReferences");

    for (Object reference : references) {
      ClipboardPage referencesPage = ((ClipboardProperty) reference).getPageValue();

      if(referencesPage.getString("pxRuleObjClass").equalsIgnoreCase(ruleObjClass)){
        String ruleName = referencesPage.getString("pyRuleName");
        String className = referencesPage.getString("pxRuleClassName");

        packagingFunction.accept(ruleName, className);
      }

    }
  }


  /**
   * Check if component can be processed.
   * 
   * @param packager
   *          the packager
   * @return true, if successful
   */
  private boolean canProcess(final BaseComponentPackager packager) {
    // Delegates entirely to the packager.
    return packager.canProcess();
  }

  /**
   * Process children.
   * 
   * @param packager
   *          the packager
   */
  private void processChildren(final BaseComponentPackager packager) {
    // Each child goes through packageComponent again, so duplicate keys and the failure threshold
    // apply to children too.
    for (final IComponentPackager cPackager : packager.getChildren()) {
      packageComponent((BaseComponentPackager) cPackager);
    }
  }

  /**
   * The default implementation package the default system settings.
   */
  @Override
  public void packageSystemSettings() {
    // Default set of system setting to be packaged.
    packageComponent(new SystemSettingPackager((String) PEGA0107Alert.Setting.DEFAULT.getKey(), String.valueOf((Object) PEGA0107Alert.Setting.DEFAULT.getValue())));
  }

  /**
   * Gets the tools.
   * 
   * @return the tools
   */
  public PublicAPI getTools() {
    // Looked up on each call from the thread container rather than cached, so it reflects the
    // thread running the call.
    return ThreadContainer.get().getPublicAPI();
  }

  /**
   * Gets the current thread.
   *
   * @return the current thread
   */
  private IPRThread getCurrentThread() {
    return (IPRThread) ThreadContainer.get();
  }

  /**
   * Check if data page is parameterized or not
   * 
   * @param dpName
   *          the name of data page
   * @return true if DataPage is parameterized else false
   */
  private boolean isParameterizedDataPage(final String dpName) {
    // Opens the Rule-Declare-Pages rule by page name. Returns false for a missing rule, no
    // parameters, a blank or implicit first parameter, or a database error.
    final StringMap keyMap = new HashStringMap();
    keyMap.putString(PX_OBJ_CLASS, RULE_DECLARE_PAGES);
    keyMap.putString(PY_PAGENAME, dpName);
    ClipboardPage dataPage;

    try {
      dataPage = getTools().getDatabase().open(keyMap, false);
      if (dataPage == null) {
        oLog.debug("%s Error opening DataPage from DB for inputs, DP Name : %s - no such DataPage exists", ENGINE_API, dpName);
        return false;
      }
      final ClipboardProperty paramatersPropItems = dataPage.getProperty(PY_PARAMETERS);
      final Iterator parametersIterator = paramatersPropItems.iterator();
      if (paramatersPropItems.size() < 1) {
        return false;
      }
      // Only the first declared parameter is inspected
      final ClipboardProperty paramItem = (ClipboardProperty) parametersIterator.next();
      final String pyParametersParamName = paramItem.getPageValue().getString("pyParametersParamName");
      // Example: a first parameter named "Region" returns true, while "pyImplicitParameter" or a
      // blank name returns false.
      if (StringUtils.isBlank(pyParametersParamName) || pyParametersParamName.equals("pyImplicitParameter")) {
        return false;
      }
      return true;
    } catch (DatabaseException e) {
      oLog.error(ENGINE_API + "Error opening DataPage from DB for inputs. DP Name : " + dpName + "; " + e);
      return false;
    }
  }


  /**
   * Check is datapage from {@link DataPageAccessDetail} is parameterized
   *
   * @see DataPageAccessDetail
   * @param dataPageDetail A {@link DataPageAccessDetail} carrying requested datapage
   * @return true if DataPage is parameterized else false
   */
  private static boolean isParameterizedDataPage(final DataPageAccessDetail dataPageDetail) {
    ParameterPage parameterPage = dataPageDetail.getParameterPage();
    // Example: a flagged page whose parameters are only {pyImplicitParameter} is treated as
    // unparameterized, while {pyImplicitParameter, Region} is parameterized. A null parameter page
    // gives false.
    return dataPageDetail.isParameterizedDataPage() &&
            parameterPage != null &&
            !(parameterPage.size() == 1 && parameterPage.containsKey("pyImplicitParameter"));
  }

  /**
   * This method packages all the data pages present in white-list.
   */
  private void packageWhitelistDataPages() {
    boolean isDataPageLarge;
    String dataPageName;

    for (IDataPageConfig dpWhiteListRow : dataPageWhiteList) {
      // Null rows are skipped.
      if (dpWhiteListRow == null) {
        continue;
      }

      dataPageName = dpWhiteListRow.getName();
      isDataPageLarge = dpWhiteListRow.isLDP();

      if (isDataPageLarge) {
        // White-listed pages are not added to the black list here; packagedFromWhiteList keeps
        // them out of the recorded-page loop instead.
        handleLargeDataPagePackaging(dataPageName, false);
      } else {
        handleDataPagePackaging(dataPageName, isParameterizedDataPage(dataPageName), false);
      }
      // Recorded even when the page was invalid or deferred to private data, so the recorded-page
      // loop never repackages a white-listed name.
      packagedFromWhiteList.add(dataPageName);
    }
  }

  /**
   * This method packages data page configured in Application as source for mobile Today Widget
   */
  private void packageMobileWidgetDataPage() {
    final PublicAPI myTools = getTools();
    // Without an Application page, no widget page is handled.
    final ClipboardPage applicationPage = myTools.findPage(APPLICATION_PAGE);
    if (applicationPage == null) {
      oLog.info(ENGINE_API + "Cannot obtain Application page during packaging source data page for Today Widget");
      return;
    }

    final boolean isWidgetEnabled = applicationPage.getBoolean(MOBILE_WIDGET_ENABLED_PROPERTY);
    final String widgetSourceDp = applicationPage.getStringIfPresent(MOBILE_WIDGET_SOURCE_DP);
    // Both the widget source page and the widget configuration page must be valid, and the widget
    // must be enabled with a source named. Both are then handled with black-listing enabled.
    if (isWidgetEnabled && (widgetSourceDp != null) && myTools.isValidDataPage(widgetSourceDp) && myTools.isValidDataPage(MOBILE_WIDGET_CONFIGURATION_DP)) {
      oLog.info(ENGINE_API + "Packaging source data page for mobile Today Widget");
      handleDataPagePackaging(widgetSourceDp, false, true);
      handleDataPagePackaging(MOBILE_WIDGET_CONFIGURATION_DP, false, true);
    }
  }

  private String[] getRowsFromHtmlRule(final String htmlRuleName) {
    String[] dPStrArr = new String[0];

    final PublicAPI myTools = getTools();
    String className = "@baseclass";
    ClipboardPage primaryPage = myTools.getPrimaryPage();
    boolean dummyPrimaryPage = false;
    if (primaryPage != null) {
      className = primaryPage.getClassName();
    } else {
      primaryPage = myTools.createPage(className, "");
      dummyPrimaryPage = true;
    }

    final StringMap keys = new HashStringMap();
    keys.putString(PY_STREAM_NAME, htmlRuleName);
    keys.putString(PY_CLASS_NAME, className);
    keys.putString(PX_OBJ_CLASS, ROH_PXOBJCLASS);
    final String stream = myTools.getStream(keys, primaryPage);
    if (stream != null) {
      dPStrArr = stream.split(WHITELIST_DELIMITER);
      if (dummyPrimaryPage) {
        primaryPage.removeFromClipboard();
      }
    } else {
      oLog.error(ENGINE_API + "Stream returned for " + htmlRuleName + " is null");
    }

    return dPStrArr;
  }

  /**
   * The method prepares data pages with their parameters in white-list.
   */
  private void prepareDataPageWhiteList() {
    // Each list is replaced wholesale by the parser's result. Before startDataPageRecording the
    // fields hold the empty sets from their initializers.
    dataPageWhiteList = getConfigParser().getDataPageWhiteList();
    oLog.debug(ENGINE_API + "Whitelist data pages " + dataPageWhiteList);
  }

  /**
   * The method prepares the data-page black-list.
   */
  private void prepareDataPageBlackList() {
    // The full-sync black list, applied in both modes by packageDataPages.
    dataPageBlackList = getConfigParser().getDataPageBlackListFullSync();
    oLog.debug(ENGINE_API + "Blacklisted data pages " + dataPageBlackList);
  }

  /**
   * The method prepare delta sync blacklisted data pages.
   */
  private void prepareDeltaDataPageBlackList() {
    // Read from the delta-sync black list of the same parser.
    dataPageDeltaSyncBlackList = getConfigParser().getDataPageBlackListDeltaSync();
    oLog.debug(ENGINE_API + "Delat-Sync blacklisted data pages " + dataPageDeltaSyncBlackList);
  }

  /**
   * Increments the Threshold for a component that was not packaged.
   * 
   * @param key
   *          - Key of the component.
   */
  private void incrementFailedComponentsThreshHold(final String key) {
    // The first failure stores 1 and each later one adds 1: absent gives 1, 1 gives 2.
    // packageComponent compares this count with FAILED_THRESHOLD.
    if (pFailedComponents.containsKey(key)) {
      final int threshHold = pFailedComponents.get(key);
      pFailedComponents.put(key, threshHold + 1);
    } else {
      pFailedComponents.put(key, 1);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StringMap getStreamSaveValuesMap() {
    return saveValues;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LogHelper getLogger() {
    return oLog;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void record(final Recorder recorderType, final Map<String, String> record) {
    ((RecordManager) getRecordManager()).getRecorder(recorderType).record(record);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageWhenRule(final String whenName, final String className) {
    // The three IL packagers share ilPackagingContext, so state they collect, such as static
    // pages, is available to packageStaticPages later.
    final BaseComponentPackager whenPackager = new WhenRulePackager(whenName, className, this.ilPackagingContext);
    packageComponent(whenPackager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageDecisionTable(final String decisionTableName, final String className) {
    final BaseComponentPackager packager = new DecisionTableRulePackager(decisionTableName, className, this.ilPackagingContext);
    packageComponent(packager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void packageDecisionTree(final String decisionTreeName, final String className) {
    final BaseComponentPackager packager = new DecisionTreeRulePackager(decisionTreeName, className, this.ilPackagingContext);
    packageComponent(packager);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, String>> getRecords(final Recorder recorderType) {
    // The recorder's list is cast to maps of strings; the cast requires a RecordManager instance.
    return (List) ((RecordManager) getRecordManager()).getRecorder(recorderType).getRecords();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDeltaSync() {
    return isDeltaSync;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isOptimizedCasePackaging() {
    return isOptimizedCasePackaging;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRecordManager getRecordManager() {
    // Lazily created so recording works even before startPackaging; init replaces it.
    if (recordManager == null) {
      recordManager = new RecordManager();
    }
    return recordManager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ICacheManager getCacheManager() {
    if (cacheManager == null) {
      cacheManager = new CacheManager();
    }
    return cacheManager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IOfflineUtils getOfflineUtils() {
    // init runs once per created utility. cleanup sets the field to null, so the next call builds
    // and initialises a new one.
    if (offlineUtil == null) {
      offlineUtil = new OfflineUtils();
      offlineUtil.init();
    }
    return offlineUtil;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IBaseConfigParser getConfigParser() {
    // Built lazily with forced full sync false and the current isDeltaSync. If it is first called
    // before init chooses delta mode, it keeps the earlier flag until cleanup.
    if (configParser == null) {
      configParser = createAndGetConfigParser(false, isDeltaSync);
    }
    return configParser;
  }

  @Override
  public IBaseConfigParser createAndGetConfigParser(boolean isForcedFullSync, boolean isDeltaSync) {
    // Once a parser exists, the arguments are ignored and the existing parser is returned.
    if (configParser == null) {
      final IDataSyncContext dc = getDataSyncContext();
      // On the first build with an empty channelId and a data sync context present, the context's
      // channel id is taken; without a context the value becomes "".
      channelId = (channelId.isEmpty() && dc != null) ? dc.getChannelId() : "";
      final ClipboardPage offlineCustomTemplate = getCustomTemplate();
      // Precedence: a non-empty channel id selects the channel-based advanced parser. Otherwise,
      // no custom template selects the basic parser with the two flags, and a template selects the
      // template-based advanced parser.
      if (channelId != null && !channelId.isEmpty()) {
        configParser = new AdvancedConfigParser((PegaAPI) getTools(), channelId);
      } else if (offlineCustomTemplate == null) {
        configParser = new ConfigParser((PegaAPI) getTools(), isForcedFullSync, isDeltaSync);
      } else {
        configParser = new AdvancedConfigParser((PegaAPI) getTools(), offlineCustomTemplate);
      }
    }
    return configParser;
  }

  /**
   * Looks up the Rule-Config-Offline instance with pyID Custom; a DatabaseException is logged at
   * info level and gives null.
   */
  private ClipboardPage getCustomTemplate() {
    StringMap keyMap;
    ClipboardPage offlineConfigRule;
    try {
      keyMap = new HashStringMap();
      keyMap.putString(PX_OBJ_CLASS, "Rule-Config-Offline");
      keyMap.putString("pyID", "Custom");
      keyMap.putString("pxInsName", "CUSTOM");
      offlineConfigRule = getTools().getDatabase().open(keyMap, true);

    } catch (DatabaseException e) {
      oLog.info("Custom template rule not found");
      offlineConfigRule = null;
    }
    return offlineConfigRule;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateSyncMode(final boolean isDelta) {
    // Overrides init's decision for later checks; a config parser already built keeps the flag it
    // was created with.
    isDeltaSync = isDelta;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setOptimizedCasePackaging(final boolean isOptimizedCasePackaging) {
    this.isOptimizedCasePackaging = isOptimizedCasePackaging;
  }

  @Override
  public void packageDataTransform(String className, String dataTransformName) {
    // The two-argument form is not white-listed.
    this.packageDataTransform(className, dataTransformName, false);
  }

  @Override
  public void packageDataTransform(String className, String dataTransformName, boolean whiteListed) {
    oLog.debug(ENGINE_API + "Queue packaging data transform with inputs[" + dataTransformName + ", " + className + ", " + whiteListed + "]");
    // The whiteListed flag is passed to the packager with the class and transform name.
    final BaseComponentPackager dataTransformPackager = new DataTransformPackager(className, dataTransformName, whiteListed);
    packageComponent(dataTransformPackager);
  }

  @Override
  public void packageWhitelistedDataTransforms() {
    final String[] dTWhiteList = getConfigParser().getDataTransformWhiteList();
    // The static helper on DataTransformPackager handles the whole white list, not this runtime's
    // queue methods.
    DataTransformPackager.packageDataTransforms(dTWhiteList);
  }

  /**
   * Offline enhancement for packaging the worklist items.
   */
  public void packageWorkListItems() {
    oLog.debug(ENGINE_API + "packageWorkListItems ");

    // Work-list packaging is delegated entirely to WorkListHandler.
    final WorkListHandler workListProcessor = new WorkListHandler();
    workListProcessor.startProcessing();
  }

  /**
   * The method to package the private data
   */
  @Override
  public void packagePrivateData() {
    oLog.debug(ENGINE_API + "packagePrivateData ");

    // Private data is packaged first, then the static pages collected in ilPackagingContext so
    // far.
    final PrivateDataPackager privateDataPackager = new PrivateDataPackager();

    privateDataPackager.packageData();

    // Method to package static system page properties
    packageStaticPages();
  }

  /**
   * The method to package mobile portal harness.
   */
  @Override
  public void packagePortalHarness() {

    oLog.debug(ENGINE_API + "Packaging portal harness");
    final ClipboardPage pxThread = getTools().findPage("pxThread");
    if (pxThread != null) {
      final String servletName = pxThread.getStringIfPresent("pxReqServletName");
      String key = "";
      if (servletName != null) {
        // The key is the servlet name after its first "/": "app/My%20Portal" gives "My%20Portal",
        // later decoded to "My Portal". A name without "/" is kept whole, since indexOf gives -1.
        key = servletName.substring(servletName.indexOf('/') + 1, servletName.length());
      } else {
        oLog.error(ENGINE_API + "Cannot package portal harness as pxReqServletName is null to obtain the key.");
      }

      final ClipboardPage pyPortal = getTools().findPage("pyPortal");
      if (pyPortal != null) {
        // Harness name and class come from the first entry of pyPortalPages.
        final ClipboardPage portalPages = pyPortal.getProperty("pyPortalPages(1)").getPageValue();
        final String harnessName = portalPages.getString("pyHarnessName");
        final String harnessClass = portalPages.getString("pyHarnessClass");

        try {
          // The key is decoded as UTF-8; if pxReqServletName was absent, packaging continues with
          // an empty key.
          key = URLDecoder.decode(key, "UTF-8");
        } catch (final UnsupportedEncodingException exception) {
          oLog.error("Failed to decode the key: " + key);
        }
        final BaseComponentPackager portalHarnessPackager = new PortalHarnessPackager(key, harnessName, harnessClass);
        packageComponent(portalHarnessPackager);
      } else {
        oLog.error(ENGINE_API + "Cannot package portal harness as pyPortalPage is null. pyPortal is required to get the harness name and class");
      }
    } else {
      oLog.error(ENGINE_API + "Cannot package portal harness as pxRequestor is null");
    }
  }

  /**
   * Method to package the static assets referenced in the harness.
   */
  @Override
  public void packageHarnessStaticAssets(final String assets) {
    oLog.debug(ENGINE_API + "Packaging static assets referenced in harness");
    // Package other assets only for non - delta sync
    if (isDeltaSync != Boolean.TRUE) {
      final CacheManifestParser cacheManifestParser = new CacheManifestParser();
      // Empty script and link includes are stripped before the manifest URLs are parsed into
      // entries.
      final String manifestURLs = cacheManifestParser.removeEmptyScriptAndLinkIncludes(assets);
      // Fetch all the entries from the cache manifest file.
      final List<String> staticAsserts = cacheManifestParser.parseCacheManifest(manifestURLs);

      // Get all the ManifestEntryInfo for the assets.
      List<CacheManifestParser.ManifestEntryInfo> assertsEntryInfo = null;
      // prepare the ManifestEntryInfo
      assertsEntryInfo = cacheManifestParser.getStaticAssetEntryInfo(staticAsserts);
      packageStaticAssets(assertsEntryInfo);
    }
  }

  /**
   * Method to package the static assets present in the manifest file.
   */
  @Override
  public void packageStaticAssets() {
    oLog.debug(ENGINE_API + "Packaging static assets");
    final CacheManifestParser cacheManifestParser = new CacheManifestParser();

    // Get the name of the cache manifest using init path and namespace
    final List<CacheManifestParser.ManifestEntryInfo> manifestEntryInfo = cacheManifestParser.getManifestEntryInfo();
    packageStaticAssets(manifestEntryInfo);
  }

  /**
   * This method packages the urls present in the list.
   *
   * @param assets
   */
  private void packageStaticAssets(final List assets) {
    // Every list element must be a ManifestEntryInfo, or the cast throws ClassCastException; each
    // becomes one StaticAssetsPackager.
    for (final Iterator entryIterator = assets.iterator(); entryIterator.hasNext();) {
      final CacheManifestParser.ManifestEntryInfo entry = (CacheManifestParser.ManifestEntryInfo) entryIterator.next();
      final BaseComponentPackager staticAssetsPackager = new StaticAssetsPackager(entry);
      packageComponent(staticAssetsPackager);
    }
  }

  /**
   * The method to package client locale data.
   */
  @Override
  public void packageClientLocaleData() {

    oLog.debug(ENGINE_API + "Packaging client locale data");
    final IPRThread thread = getCurrentThread();
    final String[] pyLocalesListOfflineKeys = getConfigParser().getLocaleWhitelist();

    /* List of locale names to package
     * E.g. ["en_us":, "en_gb"]
     */
    final List<String> offlineLocales = new ArrayList<>();
    // en_us is always packaged first. White-listed names are lowercased and de-duplicated only
    // among themselves, so ["EN_GB", "en_gb", "EN_US"] gives ["en_us", "en_gb", "en_us"].
    offlineLocales.add("en_us");
    if (pyLocalesListOfflineKeys != null && pyLocalesListOfflineKeys.length > 0) {
      offlineLocales.addAll(Arrays.stream(pyLocalesListOfflineKeys).
        map(localeName -> localeName.toLowerCase()). // locale name to package
        distinct(). // Prevent duplicates
        collect(Collectors.toList()) //offline locales
      );
    }

    for (String locale : offlineLocales) {
      // Example key: "operator/locale.js?locale=en_gb". A repeated locale builds a packager
      // request with the same key string.
      final String key = String.format("operator/locale.js?locale=%s", locale);
      final BaseComponentPackager packager = new LocalizedStreamPackager(thread, locale, key, "APP-RESOURCE", "@baseclass", "pzClientLocaleData");
      packageComponent(packager);
    }
  }

  /**
   * Method used to package static system page properties.
   */
  @Override
  public void packageStaticPages() {
    // Iterates the static pages collected by the IL packagers and queues one
    // StaticSystemPagePropertyPackager per page.
    ilPackagingContext.forEachStaticPage(this::packageStaticPage);
  }

  private void packageStaticPage(final InsID insID, final String jsonString) {
    packageComponent(new StaticSystemPagePropertyPackager(insID, jsonString));
  }

  /**
   * Static, so entries are shared by every instance in the class loader and survive cleanup.
   */
  private static OfflineSyncMap mOfflineSyncStore = new OfflineSyncMap();

  @Override
  public void putOfflineSyncPack(final String key, final String value) {
    mOfflineSyncStore.put(key, value);
  }

  @Override
  public String getOfflineSyncPack(final String key) {
    return mOfflineSyncStore.get(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeOfflineSyncPack(final String key) {
    return mOfflineSyncStore.remove(key);
  }

  /**
   * Static like the sync pack store, so responses stay available to other threads' instances after
   * cleanup.
   */
  private static OfflineSyncNodeMap mOfflineSyncMap = new OfflineSyncNodeMap();

  @Override
  public boolean putOfflineSyncResponse(final String key, final String value) {
    return mOfflineSyncMap.put(key, value);
  }

  @Override
  public String getOfflineSyncResponse(final String key) {
    // A missing key returns null; otherwise the stored string is returned.
    final String pkgOffline = mOfflineSyncMap.get(key);
    if (null == pkgOffline) {
      return null;
    }
    return pkgOffline;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String removeOfflineSyncResponse(final String key) {
    return mOfflineSyncMap.remove(key);
  }

  @Override
  public void packageStreamRule(final String sectionName, final String sectionClass, final String pxObjClass) {
    // A blank section name, class or object class queues nothing.
    if (StringUtils.isBlank(sectionName) || StringUtils.isBlank(sectionClass) || StringUtils.isBlank(pxObjClass)) {
      return;
    }

    BaseComponentPackager packager = new StreamRulePackager(sectionName, sectionClass, pxObjClass);
    packageComponent(packager);
  }

  @Override
  public void packageReferencedSectionRules(ClipboardPage page) {
    // Referenced sections are queued as stream rules with the fixed Rule-HTML-Section object
    // class.
    packageReferencedRule(page, "Rule-HTML-Section", (ruleName, className) -> packageStreamRule(ruleName, className, "Rule-HTML-Section"));
  }

  @Override
  public IActionQueueProcessor getActionQueueProcessor() {
    // A new processor is created on each call.
    return new ActionQueueProcessor();
  }

  @Override
  public IDataSyncContext getDataSyncContext() {
    // Returns the shared DataSyncContext instance.
    return DataSyncContext.getInstance();
  }

  @Override
  public IDataSyncHandler createDataSyncHandler() {
    // Builds a packager, a sync record DAO and a fresh action queue processor for each handler.
    final PegaAPI pega = (PegaAPI) getTools();

    Packager packager = new Packager(pega);
    ISyncRecordDao syncRecordDao = new SyncRecordDaoFactory(pega).create();

    return new DataSyncHandler(pega, syncRecordDao, getActionQueueProcessor(), packager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void putMobileRemoteLogRequestMap(final String key, final Map<String, String> value) {
    // The remote log request map is static, shared like the offline sync maps.
    mobileRemoteLogRequestMap.put(key, value);
  }

  @Override
  public Map<String, String> removeMobileRemoteLogRequestMap(final String key) {
    return mobileRemoteLogRequestMap.remove(key);
  }

  @Override
  public boolean isMobileSearchEnabled() {
    // Each call evaluates the @baseclass when rule again. packageDataPages and
    // getLargeDataPageList may therefore evaluate these rules several times per run.
    final HashStringMap keyMap = new HashStringMap();
    keyMap.putString(PX_OBJ_CLASS, "Rule-Obj-When");
    keyMap.putString(PY_CLASS_NAME, "@baseclass");
    keyMap.putString(PY_BLOCK_NAME, MOBILE_SEARCH_IS_ENABLED_WHEN);
    return (Boolean) getTools().evaluateWhen(keyMap);
  }

  @Override
  public boolean isPegaMobileClient() {
    final HashStringMap keyMap = new HashStringMap();
    keyMap.putString(PX_OBJ_CLASS, "Rule-Obj-When");
    keyMap.putString(PY_CLASS_NAME, "@baseclass");
    keyMap.putString(PY_BLOCK_NAME, MOBILE_CLIENT_WHEN);
    return (Boolean) getTools().evaluateWhen(keyMap);
  }

  @Override
  public boolean isHybridClient() {
    final HashStringMap keyMap = new HashStringMap();
    keyMap.putString(PX_OBJ_CLASS, "Rule-Obj-When");
    keyMap.putString(PY_CLASS_NAME, "@baseclass");
    keyMap.putString(PY_BLOCK_NAME, HC7_WHEN);
    return (Boolean) getTools().evaluateWhen(keyMap);
  }

  @Override
  public boolean usesOffline() {
    final HashStringMap keyMap = new HashStringMap();
    keyMap.putString(PX_OBJ_CLASS, "Rule-Obj-When");
    keyMap.putString(PY_CLASS_NAME, "@baseclass");
    keyMap.putString(PY_BLOCK_NAME, USES_OFFLINE_WHEN);
    return (Boolean) getTools().evaluateWhen(keyMap);
  }

  @Override
  public void packageMobileSearchDataPages() {

    // Only hybrid or mobile clients get search pages.
    if (isNativeSearchSupported()) {

      oLog.debug("Packaging mobile search data pages");

      // The search configuration page and its large pages are handled only in full sync, all with
      // black-listing enabled.
      if (!isDeltaSync()) {
        handleDataPagePackaging(MOBILE_SEARCH_CONFIGURATION_DP, false, true);
        // The large pages come from the categories on the search configuration page, which is
        // handled just before.
        getMobileSearchLargeDataPages().forEach(dataPage -> handleLargeDataPagePackaging(dataPage.getName(), true));
      }

      // The recents data page is packaged in both full and delta sync.
      handleDataPagePackaging(MOBILE_SEARCH_RECENTS_DP, false, true);
    } else {
      oLog.debug("Search data pages are not packaged. Search is not supported by client.");
    }
  }

  private boolean isNativeSearchSupported() {
    // True if either when rule evaluates to true.
    return isHybridClient() || isPegaMobileClient();
  }

  /**
   * Gets the Search large datapage definitions
   *
   * @return a set of <code>ILargeDataPageDefinition</code> of Search large datapage definitions
   */
  @SuppressWarnings("unchecked")
  private Set<ILargeDataPageDefinition> getMobileSearchLargeDataPages() {

    final Set<ILargeDataPageDefinition> searchLargeDataPages = new HashSet<>();
    // Without the configuration page on the clipboard, the set is empty.
    final ClipboardPage configurationPage = getTools().findPage(MOBILE_SEARCH_CONFIGURATION_DP);

    if (configurationPage != null) {
      for (final Iterator categoriesIterator = configurationPage.getProperty(PY_CATEGORIES).iterator(); categoriesIterator.hasNext();) {
        final ClipboardPage categoryPage = ((ClipboardProperty) categoriesIterator.next()).getPageValue();
        // One definition per pyCategories entry, named by its pyDataPageName and allowed native
        // handling.
        final LargeDataPageDefinition definition = new LargeDataPageDefinition(categoryPage.getString(PY_DATA_PAGE_NAME));
        definition.setNaiveAllowed(true);
        searchLargeDataPages.add(definition);
      }
    }
    return searchLargeDataPages;
  }

  @Override
  public void packageNativeListDataPages() {

    // Requires a mobile client that uses offline, and packages only in full sync.
    if (isNativeListPackagingSupported()) {
      oLog.debug("Packaging native lists data pages");

      if (!isDeltaSync()) {
        getNativeListLargeDataPages().forEach(dataPage -> handleLargeDataPagePackaging(dataPage.getName(), true));
      }
    } else {
      oLog.debug("Native list data pages are not packaged. Native lists packaging is not supported by client.");
    }
  }

  @Override
  public boolean isNativeListPackagingSupported() {
    // Both the mobile-client and uses-offline when rules must be true.
    return isPegaMobileClient() && usesOffline();
  }

  /**
   * Gets the native list large datapage definitions
   *
   * @return a set of <code>ILargeDataPageDefinition</code> of native list large datapage definitions
   */
  private Set<ILargeDataPageDefinition> getNativeListLargeDataPages() {

    // A LinkedHashSet keeps the data sources in configuration order.
    final Set<ILargeDataPageDefinition> nativeListLargeDataPages = new LinkedHashSet<>();
    final IDataSyncContext context = getDataSyncContext();
    // Returns an empty set in delta sync, or when no context or channel configuration is
    // available.
    if (!isDeltaSync() && context != null) {

      final IMobileChannelConfiguration mobileChannelConf = context.getMobileChannelConfiguration();

      if (mobileChannelConf != null) {

        final List<NativeListDataSource> dataSources = mobileChannelConf.getNativeListsDataSources();
        dataSources.forEach(source -> {
          final LargeDataPageDefinition definition = new LargeDataPageDefinition(source.getName());
          definition.setNaiveAllowed(true);

          nativeListLargeDataPages.add(definition);
        });

      }
    }
    return nativeListLargeDataPages;
  }

  @Override
  public long getEstimatedFullSyncSize(String accessGroupKey, String channelId) {
    final FullSyncSizeEstimator estimator = FullSyncSizeEstimator.getInstance();
    // Precondition: pxRequestor and D_pyUserWorkList must both be on the clipboard. The assignment
    // count is the number of pxResults rows on the work list.
    final String userID = getTools().findPage("pxRequestor").getString("pyUserIdentifier");
    final int assignmentsCount = getTools().findPage("D_pyUserWorkList").getProperty("pxResults").size();
    return estimator.predictSize(accessGroupKey, channelId, userID, assignmentsCount);
  }

  @Override
  public void insertFullSyncSizeData(String accessGroupKey, String channelId, String operator, int assignmentsCount, long downloadSize) {
    final FullSyncSizeEstimator estimator = FullSyncSizeEstimator.getInstance();
    // Feeds one observed download size into the shared estimator, which predictSize above draws
    // on.
    estimator.insertData(accessGroupKey, channelId, operator, assignmentsCount, downloadSize);
  }
}
