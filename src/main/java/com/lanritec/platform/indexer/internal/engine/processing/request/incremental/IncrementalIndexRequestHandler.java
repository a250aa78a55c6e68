/*
 * Indexes a single changed instance as soon as its queue item arrives. handle builds the index
 * content in one of two ways. A delete uses only the request's instance keys. An insert or update
 * fetches the instance from the database. When no content can be built, handle only logs a debug
 * trace. Otherwise it adds the content to the bulk, processes the bulk right away, and passes both
 * responses to the response checker. Inserts may then enqueue a follow-up attachment request on
 * the incremental queue.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.incremental;

import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.IndexerLoggers;
import com.lanritec.platform.indexer.internal.engine.processing.request.IncrementalIndexResponseChecker;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.incremental.IncrementalAttachmentIndexRequest;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.json.simple.JSONObject;

/**
 * Processes the queue items for incremental indexing.
 */
public class IncrementalIndexRequestHandler implements RequestHandler<IncrementalIndexRequest> {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(IncrementalIndexRequestHandler.class);

  private final DatabaseFacade databaseFacade;
  private final IncrementalIndexResponseChecker indexResponseChecker;
  private final QueueFacade queue;
  private final CapabilityChecker capabilityChecker;

  @Inject
  public IncrementalIndexRequestHandler(
    DatabaseFacade databaseFacade,
    @Indexing EventBus eventBus,
    @Indexing.Incremental QueueFacade queue,
    CapabilityChecker capabilityChecker
  ) {
    this.databaseFacade = Objects.requireNonNull(databaseFacade);
    // The event bus is used only to build the response checker, which receives each indexer
    // response along with the request.
    this.indexResponseChecker = new IncrementalIndexResponseChecker(Objects.requireNonNull(eventBus));
    this.queue = queue;
    this.capabilityChecker = capabilityChecker;
  }

  @Override
  public Class<IncrementalIndexRequest> getRequestType() {
    return IncrementalIndexRequest.class;
  }

  @Override
  public void handle(IncrementalIndexRequest request, BulkIndexer indexer) {
    request.logArrival(LOG);
    final Optional<IndexContent> indexContent = this.buildIndexContent(request);
    // Only the insert and update path can be empty, when the database returns no instance for
    // pzInsKey. A delete always builds content.
    if (!indexContent.isPresent()) {
      reportMissingRequest(request, "Cannot fetch the instance from Database.");
    }
    indexContent.ifPresent(content -> {
      // Each request is sent as its own bulk: the content is added and the bulk is processed at
      // once, and both responses go through the checker.
      this.indexResponseChecker.check(indexer.addToBulkRequest(content), request);
      this.indexResponseChecker.check(indexer.processBulkRequest(), request);
      // Runs after processBulkRequest and its check, so any attachment request is queued after the
      // instance itself was sent.
      this.enqueueAttachmentsIfNecessary(request);
    });
  }

  private void enqueueAttachmentsIfNecessary(IncrementalIndexRequest request) {
    if (shouldIndexAttachment(request)) {
      this.queue.enqueue(IncrementalAttachmentIndexRequest.from(request, "1"));
    }
  }

  private Optional<IndexContent> buildIndexContent(IncrementalIndexRequest request) {
    if (request.isDelete()) {
      return this.buildDeleteIndexContent(request);
    }

    return this.buildChangeIndexContent(request);
  }

  /**
   * A delete needs no database read. The document body is just the request's instance keys, tied
   * to pzInsKey and the entity name, with the entity's group name set.
   */
  private Optional<IndexContent> buildDeleteIndexContent(IncrementalIndexRequest request) {
    JSONObject json = new JSONObject();
    json.putAll(request.getInstanceKeys());

    IndexContent indexContent = new IndexContent(
      json,
      request.getIndexableEntity().getEntityName(),
      request.getPzInsKey(),
      true,
      false
    );

    indexContent.setGroupName(request.getIndexableEntity().getGroupName());
    return Optional.of(indexContent);
  }

  private Optional<IndexContent> buildChangeIndexContent(IncrementalIndexRequest request) {
    return this.databaseFacade.fetchInstance(request.getIndexableEntity(), request.getPzInsKey())
      .map(content -> {
        // The update flag is true only for UPDATE changes, so an INSERT leaves it false.
        content.setUpdate(request.isUpdate());
        // Upsert depends only on whether the entity's flat structure has an _attachments property,
        // whatever the change type.
        content.setUpsert(this.hasAttachmentProperty(request.getIndexableEntity()));
        return content;
      });
  }

  private boolean shouldIndexAttachment(IncrementalIndexRequest request) {
    // All three conditions must hold: the change is an INSERT, the attachment capability is
    // activated, and the entity has an _attachments property. Updates and deletes never enqueue
    // attachment requests.
    return request.isInsert()
      && this.capabilityChecker.isActivated(SearchCapability.SRS_INDEX_ATTACHMENTS)
      && this.hasAttachmentProperty(request.getIndexableEntity());
  }

  private boolean hasAttachmentProperty(IndexableEntity entity) {
    return entity.getFlatStructure().getProperty("_attachments").isPresent();
  }

  private void reportMissingRequest(IncrementalIndexRequest request, String reason) {
    // A missing instance is only traced at debug level on the dedicated logger. Nothing is thrown,
    // so the request is otherwise skipped without notice.
    if (IndexerLoggers.missingIncrementalRequestTracer.isDebugEnabled()) {
      IndexerLoggers.missingIncrementalRequestTracer.debug(
        "[Indexer][Track '%s'] Skipping indexing %s. Reason: %s",
        request.getTrackingId(),
        request.describe(),
        reason
      );
    }
  }

}
