/*
 * Describes one bulk indexing job: an entity, an instance class name and a list of instance keys.
 * It also carries a tracking id, an entity version, an upsert flag and counters that limit how
 * often the job may be split. Requests are built through the nested Builder or the older
 * three-argument constructor, and both copy the key list into an immutable list. When a bulk must
 * be made smaller, divideIntoSmallerBulks halves it while canDivideIntoSmallerBulks allows. Each
 * half keeps the same settings and gets a derived tracking id and a counter one higher. UNRESOLVED
 * stands for a request whose entity could not be found.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.bulk;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class BulkIndexRequest implements IndexRequest {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Sentinel with null entity, class name and keys; isResolved returns false for it.
   */
  public static final BulkIndexRequest UNRESOLVED = new BulkIndexRequest();

  private final String trackingId;
  private final IndexableEntity entity;
  private final String className;
  private final List<String> keys;
  private long trackingEntityVersion;
  private final int divisionCounter;
  private final int maxDivisions;
  private final boolean isUpsert;

  private BulkIndexRequest() {
    this.trackingId = null;
    this.entity = null;
    this.className = null;
    this.keys = null;
    this.divisionCounter = 0;
    this.maxDivisions = 0;
    this.trackingEntityVersion = -1;
    this.isUpsert = false;
  }

  /**
   * Checks the tracking id, the entity and the entity's class name for null, and copies the keys,
   * so a null list or a null key throws. Division is disabled because both counters are zero, and
   * the version is -1.
   */
  @Deprecated
  public BulkIndexRequest(String trackingId, IndexableEntity entity, List<String> keys) {
    this.trackingId = Objects.requireNonNull(trackingId);
    this.entity = Objects.requireNonNull(entity);
    this.className = Objects.requireNonNull(entity.getDbClassName());
    this.keys = ImmutableList.copyOf(keys);
    this.divisionCounter = 0;
    this.maxDivisions = 0;
    this.trackingEntityVersion = -1;
    this.isUpsert = false;
  }

  /**
   * Takes the builder's values as they are, with no null checks; only the key list is copied,
   * inside the builder's getter.
   */
  private BulkIndexRequest(Builder builder) {
    this.trackingId = Builder.getTrackingId(builder);
    this.entity = Builder.getEntity(builder);
    this.className = Builder.getClassName(builder);
    this.keys = Builder.getKeys(builder);
    this.divisionCounter = Builder.getDivisionCounter(builder);
    this.maxDivisions = Builder.getMaxDivisions(builder);
    this.trackingEntityVersion = Builder.getTrackingEntityVersion(builder);
    this.isUpsert = Builder.isUpsert(builder);
  }

  @Override
  public String getTrackingId() {
    return this.trackingId;
  }

  @Override
  public IndexableEntity getIndexableEntity() {
    return this.entity;
  }

  public String getClassName() {
    return className;
  }

  public Collection<String> getKeys() {
    return this.keys;
  }

  /** @return true if current bulk request can be divided into smaller bulks */
  public boolean canDivideIntoSmallerBulks() {
    // Both conditions are needed: the counter bounds the number of halvings, and a single key
    // cannot be split. With maxDivisions 2, a request at counter 0 or 1 can be divided and one at
    // counter 2 cannot. With maxDivisions 0, as set by the older constructor, no request can be
    // divided.
    return this.divisionCounter < this.maxDivisions && this.keys.size() > 1;
  }

  /**
   * Divide current bulk request into smaller bulks (e.g., 500 -> 2x250).
   *
   * @return divided bulk requests
   */
  public List<BulkIndexRequest> divideIntoSmallerBulks() {
    // Rounds up so the first half gets the extra key: 5 keys give halves of 3 and 2, and 500 keys
    // give 250 and 250.
    int newBulkSize = (1 + this.keys.size()) / 2; // decrease by half
    List<String> firstBulk = this.keys.subList(0, newBulkSize);
    List<String> secondBulk = this.keys.subList(newBulkSize, this.keys.size());
    // Only a single key leaves the second half empty, since 1 key gives a first half of size 1 and
    // nothing after it. In that case one request is returned instead of an empty second bulk.
    if (secondBulk.isEmpty()) {
      // Tracking ids gain ":1" and ":2", so "T" split twice gives "T:1:1", "T:1:2" and so on. The
      // builder copies the subList views, so the halves do not depend on this request's list.
      return ImmutableList.of(
          new Builder()
              .trackingId(this.trackingId + ":1")
              .entity(this.entity)
              .className(this.className)
              .keys(firstBulk)
              .divisionCounter(this.divisionCounter + 1)
              .maxDivisions(this.maxDivisions)
              .trackingEntityVersion(this.trackingEntityVersion)
              .isUpsert(this.isUpsert)
              .build());
    } else {
      return ImmutableList.of(
          new Builder()
              .trackingId(this.trackingId + ":1")
              .entity(this.entity)
              .className(this.className)
              .keys(firstBulk)
              .divisionCounter(this.divisionCounter + 1)
              .maxDivisions(this.maxDivisions)
              .trackingEntityVersion(this.trackingEntityVersion)
              .isUpsert(this.isUpsert)
              .build(),
          new Builder()
              .trackingId(this.trackingId + ":2")
              .entity(this.entity)
              .className(this.className)
              .keys(secondBulk)
              .divisionCounter(this.divisionCounter + 1)
              .maxDivisions(this.maxDivisions)
              .trackingEntityVersion(this.trackingEntityVersion)
              .isUpsert(this.isUpsert)
              .build());
    }
  }

  @Override
  public boolean isResolved() {
    return null != this.entity;
  }

  @Override
  public long getTrackingEntityVersion() {
    return this.trackingEntityVersion;
  }

  public int getDivisionCounter() {
    return divisionCounter;
  }

  public int getMaxDivisions() {
    return maxDivisions;
  }

  public boolean isUpsert() {
    return isUpsert;
  }

  @Override
  public void logArrival(LogHelper handlerLogHelper) {
    if (handlerLogHelper.isDebugEnabled()) {
      handlerLogHelper.debug(
          "[Indexer][Track: '%s'] Processing bulk request with %d keys for entity '%s' (class: '%s')",
          getTrackingId(), getKeys().size(), getIndexableEntity().getKey(), className);
    }
  }

  @Override
  public String toString() {
    return "BulkIndexRequest{"
        + "trackingId='"
        + trackingId
        + '\''
        + ", className='"
        + className
        + '\''
        + ", keys="
        + keys
        + '}';
  }

  /**
   * Only the entity and the keys decide equality. Tracking id, class name, counters, version and
   * upsert flag are ignored, so two requests for the same entity and keys are equal even with
   * different tracking ids.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final BulkIndexRequest that = (BulkIndexRequest) o;
    return Objects.equals(entity, that.entity) && Objects.equals(keys, that.keys);
  }

  @Override
  public int hashCode() {
    return Objects.hash(entity, keys);
  }

  /**
   * Collects the parts of a bulk request; the keys are copied when the request is built.
   */
  public static class Builder {
    private String trackingId;
    private IndexableEntity entity;
    private String className;
    /**
     * Defaults to an empty list so build works when keys are never set. The list is copied at
     * build, so later changes to the list passed in do not reach the request.
     */
    private List<String> keys = ImmutableList.of();
    private int divisionCounter;
    private int maxDivisions;
    /**
     * Defaults to -1, the value this class also uses when no version is known.
     */
    private long trackingEntityVersion = -1;
    private boolean isUpsert;

    public Builder trackingId(String trackingId) {
      this.trackingId = trackingId;
      return this;
    }

    public Builder entity(IndexableEntity entity) {
      this.entity = entity;
      return this;
    }

    public Builder className(String className) {
      this.className = className;
      return this;
    }

    public Builder keys(List<String> keys) {
      this.keys = keys;
      return this;
    }

    /**
     * @param divisionCounter how many times the keys of the original bulk were halved to make this one
     */
    public Builder divisionCounter(int divisionCounter) {
      this.divisionCounter = divisionCounter;
      return this;
    }

    /**
     * @param maxDivisions how many times a bulk may be halved before its failure is final
     */
    public Builder maxDivisions(int maxDivisions) {
      this.maxDivisions = maxDivisions;
      return this;
    }

    public Builder trackingEntityVersion(long trackingEntityVersion) {
      this.trackingEntityVersion = trackingEntityVersion;
      return this;
    }

    /**
     * @param isUpsert the documents are merged into those already indexed rather than written anew
     */
    public Builder isUpsert(boolean isUpsert) {
      this.isUpsert = isUpsert;
      return this;
    }

    public BulkIndexRequest build() {
      return new BulkIndexRequest(this);
    }

    static String getTrackingId(Builder builder) {
      return builder.trackingId;
    }

    static IndexableEntity getEntity(Builder builder) {
      return builder.entity;
    }

    static String getClassName(Builder builder) {
      return builder.className;
    }

    /**
     * Copies into an immutable list; a null list or a null element throws NullPointerException
     * here.
     */
    static List<String> getKeys(Builder builder) {
      return ImmutableList.copyOf(builder.keys);
    }

    static int getDivisionCounter(Builder builder) {
      return builder.divisionCounter;
    }

    static int getMaxDivisions(Builder builder) {
      return builder.maxDivisions;
    }

    static long getTrackingEntityVersion(Builder builder) {
      return builder.trackingEntityVersion;
    }

    static boolean isUpsert(Builder builder) {
      return builder.isUpsert;
    }
  }
}
