package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.storage.StorageDefinition;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.internal.engine.error.ExceptionAggregator;
import com.lanritec.platform.indexer.internal.engine.facade.processing.CanIndexStrategy;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Produces the bulks for an entity index request, either for each descendant of the entity's mapped base class
 * or for the entity itself.
 */
public class KeySelectionLogic {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String FAILED_MESSAGE = "[Track: %s] Failed fetching instance keys for entity '%s' while generating bulks.";

  private final BulkGenerator bulkGenerator;
  private final ClassInfoFacade classInfoFacade;
  private final Map<ExternalStorageService, StorageDefinition> storageDefinitions;
  private final Map<ExternalStorageService, CanIndexStrategy> canIndexStrategies;

  @Inject
  public KeySelectionLogic(
    BulkGenerator bulkGenerator,
    ClassInfoFacade classInfoFacade,
    Map<ExternalStorageService, StorageDefinition> storageDefinitions,
    Map<ExternalStorageService, CanIndexStrategy> canIndexStrategies
  ) {
    this.bulkGenerator = Objects.requireNonNull(bulkGenerator);
    this.classInfoFacade = Objects.requireNonNull(classInfoFacade);
    // Copied into immutable maps, so later changes to the injected maps are not seen here.
    this.storageDefinitions = ImmutableMap.copyOf(storageDefinitions);
    this.canIndexStrategies = ImmutableMap.copyOf(canIndexStrategies);
  }

  /**
   * Enqueues bulk requests for all descendants of the class found by
   * {@link com.lanritec.platform.indexer.engine.storage.StorageDefinition#findMappedBaseClass(IndexableEntity)},
   * or for the entity itself when there is no such class or no strategy for its storage.
   *
   * @param request the request to process
   * @param batchQueue the queue to which the bulks are written
   */
  @SuppressWarnings("unchecked")
  public void indexKeys(final EntityIndexRequest request, final QueueFacade batchQueue) {

    final String mappedBaseClass = this.findMappedBaseClass(request.getIndexableEntity());
    final CanIndexStrategy canIndexStrategy = this.canIndexStrategies.get(request.getExternalStorageType());
    // Either a missing mapped base class or a missing strategy for the storage type makes this
    // fall back to the entity's own bulks.
    if (null == mappedBaseClass || null == canIndexStrategy) {
      // Fallback to entity base class
      final BulkRequestEnqueuer enqueuer = this.bulkGenerator.createEnqueuer(request, batchQueue);
      final ExceptionAggregator<IndexerException> aggregator = new ExceptionAggregator<>(IndexerException::new);
      this.bulkGenerator.produceBulks(request, enqueuer, aggregator);
      aggregator.propagateIfAny(this.createErrorMessage(request));
      return;
    }

    this.enqueueDescendants(mappedBaseClass, request, batchQueue, canIndexStrategy);
  }

  /**
   * Looks up the {@link com.lanritec.platform.indexer.engine.storage.StorageDefinition#findMappedBaseClass(IndexableEntity)}
   * of the storage definition of the entity's external storage type.
   */
  private String findMappedBaseClass(IndexableEntity entity) {
    final StorageDefinition definition = this.storageDefinitions.get(entity.getExternalStorageType());
    return (null != definition)
      ? definition.findMappedBaseClass(entity).orElse(null)
      : null;
  }

  /**
   * Enqueues bulks for all descendants of the mapped base class that have no own entity and can be indexed.
   */
  private void enqueueDescendants(
    String mappedBaseClass,
    EntityIndexRequest request,
    QueueFacade batchQueue,
    CanIndexStrategy canIndexStrategy
  ) {
    final IndexableEntity entity = request.getIndexableEntity();
    final BulkRequestEnqueuer enqueuer = this.bulkGenerator.createEnqueuer(request, batchQueue);
    final ExceptionAggregator<IndexerException> aggregator = new ExceptionAggregator<>(IndexerException::new);

    // Descendants that are entities of their own in the group are skipped because those entities
    // are indexed on their own.
    for (String descendant : this.classInfoFacade.findAllDescendants(mappedBaseClass)) {
      if (this.hasNoEntityRepresentation(descendant, entity) && this.canIndexClass(descendant, entity, canIndexStrategy)) {
        // A failure on one descendant is collected by the aggregator and does not stop the
        // remaining descendants.
        this.bulkGenerator.produceBulks(request, descendant, enqueuer, aggregator);
      }
    }

    aggregator.propagateIfAny(this.createErrorMessage(request));
  }

  /**
   * Checks that the given <code>className</code> does not have a representation as entity in the <code>entity</code>'s
   * {@link com.lanritec.platform.indexer.engine.model.IndexableGroup}.
   */
  private boolean hasNoEntityRepresentation(String className, IndexableEntity entity) {
    return !entity.getIndexableGroup().hasClassAsEntity(className);
  }

  /**
   * Checks if the instances of <code>className</code> can be indexed. Classes are always accepted when the entity's
   * storage type has no storage definition.
   */
  private boolean canIndexClass(String className, IndexableEntity entity, CanIndexStrategy canIndexStrategy) {
    final StorageDefinition definition = this.storageDefinitions.get(entity.getExternalStorageType());
    // Unreachable with a null definition from indexKeys, since a null definition already sends
    // that method to the fallback.
    return null == definition || canIndexStrategy.canIndex(className);
  }

  private String createErrorMessage(EntityIndexRequest request) {
    return String.format(FAILED_MESSAGE, request.getTrackingId(), request.getIndexableEntity().getEntityName());
  }

}
