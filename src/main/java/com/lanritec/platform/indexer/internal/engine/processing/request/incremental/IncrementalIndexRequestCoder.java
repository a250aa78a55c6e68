/*
 * Converts incremental index requests to and from queue item clipboard pages. encode writes the
 * entity, change type, pzInsKey, tracking id and publication time as string properties, and puts
 * the instance keys into a .pyInstanceKeys child page. decode resolves the entity by its key
 * through the registry, and decodePage then rebuilds the request from the page. Instance keys are
 * read back only for the entity's key properties. If the registry has no such entity, decode
 * returns IncrementalIndexRequest.UNRESOLVED.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.incremental;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Coder to transfer requests for incremental index handling to queue items.
 */
public class IncrementalIndexRequestCoder implements RequestCoder<IncrementalIndexRequest> {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EntityIndexingRegistry registry;

  @Inject
  public IncrementalIndexRequestCoder(EntityIndexingRegistry registry) {
    this.registry = registry;
  }

  @Override
  public Class<IncrementalIndexRequest> getRequestType() {
    return IncrementalIndexRequest.class;
  }

  @Override
  public String getStringKey() {
    return "incremental-idx";
  }


  @Override
  public IncrementalIndexRequest decode(ClipboardPage inputPage) {
    // An entity key the registry cannot resolve gives IncrementalIndexRequest.UNRESOLVED rather
    // than an exception.
    return this.registry.findIndexableEntityByKey(inputPage.getString(".pyEntityName"))
      .map(item -> this.decodePage(item, inputPage))
      .orElse(IncrementalIndexRequest.UNRESOLVED);
  }

  private IncrementalIndexRequest decodePage(
    IndexableEntity item,
    ClipboardPage inputPage
  ) {
    // Can still throw for a resolved entity. ChangeType.valueOf rejects an unknown or null name.
    // The constructor rejects UNKNOWN and a null tracking id or pzInsKey.
    return new IncrementalIndexRequest(
      inputPage.getString(".pzTrackId"),
      item,
      inputPage.getString(".pzInsKey"),
      decodeInstanceKeys(item.getKeyProperties(), inputPage),
      ChangeType.valueOf(inputPage.getString(".pzChangeType"))
    );
  }

  @Override
  public ClipboardPage encode(IncrementalIndexRequest request, final String queueItemClassName, final PRThread thread) {
    final ClipboardPage page = thread.createPage(queueItemClassName, "");
    page.putString(".pxWorkClass", queueItemClassName);
    page.putString(".pyInstanceClass", request.getIndexableEntity().getDbClassName());
    page.putString(".pyEntityName", request.getIndexableEntity().getKey());
    // Stored as the enum constant's name so ChangeType.valueOf in decodePage can restore it.
    page.putString(".pzChangeType", request.getChangeType().name());
    page.putString(".pyItemStatus", "Scheduled");
    // Each map entry becomes a property of the same name on the .pyInstanceKeys child page, which
    // decodeInstanceKeys reads back.
    encodeInstanceKeys(request.getInstanceKeys(), page);
    page.putString(".pzInsKey", request.getPzInsKey());
    page.putString(".pzTrackId", request.getTrackingId());
    page.putString(".pzAppPublicationTime", String.valueOf(request.getIndexableEntity().getPublicationTime()));
    return page;
  }

  /**
   * Reads only the entity's key properties, so entries that encode wrote under other names are
   * dropped. For key properties [pyID], the map holds just pyID and its value from the child page.
   * Collectors.toMap throws if a key property is listed twice or a value is null.
   */
  private Map<String, String> decodeInstanceKeys(final List<String> keyProperties, final ClipboardPage inputPage) {
    final ClipboardPage keyPage = inputPage.getPage(".pyInstanceKeys");
    return keyProperties.stream().collect(Collectors.toMap(k -> k, keyPage::getString));
  }

  private void encodeInstanceKeys(Map<String, String> keys, ClipboardPage page) {
    final ClipboardPage keyPage = page.getPage(".pyInstanceKeys");
    keys.forEach(keyPage::putString);
  }

}
