/*
 * Converts bulk index requests to clipboard pages for a queue, and converts such pages back into
 * requests. encode writes every field of the request, including the division counters, upsert flag
 * and entity version, and adds each key to a list property. decode reads the version first and
 * then looks up the entity by name. It rebuilds the request from the page, or returns the shared
 * unresolved request when no entity matches. Property names must match between the two methods.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.bulk;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;

import javax.inject.Inject;

public class BulkIndexRequestCoder implements RequestCoder<BulkIndexRequest> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EntityIndexingRegistry registry;

  @Inject
  public BulkIndexRequestCoder(EntityIndexingRegistry registry) {
    this.registry = registry;
  }

  @Override
  public Class<BulkIndexRequest> getRequestType() {
    return BulkIndexRequest.class;
  }

  @Override
  public String getStringKey() {
    return "bulk-index-req";
  }

  @Override
  public BulkIndexRequest decode(ClipboardPage inputPage) {
    // The version is parsed before the entity lookup, so it is read even for pages that end up
    // unresolved.
    final long arrivedTrackingEntityVersion = decodeTrackingEntityVersion(inputPage);

    return this.registry
        .findIndexableEntityByKey(inputPage.getString(".pyEntityName"))
        .map(entity -> decodePage(entity, inputPage, arrivedTrackingEntityVersion))
        .orElse(BulkIndexRequest.UNRESOLVED);
  }

  private BulkIndexRequest decodePage(
      IndexableEntity entity, ClipboardPage inputPage, long arrivedTrackingEntityVersion) {

    // Keys are read in list order, so a request keeps its key order through encode and decode.
    final ImmutableList.Builder<String> keyBuilder = getDeQueuedKeys(inputPage);
    String className = inputPage.getString(".pyInstanceClass");

    // The upsert flag travels in the attachments property. Boolean.valueOf gives true only for the
    // text "true" in any letter case, so a missing property or any other text gives false.
    return new BulkIndexRequest.Builder()
        .trackingId(inputPage.getString(".pzTrackId"))
        .entity(entity)
        .className(className)
        .keys(keyBuilder.build())
        .divisionCounter(inputPage.getInteger(".pzDivisionCounter"))
        .maxDivisions(inputPage.getInteger(".pzMaxDivisions"))
        .trackingEntityVersion(arrivedTrackingEntityVersion)
        .isUpsert(Boolean.valueOf(inputPage.getString(".pzIndexAttachments")))
        .build();
  }

  private ImmutableList.Builder<String> getDeQueuedKeys(ClipboardPage inputPage) {
    ImmutableList.Builder<String> keyBuilder = ImmutableList.builder();
    for (Object key : inputPage.getProperty(".pzKeys")) {
      // Each element is stored as its string form.
      keyBuilder.add(key.toString());
    }
    return keyBuilder;
  }

  @Override
  public ClipboardPage encode(
      BulkIndexRequest request, String queueItemClassName, PRThread thread) {
    ClipboardPage page = thread.createPage(queueItemClassName, "BatchIndex");
    page.putString(".pxWorkClass", queueItemClassName);
    // New queue items are marked Scheduled when they are encoded.
    page.putString(".pyItemStatus", "Scheduled");
    page.putString(
        ".pzAppPublicationTime",
        String.valueOf(request.getIndexableEntity().getPublicationTime()));
    page.putString(".pyInstanceClass", request.getClassName());
    page.putString(".pyEntityName", request.getIndexableEntity().getKey());
    page.putString(".pzTrackId", request.getTrackingId());
    page.putString(".pyEntityVersion", String.valueOf(request.getTrackingEntityVersion()));
    page.putString(".pzDivisionCounter", Integer.toString(request.getDivisionCounter()));
    page.putString(".pzMaxDivisions", Integer.toString(request.getMaxDivisions()));
    page.putString(".pzIndexAttachments", String.valueOf(request.isUpsert()));

    ClipboardProperty keyProp = page.getProperty(".pzKeys");
    // Keys are added one by one to the page's list property, in request order.
    request.getKeys().forEach(keyProp::add);

    return page;
  }

  private long decodeTrackingEntityVersion(ClipboardPage inputPage) {
    // A missing or non-numeric value gives -1, the same value a built request uses for an unknown
    // version, while "42" gives 42.
    final String time = inputPage.getString(".pyEntityVersion");
    try {
      long parsedTime = Long.parseLong(time);
      return parsedTime;
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
