/*
 * Turns incremental attachment index requests into clipboard pages for a queue, and turns such
 * pages back into requests. encode writes the request's fields as string properties on a new page.
 * decode looks the entity up by name in the registry and rebuilds the request from the same
 * properties, falling back to the shared unresolved request when the entity is unknown. Both
 * methods use the same property names, so a change to one must be matched in the other.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.attachment.incremental;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;

import javax.inject.Inject;

public class IncrementalAttachmentIndexRequestCoder
    implements RequestCoder<IncrementalAttachmentIndexRequest> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EntityIndexingRegistry registry;

  @Inject
  public IncrementalAttachmentIndexRequestCoder(EntityIndexingRegistry registry) {
    this.registry = registry;
  }

  @Override
  public Class<IncrementalAttachmentIndexRequest> getRequestType() {
    return IncrementalAttachmentIndexRequest.class;
  }

  @Override
  public String getStringKey() {
    return "incremental-attachment-idx";
  }

  @Override
  public IncrementalAttachmentIndexRequest decode(ClipboardPage inputPage) {
    // The entity lookup runs first. When no entity is registered under the page's entity name, the
    // page's other properties are not read and UNRESOLVED is returned.
    return this.registry
        .findIndexableEntityByKey(inputPage.getString(".pyEntityName"))
        .map(item -> decodePage(item, inputPage))
        .orElse(IncrementalAttachmentIndexRequest.UNRESOLVED);
  }

  @Override
  public ClipboardPage encode(
      IncrementalAttachmentIndexRequest request, String queueItemClassName, PRThread thread) {
    // The page's class is the queue item class passed in. The request's entity must be set,
    // because its class name, key and publication time are read from it.
    final ClipboardPage page = thread.createPage(queueItemClassName, "");
    page.putString(".pxWorkClass", queueItemClassName);
    page.putString(".pyInstanceClass", request.getIndexableEntity().getDbClassName());
    page.putString(".pzTrackId", request.getTrackingId());
    page.putString(".pyEntityName", request.getIndexableEntity().getKey());
    page.putString(".pzChangeType", request.getChangeType().name());
    page.putString(".pzInsKey", request.getPzInsKey());
    // The attachment key goes to the "to" reference and the link key to the "from" reference;
    // decodePage reads them back in the same pairing.
    page.putString(".pxLinkedRefTo", request.getAttachmentReferenceKey());
    page.putString(".pxLinkedRefFrom", request.getLinkReferenceKey());
    // Publication time is written here but decode does not read it back.
    page.putString(
        ".pzAppPublicationTime",
        String.valueOf(request.getIndexableEntity().getPublicationTime()));
    return page;
  }

  private IncrementalAttachmentIndexRequest decodePage(
      IndexableEntity item, ClipboardPage inputPage) {
    return new IncrementalAttachmentIndexRequest.Builder()
        .trackingId(inputPage.getString(".pzTrackId"))
        .entity(item)
        .pzInsKey(inputPage.getString(".pzInsKey"))
        .attachmentReferenceKey(inputPage.getString(".pxLinkedRefTo"))
        .linkReferenceKey(inputPage.getString(".pxLinkedRefFrom"))
        .changeType(ChangeType.valueOf(inputPage.getString(".pzChangeType")))
        .build();
  }
}
