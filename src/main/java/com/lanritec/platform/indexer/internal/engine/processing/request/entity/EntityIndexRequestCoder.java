/*
 * Converts entity index requests to and from queue item clipboard pages. encode creates a page on
 * the given thread and writes the request's entity, tracking id, tracking version and attachment
 * flag as string properties. decode reads these back and resolves the entity by its key through
 * the registry. When the registry has no such entity, decode returns
 * EntityIndexRequest.UNRESOLVED. Both methods must keep using the same property names.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;

import javax.inject.Inject;

/**
 * Coder for entity index requests.
 */
public class EntityIndexRequestCoder implements RequestCoder<EntityIndexRequest> {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final EntityIndexingRegistry registry;

  @Inject
  public EntityIndexRequestCoder(EntityIndexingRegistry registry) {
    this.registry = registry;
  }

  @Override
  public Class<EntityIndexRequest> getRequestType() {
    return EntityIndexRequest.class;
  }

  @Override
  public String getStringKey() {
    return "entity-index-req";
  }

  @Override
  public ClipboardPage encode(EntityIndexRequest request, String queueClassName, PRThread thread) {
    final ClipboardPage page = thread.createPage(queueClassName, "classQueuePage");
    page.putString(".pxWorkClass", queueClassName);
    // Status, instance class and publication time are written for the queue only, because decode
    // never reads them back.
    page.putString(".pyItemStatus", "Scheduled");
    page.putString(".pyInstanceClass", request.getIndexableEntity().getDbClassName());
    // Written as "true" or "false". decode restores it with Boolean.parseBoolean, which gives
    // false for any other text.
    page.putString(".pzIndexAttachments", String.valueOf(request.isIndexAttachments()));
    page.putString(".pyEntityName", request.getIndexableEntity().getKey());
    page.putString(".pzTrackId", request.getTrackingId());
    // Stored as decimal text: version 42 becomes "42", which decodeTrackingEntityVersion parses
    // back to 42L.
    page.putString(".pyEntityVersion", String.valueOf(request.getTrackingEntityVersion()));
    page.putString(".pzAppPublicationTime", String.valueOf(request.getIndexableEntity().getPublicationTime()));
    return page;
  }

  @Override
  public EntityIndexRequest decode(ClipboardPage inputPage) {
    // Parsed before the registry lookup so the mapping lambda can use it. A missing or non-numeric
    // value becomes -1.
    final long arrivedTrackingEntityVersion  = decodeTrackingEntityVersion(inputPage);
    return this.registry.findIndexableEntityByKey(inputPage.getString(".pyEntityName"))
            .map(entity -> new EntityIndexRequest(
                    inputPage.getString(".pzTrackId"),
                    entity,
                    arrivedTrackingEntityVersion,
                    Boolean.parseBoolean(inputPage.getString(".pzIndexAttachments"))
            ))
            .orElse(EntityIndexRequest.UNRESOLVED);
  }

  /**
   * Returns -1 when the text is not a valid long, such as "abc" or an empty value. Long.parseLong
   * also throws NumberFormatException on null, so an absent property takes the same path.
   */
  private long decodeTrackingEntityVersion(ClipboardPage inputPage) {
    final String time = inputPage.getString(".pyEntityVersion");
    try {
      return Long.parseLong(time);
    }
    catch ( NumberFormatException e) {
      return -1L;
    }
  }
}
