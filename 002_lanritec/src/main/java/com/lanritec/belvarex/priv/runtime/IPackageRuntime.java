/*
 * Declares packaging entry points for harnesses, sections, flows, case types, data pages, rules,
 * attachments and static assets, plus accessors for the caches, managers and synchronization
 * helpers they share. The entry points return void and take names or a ClipboardPage;
 * packageReportDefinition is the only package method with a result. The interface also declares
 * keyed stores for offline sync packs, sync responses and mobile remote log requests, and a
 * recorder keyed by the Recorder enum.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.ICacheManager;
import com.lanritec.belvarex.priv.runtime.packaging.ICachedDataPageInfo;
import com.lanritec.belvarex.priv.runtime.packaging.IDataSyncCache;
import com.lanritec.belvarex.priv.runtime.packaging.IDeltaSyncManager;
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
 * Interface for packaging rules and data.
 */
public interface IPackageRuntime {
    /**
     * VERSION is declared without public, yet every interface field is implicitly public static
     * final. Its value is whatever ModuleVersion.register returns, computed when the interface is
     * initialized.
     */
    static final String VERSION = ModuleVersion.register("$Id: IPackageRuntime.java 0 2019-10-10 14:59:49Z - $");
    /**
     * NONWORK_DT_CACHE and UNSUPPORTED_DT_CACHE equal their own field names. WORKLIST_CACHE holds
     * PACKAGED_WORKLIST, so searching for that value will not find the field name.
     */
    public static final String NONWORK_DT_CACHE = "NONWORK_DT_CACHE";
    public static final String UNSUPPORTED_DT_CACHE = "UNSUPPORTED_DT_CACHE";
    public static final String WORKLIST_CACHE = "PACKAGED_WORKLIST";

    /**
     * The second String is modeName here but harness_appName in the four-argument overload.
     * Dropping openPageName alone therefore does not give an equivalent call.
     */
    public void packageHarness(String harnessName, String modeName, String className, String version, String openPageName);
    public void packageHarness(String harnessName, String harness_appName, String className, String version);

    /**
     * There are three packageSection overloads. The second String is modeName here but appName in
     * the other two. className is third in the four-argument form but last in the five-argument
     * form.
     */
    public void packageSection(String sectionName, String modeName, String appName);
    public void packageStreamRule(String ruleName, String modeName, String appName);
    public void packageReferencedSectionRules(ClipboardPage passedPage);
    public void packageSection(String sectionName, String appName, String className, boolean postToDOM);
    public void packageSection(String panelName, String appName, String moduleName, boolean keepCurrentBehavior, String className);

    public void packageCaseTypes(ClipboardPage page);
    public void packageOfflineCaseTypes();
    public void packageOptimisticCaseTypes();
    public void packageCaseRule(String ruleName, String appName);
    public void packageCaseRule(ClipboardPage ruleObj);
    /**
     * className is second here but last in the four-argument packageFlowAction, where modeName
     * takes second place. Every argument is a String, so a misplaced one still compiles.
     */
    public void packageFlowAction( String actionName, String className, String appName) ;
    public void packageFunctionAlias( String functionName, String appName);
    public void packageFunction( String name, String appName);
    public void packageFlowAction(String actionName, String modeName, String appName, String className);

    /**
     * Members declared without public, like this one, are public anyway, as all interface members
     * are.
     */
    void packageLocalAction(String connectorName, String className, String httpMethod);
    /**
     * There are six packageFlowRule overloads. Two take (type, coretype), one of them with an
     * includeViews flag. Three take two Strings and a StringMap, with optional cachedOnly and
     * flowVersion. One takes a ClipboardPage. A literal null third argument selects the StringMap
     * form, because a boolean cannot be null.
     */
    void packageFlowRule(String type, String coretype);
    public void packageFlowRule(String pzInskey, String flowType, StringMap params) ;
    public void packageFlowRule(String pzInskey, String flowType, StringMap params, boolean cachedOnly) ;
    public void packageFlowRule(String type, String coretype, boolean includeViews);
    public void packageFlowRule(String flowName, String className, StringMap params, boolean cachedOnly, String flowVersion);
    public void packageFlows(ClipboardPage page);
    public void packageFlowRule(ClipboardPage elem);
    public void packageDataPage(String dataPageName);
    public void packageLargeDataPage(String dataPageName);
    public void packageDataPages();
    void packageParameterizedDataPage(String dataPageName);
    public void packageClipboardPage(String name, String type, String appName);
    public void packageClipboardPage(String name, String type, String appName, String context, String flowType);
    public void packageClipboardPage(String pageName, String pageClass, String appName, String sectionName, String updateType, List<String> propsToUpdate);

    public void packageSignature(String className, String signatureType, String appName, String purpose);

    public void packageLocale(String name, String appName);

    /**
     * The first String is a paragraph name in this overload but a class name in the three-argument
     * one, where the paragraph name moves to second.
     */
    public void packageParagraph(String name, String appName);
    public void packageParagraph(String className, String paragraphName, String appName);

    public String packageReportDefinition(String className, String shortDesc, String appName, String cookie);
    public void packageProperty(String pathName, String appName);
    public void packageFlowActionRule(String flowActionName, String flowActionClass);

    public void packageRemoveBinaryAttachment(ClipboardPage attachmentPage);
    public void packageMoveBinaryAttachment(ClipboardPage attachmentPage, String attachmentCategory);
    public void packageAddBinaryAttachment(ClipboardPage attachmentPage);
    public void packageBinaryAttachmentStub(ClipboardPage attachementPage);
    public void packageBinaryOfflineAttachments();
    public void populateOfflineAttachmentListWithStubs(ClipboardPage pageWithAttachments);

    public void startPackaging();
    public void endPackaging();

    public boolean canPackage();
    /**
     * This method takes varargs: a call with no names passes an empty array, and a String[] can be
     * passed as is.
     */
    void registerPagesToChangeTrack(String... strPageNames);
    
    void cleanup();

    public void startDataPageRecording();
    public void stopDataPageRecording();
    public void packageRecordedReportDefinitions();
    public void packageSystemSettings();
    public static enum Recorder {REPORT_DEFINITION,PARAGRAPH,MESSAGE}
    
    public StringMap getStreamSaveValuesMap();
    public LogHelper getLogger();

    public ISynchronizationResponseStreamer getSynchronizationResponseStreamer();
    public ISynchronizationBundleProvider getSynchronizationBundleProvider();
    public ISynchronizationBundleBuilder getSynchronizationBundleBuilder();
    public List<ILargeDataPageDefinition> getLargeDataPageList();
    public void packageStream(String streamName, String packageName, String mode, String managedJSPName);
    
    /**
     * Each entry is a String-to-String map filed under a Recorder constant. getRecords returns a
     * List of maps of the same shape for one Recorder.
     */
    public void record (Recorder recorder, Map<String, String> recordEntry);
    public List<Map<String, String>> getRecords (Recorder recorder);
    
    public IDataSyncCache getDataSyncCache();
    public boolean isDeltaSync();
    public boolean isOptimizedCasePackaging();
    public IRecordManager getRecordManager();
    public ICacheManager getCacheManager();
    public IDeltaSyncManager getDeltaSyncManager();
    public IOfflineUtils getOfflineUtils();
    
    void packageWorkItem(String workItemKey);
    void packageAdditionalCases(String type); 

    public void packagePrivateDataPages4FullSync();
    public void updateSyncMode(boolean isDelta);
    public void setOptimizedCasePackaging(boolean flag);

    void packageDataTransform(String transformName, String appName);
    void packageDataTransform(String transformName, String appName, boolean isStatic);
    void packageWhitelistedDataTransforms();
    public void packageValidate(String validateName, String appName);
    public void packageValidate(ClipboardPage clipboardPage);
    public void packageWhitelistedValidates();
    public void packageWhitelistedWhenRules();
    public void packageWhitelistedDecisionTables();
    void packageReferencedDecisionTables(ClipboardPage decisionClipboard);
    void packageReferencedWhenRules(ClipboardPage whenClipboard);
    void packageReferencedValidates(ClipboardPage validateClipboard);
    public void packageWhenRule(String whenName, String appName);
    public void packageDecisionTable(String ruleName, String appName);
    public void addMessageLocalizations(List<String> messages,Map mlMap);
    public void packageStaticPages();

    /**
     * putOfflineSyncPack calls its key nodeID, while the get and remove methods call theirs
     * bundleID. The two stores also return different results: removing a pack yields a boolean and
     * removing a response yields a String. Only putOfflineSyncResponse returns a value on put.
     */
    void putOfflineSyncPack(String nodeID, String offlinePack);
    String getOfflineSyncPack(String bundleID);
    boolean removeOfflineSyncPack(String bundleID);
    boolean putOfflineSyncResponse(String bundleID, String response);
    String getOfflineSyncResponse(String bundleID);
    String removeOfflineSyncResponse(String bundleID);
    public void packagePrivateData();
    public void packagePortalHarness();
    public void packageStaticAssets();
    
    
    public IActionQueueProcessor getActionQueueProcessor();
    
    IDataSyncContext getDataSyncContext();
    IDataSyncHandler createDataSyncHandler();
    /**
     * This interface declares no getter for this map, so removeMobileRemoteLogRequestMap, which
     * returns the Map, is its only read.
     */
    void putMobileRemoteLogRequestMap(String requestId, Map<String, String> requestMap); 
    Map<String, String> removeMobileRemoteLogRequestMap(String requestId);
    public void packageMobileSearchDataPages();
    public boolean isMobileSearchEnabled();
    public boolean isPegaMobileClient();
    public boolean isHybridClient();
    
    Set<ICachedDataPageInfo> getPrivateDataPages();
}
