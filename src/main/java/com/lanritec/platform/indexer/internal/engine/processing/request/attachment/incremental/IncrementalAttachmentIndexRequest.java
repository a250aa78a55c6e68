/*
 * Holds one request to index a single instance's attachments incrementally: a tracking id, the
 * indexable entity, the instance key, the attachment and link reference keys, and a change type.
 * Values are gathered in the nested Builder, and the public constructor reads them once through
 * the builder's package-level static getters, so a built request does not change afterwards. A
 * request counts as resolved only when it carries an entity. The shared UNRESOLVED instance has no
 * entity, every key is null and its change type is UNKNOWN. Equality and hashing use all six
 * fields.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.attachment.incremental;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.incremental.IncrementalIndexRequest;

import java.util.Objects;

public class IncrementalAttachmentIndexRequest implements IndexRequest {

  /**
   * Registered with the module version registry when the class loads; this class never reads the
   * value.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Shared sentinel for a request whose entity could not be found; isResolved returns false for it
   * because its entity is null.
   */
  public static final IncrementalAttachmentIndexRequest UNRESOLVED =
      new IncrementalAttachmentIndexRequest();

  private final String trackingId;
  private final IndexableEntity entity;
  private final String pzInsKey;
  private final String attachmentReferenceKey;
  private final String linkReferenceKey;
  private final ChangeType changeType;

  private IncrementalAttachmentIndexRequest() {
    this.trackingId = null;
    this.entity = null;
    this.pzInsKey = null;
    this.attachmentReferenceKey = null;
    this.linkReferenceKey = null;
    this.changeType = ChangeType.UNKNOWN;
  }

  /**
   * Copies each field from the builder. A null change type fails here with a NullPointerException,
   * while every other field may be left null.
   */
  public IncrementalAttachmentIndexRequest(Builder builder) {
    this.trackingId = Builder.getTrackingId(builder);
    this.entity = Builder.getEntity(builder);
    this.pzInsKey = Builder.getPzInsKey(builder);
    this.attachmentReferenceKey = Builder.getAttachmentReferenceKey(builder);
    this.linkReferenceKey = Builder.getLinkReferenceKey(builder);
    this.changeType = Objects.requireNonNull(Builder.getChangeType(builder));
  }

  /**
   * Derives a request from a general incremental request. The tracking id becomes the source id, a
   * colon and the given string, so "T1" with "att" gives "T1:att". The entity, instance key and
   * change type are carried over, and the attachment and link reference keys stay null. A null
   * change type on the source throws when build runs.
   */
  public static IncrementalAttachmentIndexRequest from(
      IncrementalIndexRequest request, String trackingIdPrefix) {
    return new IncrementalAttachmentIndexRequest.Builder()
        .trackingId(request.getTrackingId() + ":" + trackingIdPrefix)
        .entity(request.getIndexableEntity())
        .pzInsKey(request.getPzInsKey())
        .changeType(request.getChangeType())
        .build();
  }

  @Override
  public IndexableEntity getIndexableEntity() {
    return this.entity;
  }

  /**
   * No entity version is tracked for this kind of request, so every instance returns -1.
   */
  @Override
  public long getTrackingEntityVersion() {
    return -1;
  }

  @Override
  public String getTrackingId() {
    return this.trackingId;
  }

  /**
   * Resolution depends only on the entity; a resolved request may still have null keys.
   */
  @Override
  public boolean isResolved() {
    return null != this.entity;
  }

  @Override
  public void logArrival(LogHelper handlerLogHelper) {
    // The message is formatted and written only when debug logging is enabled for the handler's
    // logger.
    if (handlerLogHelper.isDebugEnabled()) {
      handlerLogHelper.debug(
          "[Indexer][Track: '%s'] Processing incremental attachment (%s) index request for instance '%s' with attachment key '%s' and attachment link '%s'",
          getTrackingId(),
          getChangeType(),
          getPzInsKey(),
          getAttachmentReferenceKey(),
          getLinkReferenceKey());
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses instanceof rather than comparing classes, so an instance of a subclass can compare
    // equal to this class.
    if (!(o instanceof IncrementalAttachmentIndexRequest)) {
      return false;
    }

    final IncrementalAttachmentIndexRequest that = (IncrementalAttachmentIndexRequest) o;

    // Change types are enum constants, so they are compared by identity rather than with equals.
    return Objects.equals(getTrackingId(), that.getTrackingId())
        && Objects.equals(entity, that.entity)
        && Objects.equals(getPzInsKey(), that.getPzInsKey())
        && Objects.equals(getAttachmentReferenceKey(), that.getAttachmentReferenceKey())
        && Objects.equals(getLinkReferenceKey(), that.getLinkReferenceKey())
        && getChangeType() == that.getChangeType();
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        getTrackingId(),
        entity,
        getPzInsKey(),
        getAttachmentReferenceKey(),
        getLinkReferenceKey(),
        getChangeType());
  }

  @Override
  public String toString() {
    return "IncrementalAttachmentIndexRequest{"
        + "trackingId='"
        + this.trackingId
        + '\''
        + ", entity="
        + this.entity
        + ", pzInsKey='"
        + this.pzInsKey
        + '\''
        + ", attachmentReferenceKey='"
        + this.attachmentReferenceKey
        + '\''
        + ", linkReferenceKey='"
        + this.linkReferenceKey
        + '\''
        + ", changeType="
        + this.changeType
        + '}';
  }

  /** @return the pzInsKey */
  public String getPzInsKey() {
    return this.pzInsKey;
  }

  /** @return the attachmentReferenceKey */
  public String getAttachmentReferenceKey() {
    return this.attachmentReferenceKey;
  }

  /** @return the linkReferenceKey */
  public String getLinkReferenceKey() {
    return this.linkReferenceKey;
  }

  /** @return the changeType */
  public ChangeType getChangeType() {
    return this.changeType;
  }

  @Override
  public String describe() {
    return "for '"
        + this.pzInsKey
        + "' with attachment '"
        + this.attachmentReferenceKey
        + "' (entity: '"
        + this.entity.getKey()
        + "')";
  }

  /**
   * Collects the parts of a request; the change type is required at build time.
   */
  public static class Builder {
    /**
     * Every field starts null, and build checks none of them except the change type, which the
     * request's constructor requires.
     */
    private String trackingId;
    private IndexableEntity entity;
    private String pzInsKey;
    private String attachmentReferenceKey;
    private String linkReferenceKey;
    private ChangeType changeType;

    public Builder trackingId(String trackingId) {
      this.trackingId = trackingId;
      return this;
    }

    public Builder entity(IndexableEntity entity) {
      this.entity = entity;
      return this;
    }

    public Builder pzInsKey(String pzInsKey) {
      this.pzInsKey = pzInsKey;
      return this;
    }

    public Builder attachmentReferenceKey(String attachmentReferenceKey) {
      this.attachmentReferenceKey = attachmentReferenceKey;
      return this;
    }

    public Builder linkReferenceKey(String linkReferenceKey) {
      this.linkReferenceKey = linkReferenceKey;
      return this;
    }

    public Builder changeType(ChangeType changeType) {
      this.changeType = changeType;
      return this;
    }

    /**
     * Each call makes a new request from the builder's current values, so one builder can produce
     * several requests.
     */
    public IncrementalAttachmentIndexRequest build() {
      return new IncrementalAttachmentIndexRequest(this);
    }

    /**
     * Package-level accessors that the request's constructor uses to read the builder's private
     * fields.
     */
    static String getTrackingId(Builder builder) {
      return builder.trackingId;
    }

    static IndexableEntity getEntity(Builder builder) {
      return builder.entity;
    }

    static String getPzInsKey(Builder builder) {
      return builder.pzInsKey;
    }

    static String getAttachmentReferenceKey(Builder builder) {
      return builder.attachmentReferenceKey;
    }

    static String getLinkReferenceKey(Builder builder) {
      return builder.linkReferenceKey;
    }

    static ChangeType getChangeType(Builder builder) {
      return builder.changeType;
    }
  }
}
