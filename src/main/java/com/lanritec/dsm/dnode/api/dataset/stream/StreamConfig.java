/*
 * Holds the name and category that together identify one stream, so the two can be passed around
 * and compared as a single value.
 */
package com.lanritec.dsm.dnode.api.dataset.stream;

import com.lanritec.platform.stream.StreamCategory;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class StreamConfig {
  private final String streamName;
  private final StreamCategory category;

  public StreamConfig(String streamName, StreamCategory category) {
    this.streamName = streamName;
    this.category = category;
  }

  public String getStreamName() {
    return streamName;
  }

  public StreamCategory getCategory() {
    return category;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("streamName", streamName)
        .append("category", category)
        .toString();
  }

  /**
   * Two configs are equal when their stream names are equal by value and their categories are the
   * same constant, which keeps equals consistent with the hash over the same two fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StreamConfig that = (StreamConfig) o;
    return streamName.equals(that.streamName) &&
        category == that.category;
  }

  @Override
  public int hashCode() {
    return Objects.hash(streamName, category);
  }
}
