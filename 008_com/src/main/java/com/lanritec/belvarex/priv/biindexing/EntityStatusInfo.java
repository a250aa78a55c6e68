/*
 * Immutable holder for one entity's indexing status, result and progress, created through a fluent
 * Builder whose setters collect values that build() passes to the private constructor. Builder
 * fields that are never set stay null in the result. A builder can be reused: more setter calls
 * followed by another build() give a separate object and leave earlier ones unchanged.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.lanritec.belvarex.priv.ModuleVersion;

public class EntityStatusInfo {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final IndexingStatusType status;
  private final IndexingResultType result;
  private final IndexingProgress progress;

  /**
   * Private, so Builder is the only way to create an instance; it reads the builder's private
   * fields directly, which Java allows between nested and enclosing classes.
   */
  private EntityStatusInfo(Builder builder) {
    this.status = builder.status;
    this.result = builder.result;
    this.progress = builder.progress;
  }

  public IndexingStatusType getStatus() {
    return this.status;
  }

  public IndexingResultType getResult() {
    return this.result;
  }

  public IndexingProgress getProgress() {
    return this.progress;
  }

  public static EntityStatusInfo.Builder builder() {
    return new EntityStatusInfo.Builder();
  }

  public static final class Builder {
    private IndexingStatusType status;
    private IndexingResultType result;
    private IndexingProgress progress;

    private Builder() {
    }

    public Builder status(IndexingStatusType status) {
      this.status = status;
      return this;
    }

    public Builder result(IndexingResultType result) {
      this.result = result;
      return this;
    }

    public Builder progress(IndexingProgress progress) {
      this.progress = progress;
      return this;
    }

    public EntityStatusInfo build() {
      return new EntityStatusInfo(this);
    }
  }

  @Override
  public String toString() {
    return "EntityStatusInfo{status=" + this.status + ", result=" + this.result + ", progress=" + this.progress + '}';
  }
}
