/*
 * Immutable record of one key-value entry, built only through the nested Builder. builder(key,
 * value) fixes the two required fields, the optional setters fill parent, version, timestamps and
 * session ID, and build() hands the builder to the private constructor, which copies each field.
 * Unset reference fields stay null and an unset version stays 0, which PutResult.doesNotExist()
 * reads as an entry that does not exist. Equality and hashing use key, parent, value, version and
 * session ID, and leave out both timestamps.
 */
package com.lanritec.platform.serviceregistry.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Instant;
import java.util.Optional;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a value stored in the Key,Value store.
 *
 */
@Immutable
public class Value
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String key;

  private final String parent;

  private final String value;

  private final long valueVersion;

  private final Instant createTime;

  private final Instant lastUpdateTime;

  private final String sessionId;

  private Value(Builder builder)
  {

    key = builder.key;
    parent = builder.parent;
    value = builder.value;
    this.valueVersion = builder.version;
    this.createTime = builder.createdTime;
    this.lastUpdateTime = builder.updatedTime;
    // A null, empty or whitespace-only session ID is stored as null, so getSessionId() returns
    // empty and equals() treats all three inputs alike; for example, " " and null produce equal
    // values.
    this.sessionId = (StringUtils.isNotBlank(builder.sessionId) ? builder.sessionId : null);
  }

  public static Builder builder(String key, String value)
  {

    return new Builder(key, value);
  }

  public String getKey()
  {

    return key;
  }

  public String getParent()
  {

    return parent;
  }

  public String getValue()
  {

    return value;
  }

  public long getVersion()
  {

    return valueVersion;
  }

  public Optional<Instant> getCreateTime()
  {

    return Optional.ofNullable(createTime);
  }

  /**
   * Unlike getCreateTime(), this is not wrapped in an Optional and returns null when the builder's
   * updatedOn() was never called.
   */
  public Instant getLastUpdateTime()
  {

    return lastUpdateTime;
  }

  public Optional<String> getSessionId()
  {

    return Optional.ofNullable(sessionId);
  }

  @Override
  public String toString()
  {

    return MoreObjects.toStringHelper(this)
      .add("key", key)
      .add("parent", parent)
      .add("value", value)
      .add("version", valueVersion)
      .add("createTime", createTime)
      .add("lastUpdateTime", lastUpdateTime)
      .add("sessionId", sessionId)
      .toString();
  }

  @Override
  public boolean equals(Object o)
  {

    if (this == o)
    {
      return true;
    }
    if (!(o instanceof Value))
    {
      return false;
    }
    Value value1 = (Value) o;
    // createTime and lastUpdateTime are not part of equality
    return valueVersion == value1.valueVersion &&
      Objects.equal(key, value1.key) &&
      Objects.equal(parent, value1.parent) &&
      Objects.equal(value, value1.value) &&
      Objects.equal(sessionId, value1.sessionId);
  }

  @Override
  public int hashCode()
  {

    // Hashes exactly the fields equals() compares, so two values that differ only in their
    // timestamps share a hash code.
    return Objects.hashCode(key, parent, value, valueVersion, sessionId);
  }

  /**
   * Builder for the Value object, by default the version will be 0L
   *
   */
  public static class Builder
  {

    private final String key;

    private final String value;

    private String parent;

    /**
     * Left at 0 unless withVersion() is called; PutResult.doesNotExist() treats a version of 0 the
     * same as a missing value.
     */
    private long version;

    private Instant createdTime;

    private Instant updatedTime;

    private String sessionId;

    private Builder(String key, String value)
    {

      this.key = key;
      this.value = value;
    }

    public Builder withParent(String parent)
    {

      this.parent = parent;
      return this;
    }

    public Builder withVersion(long version)
    {

      this.version = version;
      return this;
    }

    /**
     * Takes milliseconds since the Unix epoch and converts them to an Instant; updatedOn() does
     * the same for the update time.
     */
    public Builder createdOn(long createdTime)
    {

      this.createdTime = Instant.ofEpochMilli(createdTime);
      return this;
    }

    public Builder updatedOn(long updatedTime)
    {

      this.updatedTime = Instant.ofEpochMilli(updatedTime);
      return this;
    }

    public Builder withSessionId(String sessionId)
    {

      this.sessionId = sessionId;
      return this;
    }

    public Value build()
    {

      return new Value(this);
    }
  }
}
