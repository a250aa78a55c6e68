/*
 * Holds one page and the Document that serializes it, both fixed at construction, plus request
 * fields set one by one through setters. Every boolean starts false, and indexName and tenantId
 * start null until set. Nothing checks the flags against each other; delete, update and updateOnly
 * may all be true at once. There is no synchronization, so setting fields from several threads
 * needs outside locking.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * One indexing request for one clipboard page: the {@link Document} that turns the page into the
 * index's JSON, the page itself, and the flags the indexers set before they serialize it (target
 * index, tenant, delete/update/bulk handling).
 */
public class IndexDocumentBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Final and set once; the setters change only the request fields below.
   */
  private final Document docBuilder;
  private final ClipboardPage pageToIndex;

  private String indexName;
  private String tenantId;
  /**
   * Set apart from tenantId; neither setter changes the other.
   */
  private boolean mt;
  private boolean updateOnly;
  private boolean delete;
  private boolean update;
  private boolean bulkUpdateRequest;
  private boolean queryLocalNode;
  private boolean shouldUpdateSharedEntry;

  public IndexDocumentBuilder(Document docBuilder, ClipboardPage pageToIndex) {
    this.docBuilder = docBuilder;
    this.pageToIndex = pageToIndex;
  }

  public Document getDocBuilder() {
    return docBuilder;
  }

  public ClipboardPage getPageToIndex() {
    return pageToIndex;
  }

  public String getIndexName() {
    return indexName;
  }

  public void setIndexName(String indexName) {
    this.indexName = indexName;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public boolean isMT() {
    return mt;
  }

  public void setMT(boolean mt) {
    this.mt = mt;
  }

  public boolean isUpdateOnly() {
    return updateOnly;
  }

  public void setUpdateOnly(boolean updateOnly) {
    this.updateOnly = updateOnly;
  }

  public boolean isDelete() {
    return delete;
  }

  public void setDelete(boolean delete) {
    this.delete = delete;
  }

  public boolean isUpdate() {
    return update;
  }

  public void setUpdate(boolean update) {
    this.update = update;
  }

  public boolean isBulkUpdateRequest() {
    return bulkUpdateRequest;
  }

  public void setBulkUpdateRequest(boolean bulkUpdateRequest) {
    this.bulkUpdateRequest = bulkUpdateRequest;
  }

  public boolean isQueryLocalNode() {
    return queryLocalNode;
  }

  public void setQueryLocalNode(boolean queryLocalNode) {
    this.queryLocalNode = queryLocalNode;
  }

  public boolean isShouldUpdateSharedEntry() {
    return shouldUpdateSharedEntry;
  }

  public void setShouldUpdateSharedEntry(boolean shouldUpdateSharedEntry) {
    this.shouldUpdateSharedEntry = shouldUpdateSharedEntry;
  }
}
