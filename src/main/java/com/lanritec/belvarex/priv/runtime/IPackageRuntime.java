package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.IBaseConfigParser;
import com.lanritec.belvarex.priv.runtime.packaging.ICacheManager;
import com.lanritec.belvarex.priv.runtime.packaging.ICachedDataPageInfo;
import com.lanritec.belvarex.priv.runtime.packaging.IDataSyncCache;
import com.lanritec.belvarex.priv.runtime.packaging.ILargeDataPageDefinition;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.priv.runtime.packaging.IRecordManager;
import com.lanritec.belvarex.priv.runtime.synchronization.ISynchronizationResponseStreamer;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundleBuilder;
import com.lanritec.belvarex.priv.runtime.synchronization.bundling.ISynchronizationBundleProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <!-- REGISTER_VERSION --><br>
 * $Id: IPackageRuntime.java 190078 2016-04-29 13:52:50Z $
 */
public interface IPackageRuntime
{
    /**
     * The kinds of records that the packager collects; getRecords uses them.
     */
    public static enum Recorder {REPORT_DEFINITION,PARAGRAPH,MESSAGE}


  /**
   * Holds the value ModuleVersion.register returns for this file's revision string, registered
   * when the interface is initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: IPackageRuntime.java 190078 2016-04-29 13:52:50Z DevUserD $");

  /**
   * Generate the offline-style XML for the specified harness rule and recursively pack any nested
   * forms and sections.
   * 
   * @param harnessName
   *            The harness rule name to package.
   * @param harnessClass
   *            The harness rule class to package.
   * @param harnessRuleSet
   *            The harness rule set to package.
   * @param harnessRuleSetVersion
   *            The harness rule set version to package.
   * @param appName
   *            The application context name for the harness.
   * @param limitFormChildren
   *            If true, only the children required of the form harness should be packaged rather
   *            than a full recursive implementation
   */
  void packageHarness(String harnessName, String harnessClass, String harnessRuleSet, String harnessRuleSetVersion, String appName, boolean limitFormChildren);

  /**
   * Generate the offline-style XML for the specified harness rule and recursively pack any nested
   * forms and sections.
   * 
   * @param harnessName
   *            The harness rule name to package.
   * @param harnessClass
   *            The harness rule class to package.
   * @param harnessRuleSet
   *            The harness rule set to package.
   * @param harnessRuleSetVersion
   *            The harness rule set version to package.
   * @param appName
   *            The application context name for the harness.
   */
  void packageHarness(String harnessName, String harnessClass, String harnessRuleSet, String harnessRuleSetVersion, String appName);

  /**
   * Generate the offline-style XML for the specified harness rule.
   * 
   * @param harnessName
   *            The harness rule name to package.
   * @param harnessClass
   *            The harness rule class to package.
   * @param harnessRuleSet
   *            The harness rule set to package.
   * @param harnessRuleSetVersion
   *            The harness rule set version to package.
   */
  void packageHarness(String harnessName, String harnessClass, String harnessRuleSet, String harnessRuleSetVersion);

  /**
   * Generate the offline-style XML for the specified section rule.
   * 
   * @param sectionName
   *            The section rule name to package.
   * @param sectionClass
   *            The section rule class to package.
   * @param sectionRuleSet
   *            The section rule set to package.
   */
  void packageSection(String sectionName, String sectionClass, String sectionRuleSet);

  /**
   * 
   * @param streamName
   *            The stream rule name to package.
   * @param streamClass
   *            The stream rule class to package.
   * @param streamRuleSet
   *            The stream rule set name to package.
   */
  void packageStreamRule(String streamName, String streamClass, String streamRuleSet);

  /**
   * Generate the offline-style XML for the section rules referenced by the specified page,
   * which should be the work page.
   * 
   * @param workPage
   *            work page
   */
  void packageReferencedSectionRules(ClipboardPage workPage);

  /**
   * Generate the offline-style XML for the specified section rule.
   * 
   * @param sectionName
   *            The section rule name to package.
   * @param sectionClass
   *            The section rule class to package.
   * @param sectionRuleSet
   *            The section rule set to package.
   * @param preferClipboard
   *            If true, the section copy saved in the clipboard will be used instead of resolving an
   *            appropriate section rule
   */
  void packageSection(String sectionName, String sectionClass, String sectionRuleSet, boolean preferClipboard);

  /**
   * Generate the offline-style XML for the specified section rule.
   * 
   * @param sectionName
   *            The section rule name to package.
   * @param sectionClass
   *            The section rule class to package.
   * @param sectionRuleSet
   *            The section rule set to package.
   * @param preferClipboard
   *            If true, the section copy saved in the clipboard will be used instead of resolving an
   *            appropriate section rule
   * @param className
   *            The current primary page class used to ensure an appropriate section is packaged
   */
  void packageSection(String sectionName, String sectionClass, String sectionRuleSet, boolean preferClipboard, String className);

  /**
   * Generate the offline-style XML for the specified caseTypes.
   * 
   * @param scrapePage
   *            The scrape page containing the caseTypes to package.
   */
  void packageCaseTypes(ClipboardPage scrapePage);

  /**
   * Load all offline caseTypes to be packaged.
   */
  void packageOfflineCaseTypes();

  /**
   * Package the optimistic caseTypes.
   */
  void packageOptimisticCaseTypes();

  /**
   * Generate the offline-style XML for the specified caseType.
   * 
   * @param caseTypeName
   *            The caseType name to package.
   * @param caseTypeClass
   *            The caseType class to package.
   */
  void packageCaseRule(String caseTypeName, String caseTypeClass);

  /**
   * Generate the offline-style XML for the specified caseType.
   * 
   * @param caseTypePage
   *            The clipboard page for the caseType to package.
   */
  void packageCaseRule(ClipboardPage caseTypePage);

  /**
   * Generate the offline-style json for the specified activity rule.
   * 
   * @param activityName
   *            The activity rule name to package.
   * @param activityClass
   *            The activity rule class to package.
   * @param activityRuleSet
   *            The activity rule set to package.
   */
  void packageFlowAction(String activityName, String activityClass, String activityRuleSet);

  /**
   * Generate the offline-style json for the specified functional alias.
   * 
   * @param aliasName
   *            The alias rule name to package.
   * @param className
   *            The alias rule class to package.
   */
  void packageFunctionAlias(String aliasName, String className);

  /**
   * Generate the offline-style json for the specified function name.
   * 
   * @param functionName
   *            The function name rule name to package.
   * @param className
   *            The function name rule class to package.
   */
  void packageFunction(String functionName, String className);

  /**
   * Generate the offline-style json for the specified flow action.
   * 
   * @param flowName
   *            The flow action name to package.
   * @param flowClass
   *            The flow action class to package.
   * @param flowRuleSet
   *            The flow action rule set to package.
   * @param flowRuleSetVersion
   *            The flow action rule set version to package.
   */
  void packageFlowAction(String flowName, String flowClass, String flowRuleSet, String flowRuleSetVersion);

  /**
   * Generate the offline-style json for the specified local action.
   * 
   * @param localActionName
   *            The local action name to package.
   * @param localActionClass
   *            The local action class to package.
   * @param localActionRuleSet
   *            The local action rule set to package.
   */
  void packageLocalAction(String localActionName, String localActionClass, String localActionRuleSet);

  /**
   * Generate the offline-style json for the specified flow.
   * 
   * @param work
   *            The clipboard page for the work instance
   * @param flowName
   *            The flow name to package.
   * @param flowRuleSet
   *            The flow rule set to package.
   */
  void packageFlowRule(ClipboardPage work, String flowName, String flowRuleSet);

  /**
   * Generate the offline-style json for the specified flow.
   * 
   * @param flowName
   *            The flow name to package.
   * @param flowClass
   *            The flow class to package.
   */
  void packageFlowRule(String flowName, String flowClass);

  /**
   * Generate the offline-style json for the specified flow.
   * 
   * @param flowName
   *            The flow name to package.
   * @param flowClass
   *            The flow class to package.
   * @param params
   *            The flow parameters.
   */
  void packageFlowRule(String flowName, String flowClass, StringMap params);

  /**
   * Generate the offline-style json for the specified flow.
   * 
   * @param flowName
   *            The flow name to package.
   * @param flowClass
   *            The flow class to package.
   * @param params
   *            The flow parameters.
   * @param limitFormChildren
   *            If true, only the children required of the form harness should be packaged
   */
  void packageFlowRule(String flowName, String flowClass, StringMap params, boolean limitFormChildren);

  /**
   * Generate the offline-style json for the specified flow.
   * 
   * @param workPage
   *            The clipboard page for the work instance
   * @param flowName
   *            The flow name to package
   * @param flowClass
   *            The flow class to package
   * @param toDo
   *            true means to do / forward and false means local action
   */
  void packageFlowRule(ClipboardPage workPage, String flowName, String flowClass, boolean toDo);

  /**
   * Generate the offline-style json for the specified flow.
   * 
   * @param flowName
   *            The flow name to package.
   * @param flowClass
   *            The flow class to package.
   * @param limitFormChildren
   *            If true, only the children required of the form harness should be packaged
   */
  void packageFlowRule(String flowName, String flowClass, boolean limitFormChildren);

  /**
   * Generate the offline-style json for the specified flow.
   * 
   * @param flowName
   *            The flow name to package.
   * @param flowClass
   *            The flow class to package.
   * @param params
   *            The flow parameters.
   * @param limitFormChildren
   *            If true, only the children required of the form harness should be packaged
   * @param className
   *            Optional parameter for the main page class
   */
  void packageFlowRule(String flowName, String flowClass, StringMap params, boolean limitFormChildren, String className);

  /**
   * Package the flows of the given pages.
   * 
   * @param flowResult
   *            The loaded flow result page
   * @param flowName
   *            The page of the flow being packaged
   */
  void packageFlows(ClipboardPage flowResult, ClipboardPage flowName);

  /**
   * Generate the offline-style json for the specified flow rule.
   * 
   * @param flowPage
   *            The flow page to package.
   */
  void packageFlowRule(ClipboardPage flowPage);

  /**
   * Convenience method to allow packaging of top-level data pages by name (without class/category)
   * 
   * @param dataPageName
   *            data page to pack
   */
  void packageDataPage(String dataPageName);

  /**
   * Convenience method to allow packaging of top-level data pages by name (without class/category)
   * 
   * @param dataPageName
   *            data page to pack
   * @param force
   *            force packaging of the data page
   */
  void packageDataPage(String dataPageName, Boolean force);

  /**
   *
   * @param dataPageName
   *            large data page to pack
   *
   */
  void packageLargeDataPage(String dataPageName);

  /**
   * Package the tracked data pages
   */
  void packageDataPages();

  /**
   * Convenience method to allow packaging of parameterized Data Pages by name.
   * 
   * @param dataPageName
   *            name of the parameterized data page
   */
  void packageParameterizedDataPage(String dataPageName);

  /**
   * Packages clipboard page which name and type (PAGE or group) is provided.
   * 
   * @param pageName
   *            name of clipboard page to be packaged.
   * @param pageType
   *            page type (PAGE or PAGE-GROUP)
   * @param comparator
   *            comparator used for keys in the page groups
   */
  void packageClipboardPage(String pageName, String pageType, String comparator);

  /**
   * Packages clipboard page which name and type is provided, no matter of force context applied
   * 
   * @param pageName
   *            name of clipboard page to be packaged.
   * @param pageType
   *            page type (PAGE or PAGE-GROUP)
   * @param comparator
   *            comparator used for keys in the page groups
   * @param forceContext
   *            new context for page, format is
   *            <key>@<class>(.<key>@<class>).* , ex: pyWorkPage.Parent@Org-Work
   * @param pageClass
   *            class of the page
   */
  void packageClipboardPage(String pageName, String pageType, String comparator, String forceContext, String pageClass);

  /**
   * Packages clipboard page which name and type is provided, packages only specified properties
   * 
   * @param pageName
   *            name of clipboard page to be packaged.
   * @param pageType
   *            page type (PAGE or PAGE-GROUP)
   * @param comparator
   *            comparator used for keys in the page groups
   * @param forceContext
   *            new context for page, format is
   *            <key>@<class>(.<key>@<class>).* , ex: pyWorkPage.Parent@Org-Work
   * @param pageClass
   *            class of the page
   * @param propertyList
   *            list of properties to be packaged.
   */
  void packageClipboardPage(String pageName, String pageType, String comparator, String forceContext, String pageClass, List<String> propertyList);

  /**
   * Packages signature.
   * 
   * @param signatureName
   *            of the signature rule
   * @param signatureClass
   *            class
   * @param signatureRuleSet
   *            rule set
   * @param signatureRuleSetVersion
   *            version
   */
  void packageSignature(String signatureName, String signatureClass, String signatureRuleSet, String signatureRuleSetVersion);

  /**
   * Packs the locale into the generated data package.
   * 
   * @param localeName
   *            shortened locale name
   * @param packageFlag
   *            flag to pack or not to pack the locale
   */
  void packageLocale(String localeName, String packageFlag);

  /**
   * Packs paragraph by name and class.
   * 
   * @param paragraphName
   *            name of paragraph rule to be packaged
   * @param paragraphClass
   *            class of paragraph rule to be packaged
   */
  void packageParagraph(String paragraphName, String paragraphClass);

  /**
   * Packs paragraph by name and class.
   * 
   * @param paragraphName
   *            qualified name of paragraph rule to be packaged
   * @param className
   *            class of paragraph rule to be packaged
   * @param methodName
   *            method name
   */
  void packageParagraph(String paragraphName, String className, String methodName);

  /**
   * Packs report definition with name and class.
   * 
   * @param reportName
   *            name of report definition rule to be packaged
   * @param className
   *            class of the rule to be packaged
   * @param ruleSetName
   *            rule set name of the rule to be packaged
   * @param version
   *            rule set version of the rule to be packaged
   * @return Pyid of packaged report definition
   */
  String packageReportDefinition(String reportName, String className, String ruleSetName, String version);

  /**
   * Packs the property by name and class.
   * 
   * @param propertyName
   *            name of property
   * @param className
   *            class of the property
   */
  void packageProperty(String propertyName, String className);

  /**
   * Packs the flow action rule by name and class.
   *
   * @param actionName
   *            name of action rule
   * @param className
   *            class of the action rule
   */
  void packageFlowActionRule(String actionName, String className);

  /**
   * Packages the removal of a binary attachment.
   * 
   * @param attachment
   *            the removed attachment
   */
  void packageRemoveBinaryAttachment(ClipboardPage attachment);

  /**
   * Packages the move of an attachment to the given new location.
   * 
   * @param attachment
   * @param destination
   */
  void packageMoveBinaryAttachment(ClipboardPage attachment, String destination);

  /**
   * Packages an added binary attachment.
   * 
   * @param attachment
   *            the added attachment
   */
  void packageAddBinaryAttachment(ClipboardPage attachment);

  /**
   * Create a minimal stub for an attachment.
   * 
   * @param attachment
   *            the added attachment
   */
  void packageBinaryAttachmentStub(ClipboardPage attachment);

  /**
   * Packs the offline binary attachments into the offline payload.
   */
  void packageBinaryOfflineAttachments();

  /**
   * populate offline attachments into list with minimal information needed for creating stub
   * object.
   * 
   * @param sourcePage
   *            data from where attachment need to be populated.
   */
  void populateOfflineAttachmentListWithStubs(ClipboardPage sourcePage);

  /**
   * Opens a packaging pass. Pair it with endPackaging so the pass is closed.
   */
  void startPackaging();

  /**
   * Closes the pass opened by startPackaging.
   */
  void endPackaging();

  /**
   * Tells whether packaging may go on. Check it before calling the package methods.
   */
  boolean canPackage();

  /**
   * Takes a varargs list of page names, so callers may pass none, one or many. Zero names is a
   * legal call.
   */
  void registerPagesToChangeTrack(String... pageNamesToTrack);

  /** Allow the runtime to dispose of these resources */
  void cleanup();

  /**
   * Starts recording the data pages used during execution so they can be packaged.
   */
  void startDataPageRecording();

  /** Stops the data page recording */
  void stopDataPageRecording();

  /**
   * Packages report definitions recorded by {@link #startDataPageRecording() }.
   */
  void packageRecordedReportDefinitions();

  /**
   * Packages system settings
   */
  void packageSystemSettings();

  /**
   * Returns a map that stores values that are saved on stream
   * 
   * @return streamSaveValues
   */
  StringMap getStreamSaveValuesMap();

  /**
   * Returns the logger instance
   * 
   * @return logger
   */
  LogHelper getLogger();

  /**
   * Returns the streamer that the packaging engine will respond through
   * 
   * @return synchronizationResponseStreamer
   */
  ISynchronizationResponseStreamer getSynchronizationResponseStreamer();

  /**
   * Adds a data page to the force packaging list
   * 
   * @param dataPageToForcblyPackage
   */
  void addDataPageToForcePackagingList(String dataPageToForcblyPackage);

  /**
   * Returns True if the data page has been added to the list via the addDataPageToForcePackagingList
   * method.
   * 
   * @param dataPageNameToLookup
   * @return True if datapage is in force packaging list
   */
  boolean isDataPageInForcePackagingList(String dataPageNameToLookup);

  /**
   * Provides the provider of sync bundles for this build request.
   * 
   * @return The provider of bundles that should be used
   */
  ISynchronizationBundleProvider getSynchronizationBundleProvider();

  /**
   * Provides the builder used to compose the sync bundle data.
   * 
   * @return The builder object to use to compose the data
   */
  ISynchronizationBundleBuilder getSynchronizationBundleBuilder();

  /**
   * Provides the list of large data page definitions.
   */
  List<ILargeDataPageDefinition> getLargeDataPageList();

  /**
   * A four-argument form with its own name, apart from packageStreamRule, which takes no version.
   */
  void packageStream(String streamName, String streamClass, String ruleSet, String versionName);

  /**
   * Stores one set of key/value pairs under the given recorder. getRecords returns the stored sets
   * as a list of maps.
   */
  void record(Recorder recorder, Map<String, String> values);

  /**
   * Returns each set stored by record for this recorder as one map in the list.
   */
  List<Map<String, String>> getRecords(Recorder recorder);

  /**
   * Gives access to the data sync cache this runtime uses.
   */
  IDataSyncCache getDataSyncCache();

  /**
   * Reports the mode last set through updateSyncMode.
   */
  boolean isDeltaSync();

  /**
   * Reports the flag set through setOptimizedCasePackaging.
   */
  boolean isOptimizedCasePackaging();

  /**
   * Gives access to the record manager used while packaging.
   */
  IRecordManager getRecordManager();

  /**
   * Gives access to the cache manager used while packaging.
   */
  ICacheManager getCacheManager();

  /**
   * Gives access to the offline helper utilities.
   */
  IOfflineUtils getOfflineUtils();

  /**
   * Returns a config parser and creates nothing. Use createAndGetConfigParser when a new one must
   * be built.
   */
  IBaseConfigParser getConfigParser();

  /**
   * Builds a parser with the two given options and returns it. The flags choose whether default
   * entries and dynamic data are included.
   */
  IBaseConfigParser createAndGetConfigParser(boolean addDefault, boolean includeDynamicData);

  /**
   * Packages a work item found by its id string. The overload below takes the page itself.
   */
  void packageWorkItem(String pyId);

  /**
   * Packages a work item from a page the caller already holds.
   */
  void packageWorkItem(ClipboardPage page);

  /**
   * Takes the cases as one String. The Set overload takes them already split.
   */
  void packageAdditionalCases(String cases);

  /**
   * Takes the cases as a Set, so a repeated case is passed only once.
   */
  void packageAdditionalCases(Set<String> casesTopPackage);

  /**
   * Packages private data pages. The name ties this to full sync, not delta sync.
   */
  void packagePrivateDataPages4FullSync();

  /**
   * Sets the sync mode that isDeltaSync later reports.
   */
  void updateSyncMode(boolean isDeltaSync);

  /**
   * Sets the flag that isOptimizedCasePackaging reports.
   */
  void setOptimizedCasePackaging(boolean b);

  /**
   * Packages a data transform by name and class. It is the overload without the finalPass flag.
   */
  void packageDataTransform(String className, String dataTransformName);

  /**
   * finalPass marks whether this call belongs to the final packaging pass.
   */
  void packageDataTransform(String className, String dataTransformName, boolean finalPass);

  /**
   * Packages every data transform on the whitelist. No name is given.
   */
  void packageWhitelistedDataTransforms();

  /**
   * Packages a validate rule found by name and class.
   */
  void packageValidate(String validateName, String className);

  /**
   * Packages a validate rule from a page the caller already holds.
   */
  void packageValidate(ClipboardPage validate);

  /**
   * Packages every validate rule on the whitelist.
   */
  void packageWhitelistedValidates();

  /**
   * Packages every when rule on the whitelist.
   */
  void packageWhitelistedWhenRules();

  /**
   * Packages every decision table on the whitelist.
   */
  void packageWhitelistedDecisionTables();

  /**
   * Packages every decision tree on the whitelist.
   */
  void packageWhitelistedDecisionTrees();

  /**
   * Packages the decision tables referenced by the given page.
   */
  void packageReferencedDecisionTables(ClipboardPage decisionTables);

  /**
   * Packages the decision trees referenced by the given page.
   */
  void packageReferencedDecisionTrees(ClipboardPage decisionTrees);

  /**
   * Packages the when rules referenced by the given page.
   */
  void packageReferencedWhenRules(ClipboardPage whenRules);

  /**
   * Packages the validate rules referenced by the given page.
   */
  void packageReferencedValidates(ClipboardPage validate);

  /**
   * Packages a single when rule by name and class.
   */
  void packageWhenRule(String name, String className);

  /**
   * Packages a single decision table by name and class.
   */
  void packageDecisionTable(String name, String className);

  /**
   * Packages a single decision tree by name and class.
   */
  void packageDecisionTree(String name, String className);

  /**
   * The cache is a raw Map with no key or value types, so the compiler checks nothing about what
   * goes into it.
   */
  void addMessageLocalizations(List<String> messagesRefRules, Map localizationCache);

  /**
   * Packages the static pages.
   */
  public void packageStaticPages();

  /**
   * Stores a sync pack under a key. Use getOfflineSyncPack to read it and removeOfflineSyncPack to
   * drop it.
   */
  void putOfflineSyncPack(String key, String pack);

  /**
   * Reads the pack stored under the key by putOfflineSyncPack.
   */
  String getOfflineSyncPack(String key);

  /**
   * The boolean result reports the outcome of the removal.
   */
  boolean removeOfflineSyncPack(String key);

  /**
   * Unlike putOfflineSyncPack, this returns a boolean the caller can check.
   */
  boolean putOfflineSyncResponse(String key, String response);

  /**
   * Reads the response stored under the key.
   */
  String getOfflineSyncResponse(String key);

  /**
   * Returns a String, unlike removeOfflineSyncPack, which returns a boolean.
   */
  String removeOfflineSyncResponse(String key);

  /**
   * Packages private data.
   */
  void packagePrivateData();

  /**
   * Packages the portal harness.
   */
  void packagePortalHarness();

  /**
   * The skin path string selects which static assets are packaged for the harness.
   */
  void packageHarnessStaticAssets(String skinPathString);

  /**
   * Packages static assets with no skin path argument.
   */
  void packageStaticAssets();

  /**
   * Packages locale data for the client.
   */
  void packageClientLocaleData();

  /**
   * Gives access to the action queue processor.
   */
  IActionQueueProcessor getActionQueueProcessor();

  /**
   * Returns the current data sync context.
   */
  IDataSyncContext getDataSyncContext();

  /**
   * The name says create, unlike the get accessors. Expect each call to return a handler for the
   * caller to use.
   */
  IDataSyncHandler createDataSyncHandler();

  /**
   * Stores a log request map under a requestor id. removeMobileRemoteLogRequestMap takes it back
   * out.
   */
  void putMobileRemoteLogRequestMap(String requestorId, Map<String, String> requestMap);

  /**
   * Removes the map stored for the requestor id and returns it.
   */
  Map<String, String> removeMobileRemoteLogRequestMap(String requestorId);

  /**
   * Packages the data pages used for mobile search.
   */
  void packageMobileSearchDataPages();

  /**
   * Packages the data pages for native lists. Check isNativeListPackagingSupported first.
   */
  void packageNativeListDataPages();

  /**
   * Tells whether mobile search is enabled.
   */
  boolean isMobileSearchEnabled();

  /**
   * Tells whether the client is the mobile client.
   */
  boolean isPegaMobileClient();

  /**
   * Tells whether the client is hybrid.
   */
  boolean isHybridClient();

  /**
   * Tells whether the client uses offline mode.
   */
  boolean usesOffline();

  /**
   * Tells whether native list packaging is supported.
   */
  boolean isNativeListPackagingSupported();

  /**
   * Returns the private data pages as a Set, so no page info appears twice.
   */
  Set<ICachedDataPageInfo> getPrivateDataPages();

  /**
   * Returns a long estimate for a given database and table. Data stored through
   * insertFullSyncSizeData feeds it.
   */
  long getEstimatedFullSyncSize(String databaseName, String tableName);

  /**
   * totalRecords is an int and totalSize is a long. Sizes may be larger than int can hold; record
   * counts may not.
   */
  void insertFullSyncSizeData(String databaseName, String tableName, String category, int totalRecords, long totalSize);

  /**
   * Key names for caches. NONWORK_DT_CACHE and UNSUPPORTED_DT_CACHE each hold a string equal to
   * the constant's own name.
   */
  static final String NONWORK_DT_CACHE = "NONWORK_DT_CACHE";
  /**
   * Holds a string equal to its own name, like NONWORK_DT_CACHE.
   */
  static final String UNSUPPORTED_DT_CACHE = "UNSUPPORTED_DT_CACHE";
  /**
   * Unlike the two constants above, this one's value differs from its name. Use the constant, not
   * the text.
   */
  static final String WORKLIST_CACHE = "PACKAGED_WORKLIST";
}
