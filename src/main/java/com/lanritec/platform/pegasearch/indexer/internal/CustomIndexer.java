/*
 * Turns one clipboard page into search index content for a named custom index, then either returns
 * that content to the caller or submits it through a bulk indexer. The three-argument updateIndex
 * and getIndexContent both go through processUpdate. It first builds an IndexDocumentBuilder in
 * createDocBuilder, where populateAdditionalProperties composes pzInsKey from the index's key
 * properties. It then calls the private updateIndex, which switches off clipboard declarative
 * processing, backward chaining and the DB byte governor around getIndexContentList. Builder
 * creation and serialization times are recorded in indexingPerformanceStatistics under three keys.
 * Many build, sync, cancel and status methods have empty bodies or return null.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.RequestStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Only the page-level update path, getIndexContent and validateClusterState do work here. The
 * stopped flag used in validation comes from AbstractBaseIndexer.
 */
public class CustomIndexer extends AbstractBaseIndexer implements IndexerInternal {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(CustomIndexer.class);
  /**
   * The three keys below name timing buckets in indexingPerformanceStatistics; each value added
   * under them is a nanosecond difference from System.nanoTime.
   */
  private static final String INDEXING_SERIALIZE_DOC = "INDEXING_SERIALIZE_DOC";
  private static final String INDEXING_SERIALIZE_DOC_CORE = "INDEXING_SERIALIZE_DOC_CORE";
  private static final String INDEXING_CREATE_DOC_BUILDER = "INDEXING_CREATE_DOC_BUILDER";

  /**
   * The settings, metadata cache and date/time utilities below are handed to each new
   * CustomIndexDetailsHelper rather than used directly.
   */
  private PRDateTimeUtils dateTimeUtils;
  private FTSSettings ftsSettings;
  private IndexMetadataCache indexMetadataCache;
  private IndexStateValidator indexStateValidator;
  private BulkIndexProvider bulkIndexProvider;
  private IndexingPerformanceStatistics indexingPerformanceStatistics;

  public CustomIndexer(Search search, SearchNodeStatus searchNodeStatus,
                       FTSSettings ftssettings, BulkIndexProvider bulkIndexProvider,
                       IndexStateValidator validator, IndexMetadataCache indexMetadataCache,
                       PRExecProviderForModules execProvider,
                       IndexingPerformanceStatistics indexingPerformanceStatistics) {
    // The base class gets the index admin from search; search itself is not kept.
    super(search.getIndexAdmin(), searchNodeStatus);
    this.bulkIndexProvider = bulkIndexProvider;
    this.dateTimeUtils = execProvider.getDateTimeUtils();
    this.ftsSettings = ftssettings;
    this.indexStateValidator = validator;
    this.indexMetadataCache = indexMetadataCache;
    this.indexingPerformanceStatistics = indexingPerformanceStatistics;
  }

  @Override
  public void buildIndex(IndexDetails indexDetails, boolean async) {

  }

  @Override
  public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes) {

  }

  @Override
  public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes, boolean fullTextIndexing) {

  }

  @Override
  public void _buildIndex(ParameterPage aParamPage) {

  }

  @Override
  public void _syncIndex(ParameterPage aParamPage) {

  }

  @Override
  public void syncIndex(IndexDetails indexDetails, boolean async) {

  }

  @Override
  public void cancel(IndexDetails indexDetails, boolean isSync) {

  }

  @Override
  public void waitTillCompletion() throws InterruptedException {

  }

  @Override
  public void waitTillCompletion(boolean allowWaitTimeOut) throws InterruptedException {

  }

  @Override
  public RequestStatus getRequestStatus() {
    return null;
  }

  @Override
  public void updateIndex(IndexDetails indexDetails, ClipboardPage aPageToIndex) {
    // Delegates with aIsDelete false. The resulting content list therefore holds a delete entry
    // followed by a fresh document for the page.
    updateIndex(indexDetails, aPageToIndex, false);
  }

  @Override
  public void processBatchIndexRequestFromPage(ClipboardPage aPage) {

  }

  @Override
  public void processReindexMessage(ClipboardPage aPage) {

  }

  @Override
  public void processClassForReindexing(ClipboardPage aPage) {

  }

  @Override
  public RequestStatus getSyncRequestStatus() {
    return null;
  }

  @Override
  public void cancel(IndexDetails indexDetails, boolean triggerRemoteCancelJob, boolean isSync) {

  }

  @Override
  public void syncIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes) {

  }

  @Override
  public void syncIndex(IndexDetails indexDetails, IndexMode mode, List<String> classes) {

  }

  @Override
  public void updateIndex(IndexDetails indexDetails, Set<IndexEntry> entries) {

  }

  @Override
  public List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage aPageToIndex, boolean aIsDelete, boolean aIsUpdate, Map<String, Object> aIndexMetaDataMap) {
    // bulkUpdate is true here, so the private updateIndex returns the built content list instead
    // of submitting it.
    return processUpdate(getIndexDetailsHelper(indexDetails), aPageToIndex, aIsDelete, aIsUpdate, true);
  }

  @Override
  public void updateIndex(IndexDetails indexDetails, ClipboardPage aPageToIndex, boolean aIsDelete) {
    // aIsUpdate and bulkUpdate are both false, so the old document is deleted and, unless
    // aIsDelete is true, a new one is submitted at once; nothing is returned.
    processUpdate(getIndexDetailsHelper(indexDetails), aPageToIndex, aIsDelete, false, false);
  }

  @Override
  public void buildIndex(boolean async) {

  }

  @Override
  public void buildIndex(boolean async, IndexMode mode, List<String> classes) {

  }

  @Override
  public void syncIndex(boolean async) {

  }

  @Override
  public void cancel(boolean isSync) {

  }

  @Override
  public IndexStatus getIndexStatus() {
    return null;
  }

  @Override
  public void updateIndex(ClipboardPage pageToIndex) {
    // The overloads without IndexDetails have no index name to build a helper from, and they throw
    // instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateIndex(ClipboardPage pageToIndex, boolean aIsDelete) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails) {
    // Validation runs on a freshly built helper for the given index, passing the caller's
    // queryLocalNode choice through.
    indexStateValidator.validateClusterState(queryLocalNode, stopped, getIndexDetailsHelper(indexDetails));
  }

  private CustomIndexDetailsHelper getIndexDetailsHelper(IndexDetails indexDetails) {
    // A new helper is created on every call; nothing is cached in this class.
    return new CustomIndexDetailsHelper(ftsSettings, indexMetadataCache, dateTimeUtils, indexDetails.getIndexName());
  }

  private List<IndexContent> processUpdate(IndexDetailsHelper indexDetailsHelper, ClipboardPage aPageToIndex,
                              boolean aIsDelete, boolean aIsUpdate, boolean bulkUpdate) {
    // A null page short-circuits before any validation or timing, so callers of getIndexContent
    // can receive null.
    if (aPageToIndex == null) {
      return null;
    }

    // Cluster state is checked, always against the local node, only when the helper reports a type
    // other than CUSTOM.
    if (IndexType.CUSTOM != indexDetailsHelper.getIndexerType()) {
      indexStateValidator.validateClusterState(true, stopped, indexDetailsHelper);
    }

    IndexDocumentBuilder builder = createDocBuilder(indexDetailsHelper, aPageToIndex, aIsDelete, aIsUpdate, bulkUpdate);
    return updateIndex(builder, indexDetailsHelper);
  }

  private List<IndexContent> updateIndex(IndexDocumentBuilder indexBuilder, IndexDetailsHelper indexDetails) {
    PRThread thread = getPRThread();
    boolean isIgnoreDBByteGovernor = true;
    // createDocBuilder always sets queryLocalNode true, so builders from this class always give
    // status 0 here.
    int processingStatus = indexBuilder.isQueryLocalNode() ? 0 : 30;

    // isIgnoreDBByteGovernor starts true. With no thread or requestor, the governor is therefore
    // neither changed at 250 nor touched in finally.
    PRRequestor requestor = thread != null ? thread.getRequestor() : null;
    if (requestor != null) {
      isIgnoreDBByteGovernor = isIgnoreDBByteGovernor(requestor);
    }

    try {
      if (thread != null) {
        // Declarative processing is switched off for the thread while the page is serialized;
        // finally switches it back on.
        disableClipboardDeclarativeProcessing(thread);
        disableAutomaticBackwardChaining(thread);
      }
      // The governor is forced on only if the requestor had it off. The finally block writes back
      // the value captured above, whatever the outcome.
      if (!isIgnoreDBByteGovernor) {
        setIgnoreDBByteGovernor(requestor, true);
      }
      // This overall timing covers the doc id lookup, all entry creation and debug logging, not
      // just JSON serialization.
      long indexingSerializeDocOverallStartTime = System.nanoTime();
      List<IndexContent> contentList = getIndexContentList(indexBuilder);
      indexingPerformanceStatistics.addStatistic(INDEXING_SERIALIZE_DOC,
                                                 (System.nanoTime() - indexingSerializeDocOverallStartTime));
      // Bulk requests hand the list back to the caller. Other requests submit it here, and the
      // method returns null.
      if (indexBuilder.isBulkUpdateRequest()) {
        return contentList;
      } else {
        processIndexContent(contentList, indexDetails);
      }
      return null;
    } catch (FTSMasterNotAvailableException e) {
      oLog.debug("Incremental indexing request failed. Possible cause: Master node is not reachable.", e);
      throw new FTSMasterNotAvailableException(processingStatus,
              "Incremental indexing request failed. Possible cause: Master node is not reachable.");
    } catch (Exception ex) {
      oLog.debug("Indexing request failed. Please contact your system administrator.", ex);
      throw new FTSException(processingStatus, "Indexing request failed. Please contact your system administrator.");
    } finally {
      if(thread != null) {
        restoreClipboardDeclarativeProcessing(thread);
      }
      if (requestor != null) {
        setIgnoreDBByteGovernor(requestor, isIgnoreDBByteGovernor);
      }
    }
  }

  private void processIndexContent(List<IndexContent> contentList, IndexDetailsHelper indexDetails) {
    // Capacity is one more than the entry count; for a delete plus an index entry it is 3.
    BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(contentList.size() + 1, false);
    for(IndexContent holderObj: contentList) {
      bulkIndexer.addToBulkRequest(holderObj);
    }
    bulkIndexer.processBulkRequest();
  }

  private List<IndexContent> getIndexContentList(IndexDocumentBuilder indexBuilder) throws DatabaseException, IOException {
    ClipboardPage aPageToIndex = indexBuilder.getPageToIndex();
    List<IndexContent> contentHolderList = new ArrayList<>();
    PRThread thread = getPRThread();

    String indexName = indexBuilder.getIndexName();

    // The document id is built from pzInsKey, the name populateAdditionalProperties registers on
    // the doc builder, together with tenant id and the multi-tenant flag.
    String sInsKey = indexBuilder.getDocBuilder().getPropertyValueFromDocument(aPageToIndex, "pzInsKey");
    String docId = IndexUtils.getDocId(sInsKey, indexBuilder.getTenantId(), indexBuilder.isMT());

    // Example: for isUpdate false and isDelete false, the list gets a delete entry then a full
    // document, two in all. For isUpdate true and isDelete false, it gets one document marked as
    // an update. For isDelete true and isUpdate false, it gets only the delete entry. With both
    // flags true, the list is empty.
    if (!indexBuilder.isUpdate()) {
      IndexContent indexContentDel = new IndexContent(null,
              indexName, docId, true, false);
      contentHolderList.add(indexContentDel);
    }

    if (!indexBuilder.isDelete()) {
      long indexingSerializeDocStartTime = System.nanoTime();
      // Only this call is timed under INDEXING_SERIALIZE_DOC_CORE, which is a subset of the
      // INDEXING_SERIALIZE_DOC span.
      JSONObject jsonObject = indexBuilder.getDocBuilder().getDocument(aPageToIndex, thread, false, null);
      indexingPerformanceStatistics.addStatistic(INDEXING_SERIALIZE_DOC_CORE,
                                                 (System.nanoTime() - indexingSerializeDocStartTime));
      IndexContent indexContent = new IndexContent(jsonObject, indexName, docId);
      indexContent.setUpdate(indexBuilder.isUpdate());
      contentHolderList.add(indexContent);
    }

    // The guard keeps the XML rendering of the page from being built when debug logging is off.
    if (oLog.isDebugEnabled()) {
      oLog.debug("Indexed page: [%s]", aPageToIndex.getXML());
    }
    return contentHolderList;
  }

  private IndexDocumentBuilder createDocBuilder(IndexDetailsHelper indexDetailsHelper, ClipboardPage aPageToIndex,
                                       boolean aIsDelete, boolean aIsUpdate, boolean bulkUpdate) {

    long indexingCreateDocBuilderStartTime = System.nanoTime();
    IndexDocumentBuilder builder = new IndexDocumentBuilder(
      indexDetailsHelper.getDocument(), aPageToIndex);
    // updateOnly is always the opposite of the delete flag, so exactly one of the two is set.
    builder.setUpdateOnly(!aIsDelete);
    builder.setDelete(aIsDelete);
    builder.setUpdate(aIsUpdate);
    builder.setBulkUpdateRequest(bulkUpdate);
    // always assume that request did arrive at the local node when page is provided
    builder.setQueryLocalNode(true);
    builder.setIndexName(indexDetailsHelper.getIndexName());
    // populateAdditionalProperties may throw IllegalArgumentException. That happens before the try
    // block in updateIndex, so it reaches the caller unwrapped and no timing is recorded.
    populateAdditionalProperties(aPageToIndex, builder);
    indexingPerformanceStatistics.addStatistic(INDEXING_CREATE_DOC_BUILDER, (System.nanoTime() - indexingCreateDocBuilderStartTime));
    return builder;
  }

  private void populateAdditionalProperties(ClipboardPage aPageToIndex, IndexDocumentBuilder docBuilder) {
    StringMap keyPropertiesInfo = indexMetadataCache.getKeyPropertiesInfo(docBuilder.getIndexName());
    // The cached key property list is split on "&". For example, "A&B" yields the property names A
    // and B.
    String[] keyPropertyList = ((String) keyPropertiesInfo.get("_keyProperties")).split("&");
    // The set drops repeated names, so a property listed twice contributes its value once. Values
    // are appended in the set's iteration order.
    Set<String> keyPropertySet = new HashSet<>();
    StringBuilder sInsKey = new StringBuilder();
    for (int i=0; i<keyPropertyList.length; i++) {
      keyPropertySet.add(keyPropertyList[i]);
    }
    String keyValue;
    for (String property: keyPropertySet) {
      if (!StringUtils.isBlank(keyValue = aPageToIndex.getString(property))) {
        // Values are concatenated with no separator. For example, "12" and "3" give pzInsKey
        // "123".
        sInsKey.append(keyValue);
      }
      else {
        // A single blank or missing key value stops the whole update before any content is built.
        throw new IllegalArgumentException("Key property values should be populated on the clipboard page sent for elastic search indexing");
      }
    }
    docBuilder.getDocBuilder().putAdditionalProperties("pzInsKey", sInsKey.toString());
  }

  /**
   * The current thread comes from ThreadContainer. updateIndex handles a null result by skipping
   * the thread and requestor adjustments.
   */
  PRThread getPRThread() {
    return ThreadContainer.get();
  }

  /**
   * Each helper below casts the public thread or requestor to its session interface, so an object
   * not implementing it raises ClassCastException.
   */
  void disableClipboardDeclarativeProcessing(PRThread thread) {
    ((IPRThread)thread).disableClipboardDeclarativeProcessing();
  }

  void restoreClipboardDeclarativeProcessing(PRThread thread) {
    ((IPRThread)thread).restoreClipboardDeclarativeProcessing();
  }

  boolean isIgnoreDBByteGovernor(PRRequestor requestor) {
    return ((IPRRequestor)requestor).isIgnoreDBByteGovernor();
  }

  void setIgnoreDBByteGovernor(PRRequestor requestor, boolean aIgnoreDBByteGovernor) {
    ((IPRRequestor)requestor).setIgnoreDBByteGovernor(aIgnoreDBByteGovernor);
  }

  void disableAutomaticBackwardChaining(PRThread thread) {
    // Backward chaining is switched off through the thread's inference engine utilities; the
    // finally block in updateIndex makes no matching restore call.
    thread.getInfEngUtils().disableAutomaticBackwardChaining();
  }
}
