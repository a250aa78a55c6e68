package com.lanritec.platform.indexer.internal.engine.processing.request.incremental;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.Map;
import java.util.Objects;

/**
 * A request for incremental index processing containing all relevant information to process the request.
 */
public class IncrementalIndexRequest implements IndexRequest {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Sentinel for queue items whose entity cannot be found, with isResolved false and every other
   * field null.
   */
  public static final IncrementalIndexRequest UNRESOLVED = new IncrementalIndexRequest();
  private final String trackingId;
  private final IndexableEntity entity;
  private final String pzInsKey;
  private final Map<String, String> instanceKeys;
  private final ChangeType changeType;

  /**
   * Only used for UNRESOLVED, so describe would throw a NullPointerException on this instance.
   */
  private IncrementalIndexRequest() {
    this.trackingId = null;
    this.entity = null;
    this.pzInsKey = null;
    this.instanceKeys = null;
    this.changeType = ChangeType.UNKNOWN;
  }

  /**
   * Constructs {@code IncrementalIndexRequest}.
   *
   * @param trackingId The tracking id.
   * @param entity The {@code IndexableEntity} that is affected by the change.
   * @param pzInsKey Primary key.
   * @param instanceKeys The map of all instance keys.
   * @param changeType The {@code ChangeType}.
   */
  public IncrementalIndexRequest(
    String trackingId,
    IndexableEntity entity,
    String pzInsKey,
    Map<String, String> instanceKeys,
    ChangeType changeType
  ) {
    // UNKNOWN is kept for UNRESOLVED, so real requests always carry a concrete change type.
    Preconditions.checkArgument(changeType != ChangeType.UNKNOWN, "Unknown change type is not allowed");

    this.trackingId = Objects.requireNonNull(trackingId);
    this.entity = Objects.requireNonNull(entity);
    this.pzInsKey = Objects.requireNonNull(pzInsKey);
    // Immutable copy, so the caller's map can change afterwards without affecting the request; a
    // null map is rejected.
    this.instanceKeys = ImmutableMap.copyOf(instanceKeys);
    this.changeType = Objects.requireNonNull(changeType);
  }

  /**
   * @return the {@code IndexableEntity} that has to be indexed.
   */
  @Override
  public IndexableEntity getIndexableEntity() {
    return entity;
  }

  @Override
  public String getTrackingId() {
    return trackingId;
  }

  @Override
  public boolean isResolved() {
    // The only field that tells a real request from UNRESOLVED.
    return null != this.entity;
  }

  /**
   * @return Primary key.
   */
  public String getPzInsKey() {
    return pzInsKey;
  }

  /**
   * @return the values of the keys of the instances as a key-value collection.
   */
  public Map<String, String> getInstanceKeys() {
    return instanceKeys;
  }

  /**
   * @return the {@code ChangeType}.
   */
  public ChangeType getChangeType() {
    return changeType;
  }

  /**
   * Checks if this request is about an intent to insert an instance to the database.
   */
  public boolean isInsert() {
    return changeType == ChangeType.INSERT;
  }

  /**
   * Checks if this request is about an intent to update an instance in the database.
   */
  public boolean isUpdate() {
    return changeType == ChangeType.UPDATE;
  }

  /**
   * Checks if this request is about an intent to delete an instance in the database.
   */
  public boolean isDelete() {
    return changeType == ChangeType.DELETE;
  }

  /**
   * Generates a description about the request.
   */
  @Override
  public String describe() {
    return "for '" + pzInsKey + "' (entity: '" + this.entity.getKey() + "')";
  }

  @Override
  public void logArrival(final LogHelper handlerLogHelper) {
    // The check avoids building the debug message, which includes the key map, when debug logging
    // is off.
    if (handlerLogHelper.isDebugEnabled()) {
      handlerLogHelper.debug("[Indexer][Track: '%s'] Processing incremental (%s) index request for instance '%s' with keys %s", this.getTrackingId(), this.getChangeType(), this.getPzInsKey(), this.getInstanceKeys());
    }
  }

  @Override
  public long getTrackingEntityVersion() {
    // Incremental requests are not versioned, so -1 is returned, the same value the entity coder
    // uses for a missing version.
    return -1L;
  }
}
