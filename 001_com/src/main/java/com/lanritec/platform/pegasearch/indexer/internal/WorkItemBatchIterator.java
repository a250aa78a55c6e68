package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.base.Optional;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * A workItem-producing iterator.
 */
public class WorkItemBatchIterator {

  private static final String VERSION = ModuleVersion.register("$Id: WorkItemBatchIterator.java 202460 2016-07-08 08:57:48Z jsample $");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");
  
  /**
   * Maximum number of instances for bulk index request
   */
  private final int batchSize;
  
  /**
   * Iterator reference used by the bulk n processor to retrieve individual instances
   */
  private ResultPageIterator it;
  
  /**
   * If true then the ruleset should be taken from the clipboard
   */
  private boolean isRule;

  /** if true, tenant ids are determined for the instances */
  private boolean isMT;

  /** A helper to check instance exclusions (etc) for re-indexing purposes */
  private IndexDetailsHelper indexHelper;

  /** we need the 'type' as well as the bulk indexer for QP mode */
  private PegaIndexerImpl.InstanceType instanceType;

  private PRThread thread;
  private String tenantId;
  private BatchIndexer.WorkItem.Type type;
  private IndexMode mode;
  private boolean isQP;
  private String trackingId;

  private int bulkCounter = 0;

  /**
   * Create a WorkItem-producing iterator. Each batch will get a unique, dependent tracking-id.
   * @param packager results packager
   * @param batchSize maximum number of instances to combine into a single work item
   * @param isRule true if ruleset should be taken from the clipboard
   * @param isMT true if tenant ids should be determined for the instances
   * @param indexHelper helper to check instance exclusions for re-indexing purposes
   * @param mode mode
   * @param instanceType instance type
   * @param thread calling thread
   * @param type update, delete or undelete?
   * @param trackingId tracking id
   * @param isQP true if we're in QueueProcessor mode
   */
  public WorkItemBatchIterator(ResultIteratorResultPackager packager,
                               int batchSize,
                               boolean isRule,
                               boolean isMT,
                               IndexDetailsHelper indexHelper,
                               IndexMode mode,
                               PegaIndexerImpl.InstanceType instanceType,
                               PRThread thread,
                               BatchIndexer.WorkItem.Type type,
                               String trackingId,
                               boolean isQP) {
    this.batchSize = batchSize;
    this.isRule = isRule;
    this.isMT = isMT;
    this.indexHelper = indexHelper;
    this.instanceType = instanceType;
    this.thread = thread;
    this.type = type;
    this.isQP = isQP;

    this.it = packager.getResultIter();

    this.trackingId = trackingId;
    this.mode = mode;
  }

  /**
   * Does the underlying iterator have any more items?
   * @return true if the iterator is not exhausted
   */
  public boolean hasNext() {
    return this.it.hasNext();
  }

  /**
   * Create the next WorkItem instance.
   * @return a WorkItem
   * @throws DatabaseException on database problems in the iterating loop - TODO: rethink
   */
  public Optional<BatchIndexer.WorkItem> next() throws DatabaseException {
    // In QP mode one call drains up to batchSize records into a single queue page; otherwise each
    // call consumes exactly one record. Either way the result is absent when no record passed
    // readFromPage, so callers must loop on hasNext rather than stop at the first absent result.
    return this.isQP ? this.prepareWorkItemForQP() : this.prepareWorkItem();
  }

  private Optional<BatchIndexer.WorkItem> prepareWorkItemForQP() throws DatabaseException {
    ClipboardPage queuePage = new IndexMessageHelper().prepareEnqueueItemToIndex(
      this.thread, this.instanceType.className, this.indexHelper.isDedicatedIndex(), type, indexHelper, this.mode, null);
    ClipboardProperty property = queuePage.getProperty(".pzKeys");
    int count = 0, i = 1;
    this.tenantId = null;
    // Skipped records do not count toward batchSize, so one call may read many more than batchSize
    // records from the iterator.
    while (it.hasNext() && count < this.batchSize) {
      Optional<InstanceDetails> readFromPage = this.readFromPage((ClipboardPage) it.next());
      if (readFromPage.isPresent()) {
        // pzKeys is filled from position 1 upward with no gaps, because i advances only for
        // accepted records.
        property.add(i++, readFromPage.get().getInsKey());
        // The first tenant id seen is used for the whole batch, even if later records in the same
        // batch carry a different tenant.
        if (isMT && this.tenantId == null)
          this.tenantId = readFromPage.get().getTenantId();
        count++;
      }
    }
    // The counter advances even for an empty batch, so suffixes can skip numbers. Example: the
    // first call yields suffix 1, and if it finds nothing the next batch gets suffix 2.
    bulkCounter++;
    String bulkTrackingId = TrackingIdUtils.trackingIdWithBulkCounter(this.trackingId, bulkCounter);
    queuePage.putString("pzTrackId", bulkTrackingId);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("[Track: '%s'] Added %d keys to work item '%s %s'", this.trackingId, count, this.instanceType.className, this.type);
    }
    return count > 0 ? Optional.of(new BatchIndexer.WorkItem(this.tenantId, queuePage, instanceType, type, bulkTrackingId)) : Optional.absent();
  }

  private Optional<BatchIndexer.WorkItem> prepareWorkItem() throws DatabaseException {
    // This throws if the iterator is exhausted, so hasNext must be checked first. The tracking id
    // comes from the record page, not from this.trackingId.
    ClipboardPage page = (ClipboardPage) this.it.next();
    Optional<InstanceDetails> readFromPage = this.readFromPage(page);
    return readFromPage.isPresent() ? Optional.of(new BatchIndexer.WorkItem(readFromPage.get().getTenantId(), readFromPage.get().getInsKey(), instanceType, type, page.getString("pzTrackId"))) : Optional.<BatchIndexer.WorkItem>absent();

  }

  private Optional<InstanceDetails> readFromPage(ClipboardPage page) {
    String pzInsKey = page.getStringIfPresent("pzInsKey");
    String pxInsName = page.getStringIfPresent("pxInsName");

    //this is a Rule object. We should have a RuleSet
    String pyRuleSet = this.isRule ? page.getStringIfPresent("pyRuleSet") : null;

    if (pzInsKey == null) {
      return Optional.absent(); //Something went seriously wrong
    }
    
    // For rules, both pxInsName and pyRuleSet are required. For non-rules, only pzInsKey is
    // checked.
    if ((pxInsName == null && this.isRule) || (this.isRule && pyRuleSet == null)) {
      return Optional.absent(); //TODO: log
    }

    // The exclusion check runs only after the key checks pass, so it never sees pages without a
    // key.
    if (this.indexHelper.skipInstance(page, this.thread)) {
      return Optional.absent();
    }

    // determine the tenant id of the instance
    String instanceTenantId = prepareTenantID(page);

    return Optional.of(new InstanceDetails(pzInsKey, instanceTenantId));
  }

  /**
   * This returns null whenever isMT is false. Otherwise it uses the page's tenant and falls back
   * to the instance type's tenant.
   */
  protected String prepareTenantID(final ClipboardPage page) {
    String instanceTenantId = null;
    if (this.isMT) {
      instanceTenantId = IndexUtils.getTenantId(page);

      //Fall back to the tenant id of the instance type
      instanceTenantId = instanceTenantId != null ? instanceTenantId : this.instanceType.tenantId;
    }
    return instanceTenantId;
  }

  private class InstanceDetails {

    private String pzInsKey;
    private String instanceTenantId;

    public InstanceDetails(String pzInsKey, String instanceTenantId) {
      this.pzInsKey = pzInsKey;
      this.instanceTenantId = instanceTenantId;
    }

    public String getInsKey() {
      return this.pzInsKey;
    }

    public String getTenantId() {
      return this.instanceTenantId;
    }

  }

}
