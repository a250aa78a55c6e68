/*
 * Handles one incremental attachment request by fetching the instance's index content from the
 * database and adding the instance's attachments to it. The content is then sent as an upsert
 * through the given bulk indexer. A response checker built on the injected event bus receives the
 * response from adding to the bulk and the response from processing it. When the instance cannot
 * be fetched, the request is skipped and the only record is a debug trace.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.attachment.incremental;

import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.facade.database.Attachment;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.IndexerLoggers;
import com.lanritec.platform.indexer.internal.engine.processing.request.IncrementalIndexResponseChecker;
import com.lanritec.platform.indexer.internal.engine.serializer.IndexContentBySize;
import com.lanritec.platform.indexer.internal.engine.serializer.IndexContentToIndexContentBySizeConverter;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.Iterator;
import java.util.Optional;

import javax.inject.Inject;

public class IncrementalAttachmentIndexRequestHandler
    implements RequestHandler<IncrementalAttachmentIndexRequest> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOG =
      new LogHelper(IncrementalAttachmentIndexRequestHandler.class);

  private final DatabaseFacade databaseFacade;
  private final IncrementalIndexResponseChecker indexResponseChecker;
  private final AttachmentFacade attachmentFacade;
  private final IndexContentToIndexContentBySizeConverter indexContentToIndexContentBySizeConverter;

  @Inject
  public IncrementalAttachmentIndexRequestHandler(
      DatabaseFacade databaseFacade,
      @Indexing EventBus eventBus,
      AttachmentFacade attachmentFacade,
      IndexContentToIndexContentBySizeConverter indexContentToIndexContentBySizeConverter) {
    this.databaseFacade = databaseFacade;
    // The checker is built here from the event bus rather than injected, so each handler has its
    // own.
    this.indexResponseChecker = new IncrementalIndexResponseChecker(eventBus);
    this.attachmentFacade = attachmentFacade;
    this.indexContentToIndexContentBySizeConverter = indexContentToIndexContentBySizeConverter;
  }

  @Override
  public Class<IncrementalAttachmentIndexRequest> getRequestType() {
    return IncrementalAttachmentIndexRequest.class;
  }

  @Override
  public void handle(IncrementalAttachmentIndexRequest request, BulkIndexer indexer) {
    request.logArrival(LOG);
    // An empty result means the instance was not found, and then nothing is sent to the indexer.
    final Optional<IndexContent> instanceContent =
        this.databaseFacade.fetchInstanceKeys(request.getIndexableEntity(), request.getPzInsKey());
    if (!instanceContent.isPresent()) {
      reportMissingRequest(request, "Cannot fetch the instance from Database.");
    } else {
      IndexContent content = prepareAttachments(request, instanceContent.get());
      content.setUpsert(true);
      // The content is added to the bulk first and the bulk is then processed. Each call's result
      // is checked against this request, so a failure at either step is reported for it.
      this.indexResponseChecker.check(indexer.addToBulkRequest(content), request);
      this.indexResponseChecker.check(indexer.processBulkRequest(), request);
    }
  }

  private IndexContent prepareAttachments(
      IncrementalAttachmentIndexRequest request, IndexContent content) {
    // Attachments are looked up by the entity and by the document id of the fetched content, then
    // passed to the converter as an iterator.
    final Iterator<Attachment> attachments =
        this.attachmentFacade.fetchAttachments(
            request.getIndexableEntity(), content.getDocId());
    final IndexContentBySize indexContentBySize =
        this.indexContentToIndexContentBySizeConverter.packageAttachments(
            request.getIndexableEntity(), content, attachments);
    // A zero size on an insert is only traced, and the packaged content is still returned and
    // indexed. Updates and other change types with zero size are not traced.
    if (ChangeType.INSERT == request.getChangeType() && 0L == indexContentBySize.getSizeInBytes()) {
      reportMissingRequest(
          request, "Cannot fetch the attachment from Database or attachment is too large.");
    }
    return indexContentBySize.getIndexContent();
  }

  private void reportMissingRequest(IncrementalAttachmentIndexRequest request, String reason) {
    // The tracer is a separate logger, so skipped requests can be traced without enabling debug
    // for this handler.
    if (IndexerLoggers.missingIncrementalRequestTracer.isDebugEnabled()) {
      IndexerLoggers.missingIncrementalRequestTracer.debug(
          "[Indexer][Track '%s'] Skipping indexing %s. Reason: %s",
          request.getTrackingId(), request.describe(), reason);
    }
  }
}
